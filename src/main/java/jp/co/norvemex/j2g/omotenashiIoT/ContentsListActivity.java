/*
 * Lists spots from one of four sources, picked in search() by flags from ContentsBaseActivity,
 * checked in this order: a seasons-info web API, a gurunavi web API, a free Wi-Fi web API, or a
 * SQLite query over the local searchable table. search() clears the adapter and starts an
 * AsyncTask whose doInBackground fills the shared dataList and mSearchNum. Its onPostExecute ends
 * in showSearchResult(), which copies dataList into mAdapter, may append a "-1" row meaning "load
 * more", and clears mIsSearching and mIsNextSearching. searchNextData() repeats the fetch with an
 * offset when the user pages to the end of the list. The sort order is stored in preferences, and
 * SearchHistory keeps the last three free words and is written in onPause.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.PopupChooser;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadJsonData;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ContentsBaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ContentsListArrayAdapter;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.FreeWiFiPassportGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.GurunaviGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.SeasonsInfoGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsListData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsListPopupData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.GurunaviDetailData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.SpotDetailData;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import org.json.JSONObject;

/**
 * Besides its own fields, this class reads state held by ContentsBaseActivity. mIsSearching guards
 * search(). mSearchLayer is 0 while the whole list is shown and otherwise the depth of the chosen
 * category. mSearchItemId and mButtonNameBackup are indexed by layer, from 1 to mSearchLayer.
 */
public class ContentsListActivity extends ContentsBaseActivity{
    // ポップアップの識別ID
    private static final int POPUP_CHOOSER_ID_SORT_ORDER = 0;
    private static final int POPUP_CHOOSER_ID_FINXED_SEARCH = 1;

    /**
     * 固定キーワード検索対応検索履歴
     *
     */
    public class SearchHistory {
        /**
         * Format of the preference key for each history slot; slot i is stored under this pattern,
         * with i from 0 to 2.
         */
        static final String KEY_APP_SETTING_CONTENTS_LIST_SEARCH_HISTORY = "CONTENTS_LIST_SEARCH_HISTORY_%d";
        /**
         * Capacity of the history. add() trims the list to this size, and the constructor reads
         * exactly this many slots.
         */
        static final int KEY_APP_SETTING_CCONTENTS_LIST_SEARCH_HISTORY_MAX = 3;

        /**
         * Newest entry first, because add() inserts at index 0. Entries are trimmed and never
         * empty, since both the constructor and add() drop blank strings.
         */
        public ArrayList<String> list = new ArrayList<String>();

        /**
         * コンストラクタ
         * Preferenceから復元
         * @param context
         */
        SearchHistory(Context context) {
            // Reads slots 0..2 and keeps only the non-blank ones, trimmed. A blank slot in the
            // middle is skipped, and the entries after it move up one place.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            for(int i=0;i< KEY_APP_SETTING_CCONTENTS_LIST_SEARCH_HISTORY_MAX;i++) {
                String item = prefs.getString(String.format(KEY_APP_SETTING_CONTENTS_LIST_SEARCH_HISTORY, i),"");
                if(item.trim().length() != 0) {
                    list.add(item.trim());
                }
            }
        }

        /**
         * 保存
         * 現在持っている履歴をPreferenceに保存する
         * 保存にそなえて保持数（KEY_APP_SETTING_CCONTENTS_LIST_SEARCH_HISTORY_MAX）以上の履歴をもつことは
         * 認めない
         * @param context
         */
        void save(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            // Writes only slots 0 to list.size()-1. Slots at or above list.size() keep whatever
            // was stored in them before.
            for(int i=0;i< list.size();i++) {
                editor.putString(String.format(KEY_APP_SETTING_CONTENTS_LIST_SEARCH_HISTORY, i), list.get(i));
            }
            // commit() writes synchronously, so the history is on disk before onPause returns.
            editor.commit();
        }

