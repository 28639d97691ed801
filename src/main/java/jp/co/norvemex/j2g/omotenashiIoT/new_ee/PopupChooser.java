/*
 * Drives a popup list that lives in the activity's own layout: it looks up an existing container,
 * a contents panel and a ListView instead of creating a window. setup fills the adapter with
 * PopupChoose rows and marks one selected index. show places the container under an anchor view by
 * padding, sizes the list to the item count and toggles a down arrow. hide and isShow control and
 * query the container's visibility. Item clicks and touches go to an optional
 * PopupChooserListener. The constructor needs those views to be present in the activity's layout
 * already.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.FontFitTextView;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;

public class PopupChooser{

	/**
	 * When false, the adapter removes the check mark column from every row (GONE) instead of
	 * marking the selected row.
	 */
	private boolean mIsSnowCheck = true;
	private Activity mContext;
	/**
	 * Caller-supplied id from the last show call; isShow(int) compares against it to tell which
	 * anchor opened the popup.
	 */
	private int mPopupId;
	private PopupChooseArrayAdapter mPopupAdapter;
	private LinearLayout mPopupContainer;
	private LinearLayout mPopupContents;

	public class PopupChoose {
		public String name;
		public int value;
		/**
		 * When true, the row shows its divider view.
		 */
		public boolean devider;

		public PopupChoose(String name, int value, boolean devider) {
			this.name = name;
			this.value = value;
			this.devider = devider;
		}
	}

	public interface PopupChooserListener {
		public void onItemClick(AdapterView<?> adapterview, View item, int position, long l);
		public boolean onTouch(View v, MotionEvent event);
	}

	private PopupChooserListener mListener = null;

	public PopupChooser(Activity context) {
		mContext = context;

		// The adapter starts empty; setup replaces its contents.
		ArrayList<PopupChoose> listitemPopup = new ArrayList<PopupChoose>();
		mPopupAdapter = new PopupChooseArrayAdapter(mContext, listitemPopup);
		ListView view = (ListView)mContext.findViewById(R.id.PopupChooserListView);
		view.setAdapter(mPopupAdapter);
		mPopupContainer = (LinearLayout)mContext.findViewById(R.id.PopupChooser);
		mPopupContents = (LinearLayout)mContext.findViewById(R.id.PopupChooserContents);

		view.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapterview,
									View item, int position, long l) {
				if (mListener != null) {
					mListener.onItemClick(adapterview, item, position, l);
				}
			}

		});

		view.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mListener != null) {
					return mListener.onTouch(v, event);
				}
				// With no listener, returning true consumes every touch, so the list's own touch
				// handling does not run.
				return true;
			}

		});

		view.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				ListView listView = (ListView)mContext.findViewById(R.id.PopupChooserListView);
				// Hides the down arrow once scrolling reveals the last row; scrolling back up does
				// not show it again here.
				if (listView.getLastVisiblePosition() == listView.getCount() - 1){
					switchDisplayPopupDownArrow(View.GONE);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}
		});
	}

	public void setListener(PopupChooserListener listener){
		mListener = listener;
	}

	public void show (Activity context, View v){
		// Uses id -1, so isShow(int) matches only a caller that also passes -1.
		show(context, v, -1);
	}

	public void show (Activity context, View anchor, int id){
		mPopupId = id;
		int[] anchor_pos = new int[2];
		anchor.getLocationOnScreen(anchor_pos);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		disp.getMetrics(displayMetrics);
		int dispWidth = displayMetrics.widthPixels;
		Rect rect = new Rect();
		Window window = context.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;
		int popupW = mPopupContents.getLayoutParams().width;
		// The left edge starts 30 px left of the anchor. If the popup would overrun the screen, it
		// is pulled in to 3 px inside the right edge, and then it is clamped at 0. Example:
		// dispWidth 1080, popupW 400 and anchor x 900 give 870; 870 + 400 exceeds 1080, so the
		// edge becomes 677.
		int padding_x= anchor_pos[0] - 30;
		if(padding_x + popupW > dispWidth){
			padding_x = dispWidth - popupW - 3;
		}
		if(padding_x < 0){
			padding_x = 0;
		}
		// Puts the popup just below the anchor. Screen coordinates are converted to the
		// container's by subtracting the status bar height, which is taken from the top of the
		// visible frame.
		int padding_y = anchor_pos[1] - statusBarHeight + anchor.getHeight();
		// With fewer than 7 items, the height is 32 dp per item plus half a row plus 10 dp of
		// margins. With density 2 and 3 items that is 32*2*3.5 + 0.5 + 20 = 244 px.
		float scale = context.getResources().getDisplayMetrics().density;
		// Set popup list height to fit adapter item count.
		if (7 > mPopupAdapter.getCount()) {
			// popup list cell: 32dp;
			// popup list top and bottom margin: 5dp each;
			mPopupContents.getLayoutParams().height = (int) ((32 * scale * (mPopupAdapter.getCount() + 0.5f)) + 0.5f + (10 * scale));
		} else {
			// From 7 items up, the height is capped at 250 dp.
			mPopupContents.getLayoutParams().height = (int)((250 * scale) + 0.5f);
		}
		// The pixel height is then passed through ViewScaleUtil's scaling before it is applied.
		mPopupContents.getLayoutParams().height = ViewScaleUtil.getInstance(mContext).getScaledValue(mPopupContents.getLayoutParams().height);

		// Down arrow display when not all items are visible.
		ListView listView = (ListView)mContext.findViewById(R.id.PopupChooserListView);
		int comparisonLastPosition = mPopupAdapter.getCount();
		// The arrow shows only with more than 7 items and while the last row is not visible, so a
		// list of exactly 7 items never shows it. getLastVisiblePosition reflects the previous
		// layout, because the new height has not been laid out yet.
		if (7 < comparisonLastPosition && listView.getLastVisiblePosition() < comparisonLastPosition - 1){
			switchDisplayPopupDownArrow(View.VISIBLE);
		} else {
			switchDisplayPopupDownArrow(View.GONE);
		}

		// Layout is requested so the changed height takes effect; the padding then moves the
		// contents inside the container.
		mPopupContents.requestLayout();
		mPopupContainer.setPadding(padding_x, padding_y, 0, 0);
		mPopupContainer.setVisibility(View.VISIBLE);
		// Raises the container above its siblings so the popup draws on top of them.
		mPopupContainer.bringToFront();
	}

	public void hide(){
		mPopupContainer.setVisibility(View.GONE);
	}

	public boolean isShow(){
		return mPopupContainer.getVisibility() == View.VISIBLE;
	}

	public boolean isShow(int id){
		// True only when the popup is visible and was last shown with this id.
		return mPopupId == id && isShow();
	}

	public void setup(ArrayList<PopupChoose> priList, int selected){


		mPopupAdapter.clear();
		// selected is a list position, not a PopupChoose value; the check mark goes on the row at
		// that index.
		mPopupAdapter.setSelected(selected);

		mPopupAdapter.addAll(priList);
	}

	public void setup(String names[], int values[], boolean deviders[], int selected){
		mPopupAdapter.clear();
		mPopupAdapter.setSelected(selected);

		// names, values and deviders are read at the same index, so values and deviders must be at
		// least as long as names.
		if(deviders != null){
			for(int i =0; i < names.length; i++){
				mPopupAdapter.add(new PopupChoose(names[i], values[i], deviders[i]));
			}
		}else{
			for(int i =0; i < names.length; i++){
				mPopupAdapter.add(new PopupChoose(names[i], values[i], false));
			}
		}
	}

	public void setup(String names[], int values[], int selected){
		setup(names, values, null, selected);
	}


	public void setShowCheck(boolean flag){
		mIsSnowCheck = flag;
	}

	/**
	 * Shows or hides the arrow and adjusts the list's bottom margin: zero while the arrow is
	 * visible, otherwise equal to the top margin so the list is inset evenly.
	 */
	private void switchDisplayPopupDownArrow(int displayControl) {
		TextView popupListDownArrowView = (TextView)mContext.findViewById(R.id.PopupChooserDownArrow);
		popupListDownArrowView.setVisibility(displayControl);
		ListView listView = (ListView)mContext.findViewById(R.id.PopupChooserListView);
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) listView.getLayoutParams();
		int bottom = 0;
		if (displayControl == View.VISIBLE)	bottom = 0;
		else bottom = mlp.topMargin;
		mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, bottom);
	}

	/**
	 * Builds popup rows from PopupChoose items using view holders. It reads mIsSnowCheck from the
	 * outer chooser, so setShowCheck takes effect the next time rows are bound.
	 */
	public class PopupChooseArrayAdapter extends ArrayAdapter<PopupChoose> {

		class ViewHolder {
			FontFitTextView txtName;
			ImageView checkImage;
			View devider;
		}
		private LayoutInflater mInflater;
		private int mSelected;
		public void setSelected(int pos){
			mSelected = pos;
		}

		public PopupChooseArrayAdapter(Context context, List<PopupChoose> objects) {
			super(context, 0, objects);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and scales a row only when none is recycled; on reuse, the holder stored in
			// the tag avoids repeated findViewById calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_ar_palam_popup_list_cell, null);
				holder.txtName = (FontFitTextView) convertView.findViewById(R.id.arParamPopupItemTextName);
				holder.txtName.setEllipsize(TextUtils.TruncateAt.END);
				holder.txtName.setHorizontallyScrolling(true);
				holder.txtName.setLines(1);

				holder.checkImage = (ImageView) convertView.findViewById(R.id.arParamPopupItemCheckMark);
				holder.devider = convertView.findViewById(R.id.arParamPopupItemDevider);
				ViewScaleUtil.getInstance(mContext).alignViewRecursive(holder.txtName);
				ViewScaleUtil.getInstance(mContext).alignViewRecursive(holder.checkImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PopupChoose data = getItem(position);
			// The font size is reset to 12 dp on every bind before ViewScaleUtil adjusts it, so
			// each bind scales from the same base size.
			holder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			holder.txtName.setText(data.name);
			ViewScaleUtil.getInstance(mContext).changeFontSize(holder.txtName);
			// INVISIBLE keeps the check column's space on unselected rows so the text stays
			// aligned, while GONE removes the column when checks are turned off.
			if(mIsSnowCheck){
				if (position == mSelected) {
					holder.checkImage.setVisibility(View.VISIBLE);
				} else {
					holder.checkImage.setVisibility(View.INVISIBLE);
				}
			}else{
				holder.checkImage.setVisibility(View.GONE);
			}

			if(data.devider){
				holder.devider.setVisibility(View.VISIBLE);
			}else{
				holder.devider.setVisibility(View.GONE);
			}
			holder.txtName.requestLayout();
			return convertView;
		}
	}
}
