/*
 * Shows the stored location dates as a list grouped under year and month header rows, lets the
 * user delete a date after a confirmation dialog, and hands the checked date back to the caller
 * when Back is pressed. setupView reads the target date and the timeline flag from the launching
 * Intent before setupUIElements builds the list, because applyListFromDatabase uses the target
 * date to choose the checked row. Deletion goes through removeList, which asks for confirmation,
 * deletes through DatabaseUtilNewEE and rebuilds the whole list. The timeline flag picks the
 * screen ID for every logged action and, for the edit, delete and confirm actions, which log ID is
 * written.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.EmotionalExperienceSettingsListArrayAdapter;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.EmotionalExperienceSettingsListData;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class ActivityTimeLineHistory extends BaseActivity {
	public static final int ACTIVITY_TIME_LINE_HISTORY_REQUEST_CODE = 1501;

	/**
	 * Intent extra key for the boolean read into mFormTileLine in setupView; when the extra is
	 * absent the value read is false.
	 */
	public static final String TIMELINE_HISTORY_FORM_TIMELINE_KEY = "TimelineHistoryFormTileline";

	/**
	 * Starts as true, but setupView overwrites it with the Intent extra, whose default there is
	 * false, so a launch without the extra takes the non-timeline log and screen IDs.
	 */
	boolean mFormTileLine = true;

	ViewGroup buttonGroupFootprintPictureDisplayed;

	/**
	 * Paired by index with buttonGroupPrefsKeyList: the key at position i stores the selected
	 * button index of the group at position i, and selectButtonFromGroup relies on that pairing.
	 */
	ArrayList<ViewGroup> buttonGroupList;
	ArrayList<String> buttonGroupPrefsKeyList;

	
	/**
	 * Date whose row is checked when the list is built; it is matched with Calendar.equals, so the
	 * instant and the calendar's settings such as time zone must both match.
	 */
	Calendar                                       mTargetDate;
    ListView                                       listView;
    EmotionalExperienceSettingsListArrayAdapter    mAdapter;
    
    protected AppEnvironment                       mEnv;

	@Override
	protected void setupView() {

		super.setupView();

		// レイアウト設定
		setContentView(R.layout.activity_emotionalexperience_settings);

		// Created before setupUIElements because removeList and its dialog use mEnv for logging
		// and for the database delete.
		mEnv = new AppEnvironment(this);
		
		Intent intent = getIntent();
        // If the extra is missing this is null, no entry equals it, and applyListFromDatabase
        // falls back to checking row 0.
        mTargetDate = (Calendar)intent.getSerializableExtra("extraEmotionalExperienceDate");
        mFormTileLine = intent.getBooleanExtra(TIMELINE_HISTORY_FORM_TIMELINE_KEY, false);

		// UI要素の設定
		setupUIElements();
	}

	/**
	 * Always finishes with RESULT_OK; the date extra is added only when the list has rows and one
	 * of them is checked, otherwise the caller gets an Intent without it.
	 */
	@Override
	public void onBackPressed() {
        Intent intent = new Intent();
        if (listView.getChildCount() > 0){
            int selected = listView.getCheckedItemPosition();
            if (selected != ListView.INVALID_POSITION){
                // The checked position counts header rows as well as date rows, so it is passed to
                // getItem unchanged.
                intent.putExtra("extraEmotionalExperienceDate", 
                        mAdapter.getItem(selected).calendar);
            }
        }
        setResult(RESULT_OK, intent);    
		super.onBackPressed();
	}

	@Override
	public void adjustViewScale(View view) {

		// Only the header layout is rescaled; the list rows are left to the adapter.
		RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.relativeLayout_emotionalexperience_settings_header);

		// サイズ調整
		ViewScaleUtil vsu = ViewScaleUtil.getInstance(ActivityTimeLineHistory.this);
		vsu.alignViewRecursive(headerLayout);
	}

	protected void setupUIElements() {

		// ボタングループの設定
		buttonGroupFootprintPictureDisplayed = (ViewGroup) findViewById(R.id.buttonGroupFootprintPictureDisplayed);

		buttonGroupList = new ArrayList<ViewGroup>();
		buttonGroupList.add(buttonGroupFootprintPictureDisplayed);

		buttonGroupPrefsKeyList = new ArrayList<String>();
		buttonGroupPrefsKeyList.add("keyAppSettingFootprintPictureDisplayed");

		// Every child of each group is cast to Button, so a group holding any other view type
		// throws ClassCastException here.
		for (ViewGroup buttonGroup: buttonGroupList) {
			for (int i = 0; i < buttonGroup.getChildCount(); i++) {

				Button button = (Button)buttonGroup.getChildAt(i);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Button button = (Button)view;
						selectButtonFromGroup(button);
					}
				});
			}
		}

		// 設定を反映
		applyControlStateFromPreference();
		
		{
    		Button btnEditable = (Button)findViewById(R.id.emotional_list_edit_button);
    		btnEditable.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
                    onClickEventBtnEditable(v);
    			}
    		});
		}

		// ListView
        ArrayList<EmotionalExperienceSettingsListData> listitem = new ArrayList<EmotionalExperienceSettingsListData>();
        // The adapter starts empty; applyListFromDatabase fills it once the adapter and choice
        // mode are in place.
        listView = (ListView)findViewById(R.id.emotional_listview);
        mAdapter = new EmotionalExperienceSettingsListArrayAdapter(
                this, listitem, new EmotionalExperienceSettingsListArrayAdapter.ClickHandler() {
                @Override
                public void onClickDeleteButton(Calendar delDate) {     // 削除ボタンがクリックされた
                    // This only opens the confirmation dialog; nothing is deleted until the user
                    // taps OK.
                    removeList(delDate);
                }
                
            });
        listView.setAdapter(mAdapter);
        // Must come before applyListFromDatabase, since setItemChecked has no effect while the
        // ListView is in CHOICE_MODE_NONE, and onBackPressed needs single choice to read a checked
        // position.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        applyListFromDatabase();
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    onItemClickListView(parent, view, position, id);
                }
            });
	}

	/**
	 * Selecting the stored button also runs selectButtonFromGroup's write, so the index read here
	 * is written back through getPrefs under the group's key.
	 */
	protected void applyControlStateFromPreference() {

		// 写真の表示設定
		selectButtonFromGroup(
				buttonGroupFootprintPictureDisplayed, AppSettingUtil.getShowPictureEmotionalExperience(getApplicationContext()));

	}

    /**
     * Rebuilds the adapter rows from the database: a year header (kind 0) whenever the year
     * changes, a month header (kind 1) when the month changes from the second entry on, then one
     * date row (kind 2), with the first entry shown as the today row (kind 3).
     */
    protected void applyListFromDatabase() {

        // 一覧取得
        List<Calendar> calList = DatabaseUtilNewEE.getLocationDateList(this);

        // Cleared first so a rebuild after a deletion replaces the rows instead of appending to
        // them.
        mAdapter.clear();

        // An empty result leaves the adapter empty and no row checked.
        if(calList.size() > 0){
            // Stays 0 when no entry matches mTargetDate; row 0 is always the first year header,
            // because wYear starts at -1.
            int mSelectedItem = 0;
            int wYear = -1;
            int wManth = -1;
            // Counts header rows added so far, used to turn the entry index i into its adapter
            // position.
            int wAddTotal = 0;
            for(int i=0; i < calList.size(); i++){

                EmotionalExperienceSettingsListData lisData = new EmotionalExperienceSettingsListData();

                lisData.calendar = calList.get(i);

                if(wYear != lisData.calendar.get(Calendar.YEAR)){
                    EmotionalExperienceSettingsListData YearData = new EmotionalExperienceSettingsListData();
                    YearData.kind = 0;    // 年
                    YearData.emotionalDate = String.format("%1$tY", lisData.calendar);
                    mAdapter.add(YearData);
                    wYear = lisData.calendar.get(Calendar.YEAR);
                    wAddTotal++;
                }

                // wManth is only set inside this block and i=0 is excluded, so the first entry
                // never gets a month header and the entry at i=1 always does, even when it shares
                // the first entry's month.
                if(1 <= i && wManth != lisData.calendar.get(Calendar.MONTH)){
                    EmotionalExperienceSettingsListData manthData = new EmotionalExperienceSettingsListData();
                    manthData.kind = 1;    // 月
                    manthData.emotionalDate = lisData.calendar.getDisplayName(
                            Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
                    mAdapter.add(manthData);
                    wManth = lisData.calendar.get(Calendar.MONTH);
                    wAddTotal++;
                }

                lisData.kind = 2;    // 日付
                lisData.emotionalDate = toHistoryStringCalendar(lisData.calendar);

                if(lisData.calendar.equals(mTargetDate)){
                    // Each earlier entry added one row, plus wAddTotal headers, so the position is
                    // i + wAddTotal; for example with a year header before i=0 and a month header
                    // before i=1, the entry at i=1 sits at 1 + 2 = 3.
                    mSelectedItem = i + wAddTotal;
                }

                // Relabelled after the match check, so the first entry can still be the checked
                // row; its calendar is kept for onBackPressed and deletion.
                if(i==0){
                    lisData.kind = 3;    // 今日
                    lisData.emotionalDate = getResources().getString(R.string.time_line_history_today);
                }

                mAdapter.add(lisData);

            }

            // Re-applied on every rebuild, so after a deletion the check returns to the
            // mTargetDate row, or row 0 when that date is gone.
            listView.setItemChecked(mSelectedItem, true);

        }
    }
    /**
     * Formats as year/month/day with zero padding; when the calendar's zone differs from the
     * device default the zone ID is appended in parentheses, giving YYYY/MM/DD(zone ID).
     */
    protected String toHistoryStringCalendar(Calendar cal)
    {
        String set ;
        if(cal.getTimeZone().equals(TimeZone.getDefault()) ) {
            set = String.format("%1$tY/%1$tm/%1$td", cal);
        } else {
            set = String.format("%1$tY/%1$tm/%1$td(%2$s)", cal,
                    cal.getTimeZone().getID());
        }
        return set;
    }

	/**
	 * Marks only buttonToSelect as selected among its siblings and stores its child index in
	 * preferences under the key paired with its parent group.
	 */
	protected void selectButtonFromGroup(Button buttonToSelect) {

		ViewGroup buttonGroup = (ViewGroup)buttonToSelect.getParent();

		int buttonIndex = -1;

		for (int i = 0; i < buttonGroup.getChildCount(); i++) {
			Button button = (Button)buttonGroup.getChildAt(i);

			if (button == buttonToSelect) {
				buttonIndex = i;
				button.setSelected(true);
			} else {
				button.setSelected(false);
			}
		}

		if (buttonIndex >= 0) {
			SharedPreferences prefs = getPrefs();
			// The parent must be an entry of buttonGroupList; otherwise indexOf returns -1 and
			// get(-1) throws IndexOutOfBoundsException.
			int buttonGroupIndex = buttonGroupList.indexOf(buttonGroup);
			String prefsKey = buttonGroupPrefsKeyList.get(buttonGroupIndex);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(prefsKey, buttonIndex);
			// commit writes synchronously on the calling thread, here the UI thread.
			editor.commit();
		}
	}

	protected void selectButtonFromGroup(ViewGroup buttonGroup, int buttonIndex) {
		// getChildAt returns null for an index outside the group, and selectButtonFromGroup then
		// throws NullPointerException on getParent.
		Button buttonToSelect = (Button)buttonGroup.getChildAt(buttonIndex);
		selectButtonFromGroup(buttonToSelect);
	}

    /**
     * Logs the delete tap (107 from the timeline, 170 otherwise) and asks for confirmation; the
     * date is deleted only from the OK button.
     */
    protected void removeList(Calendar rmDate){
        if(mFormTileLine) {
            AppLogger.getInstance(mEnv.getContext()).log(
                    getFunctionID(),
                    getScreenID(),
                    107,    // ログID
                    1,
                    getDataType(),
                    getScreenID(),
                    null,    // キーワード
                    null    // 補足情報
            );
        } else {
            AppLogger.getInstance(mEnv.getContext()).log(
                    getFunctionID(),
                    getScreenID(),
                    170,    // ログID
                    1,
                    getDataType(),
                    getScreenID(),
                    null,    // キーワード
                    null    // 補足情報
            );

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 文言
        String message =  String.format(getResources().getString(R.string.time_line_delete_confirmation), toHistoryStringCalendar(rmDate));
        builder.setMessage(message);
        // リスナー
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if(mFormTileLine) {
                    AppLogger.getInstance(mEnv.getContext()).log(
                            getFunctionID(),
                            getScreenID(),
                            108,    // ログID
                            1,
                            getDataType(),
                            getScreenID(),
                            null,    // キーワード
                            null    // 補足情報
                    );
                } else {
                    AppLogger.getInstance(mEnv.getContext()).log(
                            getFunctionID(),
                            getScreenID(),
                            171,    // ログID
                            1,
                            getDataType(),
                            getScreenID(),
                            null,    // キーワード
                            null    // 補足情報
                    );
                }

                // Deletes the row for rmDate and rebuilds the list; the adapter's edit mode is not
                // touched, so the list stays in delete mode.
                DatabaseUtilNewEE.deleteLocation(mEnv.getContext(), rmDate);
                applyListFromDatabase();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 何もしない
            }
        });
        // Back or an outside touch will not close the dialog; the user must pick OK or Cancel.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Toggles the adapter between mode 0 and mode 1, using the button's current text as the state:
     * showing the edit title means mode 0 is active.
     */
    public void onClickEventBtnEditable (View v){
        Button btn = (Button)v;

        String titleEdit = getResources().getString(R.string.emotional_experience_settings_edit_button_title);
        String titleDone = getResources().getString(R.string.emotional_experience_settings_done_button_title);
        if(btn.getText().equals(titleEdit)){

            if(mFormTileLine){
                AppLogger.getInstance(this).log(
                        getFunctionID(),
                        getScreenID(),
                        106,                                        // ログID
                        1,
                        getDataType(),
                        getScreenID(),
                        null,                                       // キーワード
                        null                                        // 補足情報
                );
            } else {
                AppLogger.getInstance(this).log(
                        getFunctionID(),
                        getScreenID(),
                        169,                                        // ログID
                        1,
                        getDataType(),
                        getScreenID(),
                        null,                                       // キーワード
                        null                                        // 補足情報
                );
            }

            btn.setText(titleDone);
            // Mode 1 is the mode in which onItemClickListView writes no log.
            mAdapter.setMode(1);
        } else {
            if(mFormTileLine){
                AppLogger.getInstance(this).log(
                        getFunctionID(),
                        getScreenID(),
                        109,                                        // ログID
                        1,
                        getDataType(),
                        getScreenID(),
                        null,                                       // キーワード
                        null                                        // 補足情報
                );
            } else {
                AppLogger.getInstance(this).log(
                        getFunctionID(),
                        getScreenID(),
                        172,                                        // ログID
                        1,
                        getDataType(),
                        getScreenID(),
                        null,                                       // キーワード
                        null                                        // 補足情報
                );
            }
            btn.setText(titleEdit);
            mAdapter.setMode(0);
        }
        // Redraws every row so the adapter's new mode takes effect at once.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * In mode 0 a tap logs 178 for both flag values; in either mode the rows are redrawn so the
     * newly checked row is shown.
     */
    protected void onItemClickListView(AdapterView<?> parent, View view, int position, long id) {

        if(mAdapter.getMode() == 0){
            if(mFormTileLine){
                AppLogger.getInstance(this).log(
                        getFunctionID(),
                        getScreenID(),
                        178,                                        // ログID
                        1,
                        getDataType(),
                        getScreenID(),
                        null,                                       // キーワード
                        null                                        // 補足情報
                );
            } else {
                AppLogger.getInstance(this).log(
                        getFunctionID(),
                        getScreenID(),
                        178,    // ログID
                        1,
                        getDataType(),
                        getScreenID(),
                        null,   // キーワード
                        null    // 補足情報
                );
            }
        }
        mAdapter.notifyDataSetChanged();
    }

	@Override
	public int getFunctionID() {
		return 4; // 機能ID
	}

	@Override
	public int getScreenID() {
        // The only place the timeline flag affects logs for item taps, since those use the same
        // log ID either way.
        return  mFormTileLine ?
                51 :           // 画面ID
                65;
	}

	@Override
	public int getDataType() {
		return 2;   // データ種別ID
	}
	
    @Override
    public int getActionIDForBackButtonPressed() {
        return 168;
    }

}
