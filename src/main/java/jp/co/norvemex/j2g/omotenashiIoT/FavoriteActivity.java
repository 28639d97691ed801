/*
 * Shows the user's bookmarked spots and browse history in two tabs of one screen, each backed by
 * its own list adapter that is filled from the local database. A tab switch or a return to the
 * screen calls search, which runs SearchData on a background thread. When a seasons-info feature
 * flag is on, SearchData hands off to SeasonsInfoSearchData and then SearchDataForSort. These
 * three tasks share mSearchDataMergeMap, so the final list can be rebuilt in newest-first foot
 * print order. Each task drops its result when the tab type it started for no longer equals
 * mNowFootPrintType, and showSearchResult is the single place that fills the adapters and toggles
 * the list, the notice text and the edit button.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadJsonData;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ContentsListArrayAdapter;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.SeasonsInfoGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsListData;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.SpotDetailData;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import org.json.JSONObject;

public class FavoriteActivity extends BaseActivity {
    /**
     * Tab indexes double as indexes into adapters, tabButton and the three resource arrays below,
     * so all of them must list the bookmark entry first and the history entry second.
     */
    protected static final int TAB_INDEX_FAVORITE = 0;
    protected static final int TAB_INDEX_BROWSE_HISTORY = 1;
    protected static final int TAB_ARRAY_NUM_MAX = 2;
    
    /**
     * Button ids that act as the real tab switches; the TabHost indicators built from these arrays
     * only carry placeholder labels.
     */
    protected static final int[] TAB_WIDGIT_INDICATOR = {
        R.id.button_tab_bookmark,
        R.id.button_tab_browse_history
    };
    protected static final int[] TAB_WIDGET_INDICATOR_NAME = {
        R.string.footprint_bookmark,
        R.string.footprint_history
    };
    protected static final int[] TAB_WIDGIT_INDICATOR_LAYOUT = {
        R.id.linearLayoutMyFavorite,
        R.id.linearLayoutBrowseHistory
    };
    Button[] tabButton;
    
    /**
     * One adapter per tab, created in setupUIElements; index 0 holds bookmarks and index 1 holds
     * browse history.
     */
    protected ContentsListArrayAdapter[] adapters;  
    
    /**
     * Foot print type of the latest search (1 history, 2 bookmark). The async tasks compare their
     * own copy against it to throw away results from a tab the user has since left.
     */
    int mNowFootPrintType;
    Button mEditButton;
    TintableImageButton mFavoriteInfo;
    
    /**
     * Results shared by the three async tasks when seasons info is enabled, keyed by item id. It
     * stays on the activity between searches, and a later put with the same item id replaces the
     * earlier entry.
     */
    private HashMap<String, ContentsListData> mSearchDataMergeMap;
    
    ProgressBar progressBar;
    /**
     * Index of the last tab whose button was clicked. The tab listeners compare against it so that
     * logging and button enabling happen only on a real change; it starts at 0, matching the
     * initially selected bookmark tab.
     */
    int prevTabIndex;

    /**
     * True while the bookmark list is in edit mode. showSearchResult reads it to keep the edit
     * button usable when the last bookmark has been deleted.
     */
    boolean mEditFlg;
    AppEnvironment mEnv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Title width is the screen width minus a fixed 103 dp plus 0.9 px. For example, at
        // density 2.0 and a width of 1080 px, imageWidth is 206.9 and the title width 873.1, which
        // is cast to 873. The adapters then redraw with that width.
        super.onWindowFocusChanged(hasFocus);
        
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        disp.getMetrics(displayMetrics);
        float density = getResources().getDisplayMetrics().density;
        final float imageWidth = density * 103 + 0.9f;
        float titleWidth = displayMetrics.widthPixels - imageWidth;
        for(int i = 0; i < adapters.length; i++) {
            adapters[i].setViewTitleWidth((int)titleWidth, density);
            adapters[i].notifyDataSetChanged();
        }
    }
    
    @Override 
    protected void onPause() {
        // Stops each adapter's background downloads before the screen goes to the background.
        for(int i = 0; i < adapters.length; i++) {
            adapters[i].stopAsyncDownload();
        }
        super.onPause();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Reloads the current tab, because bookmarks or history may have changed while another
        // screen was open.
        search(mNowFootPrintType);
        
        for (int i = 0; i < adapters.length; i++) {
            adapters[i].notifyDataSetChanged();
        }
    }


    @Override
    protected void setupView() {
        super.setupView();
        this.setContentView(R.layout.activity_favorite);
        
        // Both arrays must exist before setupUIElements fills them. setupUIElements also sets
        // progressBar, which search needs, so search(2) can only run after it.
        adapters = new ContentsListArrayAdapter[TAB_ARRAY_NUM_MAX];
        tabButton = new Button[TAB_ARRAY_NUM_MAX];
        
        mEnv = new AppEnvironment(this);
        this.mEditFlg = false;

        TextView favoritNoticeDescription = (TextView) findViewById(R.id.favoritNoticeDescription);
        // The notice text embeds the menu6 string through a format argument. It starts hidden;
        // showSearchResult or the info button decides when it appears.
        favoritNoticeDescription.setText(getResources().getString(R.string.favoritNoticeDescription, getResources().getString(R.string.menu6)));
        favoritNoticeDescription.setVisibility(View.GONE);
        
        setupUIElements();
        // The first load shows bookmarks (type 2), matching tab 0, which setupUIElements marks as
        // selected.
        search(2);
    }

    @Override
    public void adjustViewScale(View view) {
        super.adjustViewScale(view);

        // Relies on setupUIElements having already set mEditButton and mFavoriteInfo; if they are
        // still null, these calls receive null.
        ViewScaleUtil.getInstance(this).changeViewMinimumSize(mEditButton);
        ViewScaleUtil.getInstance(this).changeImageViewSize(mFavoriteInfo);
    }

    protected void setupUIElements() {
        progressBar = (ProgressBar)findViewById(R.id.favoriteListViewProgressBar);
        mFavoriteInfo = (TintableImageButton)findViewById(R.id.favoriteInfomationButton);
        // The info button only exists when the favorite GPS notify feature is on. It toggles
        // between the notice and the bookmark list, and the edit button is disabled while the
        // notice covers the list.
        if (getResources().getBoolean(R.bool.app_function_gps_notify_favorite)) {
            mFavoriteInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(findViewById(R.id.favoritNoticeDescription).getVisibility() != View.VISIBLE) {
                        findViewById(R.id.favoriteListListView).setVisibility(View.GONE);
                        findViewById(R.id.favoritNoticeDescription).setVisibility(View.VISIBLE);
                        mEditButton.setEnabled(false);
                    } else {
                        findViewById(R.id.favoriteListListView).setVisibility(View.VISIBLE);
                        findViewById(R.id.favoritNoticeDescription).setVisibility(View.GONE);
                        mEditButton.setEnabled(true);
                    }
                }
            });
        } else {
            mFavoriteInfo.setVisibility(View.GONE);
        }
        
        

        mEditButton = (Button)findViewById(R.id.favorite_list_edit_button);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEventBtnEditable(v);
                
                // onClickEventBtnEditable re-enables the edit button when editing ends. If the
                // notice is showing, this step disables it again so the hidden list cannot be
                // edited.
                if (findViewById(R.id.favoritNoticeDescription).getVisibility() == View.VISIBLE) {
                    mEditButton.setEnabled(false);
                }
            }
        });
        
        ListView[] listView = {
                (ListView)findViewById(R.id.favoriteListListView),
                (ListView)findViewById(R.id.browseHistoryListListView)
        };

        for(int registerCount = 0; registerCount < listView.length; registerCount++){
            // Both adapters get the same delete handler. removeBookmark always deletes with foot
            // print type 2 and reloads bookmarks, whichever list raised the click.
            adapters[registerCount] = new ContentsListArrayAdapter(
                    this, 
                    mEnv, 
                    new ArrayList<ContentsListData>(), 
                    1,
                    new ContentsListArrayAdapter.ClickHandler() {
                        @Override
                        public void onClickDeleteButton(String title, String delItemId) {
                            removeBookmark(title, delItemId);
                        }
                    }
            );
            listView[registerCount].setAdapter(adapters[registerCount]);
            listView[registerCount].setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> adapterview, View v, int position, long id) {
                    onItemClickEvent(adapterview, v, position, id);
                }
            });

            listView[registerCount].setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    onScrollStateChangedEvent(view, scrollState);
                }
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    onScrollEvent(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            });
        }
        
        TabHost host = (TabHost) this.findViewById(R.id.tabhost);
        // The TabHost only swaps the two content layouts. Selection state, logging and loading are
        // driven by the custom buttons, which call setCurrentTab themselves.
        host.setup();
        for (int i = 0; i < TAB_ARRAY_NUM_MAX; i++) {
            tabButton[i] = (Button) findViewById(TAB_WIDGIT_INDICATOR[i]);
            // Only the bookmark button starts selected, so exactly one of the two buttons is
            // selected at any time.
            tabButton[i].setSelected((i == 0));
            
            TabHost.TabSpec tabSpec = host.newTabSpec(getString(TAB_WIDGET_INDICATOR_NAME[i]));
            tabSpec.setIndicator("Dummy" + i);
            tabSpec.setContent(TAB_WIDGIT_INDICATOR_LAYOUT[i]);
            host.addTab(tabSpec);
            
            final int _tabIndex = i; 
            tabButton[i].setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entering the bookmark tab logs the switch and re-enables editing and the
                    // info button. Entering history disables both, because only the bookmark
                    // adapter supports edit mode.
                    if (_tabIndex == TAB_INDEX_FAVORITE) {
                        if (_tabIndex != prevTabIndex) {
                            AppLogger.getInstance(FavoriteActivity.this).log(
                                    getFunctionID(), getScreenID(), 41, 1,
                                    getDataType(), getScreenID(), null, null);
                            
                            AppLogger.getInstance(FavoriteActivity.this).log(
                                    6, 23, 2, 2, 4, 23, 22, null);
                            
                            AppLogger.getInstance(FavoriteActivity.this).log(
                                    6, 22, 1, 2, 4, 23, null, null);

                            mEditButton.setEnabled(true);
                            mFavoriteInfo.setEnabled(true);
                        }
                    } else {
                        if (_tabIndex != prevTabIndex) {
                            AppLogger.getInstance(FavoriteActivity.this).log(
                                    getFunctionID(), getScreenID(), 42, 1,
                                    getDataType(), getScreenID(), null, null);
                            
                            AppLogger.getInstance(FavoriteActivity.this).log(
                                    6, 22, 2, 2, 4, 22, 23, null);
                            
                            AppLogger.getInstance(FavoriteActivity.this).log(
                                    6, 23, 1, 2, 4, 22, null, null);

                            mEditButton.setEnabled(false);
                            mFavoriteInfo.setEnabled(false);
                        }
                    }
                    prevTabIndex = _tabIndex;
                    
                    // Clicking the unselected button flips every button's state. With two tabs
                    // this swaps which one is selected; clicking the already selected button
                    // changes nothing.
                    if(!tabButton[_tabIndex].isSelected()){
                        for(int i = 0; i < tabButton.length; i++){
                            boolean newselected = !tabButton[i].isSelected();

                            
                            tabButton[i].setSelected(newselected);
                        }
                    }

                    TabHost host = (TabHost) findViewById(R.id.tabhost);
                    host.setup();
                    host.setCurrentTab(_tabIndex);
                    
                    // Each tab reloads on every click, including a click on the current tab.
                    // Bookmarks use type 2 and history uses type 1.
                    if (_tabIndex == TAB_INDEX_FAVORITE ) { search(2); } 
                    else if (_tabIndex == TAB_INDEX_BROWSE_HISTORY) { search(1); }
                }
            });
        }
    }
    
    private void removeBookmark(String title, String delItemId){
        // Deletes the bookmark row for this item and then reloads the bookmark list, so the
        // adapter reflects the database.
        DatabaseUtil.delFootPrint(mEnv, delItemId, 2);
        search(2);
        
        HashMap<String , String> optionParamMap =  new HashMap<String, String>();
        optionParamMap.put("SPOT_ID", delItemId);
        optionParamMap.put("REMARKS_INFO", title);
        
        // getScreenID is read after the delete, so it still reports the edit screen (42) when
        // deletion happens in edit mode.
        AppLogger.getInstance(FavoriteActivity.this).log(
                getFunctionID(), getScreenID(), 39, 1, 
                getDataType(), getScreenID(), null, optionParamMap);
    }

    /**
     * The button label alone holds the mode: the edit label means editing is off. getScreenID
     * reads the same label, so every log call after setText reports the new screen.
     */
    public void onClickEventBtnEditable(View v) {
        Button btn = (Button)v;
        
        String labelEdit = getResources().getString(R.string.emotional_experience_settings_edit_button_title);
        String labelCancel = getResources().getString(R.string.emotional_experience_settings_done_button_title);
        
        if(btn.getText().equals(labelEdit))
        {
            btn.setText(labelCancel);
            // The loop starts at 1, so while editing, every tab except bookmarks is disabled and
            // the user cannot leave the list mid-edit.
            for (int TabIndex = 1; TabIndex < TAB_ARRAY_NUM_MAX; TabIndex++) {
                tabButton[TabIndex].setEnabled(false);
            }
            
            // Only the bookmark adapter (index 0) switches list mode, because edit mode applies to
            // bookmarks alone.
            adapters[TAB_INDEX_FAVORITE].setContentsListMode(1);
            AppLogger.getInstance(this).log(
                    6, 22, 36, 1,
                    4, 22, null, null);
            AppLogger.getInstance(this).log(
                    6, 22, 2, 2,
                    4, 22, 42, null);
            AppLogger.getInstance(this).log(
                    6, 42, 1, 2,
                    4, 22, null, null);
            mFavoriteInfo.setEnabled(false);
            mEditFlg = true;
            
            
        } else {
            btn.setText(labelEdit);
            
            for (int TabIndex = 1; TabIndex < TAB_ARRAY_NUM_MAX; TabIndex++) {
                tabButton[TabIndex].setEnabled(true);
            }
            
            adapters[TAB_INDEX_FAVORITE].setContentsListMode(0);
            AppLogger.getInstance(this).log(
                    6, 42, 37, 1, 
                    4, 42, null, null);
            AppLogger.getInstance(this).log(
                    6, 42, 2, 2,
                    4, 42, 22, null);
            AppLogger.getInstance(this).log(
                    6, 22, 1, 2,
                    4, 42, null, null);
            
            mEditButton.setEnabled(true);
            mFavoriteInfo.setEnabled(true);
            mEditFlg = false;
        }
        adapters[0].notifyDataSetChanged();

    }

    // footPrintType: 1 = browse history, 2 = bookmark
    protected void search(int footPrintType) {
        // An unknown type falls through to the bookmark adapter, while the SQL still uses the
        // given type.
        int adapterIndex = TAB_INDEX_FAVORITE;
        switch (footPrintType) {
            case 1:
                adapterIndex = TAB_INDEX_BROWSE_HISTORY;
                break;
            case 2:
                adapterIndex = TAB_INDEX_FAVORITE;
                break;
            default:
                break;
        }
        // This must be set before SearchData is constructed, because its constructor copies
        // mNowFootPrintType as the type its result belongs to.
        mNowFootPrintType = footPrintType;
        String sql = createSearchSql(footPrintType);
        
        // The progress bar is hidden again only at the end of showSearchResult, so a search whose
        // result is discarded leaves it visible until a later search finishes.
        progressBar.setVisibility(View.VISIBLE);
        SearchData searchData = new SearchData(adapterIndex);
        // On Honeycomb and later the task runs on the thread pool, so searches from quick tab
        // switches can overlap; the type checks in onPostExecute handle that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            searchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{sql});
        } else {
            searchData.execute(new String[]{sql});
        }
    }

    public int getFunctionID() { return 6; }

    public int getScreenID() {
        // Returns 22 for the bookmark tab in normal mode, 42 for the bookmark tab while the edit
        // button shows the done label, and 23 for the history tab.
        if (tabButton[TAB_INDEX_FAVORITE].isSelected()) {
            if( mEditButton.getText().equals(getResources().getString(R.string.emotional_experience_settings_edit_button_title)) ) {
                return 22;
            } else {
                return 42;
            }
        } else {
            return 23;
        }
    }
    public int getDataType() { return 4; }

    protected void onItemClickEvent(AdapterView<?> adapterview, View v, int position, long id) {
        ContentsListData data = (ContentsListData) (adapterview.getAdapter().getItem(position));
        HashMap<String , String> optionParamMap =  new HashMap<String, String>();
        // Type 1 entries are logged with their spot id and all other types with their tour id.
        if (data.searchableType == 1) {
            optionParamMap.put("SPOT_ID", AppLogger.getInstance(this).getSpotIDForLog(data.itemId));
        } else {
            optionParamMap.put("SPOT_ID", AppLogger.getInstance(this).getTourIDForLog(data.itemId));
        }
        optionParamMap.put("REMARKS_INFO", data.title);
        
        AppLogger.getInstance(this).log(
                getFunctionID(), getScreenID(), 23, 1,
                getDataType(), getScreenID(), null, optionParamMap);

        Intent intent = new Intent(this, ContentsDetailActivity.class);
        intent.putExtra("extraContentsItemId", data.itemId);
        intent.putExtra("extraContentsSearchType",  data.searchableType);
        intent.putExtra("extraContentsSearchText", data.searchText);
        // seasons info entries need their spot detail downloaded before opening
        if (data.searchableType == 6) {
            String url = SeasonsInfoGetUtil.getInstance(this).createSeasonsInfoSpotDetailUrl(this.mEnv.getLangCode(), data.searchableId);
            AsyncDownloadJsonData asyncDownloadJsonData = new AsyncDownloadJsonData(this);
            asyncDownloadJsonData.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
                @Override
                public void downloaded(JSONObject resultData) {
                    SpotDetailData spotDetailData = SeasonsInfoGetUtil.getInstance(getApplicationContext()).makeSeasonsInfoSpotData(resultData);
                    intent.putExtra("extraSeasonsInfoList", spotDetailData);
                    startActivity(intent);
                }
            });
            asyncDownloadJsonData.executeEx(url);
        } else {
            startActivity(intent);
        }
    }

    
    public void onScrollEvent(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Tells the adapter which rows are on screen; the adapter behind the scrolled list is
        // recovered from the view, so one handler serves both lists.
        ContentsListArrayAdapter adpter = (ContentsListArrayAdapter)view.getAdapter();
        adpter.setPosition(firstVisibleItem, visibleItemCount);
    }
    
    public void onScrollStateChangedEvent(AbsListView view, int scrollState) {
        ContentsListArrayAdapter adpter = (ContentsListArrayAdapter)view.getAdapter();
        adpter.setScrollState(scrollState);
    }
    
    private void showSearchResult(int adapterIndex, ArrayList<ContentsListData> dataList) {

        // Both adapters are emptied first, so the tab that was not searched shows nothing until it
        // is searched again.
        for(int i = 0; i < adapters.length; i++) {
            adapters[i].clear();
            adapters[i].notifyDataSetChanged();
        }
        
        for(int i = 0; i < dataList.size(); i++) {
            adapters[adapterIndex].add( dataList.get(i) );
        }
        adapters[adapterIndex].notifyDataSetChanged();
        
        // Only the bookmark tab changes visibility here; the history tab just receives its rows.
        if( mNowFootPrintType == 2 ) {
            if( dataList.size() == 0 ) {
                if(getResources().getBoolean(R.bool.app_function_gps_notify_favorite)){
                    findViewById(R.id.favoritNoticeDescription).setVisibility(View.VISIBLE);
                }
                
                findViewById(R.id.favoriteListListView).setVisibility(View.GONE);
                
                // With no bookmarks left, the edit button stays enabled only during edit mode, so
                // the user can still leave edit mode after deleting the last item.
                if (mEditFlg) {
                    mEditButton.setEnabled(true);
                } else {
                    mEditButton.setEnabled(false);
                }

            } else{

                if(getResources().getBoolean(R.bool.app_function_gps_notify_favorite)){

                    // show the guidance only on the first display
                    if (!this.getPrefs().getBoolean("keyDisplayFavoriteScreenGuidance",false)) {
                        findViewById(R.id.favoritNoticeDescription).setVisibility(View.VISIBLE);
                        findViewById(R.id.favoriteListListView).setVisibility(View.GONE);
                        mEditButton.setEnabled(false);
                    } else {
                        findViewById(R.id.favoritNoticeDescription).setVisibility(View.GONE);
                        findViewById(R.id.favoriteListListView).setVisibility(View.VISIBLE);
                        mEditButton.setEnabled(true);
                    }
                } else {
                    findViewById(R.id.favoriteListListView).setVisibility(View.VISIBLE);
                    mEditButton.setEnabled(true);
                }

            }
        } else if( mNowFootPrintType == 1 ){
        }

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("keyDisplayFavoriteScreenGuidance", true);
        editor.commit();
        
        progressBar.setVisibility(View.GONE);
    }

    
    private String createSearchSql(int footPrintType) {

        // The foot print type is placed in the join condition, so only foot prints of that type
        // pair with searchable rows; matching also needs equal item type and item id.
        String joinFootPrint = "  ON  fp.foot_print_type = " + footPrintType;
        
        // The row limit comes from the saved history-count setting, and ORDER BY created DESC
        // keeps the newest entries within it.
        String limit = " LIMIT " + AppSettingUtil.getSaveHistoryNum(this);
        
        String sql = "SELECT "
                + "searchable.itemid, "
                + "searchable_type, "
                + "title, "
                + "detail, "
                + "photo1, "
                + "tagid, "
                + "lastmodified " 
                + ", latitude, longitude, fp.created"
                + ", searchable.search_text "
                + " FROM searchable "
                + " INNER JOIN user_db.foot_print fp "
                + joinFootPrint
                + "  AND searchable.searchable_type = fp.item_type "
                + "  AND searchable.itemid = fp.itemid "
                + "  ORDER BY fp.created desc"
                + limit;

        return sql;
    }
    
    /**
     * Unlike createSearchSql, this reads api_searchable with a LEFT JOIN, so items with no
     * matching foot print also come back with a NULL created value. SQLite sorts those NULLs last
     * in DESC order, within a fixed limit of 100.
     */
    private String createSearchSeasonsInfoSql(int foot_print_type) {
        StringBuilder buf = new StringBuilder();
        
        buf.append( "SELECT ");
        buf.append( "searchable.itemid, searchable.searchable_type, searchable.title, searchable.detail ");
        buf.append( ", searchable.photo1, searchable.tagid, searchable.seqid, searchable.lastmodified");
        buf.append( ", searchable.latitude, searchable.longitude, fp.created");
        buf.append( " FROM api_searchable searchable ");
        
        buf.append( " LEFT JOIN foot_print fp ");
        buf.append( " ON ");
        buf.append( "  fp.foot_print_type = " + foot_print_type + " ");
        buf.append( "  AND searchable.searchable_type = fp.item_type ");
        buf.append( "  AND searchable.itemid = fp.itemid ");

        buf.append( " ORDER BY fp.created DESC" + " LIMIT 100");

        return  buf.toString();
    }

    
    private String createDeleteSeasonsInfoSql( int footPrintType) {
        // An empty string means there is nothing to delete; SeasonsInfoSearchData checks for it
        // and skips the delete.
        String sql = "";
        ArrayList<String> seasonsInfoCategoryIDs = SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoSubCategoryIDs();
        if (seasonsInfoCategoryIDs.size() <= 0) {
            return sql;
        }

        // removes foot prints of seasons info items outside the current sub categories
        StringBuilder buf = new StringBuilder();
        
        buf.append( "DELETE FROM foot_print ");
        buf.append( " WHERE foot_print.foot_print_type = " + footPrintType) ;
        buf.append( "   AND foot_print.itemid IN ( ");
        buf.append( "    SELECT itemid FROM api_searchable ");
        buf.append( "    WHERE searchable_type = foot_print.item_type ");
        
        StringBuilder sbCategoryList = new StringBuilder();
        // Joins the IDs with commas, unquoted. For example, IDs "3" and "5" give "3, 5" inside NOT
        // IN ( ... ).
        for (String categoryID : seasonsInfoCategoryIDs) {
            if (sbCategoryList.length() > 0) {
                sbCategoryList.append(", ");
            }
            sbCategoryList.append(categoryID);
        }
        buf.append("      AND category2 NOT IN ( " + sbCategoryList.toString() + " ) ) ");

        sql = buf.toString();
        
        
        return sql;
    }

    protected class SearchData extends AsyncTask<String, Void, ArrayList<ContentsListData>> {

        int mAdapterIndex;
        int mFootPrintType;
        /**
         * True when either seasons-info feature flag is set. It decides whether rows go into the
         * shared merge map for the longer task chain or straight into the returned list.
         */
        boolean mVisibleSeasonsInfo = false;

        SearchData(int _adapterIndex) {
            mAdapterIndex = _adapterIndex;
            mFootPrintType = mNowFootPrintType;
            mVisibleSeasonsInfo = getResources().getBoolean(R.bool.app_function_list_seasons_info)
                    || getResources().getBoolean(R.bool.app_function_contents_map_seasons_info_on_map);
        }

        @Override
        protected ArrayList<ContentsListData> doInBackground(String... sql) {
            SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
            Cursor cr = db.rawQuery(sql[0], null);
            
            boolean isRecordExists = cr.moveToFirst();
            ArrayList<ContentsListData> dataList = new ArrayList<ContentsListData>();
            
            if (mVisibleSeasonsInfo) {
                if (mSearchDataMergeMap == null) {
                    mSearchDataMergeMap = new HashMap<String, ContentsListData>();
                }
            }
            while(isRecordExists){
                ContentsListData data = new ContentsListData();
                
                data.itemId = cr.getString(cr.getColumnIndex("itemid"));
                data.searchableType= cr.getInt(cr.getColumnIndex("searchable_type"));
                // Only the first line of a multi-line title is kept.
                data.title = cr.getString(cr.getColumnIndex("title")).split("\n")[0];
                data.detail = cr.getString(cr.getColumnIndex("detail"));

                data.photo1 = cr.getString(cr.getColumnIndex("photo1"));
                data.tags = cr.getString(cr.getColumnIndex("tagid"));
                data.lastModified = null;
                // The foot print creation time is stored as the date shown for the entry;
                // lastModified is deliberately left null.
                data.showDetailDate = cr.getString(cr.getColumnIndex("created"));
                data.searchText = cr.getString(cr.getColumnIndex("search_text"));
                
                // With seasons info on, rows go into the merge map and the returned list stays
                // empty; the final ordered list is built later by SearchDataForSort.
                if (mVisibleSeasonsInfo) {
                    mSearchDataMergeMap.put(data.itemId, data);
                } else {
                    dataList.add(data);
                }

                isRecordExists = cr.moveToNext();
            }
            cr.close();
            
            return dataList;

        }
        
        @Override
        protected void onPostExecute(ArrayList<ContentsListData> result) {
            // Drops the result if the user switched tabs after this search started.
            if (mFootPrintType != mNowFootPrintType) {
                return;
            }
            if (mVisibleSeasonsInfo) {
                
                // The delete and the seasons query run together in one task, in that order, so
                // stale foot prints are removed before the map is filled.
                String sqlDel = createDeleteSeasonsInfoSql( mFootPrintType);
                String sqlSearch = createSearchSeasonsInfoSql(mFootPrintType);
                
                progressBar.setVisibility(View.VISIBLE);
                SeasonsInfoSearchData searchData = new SeasonsInfoSearchData(getApplicationContext(), mAdapterIndex);
                // Set after construction; onPostExecute compares it to mNowFootPrintType, so it
                // has to be assigned before execute.
                searchData.mFootPrintType = mFootPrintType;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    searchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{sqlDel, sqlSearch});
                } else {
                    searchData.execute(new String[]{sqlDel, sqlSearch});
                }

            } else {
                showSearchResult(mAdapterIndex, result);
            }

        }
    }

    private String createSortSql(int footPrintType) {
        StringBuilder buf = new StringBuilder();
        
        buf.append( "SELECT fp.itemid ") ;
        buf.append( " FROM foot_print fp") ;
        buf.append( " WHERE fp.foot_print_type = " + footPrintType) ; 
        buf.append( " ORDER BY fp.created DESC" + " LIMIT 100") ;

        return buf.toString();
    }
    
    protected class SeasonsInfoSearchData extends AsyncTask<String, Void, HashMap<String, ContentsListData>> {
        
        int mAdapterIndex;
        int mFootPrintType;
        Context mContext;
        
        public SeasonsInfoSearchData(Context context, int _adapterIndex) {
            mContext = context;
            mAdapterIndex = _adapterIndex;
        }

        @Override
        protected HashMap<String, ContentsListData> doInBackground(String... sqlList) {
            SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
            String sqlDel = sqlList[0];
            // The delete runs only if the SQL is non-empty and a seasons info category name
            // exists. Expired api_searchable rows for the current sub categories are then removed
            // as well.
            if (!sqlDel.equals("") && !SeasonsInfoGetUtil.getInstance(mContext).getSeasonsInfoCategoryName().equals("")) {
                db.beginTransaction();
                db.execSQL(sqlList[0]);
                db.setTransactionSuccessful();
                db.endTransaction();
                
                ArrayList<String> seasonsInfoSubCategoryIDs = SeasonsInfoGetUtil.getInstance(mContext).getSeasonsInfoSubCategoryIDs();
                DatabaseUtil.deleteFromAPISearchableTableExpired(mEnv, seasonsInfoSubCategoryIDs);
            }

            
            String sqlSearch = sqlList[1];
            Cursor cr = db.rawQuery(sqlSearch, null);
            boolean isRecordExists = cr.moveToFirst();
            // The map may be null here when this task did not follow SearchData with seasons info
            // on.
            if (mSearchDataMergeMap == null) {
                mSearchDataMergeMap = new HashMap<String, ContentsListData>();
            }
            while(isRecordExists){
                ContentsListData data = new ContentsListData();

                // These rows also carry seqid, which onItemClickEvent uses to build the spot
                // detail URL. They replace any entry SearchData stored under the same item id, and
                // have no created date or search text.
                data.searchableId = cr.getString(cr.getColumnIndex("seqid"));
                data.itemId = cr.getString(cr.getColumnIndex("itemid"));
                data.searchableType = cr.getInt(cr.getColumnIndex("searchable_type"));
                data.title = cr.getString(cr.getColumnIndex("title")).split("\n")[0];
                data.detail = cr.getString(cr.getColumnIndex("detail"));
                data.photo1 = cr.getString(cr.getColumnIndex("photo1"));
                data.tags = cr.getString(cr.getColumnIndex("tagid"));
                data.lastModified = null;
                
                mSearchDataMergeMap.put(data.itemId, data);

                isRecordExists = cr.moveToNext();
            }
            cr.close();

                // Returns the shared map itself, so onPostExecute and later tasks all see the same
                // object.
                return mSearchDataMergeMap;
        }

        @Override
        protected void onPostExecute(HashMap<String, ContentsListData> mapList) {
            if (mFootPrintType != mNowFootPrintType) {
                return;
            }
            // Merged rows carry no usable order, so a separate query fetches foot print item ids
            // newest first to drive the final ordering.
            String sqlSort = createSortSql(mFootPrintType);
            
            SearchDataForSort searchData = new SearchDataForSort(mAdapterIndex);
            searchData.mFootPrintType = mFootPrintType;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                searchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{sqlSort});
            } else {
                searchData.execute(new String[]{sqlSort});
            }
        }
    }

    protected class SearchDataForSort extends AsyncTask<String, Void, ArrayList<String>> {

        int mAdapterIndex;
        int mFootPrintType;

        public SearchDataForSort(int _adapterIndex) {
            mAdapterIndex = _adapterIndex;
        }

        @Override
        protected ArrayList<String> doInBackground(String... sqlList) {
            // Item ids come back in foot print creation order, newest first, capped at 100. Ids
            // are matched without item type, so the map lookup below is by id alone.
            SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
            
            String sql = sqlList[0];
            Cursor cr = db.rawQuery(sql, null);
            boolean isRecordExists = cr.moveToFirst();
            ArrayList<String> stringList = new ArrayList<String>();
            while(isRecordExists){
                stringList.add(cr.getString(cr.getColumnIndex("itemid")));
                isRecordExists = cr.moveToNext();
            }
            cr.close();
            
            return stringList;
        }
        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if (mFootPrintType != mNowFootPrintType) {
                return;
            }
            ArrayList<ContentsListData> dataList = new ArrayList<ContentsListData>();
            
            // Any foot print id with no entry in the merge map is skipped. The list keeps the sort
            // query's order and contains only map entries that still have a foot print of this
            // type.
            for (String resultItemId : result) {
                if (mSearchDataMergeMap.get(resultItemId) != null) {
                    dataList.add(mSearchDataMergeMap.get(resultItemId));
                }
            }
            
            showSearchResult(mAdapterIndex, dataList);
        }        
    }
}
