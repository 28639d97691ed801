/*
 * Lists launcher items as a table of buttons grouped under text headers, and lets the user pick
 * one item that is not yet registered. setupTable walks the item list in order. It adds a header
 * whenever the group name or group sort ID changes, then a button whose background shape depends
 * on its place in the group, then a separator after every button except a group's last. Buttons
 * and items share indices, so a tap maps straight back to its item. A tap re-reads the item, marks
 * it registered, returns its ID as the activity result, logs the choice and finishes.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.Const;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewEnabledUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItemDataUtil;

public class TopNewEntryActivity extends BaseActivity {

	LinearLayout linearLayoutTableContainer;
	/**
	 * Holds only the item buttons, in the same order as arrayLauncherItem; headers and separators
	 * are left out so index i in both lists is the same item.
	 */
	ArrayList<Button> arrayButton;
	ArrayList<LauncherItem> arrayLauncherItem;
	NewEntryTableButtonClickHandler buttonClickHandler = new NewEntryTableButtonClickHandler();
	/**
	 * Set on the first back key press and never cleared here; from then on all taps on the table
	 * are ignored.
	 */
	boolean isBackkeyDowned = false;
	/**
	 * Stops a second tap from choosing another item while the activity is finishing.
	 */
	boolean isAlreadyChosen = false;
	
	/**
	 * Four shapes for a button's background: inside a group, first in a group, last in a group, or
	 * the only one in its group.
	 */
	public static int BUTTON_MODE_MIDDLE = 0;
	public static int BUTTON_MODE_TOP = 1;
	public static int BUTTON_MODE_BOTTOM = 2;
	public static int BUTTON_MODE_ALONE = 3;
	

	@Override
	protected void setupView() {
		super.setupView();
		
		setContentView(R.layout.activity_top_newentry);
		
		linearLayoutTableContainer = (LinearLayout)findViewById(R.id.linearLayoutTableContainer);
		
		setupTable();
	}

	protected void setupTable() {
		// Clears earlier rows so that calling this again rebuilds the table instead of appending
		// to it.
		linearLayoutTableContainer.removeAllViews();
		
		arrayLauncherItem = new ArrayList<LauncherItem>(LauncherItemDataUtil.getLauncherItemList(this, false));
		arrayButton = new ArrayList<Button>();
		
		// Trackers for the current group; a header is added whenever either value differs from the
		// item's.
		String prevGroupName = "";
		int prevGroupSortID = -1;
		
		for (int i = 0; i < arrayLauncherItem.size(); i++) {
			LauncherItem item = arrayLauncherItem.get(i);
			int buttonMode = BUTTON_MODE_MIDDLE;
			
			if (!prevGroupName.equals(item.getGroupname())
					|| prevGroupSortID != item.getGroupsortid()) {
				prevGroupSortID = item.getGroupsortid();
				prevGroupName = item.getGroupname();
				
				TextView textViewHeader = getHeaderTextView(item.getGroupname());
				linearLayoutTableContainer.addView(textViewHeader);
				buttonMode = BUTTON_MODE_TOP;
			}
			
			// Ends the group at this item. The last-item check comes first, so get(i + 1) is only
			// reached when a next item exists. Example with groups A, A, B: the first A is TOP
			// with a separator after it, the second A is BOTTOM, and B gets its own header and is
			// ALONE.
			if (arrayLauncherItem.get(arrayLauncherItem.size() - 1).equals(item)
					|| arrayLauncherItem.get(i + 1).getGroupsortid() != item.getGroupsortid()
					|| !arrayLauncherItem.get(i + 1).getGroupname().equals(item.getGroupname())) {
				if (buttonMode == BUTTON_MODE_TOP)
					buttonMode = BUTTON_MODE_ALONE;
				else
					buttonMode = BUTTON_MODE_BOTTOM;
			}
			
			Button btn = getTableButton(item.getTopicname(), buttonMode, buttonClickHandler);
			linearLayoutTableContainer.addView(btn);
			// Already registered items stay in the table, disabled and greyed, and are still added
			// to arrayButton to keep the indices aligned.
			if (item.getRegistered() > 0) {
				ViewEnabledUtil.setViewEnabled(btn, false);
				btn.setTextColor(getResources().getColor(R.color.settings_list_button_text_color_disabled));
			}
			
			arrayButton.add(btn);
			
			// No separator after a group's last button, since the next row is a header or the end
			// of the table.
			if (buttonMode == BUTTON_MODE_BOTTOM || buttonMode == BUTTON_MODE_ALONE) {
				;
			} else {
				View btnsep = getTableButtonSeparator();
				linearLayoutTableContainer.addView(btnsep);
			}
		}
	}
	
	/**
	 * Receives the group name from setupTable despite the parameter name.
	 */
	protected TextView getHeaderTextView(String topicname) {
		TextView textView = new TextView(this);
		
		textView.setEllipsize(TextUtils.TruncateAt.END);
		textView.setHorizontallyScrolling(true);
		textView.setTextColor(getResources().getColor(R.color.top_newentry_header_text_color));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.top_newentry_header_text_size));
		
		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = (int)getResources().getDimension(R.dimen.top_newentry_header_text_margin_top);
		layoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.top_newentry_header_text_margin_bottom);
		layoutParams.leftMargin = (int)getResources().getDimension(R.dimen.top_newentry_header_text_margin_left);
		textView.setLayoutParams(layoutParams);
		
		textView.setText(topicname);
		
		return textView;
	}
	
	/**
	 * The four mode checks pick the background; any other value leaves the default button
	 * background.
	 */
	protected Button getTableButton(String topicname, int buttonMode, OnClickListener buttonClickHandler) {
		Button btn = new Button(this);
		
		if (buttonMode == BUTTON_MODE_MIDDLE) {
			btn.setBackgroundResource(R.drawable.xml_btn_settings_list_middle);
		} else if (buttonMode == BUTTON_MODE_TOP) {
			btn.setBackgroundResource(R.drawable.xml_btn_settings_list_top);
		} else if (buttonMode == BUTTON_MODE_BOTTOM) {
			btn.setBackgroundResource(R.drawable.xml_btn_settings_list_bottom);
		} else if (buttonMode == BUTTON_MODE_ALONE) {
			btn.setBackgroundResource(R.drawable.xml_btn_settings_list_alone);
		}
		btn.setEllipsize(TextUtils.TruncateAt.END);
		btn.setHorizontallyScrolling(true);
		btn.setTextColor(getResources().getColor(R.color.settings_list_button_text_color));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.settings_list_button_text_size));
		btn.setTypeface(Typeface.DEFAULT_BOLD);
		btn.setGravity(Gravity.LEFT);
		
		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT);
		btn.setLayoutParams(layoutParams);
		
		btn.setText(topicname);
		btn.setOnClickListener(buttonClickHandler);
		
		return btn;
	}
	
	protected View getTableButtonSeparator() {
		View sep = new View(this);
		
		sep.setBackgroundResource(R.color.settings_list_button_separator_color);
		
		// The dimension is in pixels and is truncated to int for the height.
		float height = getResources().getDimension(R.dimen.settings_list_button_separator_height);
		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 
				(int)(height));
		sep.setLayoutParams(layoutParams);
		
		return sep;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			isBackkeyDowned = true;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	class NewEntryTableButtonClickHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (!isBackkeyDowned) {
				// indexOf finds the tapped button's row; a view not in arrayButton gives -1 and is
				// ignored.
				int pos = arrayButton.indexOf(v);
				if (pos >= 0) {
					if (!isAlreadyChosen) {
						// Set before any database work and never reset, so only one item is ever
						// chosen on this screen.
						isAlreadyChosen = true;
						LauncherItem chosenItem = arrayLauncherItem.get(pos);

						// 最新の登録状態を取得するためDBから再取得する
						chosenItem = LauncherItemDataUtil.getLauncherItem(TopNewEntryActivity.this, chosenItem.getItemid());
						
						// If the stored item is already registered, no result is set, but the tap
						// is still logged and the screen still finishes.
						if (chosenItem.getRegistered() == 0) {
							LauncherItemDataUtil.updateRegistered(TopNewEntryActivity.this, chosenItem, true);

							Intent resultIntent = new Intent();
							resultIntent.putExtra(
									"extraTopResultLauncherItemID", 
									chosenItem.getItemid());
							// The caller receives the chosen item's ID under
							// extraTopResultLauncherItemID together with this result code.
							setResult(Const.ACTIVITY_RESULTCODE_TOP_ENTRY_ADDED, resultIntent);
						}

						// Logs the chosen item's ID and topic name as remarks along with this
						// screen's IDs.
						HashMap<String, String> paramMap = new HashMap<String, String>();
						paramMap.put("REMARKS_CODE", chosenItem.getItemid());
						paramMap.put("REMARKS_INFO", chosenItem.getTopicname());
						AppLogger.getInstance(TopNewEntryActivity.this).log(
								getFunctionID(), getScreenID(), 
								62, 1, 
								getDataType(), getScreenID(), null, paramMap);
						
						saveThisLogInfoBackward();
						finish();
					}
				}
			}
		}
	}
	
	
	/**
	 * Fixed codes; onClick passes the first three to AppLogger.log.
	 */
	@Override
	public int getFunctionID() {
		return 10;
	}
	
	@Override
	public int getScreenID() {
		return 35;
	}

	@Override
	public int getDataType() {
		return 6;
	}
	
	@Override
	public int getActionIDForBackButtonPressed() {
		return 61;
	}
}