        /**
         * 履歴を追加
         * ★★★複数スレッドからの変更を考慮していないことに注意★★★
         * @param item　追加する文字列
         */
        void add(String item) {

            // Whitespace-only input such as "  " becomes "" and is ignored, so an empty search
            // leaves the history unchanged.
            item = item.trim();
            if(item.length() == 0) {
                return;
            }

            // 今ある分は消す
            // list内にアイテムが複数あることは認めない。
            list.remove(item);
            // Removing the equal entry first and then inserting at 0 moves a repeated word to the
            // front instead of duplicating it. Example: ["d","a","b"] plus "b" becomes ["d","a"],
            // then ["b","d","a"].
            list.add(0, item);

            // Dropping only the entry at index 3 is enough, because each add() grows the list by
            // at most one. Example: ["c","b","a"] plus "d" gives ["d","c","b","a"], then
            // ["d","c","b"], so the oldest entry is lost.
            if(list.size() > KEY_APP_SETTING_CCONTENTS_LIST_SEARCH_HISTORY_MAX ) {
                list.remove(KEY_APP_SETTING_CCONTENTS_LIST_SEARCH_HISTORY_MAX);
            }
        }
    }

    /**
     * Page buffer shared by the background tasks and the UI thread. Each task clears and fills it
     * in doInBackground, and showSearchResult() copies it into mAdapter and then clears it.
     */
    ArrayList<ContentsListData> dataList;
    /**
     * totalItemCount at which auto paging last asked for more rows. onScrollEvent fetches again
     * only after the list has grown past this value, and search() resets it to 0 for a new list.
     */
    private int mAddDataPosition = 0;
    /**
     * Fixed keywords from R.array.fixsearchtext_array. In the fixed-search popup they get values
     * 0..length-1 and follow any history rows.
     */
    String[] mFixedSerchList;
    private PopupChooser mChooser;
    private SearchHistory mSearchHistory;

    private ImageView editTextSearchClearButton;

    /**
     * Sort order, mapped in createSearchSql(): 0 sorts by title, 1 by lastmodified descending, and
     * 2 by distance. A stored 3 means nothing was saved, and setMyInfo() turns it into 2.
     */
    int mSearchOrder;            //並び順
    Boolean mSortByWritePreferences;   // 並び順を保存するか

    //進捗表示
    ProgressBar mProgress;

    /**
     * Set by searchNextData() and cleared by showSearchResult(). While it is true, further
     * next-page requests are ignored, and the database and seasons-info tasks add their row counts
     * to mSearchNum instead of replacing it.
     */
    private boolean mIsNextSearching = false;   //現在のデータ以降を検索中 true:検索中

    //検索結果
    int mSearchNum;

    // 検索結果一覧
    TintableImageButton mSortByButton;
    Button mFixedSearchButton;
    TextView mCategoryTitle;

    /**
     * Backs the ListView. It is created in setupUIElements() with an empty list and the current
     * location, and search() clears and refills it.
     */
    protected ContentsListArrayAdapter mAdapter;

    // 現在地
    Location mMyLocation;
    // グルメナビ用
     Map<String, JSONObject> mJSONMap;
     // フリーWiFiパスポート用
     Map<String, JSONObject> mWiFiMap;

    /*-----------------------------------------
     * 初期化関連
     -----------------------------------------*/
    /**
     * 画面生成
     *
     * @param Bundle savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Insertion-ordered maps. onItemClickEvent passes them, with the clicked row's itemId, to
        // build the detail extras. The gurunavi and free Wi-Fi tasks replace them with maps built
        // from each download.
        mJSONMap = new LinkedHashMap<String, JSONObject>();
        mWiFiMap = new LinkedHashMap<String, JSONObject>();

    }

    /**
     * アクティビティ復帰時の処理
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so a push message stored while this screen was in the
        // background is shown when it returns.
        fromPushMsg(this);

        // シーズンズインフォのカテゴリを取得する
        SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategories();
    }

    /**
     * focusが移った時の処理
     * @param hasFocus
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, gained or lost, and recomputes the title width as the full
        // screen width minus 103 dp. Example: a screen 1080 px wide at density 2.0 gives 1080 -
        // (206 + 0.9) = 873.1, passed as 873. The adapter is then told to redraw its rows.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        float den = getResources().getDisplayMetrics().density;

        float width = (float)metrics.widthPixels - (103.f * den + 0.9f);
        mAdapter.setViewTitleWidth((int)width, den);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * アクティビティ休眠時の処理
     */
    @Override
    protected void onPause() {
        //インターネットから取得中の画像があれば止める。また、キャッシュ中の未使用画像を消す
        mAdapter.stopAsyncDownload();

        // 履歴を保存
        mSearchHistory.save(this);

        // The base onPause runs last, after image downloads are stopped and the in-memory history,
        // which search() updates, is written to preferences.
        super.onPause();
    }

    /**
     * アクティビティ復元時の処理
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        //休止前に行けなかったスポットの履歴があるかもしれないので全データ更新する
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setupView() {
        // The order of these steps matters. setContentView must run before setupUIElements() looks
        // up views. mMyLocation must be set before the adapter is built with it. mChooser,
        // mSearchHistory and the values set by setMyInfo() must exist before search() uses them.
        super.setupView();

        // The same flag decides, in the methods below, whether mFixedSearchButton opens the
        // fixed-keyword popup or acts as a second sort button.
        if (getResources().getBoolean(R.bool.app_function_content_list_use_fixedsearch)) {
            setContentView(R.layout.activity_contentslist2);
        }
        else {
            setContentView(R.layout.activity_contentslist1);
        }

        // リストデータ
        dataList = new ArrayList<ContentsListData>();

        // ポップアップ
        mChooser = new PopupChooser(this);

        // 履歴を復元
        mSearchHistory = new SearchHistory(this);

        mFixedSerchList = getResources().getStringArray(R.array.fixsearchtext_array);

        // 現在地を初期化
        mMyLocation = LocationUtil.getMyLocation(this);
        // Builds the views and the adapter; this needs the layout and mMyLocation set just above.
        setupUIElements();

        setMyInfo();
        // Runs the first search with the stored sort order and any category chosen by the launch
        // URL.
        search();
    }

    /**
     * スケールを調整する
     * @param view
     */
    @Override
    public void adjustViewScale(View view) {
        // Scales the two buttons with ViewScaleUtil and hides the clear button until
        // keyboardVisilityChange() shows it.
        super.adjustViewScale(view);
        //再検索ボタン
        ViewScaleUtil.getInstance(this).changeViewMinimumSize(mFixedSearchButton);
        ViewScaleUtil.getInstance(this).changeImageViewSize(editTextSearchClearButton);
        editTextSearchClearButton.setVisibility(View.GONE);
    }

    // 並び順と起動URLに応じた初期状態をセット
    public void setMyInfo() {
        // Starts out allowing the sort button to be re-enabled, then applies the stored order and
        // any launch URL, which may change both the order and that permission.
        mSortByWritePreferences = true;
        // With no stored value, the default 3 becomes order 2 (distance). In that case, without
        // the fixed-search layout, the button caption keeps the text from the layout.
        mSearchOrder = getPrefs().getInt("keyAppSettingContentsListDisplayOrder", 3);
        if (3 == mSearchOrder) {
            mSearchOrder = 2;

            if (getResources().getBoolean(R.bool.app_function_content_list_use_fixedsearch)) {
                setSerchButtonCaption();
            }
        }
        else {
            setSerchButtonCaption();
        }
        this.initializeSearchButton(buttonSearchAll);

        String urlString = this.getIntent().getDataString();
        if (urlString != null) {
            if (urlString.toLowerCase().startsWith("ogapp://category")) {
                setMyInfoForJ2GCategory(getCategoryIDString(urlString));
            }
            else if (urlString.toLowerCase().startsWith("ogapp://recommendation")) {
                setMyInfoForRecommendation(getCategoryIDString(urlString));
            }
            else if (urlString.toLowerCase().startsWith("ogapp://seasonsinfo")) {
                setMyInfoForSeasonsInfo(getCategoryIDString(urlString));

                // A seasons-info start disables sorting, as gurunavi, free Wi-Fi and
                // recommendation picks do in popupOnItemClickCategoryList().
                mSortByButton.setEnabled(false);
            }
            else if (urlString.toLowerCase().startsWith("ogapp://lastmodified")) {
                // 更新順で表示し、並び順は保存しない
                mSearchOrder = 1;
                // Forces order 1 (last modified). With mSortByWritePreferences false, the sort
                // button stays disabled even after later category picks.
                mSortByWritePreferences = false;
                if (!getResources().getBoolean(R.bool.app_function_content_list_use_fixedsearch)) {
                    // Without the fixed-search layout this button carries the sort caption, so it
                    // is given the last-modified label.
                    mFixedSearchButton.setText(getResources().getString(R.string.setting_app_contentslist_1_2));
                }
                mSortByButton.setEnabled(false);
            }
        }
    }

    /**
     * If the id names a row in tour_category, the category button is selected with that row's data
     * as a layer-2 entry. Otherwise a layer-1 entry with an empty itemid and the recommendation
     * label is used, and sorting is disabled. In both cases the recommendation label is passed to
     * setCategoryInfo().
     */
    protected void setMyInfoForRecommendation(String categoryIDString) {
        ContentsListPopupData data;

        if (DatabaseUtil.existTourCategory(mEnv, categoryIDString)) {
            this.initializeSearchButton(buttonSearchCategory);

            data = getTourCategoryData(categoryIDString);
            super.buttonSearchCategory.setEnabled(true);
        }
        else {
            data = new ContentsListPopupData();
            data.itemid = "";
            data.name = this.getResources().getString(R.string.recommendation);
            data.layer = 1;
            data.pearentid = "";
            mSortByButton.setEnabled(false);
        }
        setCategoryInfo(data, this.getResources().getString(R.string.recommendation));
    }

    /**
     * @category setMyInfo() subfunction
     * <pre>
     * 並び替えボタンのキャプションセット
     * </pre>
     * @param  ---
     * @return void
     */
    private void setSerchButtonCaption() {
        // In fixed-search mode the button opens the keyword popup and keeps one caption. Otherwise
        // it is a sort button labelled with the current order, and orders outside 0..2 leave its
        // text as it was.
        if (getResources().getBoolean(R.bool.app_function_content_list_use_fixedsearch)) {
            mFixedSearchButton.setText(R.string.content_list_fixed_search_caption);
        }
        else {
            switch (mSearchOrder) {
                case 0:
                    mFixedSearchButton.setText(R.string.setting_app_contentslist_1_1);
                    break;
                case 1:
                    mFixedSearchButton.setText(R.string.setting_app_contentslist_1_2);
                    break;
                case 2:
                    mFixedSearchButton.setText(R.string.setting_app_contentslist_1_3);
                    break;
                default: break;
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void setupUIElements() {
        // Each inner listener only forwards to a named method of this class, so the behaviour
        // lives in those methods and subclasses can override them.
        super.setupUIElements();

        // カテゴリタイトル
        mCategoryTitle = (TextView)findViewById(R.id.contentListCategoryLabel);
        mCategoryTitle.setText(this.getResources().getString(R.string.all));

        // ListView
        ArrayList<ContentsListData> listitem = new ArrayList<ContentsListData>();
        // The adapter starts with an empty list; search() fills it.
        ListView listView = (ListView) findViewById(R.id.contentsListListView);

        // アダプタを作り、リストをセットする
        mAdapter = new ContentsListArrayAdapter(this, mEnv, listitem, mMyLocation);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                onItemClickEvent(adapterview, view, i, l);
            }
        });

        // Scroll callbacks drive both the adapter's deferred image loading and the paging in
        // onScrollEvent.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                onScrollStateChangedEvent(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onScrollEvent(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        // 検索ボタン
        TintableImageButton buttonSearch = (TintableImageButton)findViewById(R.id.contentsSearchButton);
        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEventSearchButton(v);
            }
        });

        // 検索文字列
        editTextSearch = (EditText)findViewById(R.id.contentsSearchText);
        editTextSearch.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent) {
                return onEditorActionEventSearch(textview, i, keyevent);
            }
        });

        // Focusing or tapping the search field closes both the chooser and the category popup.
        editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus ) {
                    mChooser.hide();
                    popupHideCategoryList();
                }
            }
        });

        editTextSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChooser.hide();
                popupHideCategoryList();
            }
        });
        editTextSearchClearButton = (ImageButton)findViewById(R.id.contentsSearchTextClear);

        // The clear button follows keyboard visibility, not whether the field holds text.
        setKeyboardListener(new BaseActivity.OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                keyboardVisilityChange( isVisible);
            }
        });

        editTextSearchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextSearchClear();
            }
        });

        // プログレス
        mProgress = (ProgressBar)findViewById(R.id.ProgressBarContentsList);

        // Acts either as the fixed-keyword popup button or as a second sort button, depending on
        // the use_fixedsearch flag (see clickFixedSearchButton()).
        mFixedSearchButton = (Button)findViewById(R.id.contentsFixedSearchButton);
        mFixedSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickFixedSearchButton(v);
            }
        });

        // 並び替えボタン
        mSortByButton = (TintableImageButton)findViewById(R.id.contentsSortByButton);
        mSortByButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickSortByButton(v);
            }
        });
    }

    /**
     * キーボード表示時、非表示時処理
     * キーボードが表示されているときにはクリアボタンを表示して、
     * キーボードが非表示のときにはクリアボタンを非表示にする
     * @param isVisible true:表示 false:非表示
     */
    protected void keyboardVisilityChange( boolean isVisible) {
        if( isVisible) {
            editTextSearchClearButton.setVisibility( View.VISIBLE);
        }
        else {
            editTextSearchClearButton.setVisibility( View.GONE);
        }
    }

    /**
     * Only empties the field. No search starts until the user searches again.
     */
    protected void editTextSearchClear()
    {
        editTextSearch.setText("");
    }

    /**
     * With the fixed-search layout, sorting uses the PopupChooser with values 0..2 and handles
     * picks in clickSortItem(). Otherwise it reuses the category popup, filled by
     * popupCreateSortByList(), whose clicks land in popupOnItemClickCategoryList(). In both modes
     * a second tap on the same opener closes the popup.
     */
    protected void clickSortByButton(View v)
    {
        if (getResources().getBoolean(R.bool.app_function_content_list_use_fixedsearch)) {
            if( mChooser.isShow( POPUP_CHOOSER_ID_SORT_ORDER))
            {
                mChooser.hide();
            }
            else{
    		    ArrayList<PopupChooser.PopupChoose> list = new ArrayList<PopupChooser.PopupChoose>();
    		    // Each choice's value equals the mSearchOrder it selects, which clickSortItem()
    		    // reads back.
    		    list.add( mChooser.new PopupChoose(getResources().getString(R.string.setting_app_contentslist_1_1), 0, false));
    		    list.add( mChooser.new PopupChoose(getResources().getString(R.string.setting_app_contentslist_1_2), 1, false));
    		    list.add( mChooser.new PopupChoose(getResources().getString(R.string.setting_app_contentslist_1_3), 2, false));

    		    mChooser.setListener( new PopupChooser.PopupChooserListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }

                    @Override
                    public void onItemClick(AdapterView<?> adapterview,
                            View view, int position, long id) {
                        clickSortItem(adapterview, view, position,  id);
                    }
                });
                // The check mark starts on the current order because setup() is given mSearchOrder
                // as the selected value.
                mChooser.setShowCheck( true);
                mChooser.setup(list, mSearchOrder);
                mChooser.show(this, v, POPUP_CHOOSER_ID_SORT_ORDER);
                // Only one popup is meant to be open, so the category popup is closed when the
                // chooser opens.
                popupHideCategoryList();
            }
        }
        else{
            // mClickButtonId records which button last opened the category popup. The popup is
            // closed only when that same button is tapped while it is visible; any other opener
            // re-creates it at its own position.
            if( mClickButtonId == v.getId() && popupCategory.getVisibility() == View.VISIBLE )
            {
                popupHideCategoryList();
            }
            else {
                // 表示位置を変えるために再表示必要
                mChooser.hide();

                mClickButtonId = v.getId();

                // ボタンのリストを作る
                popupCreateSortByList();

                // ポップアップを表示
                popupShowCategoryList( v);
            }
        }
    }

    /**
     * Starts a new search and writes a log entry only when the order actually changes; picking the
     * current order just closes the popup. The order is written to preferences in every case.
     * Example: with order 2, picking value 0 sets mSearchOrder to 0, updates the caption, runs
     * search(), logs the label at index 0 and saves 0.
     */
    protected void clickSortItem(AdapterView<?> adapterview, View view, int position, long id) {
        mChooser.hide();
        PopupChooser.PopupChoose data = (PopupChooser.PopupChoose)adapterview.getItemAtPosition(position);
        if( data.value ==  0) {
            if (mSearchOrder != 0){
                mSearchOrder = 0;
                setSerchButtonCaption();
                search();
                HashMap<String, String> optionParamMap = new HashMap<String, String>();
                // The index into array_app_setting_contentslist_displayorder equals the order
                // value, so the log shows the chosen label.
                optionParamMap.put("REMARKS_INFO", getString(R.string.setting_app_contentslist)+" / "+getString(R.string.setting_app_contentslist_1)+" / "+ getResources().getStringArray(R.array.array_app_setting_contentslist_displayorder)[0]);
                AppLogger.getInstance(this).log(11, getScreenID(), 77, 1, 1, getScreenID(), null, optionParamMap);
            }
        }
        else if( data.value == 1) {
            if( mSearchOrder != 1) {
                mSearchOrder = 1;
                setSerchButtonCaption();
                search();
                HashMap<String, String> optionParamMap = new HashMap<String, String>();
                optionParamMap.put("REMARKS_INFO", getString(R.string.setting_app_contentslist)+" / "+getString(R.string.setting_app_contentslist_1)+" / "+ getResources().getStringArray(R.array.array_app_setting_contentslist_displayorder)[1]);
                AppLogger.getInstance(this).log(11, getScreenID(), 77, 1, 1, getScreenID(), null, optionParamMap);
            }
        }
        else if( data.value == 2) {
            if( mSearchOrder != 2) {
                mSearchOrder = 2;
                setSerchButtonCaption();
                search();
                HashMap<String, String> optionParamMap = new HashMap<String, String>();
                optionParamMap.put("REMARKS_INFO", getString(R.string.setting_app_contentslist)+" / "+getString(R.string.setting_app_contentslist_1)+" / "+ getResources().getStringArray(R.array.array_app_setting_contentslist_displayorder)[2]);
                AppLogger.getInstance(this).log(11, getScreenID(), 77, 1, 1, getScreenID(), null, optionParamMap);
            }
        }

        // 並び順を保存
        SharedPreferences.Editor editor = getPrefs().edit();
        // Uses the same key that setMyInfo() reads at start-up, so the choice carries over to the
        // next launch.
        editor.putInt("keyAppSettingContentsListDisplayOrder", mSearchOrder);
        editor.commit();
    }

    // 検索履歴
    protected void clickFixedSearchButton(View v) {

        // With the fixed-search flag off, this button acts as a second sort button and hands off
        // to clickSortByButton().
        if (getResources().getBoolean(R.bool.app_function_content_list_use_fixedsearch)) {
            if( mChooser.isShow( POPUP_CHOOSER_ID_FINXED_SEARCH))
            {
                mChooser.hide();
            } else {
                ArrayList<PopupChooser.PopupChoose> list = new ArrayList<PopupChooser.PopupChoose>();

                // History rows come first, valued -1, -2 and so on, so they can be told apart from
                // fixed keywords valued 0..n-1. Only the last history row has its divider flag
                // set. Example: history ["b","a"] gives ("b",-1,false) and ("a",-2,true), followed
                // by the keywords.
                if(getResources().getBoolean(R.bool.app_function_content_list_use_fixedsearch_history)) {
                    for( int i = 0; i < mSearchHistory.list.size(); i ++ ){
                        boolean devider;
                        if(i == mSearchHistory.list.size() - 1 ) {
                            devider = true;
                        }
                        else{
                            devider = false;
                        }
                        // オフセットを1固定にして負数検索履歴として表す。
                        list.add( mChooser.new PopupChoose( mSearchHistory.list.get(i), -(i+1), devider));
                    }
                }
                for( int i = 0; i < mFixedSerchList.length; i ++ ){
                    list.add( mChooser.new PopupChoose( mFixedSerchList[i], i, false));
                }

                mChooser.setListener( new PopupChooser.PopupChooserListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterview,
                            View view, int position, long id) {
                        mChooser.hide();

                        // The new text is built from the field's trimmed text and the chosen item.
                        // search() then runs with it, which also records it in the history.
                        String seatchText = editTextSearch.getText().toString().trim();
                        PopupChooser.PopupChoose item = (PopupChooser.PopupChoose)( adapterview.getAdapter()).getItem( position);

                        // Duplication mode appends the pick to whatever is typed. Example: "" with
                        // "Park" gives "Park ", and "old" with "Park" gives "old Park".
                        if(getResources().getBoolean(R.bool.app_function_content_list_use_fixedsearch_duplication)) {
                            if(seatchText.length() == 0 ) {
                                seatchText = item.name + " ";
                            }
                            else{
                                seatchText = seatchText.trim() + " " + item.name;
                            }
                        }
                        else {
                            // 履歴を消す(入っている場合のみ）
                            if(getResources().getBoolean(R.bool.app_function_content_list_use_fixedsearch_history) &&
                                            item.value < 0) {
                                // Only when the pick is a history entry is every stored history
                                // string removed from the text as a substring, so the chosen
                                // history text replaces them rather than being added to them.
                                for(int i=0;i<mSearchHistory.list.size();i++) {
                                    seatchText = seatchText.replace( mSearchHistory.list.get(i), "");
                                }
                            }

                            // 固定のワードも消す
                            String[] keywords = seatchText.split("[ |　]");

                            // The text is split on half-width space, full-width space or '|'.
                            // Tokens equal to any fixed keyword are blanked, so only the newly
                            // picked keyword remains. Example: keywords ["Park","Temple"], text
                            // "old Temple", pick "Park": the tokens become ["old",""] and the
                            // result is "old " + "Park" = "old Park".
                            for( String fixedKeyword : mFixedSerchList) {
                                for( int i = 0; i < keywords.length; i ++ ){
                                    if(keywords[i].equals(fixedKeyword)){
                                        keywords[i] = "";
                                    }
                                }
                            }

                            // Non-empty tokens are joined, each followed by a space, and the pick
                            // is appended last.
                            seatchText = "";
                            for( int i = 0; i < keywords.length; i ++ ){
                                if(keywords[i].length() == 0) {
                                    continue;
                                }
                                seatchText += keywords[i] + " ";
                            }
                            seatchText += item.name;
                        }

                        editTextSearch.setText(seatchText);
                        search();

                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

                mChooser.setShowCheck( false);
                // No check mark is shown in this popup.
                mChooser.setup(list, 0);
                mChooser.show(this, v, POPUP_CHOOSER_ID_FINXED_SEARCH);
                popupHideCategoryList();
            }
        }
        else {
            clickSortByButton(v);
        }

    }

    /**
     * ポップアップの表示
     * 並び替えリスト
     *
     */
    protected void popupCreateSortByList() {
        // Fills the shared category popup adapter with three sort rows. pearentid "-1" marks them
        // as sort rows for popupOnItemClickCategoryList(), and itemid "1", "2", "3" map to orders
        // 0, 1, 2.
        mPopupAdapter.clear();

        ContentsListPopupData orderDataFirst = new ContentsListPopupData();
        orderDataFirst.itemid  = "1";
        orderDataFirst.name = getResources().getString(R.string.setting_app_contentslist_1_1);
        orderDataFirst.layer = 0;
        orderDataFirst.pearentid = "-1";
        mPopupAdapter.add(orderDataFirst);

        ContentsListPopupData orderDataSecond = new ContentsListPopupData();
        orderDataSecond.itemid  = "2";
        orderDataSecond.name = getResources().getString(R.string.setting_app_contentslist_1_2);
        orderDataSecond.layer = 0;
        orderDataSecond.pearentid = "-1";
        mPopupAdapter.add(orderDataSecond);

        ContentsListPopupData orderDataThird = new ContentsListPopupData();
        orderDataThird.itemid  = "3";
        orderDataThird.name = getResources().getString(R.string.setting_app_contentslist_1_3);
        orderDataThird.layer = 0;
        orderDataThird.pearentid = "-1";
        mPopupAdapter.add(orderDataThird);

        float density  	= getResources().getDisplayMetrics().density;

        //  表示カテゴリー
        LinearLayout popupView = (LinearLayout)findViewById(R.id.contentsPopupCategoryContents);
        // With fewer rows than POPUP_MAX_DISPLAY_ITEM, the height fits the rows: 32 dp each, plus
        // half a row and 10 dp. Otherwise it is 240 dp. Example at density 2.0 with 3 rows: 64*3.5
        // + 0.5 + 20 = 244.5, cast to 244 px; the capped case gives 480 px.
        if(POPUP_MAX_DISPLAY_ITEM > mPopupAdapter.getCount()) {
            popupView.getLayoutParams().height = (int)( (32*density)*(mPopupAdapter.getCount() + 0.5f) + 0.5f + 10*density );
        }
        else {
            popupView.getLayoutParams().height = (int)( 240*density + 0.5f );
        }
        // The pixel height then goes through ViewScaleUtil's scale before the layout is requested.
        popupView.getLayoutParams().height = ViewScaleUtil.getInstance(this).getScaledValue(popupView.getLayoutParams().height);
        popupView.requestLayout();


    }

    /**
     * カテゴリが選択された処理
     * @param adapterview
     * @param v
     * @param position
     * @param id
     */
    @Override
    protected void popupOnItemClickCategoryList(AdapterView<?> adapterview, View v, int position, long id) {

        // Handles both the sort rows from popupCreateSortByList() and real category rows, telling
        // them apart by pearentid.
        ContentsListPopupData data = (ContentsListPopupData)adapterview.getItemAtPosition( position );

        mChooser.hide( );

        // 並び順 pearentidが'-1'の時
        if( data.pearentid != null && data.pearentid.equals("-1") )
        {
            // Same logic as clickSortItem(), with itemid "n" standing for order n-1. The order is
            // saved and the popup is closed whether or not the order changed.
            if( data.itemid.equals("1") ){
                if (mSearchOrder != 0) {
                    mSearchOrder = 0;
                    setSerchButtonCaption();
                    search();
                    HashMap<String, String> optionParamMap = new HashMap<String, String>();
                    optionParamMap.put("REMARKS_INFO", getString(R.string.setting_app_contentslist) + " / " + getString(R.string.setting_app_contentslist_1) + " / " + getResources().getStringArray(R.array.array_app_setting_contentslist_displayorder)[0]);
                    AppLogger.getInstance(this).log(11, getScreenID(), 77, 1, 1, getScreenID(), null, optionParamMap);
                }
            }
            else if( data.itemid.equals("2") ){
                if( mSearchOrder != 1 ) {
                    mSearchOrder = 1;
                    setSerchButtonCaption();
                    search();
                    HashMap<String, String> optionParamMap = new HashMap<String, String>();
                    optionParamMap.put("REMARKS_INFO", getString(R.string.setting_app_contentslist) + " / " + getString(R.string.setting_app_contentslist_1) + " / " + getResources().getStringArray(R.array.array_app_setting_contentslist_displayorder)[1]);
                    AppLogger.getInstance(this).log(11, getScreenID(), 77, 1, 1, getScreenID(), null, optionParamMap);
                }
            }
            else if( data.itemid.equals("3") ){
                if( mSearchOrder != 2) {
                    mSearchOrder = 2;
                    setSerchButtonCaption();
                    search();
                    HashMap<String, String> optionParamMap = new HashMap<String, String>();
                    optionParamMap.put("REMARKS_INFO", getString(R.string.setting_app_contentslist) + " / " + getString(R.string.setting_app_contentslist_1) + " / " + getResources().getStringArray(R.array.array_app_setting_contentslist_displayorder)[2]);
                    AppLogger.getInstance(this).log(11, getScreenID(), 77, 1, 1, getScreenID(), null, optionParamMap);
                }
            }

            // 並び順を保存
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putInt("keyAppSettingContentsListDisplayOrder", mSearchOrder);
            editor.commit();

            popupHideCategoryList();

        }
        else {
            // For a category, the base class applies the selection first. The checks below then
            // re-enable sorting for "all" or an ordinary category, but only when
            // mSortByWritePreferences is true. They disable sorting when the pick, or
            // mButtonNameBackup[1], equals the gurunavi, free_wifi_passport or recommendation
            // string.
            super.popupOnItemClickCategoryList(adapterview, v, position, id);

            if( data.name.equals(this.getResources().getString(R.string.all)) )
            {
                if( mSortByWritePreferences ) {
                    mSortByButton.setEnabled(true);
                }
            }
            else if( data.name.equals(this.getResources().getString(R.string.gurunavi))
                || mButtonNameBackup[1].equals(this.getResources().getString(R.string.gurunavi)) )
            {
                mSortByButton.setEnabled(false);
            }
            else if( data.name.equals(this.getResources().getString(R.string.free_wifi_passport))
                    || mButtonNameBackup[1].equals(this.getResources().getString(R.string.free_wifi_passport)) )
            {
                mSortByButton.setEnabled(false);
            }
            else if( data.name.equals(this.getResources().getString(R.string.recommendation))
                    || mButtonNameBackup[1].equals(this.getResources().getString(R.string.recommendation)) )
            {
                mSortByButton.setEnabled(false);
            }
            else {
                if( mSortByWritePreferences ) {
                    mSortByButton.setEnabled(true);
                }
            }
        }

        // エリアを選択ボタンの有効無効を更新する。
        updateAreaSelectButtonState();
    }

    /**
     * 検索実行
     *
     */
    @SuppressLint("NewApi")
    @Override
    protected void search() {

        // Ignored while a search is running; showSearchResult() sets mIsSearching back to false
        // when the results arrive.
        if( mIsSearching )
        {
            // すでに検索中
            return;
        }

        // A new list starts from zero rows, so auto paging must be able to fire again at its first
        // full page.
        mAddDataPosition = 0;// 自動ページング用の追加読込位置をリセット

        // Every branch repeats the same setup steps and differs only in how it builds the request
        // and which task runs it. The first true flag wins: seasons info, then gurunavi, then free
        // Wi-Fi, then the local database.
        if (super.getSeasonsInfoFlg()) {
            // 親クラスの初期化
            super.search();
            //先に一旦進捗を表示しておく
            mProgress.setVisibility(View.VISIBLE);
            //ポップアップを閉じる
            popupHideCategoryList();
            mChooser.hide();

            // 履歴に追加
            mSearchHistory.add(editTextSearch.getText().toString());

            // 現在あるデータを削除
            mAdapter.clear();
            // The adapter is cleared and given the order before the task starts, so old rows
            // disappear at once while the progress bar shows.
            mAdapter.setSortOrder(mSearchOrder);

            // First page, with offset 0 and the seasons paging limit. searchNextData() builds the
            // same URL with a larger offset.
            String url = SeasonsInfoGetUtil.getInstance(this).createSeasonsInfoSpotListUrl(editTextSearch.getText().toString(), mMyLocation, mEnv.getLangCode(),getApplicationContext(), mSearchOrder, 0L, getResources().getInteger(R.integer.app_function_list_paging_limit_for_seasons), getSeasonsInfoSubCategoryItemID());
            SeasonsInfoSearchData seasonsInfoSearchData = new SeasonsInfoSearchData(mSearchOrder);

            // From Honeycomb on, execute() runs tasks one after another on a shared serial
            // executor. The thread-pool executor lets this download run alongside other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                seasonsInfoSearchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
            }
            else {
                seasonsInfoSearchData.execute(new String[]{url});
            }
        }
        else if (super.getGurunaviFlg()) {
            // 親クラスの初期化
            super.search();
            //先に一旦進捗を表示しておく
            mProgress.setVisibility(View.VISIBLE);
            //ポップアップを閉じる
            popupHideCategoryList();
            mChooser.hide();

            // 履歴に追加
            mSearchHistory.add(editTextSearch.getText().toString());

            // 現在あるデータを削除
            mAdapter.clear();
            mAdapter.setSortOrder(mSearchOrder);

            String url = GurunaviGetUtil.createGurunaviUrl(editTextSearch.getText().toString(), mSearchOrder, mMyLocation,getGurunaviGenreCode(), mEnv.getLangCode(),getApplicationContext());
            GurunaviSearchData gurunaviSearchData = new GurunaviSearchData(mSearchOrder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                gurunaviSearchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
            }
            else {
                gurunaviSearchData.execute(new String[]{url});
            }
        }
        else if (super.getFreeWiFiPassportFlg()) {
            // 親クラスの初期化
            super.search();
            // 先に一旦進捗を表示しておく
            mProgress.setVisibility(View.VISIBLE);
            // ポップアップを閉じる
            popupHideCategoryList();
            mChooser.hide();

            // 履歴に追加
            mSearchHistory.add(editTextSearch.getText().toString());

            // 現在あるデータを削除
            mAdapter.clear();
            mAdapter.setSortOrder(mSearchOrder);

            // フリーWiFiの場合：YOLP用URLで作成する
            String url = FreeWiFiPassportGetUtil.createYolpUrl(getApplicationContext(),editTextSearch.getText().toString(), mSearchOrder, mMyLocation,mEnv.getLangCode(),getFreeWiFiGenreCode());
            // This task takes no sort order; the order is used only when building the URL.
            FreeWiFiSearchData freeWiFiSearchData = new FreeWiFiSearchData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                freeWiFiSearchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
            }
            else {
                freeWiFiSearchData.execute(new String[]{url});
            }
        }
        else {
            // 親クラスの初期化
            super.search();
            //先に一旦進捗を表示しておく
            mProgress.setVisibility(View.VISIBLE);
            //ポップアップを閉じる
            popupHideCategoryList();
            mChooser.hide();

            // 履歴に追加
            mSearchHistory.add(editTextSearch.getText().toString());

            // 現在あるデータを削除
            mAdapter.clear();
            mAdapter.setSortOrder(mSearchOrder);

            // In the database branch, LIMIT is added only when paging is on and the current source
            // allows it; otherwise the whole result is loaded at once.
            String sql = createSearchSql(editTextSearch.getText().toString(), mSearchOrder);
            if( isVisiblePagingButton() ) {
                sql += String.format( " LIMIT %d ", getResources().getInteger(R.integer.app_function_list_paging_limit));
            }

            // The title shows the path of chosen category names. Example: mSearchLayer 2 with
            // mButtonNameBackup[1] "Food" and [2] "Noodles" gives "Food > Noodles".
            if( mSearchLayer == 0 ) {
                mCategoryTitle.setText(this.getResources().getString(R.string.all));
            }
            else {
                String categoryName = "";
                for( int i = 1 ; i <= mSearchLayer; i ++ ) {
                    categoryName += mButtonNameBackup[i];

                    if( i < mSearchLayer ) {
                        categoryName += " > ";
                    }
                }
                mCategoryTitle.setText(categoryName);
            }

            SearchData searchData = new SearchData(mSearchOrder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                searchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{sql});
            }
            else {
                searchData.execute(new String[]{sql});
            }
        }

    }

    /**
     * SQL作成
     * @param txtSearch 検索フリ－ワード
     * @param order 並び順
     * @return 検索用SQL文
     */
    private String createSearchSql(String txtSearch, int order) {
        // Builds a query whose columns 0..14 must stay in the order SearchData reads them by
        // index. The sine and cosine of the current position are computed here, and each row
        // supplies sinLatitude, cosLatitude, sinLongitude and cosLongitude.
        final double radlat = Math.toRadians(mMyLocation.getLatitude());
        final double radlong = Math.toRadians(mMyLocation.getLongitude());
        final double qsinlat = Math.sin(radlat);
        final double qcoslat = Math.cos(radlat);
        final double qsinlng = Math.sin(radlong);
        final double qcoslng = Math.cos(radlong);

        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT searchable.itemid, searchable_type, title, detail, photo1, tagid, searchable.lastmodified ");
        // distcos is the cosine of the angle between the row and the current location: sinA*sinB +
        // cosA*cosB*cos(lngA-lngB), expanded with cos(a-b) = cos a cos b + sin a sin b. It is 1 at
        // the same point and falls as distance grows, so "distcos DESC" lists the nearest rows
        // first.
        sb.append(new StringBuilder().append(", (sinLatitude*").append(qsinlat).append(" + cosLatitude*").append(qcoslat).append("*(cosLongitude*").append(qcoslng).append("+sinLongitude*").append(qsinlng).append(")) AS distcos ").toString());
        sb.append(", latitude, longitude, fp.created ");
        sb.append(", category1, category2, spot_category.icon ");
        sb.append(", search_text ");
        sb.append(" FROM searchable ");
        // The join yields fp.created only when a footprint of type 1 exists for the same item and
        // type and was created after the item's lastmodified; otherwise column 10 is NULL.
        // SearchData stores it as showDetailDate.
        sb.append(" LEFT OUTER JOIN user_db.foot_print fp ");
        sb.append("  ON  fp.foot_print_type = 1");
        sb.append("  AND searchable.searchable_type = fp.item_type ");
        sb.append("  AND searchable.itemid = fp.itemid ");
        sb.append("  AND searchable.lastmodified < fp.created ");
        sb.append(" LEFT OUTER JOIN spot_category ON spot_category.itemid = searchable.category1 ");
        // Type 2 rows are searched when no layer-1 category id is set. Those rows are then ordered
        // randomly, whatever mSearchOrder is.
        int searchableType = 1;
        if(mSearchItemId[1].equals("")){
            // 第1階層のカテゴリIDが空の場合はおすすめを検索する
            searchableType = 2;
        }
        sb.append(StringUtil.format(" WHERE searchable_type = %d ", searchableType));
        // Single quotes are doubled before the words go into the SQL text. The words are split on
        // full-width space, '|' or half-width space, and each adds its own AND condition on
        // search_text, so every word must match.
        if (!txtSearch.isEmpty()) {
            txtSearch = txtSearch.replace("'","''");
            final String[] keyWords = txtSearch.trim().split("[　| ]");
            for (String keyWord : keyWords) {
                sb.append(StringUtil.format(" AND search_text LIKE '%%%s%%' ", keyWord));
            }
        }
        // For the whole list, the stamp rally category is left out whenever one exists. The
        // exclusion lists apply only when there is no free word; an entry with parentid "0" is
        // matched on category1, any other on category2.
        if (mSearchLayer == 0) {
            String stampRallyCategory = StampRally.getStampRallyCategoryId(mEnv);
            // スタンプラリー対象のカテゴリーは除外する
            if (stampRallyCategory.length() != 0) {
                sb.append(StringUtil.format(" AND category1 <> %s ", stampRallyCategory));
            }
            if (txtSearch.isEmpty()) {
                for (Map<String, String> exCat : mCategoriesNotIncludedAll) {
                    if (exCat.get("parentid").equals("0")) {
                        sb.append(StringUtil.format(" AND category1 <> %s ", exCat.get("itemid")));
                    }
                    else {
                        sb.append(StringUtil.format(" AND category2 <> %s ", exCat.get("itemid")));
                    }
                }
                for (Map<String, String> stCat : mCategoriesIncludedStampRally) {
                    if (stCat.get("parentid").equals("0")) {
                        sb.append(StringUtil.format(" AND category1 <> %s ", stCat.get("itemid")));
                    }
                    else {
                        sb.append(StringUtil.format(" AND category2 <> %s ", stCat.get("itemid")));
                    }
                }
            }
        }
        else if (mSearchItemId[1].equals("")) {
            if (mSearchLayer == 2) {
                sb.append(StringUtil.format(" AND category1 = %s ", mSearchItemId[2]));
            }
        }
        else if (mSearchLayer == 1) {
            sb.append(StringUtil.format(" AND category1 = %s ", mSearchItemId[1]));
            if (txtSearch.isEmpty()) {
                for (Map<String, String> map : mCategoriesNotIncludedParent) {
                    final String parentId = map.get("parentid");
                    if (parentId.equals(mSearchItemId[1])) {
                        sb.append(StringUtil.format(" AND category2 <> %s ", map.get("itemid")));
                    }
                }
            }
        }
        else if (mSearchLayer == 2) {
            sb.append(StringUtil.format(" AND category2 = %s ", mSearchItemId[2]));
        }
        // Example: searchableType 1 with order 2 gives " ORDER BY distcos DESC ". Any order other
        // than 1 or 2 sorts by title.
        String sqlOrder = "title";
        if(searchableType == 2){
            sqlOrder = "RANDOM()";
        } else if (order == 2) {
            sqlOrder = "distcos DESC";
        } else if (order == 1) {
            sqlOrder = "searchable.lastmodified DESC";
        }
        sb.append(StringUtil.format(" ORDER BY %s ", sqlOrder));

        return sb.toString();
    }

    /**
     * Ignored while a next page is loading; the flag set here is cleared in showSearchResult().
     * The adapter must hold at least one row, because the last row is read. The offset counts only
     * the data rows already shown, leaving out a trailing "-1" load-more row. Example: 21 rows
     * ending in "-1" give offset 20.
     */
    public void searchNextData() {
        if(mIsNextSearching) {
            // 次のデータを検索中
            return;
        }

        mIsNextSearching = true;
        // Seasons info pages through its API; every other source takes the SQL path below.
        if (super.getSeasonsInfoFlg()) {
            // 一旦取得分を加えて検索する
            ContentsListData contentsListLastData = mAdapter.getItem(mAdapter.getCount() - 1);
            int offset = 0;
            if (contentsListLastData.itemId.equals("-1")) {
                offset = (mAdapter.getCount() - 1);
            }
            else {
                offset = (mAdapter.getCount());
            }

            String url = SeasonsInfoGetUtil.getInstance(this).createSeasonsInfoSpotListUrl(editTextSearch.getText().toString(), mMyLocation, mEnv.getLangCode(),getApplicationContext(), mSearchOrder, offset, getResources().getInteger(R.integer.app_function_list_paging_limit_for_seasons), getSeasonsInfoSubCategoryItemID());
            SeasonsInfoSearchData seasonsInfoSearchData = new SeasonsInfoSearchData(mSearchOrder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                seasonsInfoSearchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
            }
            else {
                seasonsInfoSearchData.execute(new String[]{url});
            }
        }
        else {
            // 次のデータを検索。一旦取得分を加えて検索する
            StringBuilder sql = new StringBuilder();
            sql.append(createSearchSql(editTextSearch.getText().toString(), mSearchOrder));
            // SQLite expects LIMIT before OFFSET, so OFFSET is appended after it.
            sql.append(String.format(" LIMIT %d ", getResources().getInteger(R.integer.app_function_list_paging_limit)));
            ContentsListData contentsListLastData = mAdapter.getItem(mAdapter.getCount() - 1);
            if (contentsListLastData.itemId.equals("-1")) {
                sql.append(" OFFSET " + (mAdapter.getCount() - 1));
            }
            else {
                sql.append(" OFFSET " + mAdapter.getCount());
            }

            // The title is rebuilt the same way as in search().
            if (mSearchLayer == 0) {
                mCategoryTitle.setText(this.getResources().getString(R.string.all));
            }
            else {
                String categoryName = "";
                for (int i = 1; i <= mSearchLayer; i ++) {
                    categoryName += mButtonNameBackup[i];
                    if (i < mSearchLayer) {
                        categoryName += " > ";
                    }
                }
                mCategoryTitle.setText(categoryName);
            }

            SearchData searchData = new SearchData(mSearchOrder);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                searchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{sql.toString()});
            }
            else {
                searchData.execute(new String[]{sql.toString()});
            }

        }
    }


    /*-----------------------------------------
     * イベント系
     -----------------------------------------*/
    // リストをクリックした時のイベント
    protected void onItemClickEvent(AdapterView<?> adapterview, View v, int position, long id) {
        // ポップアップを閉じる
        popupHideCategoryList();
        // Closes the popups, logs the click, stamps the row's showDetailDate with the current
        // time, and opens ContentsDetailActivity with the row's id, type and search text.
        mChooser.hide();

        if( mSearchLayer == 0 )
        {
            buttonSearchAll.setSelected(true);
        }

        ContentsListData d = (ContentsListData) adapterview.getAdapter().getItem(position);

        HashMap<String, String> optionParamMap = new HashMap<String, String>();
        // Screen 8, set by updateLogIDs() for the recommendation label, logs a tour id; other
        // screens log a spot id.
        if(getScreenID() == 8) {
            optionParamMap.put("SPOT_ID", AppLogger.getInstance(this).getTourIDForLog(d.itemId));
        }
        else
        {
            optionParamMap.put("SPOT_ID", AppLogger.getInstance(this).getSpotIDForLog(d.itemId));
        }
        optionParamMap.put("REMARKS_INFO", d.title);
        optionParamMap.put("SEARCH_FREEWORD", editTextSearch.getText().toString());
        // Screen 7, the layer-0 list, has no category to add to the log.
        if(getScreenID() != 7) {
            this.appendCategoryInfoToLog(optionParamMap);
        }
        AppLogger.getInstance(this).log(this.getFunctionID(), getScreenID(), 23, 1, this.getDataType(), getScreenID(),null, optionParamMap);

        //閲覧時間
        d.showDetailDate = DatabaseUtil.getCurrentDateTime();

        Intent intent = new Intent(this, ContentsDetailActivity.class);

        intent.putExtra("extraContentsItemId", d.itemId);
        intent.putExtra("extraContentsSearchType", d.searchableType);
        intent.putExtra("extraContentsSearchText", d.searchText);

        // Seasons info needs a detail download first, so the activity starts in the download
        // callback. Gurunavi and free Wi-Fi build their extras from the maps kept from the last
        // list download. The database case passes only the ids.
        if (super.getSeasonsInfoFlg()) {
            // シーズンズインフォからデータを取得
            String url = SeasonsInfoGetUtil.getInstance(this).createSeasonsInfoSpotDetailUrl(mEnv.getLangCode(), d.searchableId);
            AsyncDownloadJsonData seasonsInfoDownloader = new AsyncDownloadJsonData(this);
            seasonsInfoDownloader.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
                @Override
                public void downloaded(JSONObject resultData) {
                    SpotDetailData spotDetailData = SeasonsInfoGetUtil.getInstance(getApplicationContext()).makeSeasonsInfoSpotData(resultData);
                    // 次の画面に渡すデータ
                    intent.putExtra("extraSeasonsInfoList", spotDetailData);
                    startActivity(intent);
                }
            });
            seasonsInfoDownloader.executeEx(url);
        }
        else if (super.getGurunaviFlg()) {
            // Gurunaviからデータを取得
            // 次の画面に渡すデータ
            GurunaviDetailData mGurunaviData = new GurunaviDetailData();
            mGurunaviData = GurunaviGetUtil.makeGurunaviData(this, mJSONMap, d.itemId);
            intent.putExtra("extraGurunaviList", mGurunaviData);
            startActivity(intent);
        }
        else if (super.getFreeWiFiPassportFlg()) {
            // YolpからフリーWiFi　passportデータを取得してintentに格納する
            intent.putExtra("extraFreeWiFiPassportList", FreeWiFiPassportGetUtil.makeFreeWiFiPassportData(mWiFiMap, d.itemId).toString());
            startActivity(intent);
        }
        else {

            // 次の画面に渡すデータ
            startActivity(intent);
        }
    }

    /**
     * スクロールイベント
     *
     * @param AbsListView view
     * @param int firstVisibleItem
     * @param int visibleItemCount
     * @param int totalItemCount スクロール範囲
     */
    public void onScrollEvent(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Auto paging example: with 20 rows, mAddDataPosition 0 and rows 12..19 visible, 12 + 8 >=
        // 20, so mAddDataPosition becomes 20 and more rows load. Later scrolls at 20 rows do
        // nothing until the list grows.
        ContentsListArrayAdapter adpter = (ContentsListArrayAdapter) view.getAdapter();
        //非同期ダウンロードにスクロール範囲を通知
        adpter.setPosition(firstVisibleItem, visibleItemCount);

        if (isAutoPaging() && this.isVisiblePagingButton()
                && totalItemCount > mAddDataPosition && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
            mAddDataPosition = totalItemCount;
            searchNextData();
        }
        else {
            // 最後まで表示された場合は件数表示を隠す
            boolean isShow = isManualPaging() && this.isVisiblePagingButton() && mSearchNum > 0 && (firstVisibleItem + visibleItemCount) >= totalItemCount;
            int visibility = View.VISIBLE;
            if( isShow) {
                visibility = View.GONE;
            }
            final TextView textView = (TextView)findViewById(R.id.contentsListTextViewSearchResult);
            // Visibility is changed only when it differs, since this runs on every scroll
            // callback.
            if (textView.getVisibility() != visibility) {
                textView.setVisibility(visibility);
            }


        }
    }

    /**
     * スクロール状態変更イベント
     *
     * @param AbsListView view
     * @param void
     */
    public void onScrollStateChangedEvent(AbsListView view, int scrollState)
    {
        //スクロール中は画像の読み込みを保留する
        ContentsListArrayAdapter adpter = (ContentsListArrayAdapter) view.getAdapter();
        // A touch scroll closes both popups and, at layer 0, reselects the "all" button.
        adpter.setScrollState( scrollState);
        if( AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
            popupHideCategoryList();
            mChooser.hide();
            if( mSearchLayer == 0 )
            {
                buttonSearchAll.setSelected(true);
            }

        }
    }

    /**
     * 「...次のデータを読み込む」が表示されるか
     * おすすめ・グルメナビ・フリーWiFiパスポートでは表示されない。
     * @param なし
     * @return true:表示される。 false:表示されない。
     */
    private boolean isVisiblePagingButton()
    {
        // False when paging is off, or when the recommendation button shows the recommendation,
        // gurunavi or free_wifi_passport string. The test compares the button's current text.
        return isPaging() && (!buttonSearchRecommendation.getText().equals(getResources().getString(R.string.recommendation)))
            && (!buttonSearchRecommendation.getText().equals(this.getResources().getString(R.string.gurunavi)))
            && (!buttonSearchRecommendation.getText().equals(this.getResources().getString(R.string.free_wifi_passport)));
    }

    /**
     * 検索結果を表示する
     * @param  void
     * @return void
     */
    private void showSearchResult() {
        // Runs on the UI thread from each task's onPostExecute. With manual paging, the old "-1"
        // row is removed before the new rows are added, so it can be added again at the end.
        if( isManualPaging() && this.isVisiblePagingButton() ) {
            int count = mAdapter.getCount();
            if( count > 0 ) {
                ContentsListData data = mAdapter.getItem(count - 1);
                if(data.itemId.equals("-1")) {
                    // ItemIDの"-1"は次のデータを読み込むを表す。
                    mAdapter.remove(data);
                }
            }
        }
        for( int i = 0; i < dataList.size(); i ++ ) {
            mAdapter.add(dataList.get(i));
        }

        boolean isPagingButton = false;

        // A full page means more rows may follow. Example with a limit of 20: 20 new rows add the
        // "-1" row, 13 do not. The database uses app_function_list_paging_limit and seasons info
        // its own limit; gurunavi and free Wi-Fi never get the row.
        if( dataList.size() % getResources().getInteger(R.integer.app_function_list_paging_limit) == 0) {
            if (!super.getSeasonsInfoFlg() && !super.getGurunaviFlg() && !super.getFreeWiFiPassportFlg()) {
                isPagingButton = true;
            }
        }

        boolean isPagingButtonForSeasons = false;

        if( dataList.size() % getResources().getInteger(R.integer.app_function_list_paging_limit_for_seasons) == 0 && super.getSeasonsInfoFlg()) {
            isPagingButtonForSeasons = true;
        }

        if ( isManualPaging() && this.isVisiblePagingButton() && (isPagingButton || isPagingButtonForSeasons)) {
            // 次のデータを読み込むのボタンを付ける
            ContentsListData d = new ContentsListData();

            // データなしとかわけたいのでItemIDはnullではなく"-1"にします
            d.itemId = "-1";
            mAdapter.add(d);
        }
        // Cleared after copying, so the next task starts from an empty buffer.
        dataList.clear();

        final TextView textView = (TextView)findViewById(R.id.contentsListTextViewSearchResult);
        // The count text uses mSearchNum, which next-page loads from the database and seasons info
        // add to.
        final String result = getResources().getQuantityString(R.plurals.str17_9, mSearchNum, mSearchNum);
        textView.setText( result);

        mAdapter.notifyDataSetChanged();
        // This is the only place in this class where both search flags are cleared, so every
        // search path has to end here.
        mIsSearching = false;

        // 進捗を消す
        mProgress.setVisibility(View.INVISIBLE);

        mIsNextSearching = false;
    }

    /*-----------------------------------------
     * カテゴリ系
     -----------------------------------------*/
    protected String getTourCategoryName(String categoryItemId){
        // Looks up a tour category name with a bound parameter and returns null when no row
        // matches.
        String categoryName = null;
        String sql = "SELECT name FROM tour_category WHERE itemid = ?";
        Cursor cr = DatabaseUtil.getDataBase(mEnv).rawQuery(sql, new String[]{String.valueOf(categoryItemId)});
        if (cr.getCount() > 0){
            cr.moveToFirst();
            categoryName = cr.getString(0);
        }
        cr.close();
        return categoryName;
    }

    /**
     * Returns a layer-2 entry for a matching row. With no match, the object comes back with its
     * fields unset.
     */
    protected ContentsListPopupData getTourCategoryData(String categoryItemId) {
        ContentsListPopupData data = new ContentsListPopupData();
        String sql = "SELECT name FROM tour_category WHERE itemid = ?";
        Cursor cr = DatabaseUtil.getDataBase(mEnv).rawQuery(sql, new String[]{String.valueOf(categoryItemId)});
        if (cr.getCount() > 0) {
            cr.moveToFirst();
            data.itemid = categoryItemId;
            data.name = cr.getString(0);
            data.pearentid = "";
            data.layer = 2;
        }
        cr.close();
        return data;
    }

    @Override
    protected Boolean isIncludeRecommendation() {
        return this.getResources().getBoolean(R.bool.app_function_list_recommendation);
    }
    @Override
    protected boolean shouldShowListSeasonsInfo() {
        return getResources().getBoolean(R.bool.app_function_list_seasons_info);
    }

    @Override
    protected boolean shouldShowListGurunavi() {
        return getResources().getBoolean(R.bool.app_function_list_gurunavi);
    }

    protected Boolean isPaging() {
        return getResources().getBoolean(R.bool.app_function_list_paging);
    }
    /**
     * Manual and auto paging both require the paging flag and split on the auto-paging flag, so at
     * most one of them is true.
     */
    protected Boolean isManualPaging() {
        return isPaging() && (!getResources().getBoolean(R.bool.app_function_list_auto_paging));
    }
    protected Boolean isAutoPaging() {
        return isPaging() && getResources().getBoolean(R.bool.app_function_list_auto_paging);

    }
    // ログ出力用IDの設定
    @Override
    protected void updateLogIDs() {
        // Sets screen 7 for the whole list, 8 when the recommendation button shows the
        // recommendation label, and 9 otherwise. Any exception falls back to the screen-7 values.
        try {
            if( mSearchLayer == 0 )
            {
                functionID = 2;										//機能ID（スポット一覧）
                screenID = 7;												//画面ID（スポット一覧）
                dataType = 1;
            }
            else if(buttonSearchRecommendation.getText().equals(this.getResources().getString(R.string.recommendation)))
            {
                functionID = 2;
                screenID = 8;
                dataType = 1;
            }
            else if(!buttonSearchRecommendation.getText().equals(this.getResources().getString(R.string.recommendation)))
            {
                functionID = 2;
                screenID = 9;
                dataType = 1;
            }
        }catch (Exception e) {
            functionID = 2;
            screenID = 7;
            dataType = 1;
        }
    }

    @Override
    protected void onClickButtonSearchRecommendation(View v)
    {
        // Closes the chooser before the base class switches category, so it is not left open over
        // the new list.
        mChooser.hide();
        super.onClickButtonSearchRecommendation(v);
    }

    @Override
    protected void onClickButtonSearchCategory(View v)
    {
        mChooser.hide();
        super.onClickButtonSearchCategory(v);
    }

    /**
     * Closes the chooser and forwards to the base class's onClickButtonSeasonsInfo.
     */
    protected void onClickbuttonSeasonsInfo(View v)
    {
        mChooser.hide();
        super.onClickButtonSeasonsInfo(v);
    }

    @Override
    protected void onClickbuttonGurunavi(View v)
    {
        // Closes the chooser before the base class handles the gurunavi button.
        mChooser.hide();
        super.onClickbuttonGurunavi(v);
    }

    // プッシュメッセージ対応
    private void fromPushMsg(Context context) {
        // Shows the stored message once and then clears it in ApplicationShare, so the next
        // onResume does not show it again. Pressing OK writes three log entries.
        ApplicationShare as = (ApplicationShare) context.getApplicationContext();
        String msg = as.getPushMessage();
        if (msg != null && msg.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLogger.getInstance(ContentsListActivity.this).log(90, 81, 1, 2, 9, ContentsListActivity.this.getScreenID(), 81, null);
                    AppLogger.getInstance(ContentsListActivity.this).log(90, 81, 521, 1, 9, null, null, null);
                    AppLogger.getInstance(ContentsListActivity.this).log(90, 81, 2, 2, 9, 81, ContentsListActivity.this.getScreenID(), null);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            as.setPushMessage("");
        }
    }

    /**
     * エリア選択ボタンの表示状態を更新する。
     */
    private void updateAreaSelectButtonState() {
        // mFixedSearchButton is disabled while gurunavi or free Wi-Fi results are selected and
        // enabled for every other source.
        if (this.getGurunaviFlg() || this.getFreeWiFiPassportFlg()) {
            mFixedSearchButton.setEnabled(false);
        } else {
            mFixedSearchButton.setEnabled(true);
        }
    }

    /*****************************************************
     * グルメナビデータの取得　非同期処理
     *****************************************************/
    protected class GurunaviSearchData extends AsyncTask<String, Void, Void> {
        int mSortOrder;

        public GurunaviSearchData(int sortOrder) {
            mSortOrder = sortOrder;
        }

        /**
         * Runs off the UI thread. mJSONMap is replaced only on HTTP 200; the list is then built
         * from mJSONMap and its size becomes mSearchNum. Any exception leaves mSearchNum at 0.
         */
        @Override
        protected Void doInBackground(String... params) {
            // データをリセット
            dataList.clear();

            try {
                URL restSearch = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) restSearch.openConnection();
                conn.setRequestMethod("GET");
                // Both timeouts use the same resource value, in milliseconds as HttpURLConnection
                // expects.
                conn.setReadTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                conn.setConnectTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                conn.connect();

                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    mJSONMap = GurunaviGetUtil.getGurunaviObject(conn);
                }


                dataList.addAll(GurunaviGetUtil.makeGurunaviContentsList(mJSONMap,mMyLocation ));
                mSearchNum =  dataList.size();

            }
            catch( Exception e) {
                mSearchNum = 0;
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // Before the results are shown, the sub-category list is downloaded.
            // showSearchResult() runs only from that callback, so the search flags stay set until
            // both downloads have ended.
            String url = GurunaviGetUtil.createGurunaviCategoryUrl(mEnv.getLangCode(),getApplicationContext());
            GurunaviGetUtil.GetGurunaviCategoryData getGurunaviCategoryData = new GurunaviGetUtil.GetGurunaviCategoryData(getApplicationContext(),mGurunaviSubCategoryList);
            getGurunaviCategoryData.setOnCallBack(new GurunaviGetUtil.CallBackTask() {
                @Override
                public void downloaded(ArrayList<GurunaviGetUtil.GurunaviCategoryData> gurunaviSubCategoryList) {
                    mGurunaviSubCategoryList = gurunaviSubCategoryList;
                    showSearchResult();
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getGurunaviCategoryData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
            }
            else {
                getGurunaviCategoryData.execute(new String[]{url});
            }
        }
        }


    /*****************************************************
     * シーズンズインフォデータの取得　非同期処理
     *****************************************************/
    protected class SeasonsInfoSearchData extends AsyncTask<String, Void, Void> {
        int mSortOrder;

        public SeasonsInfoSearchData(int sortOrder) {
            mSortOrder = sortOrder;
        }

        @Override
        protected Void doInBackground(String... params) {
            // データをリセット
            dataList.clear();
            try {
                URL restSearch = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) restSearch.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                conn.setConnectTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                conn.connect();
                // The rows are parsed directly from the open connection by SeasonsInfoGetUtil.
                dataList.addAll(SeasonsInfoGetUtil.getInstance(getApplicationContext()).makeSeasonsInfoContentsList(conn) );

                // 件数取得
                if (mIsNextSearching) {
                    mSearchNum += dataList.size();
                }
                else {
                    mSearchNum = dataList.size();
                }
            }
            catch( Exception e) {
                mSearchNum = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showSearchResult();
        }
    }

    /*****************************************************
     * スポット・おすすめデータの取得　非同期処理
     *****************************************************/
    protected class SearchData extends AsyncTask<String, Void, Void> {
        int mSortOrder;

        public SearchData(int sortOrder) {
            mSortOrder = sortOrder;
        }

        @Override
        protected Void doInBackground(String... sql) {
            // Runs the SQL on a background thread. The count for this page is the cursor's row
            // count, added or assigned according to mIsNextSearching.
            LogEx.d("Search");
            SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
            Cursor cr = db.rawQuery(sql[0], null );
            if (mIsNextSearching) {
                mSearchNum += cr.getCount();
            }
            else {
                mSearchNum = cr.getCount();
            }
            boolean isRecordExists = cr.moveToFirst();
            dataList.clear();
            while( isRecordExists ){
                ContentsListData data = new ContentsListData();
                data.itemId = cr.getString(0);
                data.searchableType = cr.getInt(1);
                // Only the first line of the title is kept. Example: "Line one\nLine two" gives
                // "Line one".
                data.title = cr.getString(2).split("\n")[0];
                data.detail = cr.getString(3);
                data.photo1 = cr.getString(4);
                data.tags = cr.getString(5);
                data.lastModified = cr.getString(6);
                data.distcos = cr.getDouble(7);
                data.latitude = cr.getDouble(8);
                data.longitude = cr.getDouble(9);
                // Column 10 is fp.created from the footprint join, and it is NULL when no such
                // footprint exists.
                data.showDetailDate = cr.getString(10);
                data.category1 = cr.getString(11);
                data.category2 = cr.getString(12);
                data.icon = cr.getString(13);
                data.searchText = cr.getString(14);

                dataList.add( data);

                isRecordExists = cr.moveToNext();
            }
            cr.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showSearchResult();
        }
    }

    /*****************************************************
     * フリーWiFiパスポートの取得　非同期処理
     *****************************************************/
    protected class FreeWiFiSearchData extends AsyncTask<String, Void, Void> {
        public FreeWiFiSearchData() {}

        @Override
        protected Void doInBackground(String... params) {
            // データをリセット
            dataList.clear();

            try {
                URL restSearch = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) restSearch.openConnection();
                conn.setRequestMethod("GET");
                conn.setReadTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                conn.setConnectTimeout(getApplicationContext().getResources().getInteger(R.integer.contents_connection_timeout));
                conn.connect();

                // mWiFiMap is replaced from the connection without a status check, and the rows
                // are built from it using the current location.
                mWiFiMap = FreeWiFiPassportGetUtil.getFreeWiFiPassportObject(conn);


                dataList.addAll(FreeWiFiPassportGetUtil.makeFreeWiFiPassportContentsList(mWiFiMap,mMyLocation ));
                mSearchNum =  dataList.size();

            }
            catch( Exception e) {
                mSearchNum = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            showSearchResult();
            }
        }

}
