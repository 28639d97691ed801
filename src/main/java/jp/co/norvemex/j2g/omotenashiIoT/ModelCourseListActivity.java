/*
 * Shows two lists read from the local SQLite database, model courses and stamp rallies, each in
 * its own TabHost tab switched by custom buttons instead of the tab widget. setupView reads the
 * list mode and saved sort order, takes the current location, builds one list and adapter per tab,
 * then starts a GetListDataAsyncTask. Each task disables the tab buttons and shows the progress
 * bar. It queries rows whose stamprallyflg equals the tab index, sorted by mSearchOrder, and on
 * completion refills that tab's adapter. Which tab button is selected decides the screen IDs for
 * logging, which list search reloads and the stamp rally flag passed to the detail screen.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.new_ee.PopupChooser;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ModelCourseBaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ModelCourseListArrayAdapter;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ModelCourseListData;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

/**
 * ModelCourseListActivity
 * モデルコース名一覧画面
 */
public class ModelCourseListActivity extends ModelCourseBaseActivity{
	/**
	 * List modes come from the "extraModelCourseList" intent extra; modes 1 and 2 hide the tab
	 * buttons and click one tab programmatically in setupUIElements, and any other value falls
	 * back to the resource flags.
	 */
	public final static int LIST_MODE_TAB_SELECT = 0;
	public final static int LIST_MODE_ONLY_MODEL_COURSE = 1;
	public final static int LIST_MODE_ONLY_STAMP_RALY   = 2;
	
	/* タブ番号定義 */
	protected final static int TAB_INDEX_MODELCOURSE = 0;
	/**
	 * Tab indexes also index listitem, adapters and mTabButton, and are sent to the load task as
	 * the stamprallyflg value, so tab 1 loads rows with stamprallyflg = 1.
	 */
	protected final static int TAB_INDEX_STAMPRALLY  = 1;
	
	/**
	 * Sizes every per-tab array; the code toggles and enables mTabButton[0] and [1] directly, so
	 * it assumes exactly two tabs.
	 */
	protected final static int TAB_ARRAY_NUM_MAX = 2; // タブボタン数

	/**
	 * The three arrays below run in parallel by tab index: button id, tab spec name and content
	 * layout must stay in TAB_INDEX order.
	 */
	protected static final int[] TAB_WIDGIT_INDICATOR = {
		R.id.button_tab_modelcourse,
		R.id.button_tab_stamprally
	};
	
	protected static final int[] TAB_WIDGET_INDICATOR_NAME = {
		R.string.model_cource_tab_title,
		R.string.stamp_rally_tab_title
	};
	
	protected static final int[] TAB_WIDGIT_INDICATOR_LAYOUT = {
		R.id.linearLayoutModelCourse,
		R.id.linearLayoutStampRally
	};

	/**
	 * Read in setupView before setupUIElements, which uses it to pick the visible list.
	 */
	int mListMode = 0; // 選択モード

	/**
	 * One backing list per tab, each wrapped by the adapter at the same index; loaded rows are
	 * added through the adapter.
	 */
	protected ArrayList<ModelCourseListData>[] listitem;
	protected ModelCourseListArrayAdapter[] adapters;
	
	protected ProgressBar mProgressBar;
	
	/**
	 * Taken once in setupView; doInBackground dereferences it for every load, even when the sort
	 * order is not by distance.
	 */
	private Location mMyLocation;  // 現在位置
	/**
	 * 0 sorts by sortid, 1 by distance from mMyLocation, 2 by last modified; stored under
	 * "keyAppSettingModelcourseListDisplayOrder".
	 */
	private int mSearchOrder;      // 表示順
	
	Context mContext;
	
	/**
	 * Starts at 0 and is set on each tab click; tab-switch logs are written only when the clicked
	 * tab differs from it, and onResume uses it to decide whether to reload the stamp rally list.
	 */
	int prevTabIndex; // 直前のタブの位置
	
	/* AlertDialog */ 
    AlertDialog.Builder mDialog;

	private TintableImageButton mSortByButton;

	private PopupChooser mChooser;
	Button[] mTabButton;
	TextView[] mTabIndicatior;
	
	protected LinearLayout mTabButtons;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NewApi")
	@Override
    protected void onResume(){
		// When the stamp rally tab was the last one clicked, its list is cleared and reloaded, so
		// the stamp counts computed in doInBackground are recomputed each time the screen resumes.
		super.onResume();
		
		/* StampRallyタブなら内容を更新する */
		if (prevTabIndex == TAB_INDEX_STAMPRALLY) {
			adapters[TAB_INDEX_STAMPRALLY].clear();
			
			GetListDataAsyncTask searchTaskStampRally
				= new GetListDataAsyncTask();
			// On API 11 and later executeOnExecutor runs loads in parallel on the thread pool;
			// older platforms use execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				searchTaskStampRally.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, 
					String.valueOf(TAB_INDEX_STAMPRALLY)
				);
			} else {
                searchTaskStampRally.execute(String.valueOf(TAB_INDEX_STAMPRALLY));
            }
		}
    	
    	// Runs after the reload is started, so a pending push message dialog appears while the
    	// list is loading.
    	fromPushMsg(this);
    }
    
    
    /**
     * 画像の非同期ダウンロードを停止
     */
    @Override
    protected void onPause(){
    	// Stops the image downloads of both adapters before the activity pauses.
    	for(ModelCourseListArrayAdapter r : adapters){
	    	r.stopAsyncDownload();
    	}
    	
    	super.onPause();
    }

    @Override
    public void adjustViewScale(View view) {
    	// Viewのスケール対象からlistviewはのぞく
    	ListView listKanko = ((ListView)findViewById(R.id.modelCourseListView)); 
    	ListView listStampRally = ((ListView)findViewById(R.id.stampRallyListListView)); 
    	ViewScaleUtil.getInstance(this).setViewChildScalableFalse(listKanko);
    	ViewScaleUtil.getInstance(this).setViewChildScalableFalse(listStampRally);

    	super.adjustViewScale(view);
	}
    
    /**
     * 画面初期設定
     * Intentのデータ取得
     * 全体レイアウト設定
     */
    @SuppressLint("NewApi")
	@Override
    protected void setupView(){
    	// Order matters here: mChooser, the per-tab arrays and mMyLocation must all exist before
    	// setupUIElements, because a forced list mode calls performClick there, which hides the
    	// chooser, toggles the buttons and starts a load.
    	super.setupView();
        mListMode = getIntent().getIntExtra("extraModelCourseList", 0);
        setContentView(R.layout.activity_model_course_list);
        
        mChooser = new PopupChooser(this);
        mChooser.hide();
        
        // The saved sort order defaults to 0 (sortid) when nothing has been stored yet.
        mSearchOrder = getPrefs().getInt("keyAppSettingModelcourseListDisplayOrder", 0);

    	/* 現在地を取得 */
        mMyLocation = LocationUtil.getMyLocation(this);

    	mProgressBar = (ProgressBar)findViewById(R.id.modelCourseListProgressBar);
    	// A generic array cannot be created directly, so a raw ArrayList array is created;
    	// setupUIElements fills each slot.
    	listitem = new ArrayList[TAB_ARRAY_NUM_MAX];
    	adapters = new ModelCourseListArrayAdapter[TAB_ARRAY_NUM_MAX];
    	mTabButton = new Button[TAB_ARRAY_NUM_MAX];
    	setupUIElements();
    	
    	// Loads the model course tab ("0") that is selected by default.
    	GetListDataAsyncTask searchTaskModelCourse
    	= new GetListDataAsyncTask();
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        searchTaskModelCourse.executeOnExecutor(
	        	AsyncTask.THREAD_POOL_EXECUTOR, 
	        	String.valueOf(0));
	    } else {
	    	searchTaskModelCourse.execute(String.valueOf(0));
	    }
    }

    /**
     * 画面内UI要素の設定
     */
    @Override
    protected void setupUIElements(){
    	super.setupUIElements();
    	
    	// List views in tab order, so j below is both the adapter index and the tab index passed
    	// to the adapter.
    	ListView[] listView = {
    		(ListView)findViewById(R.id.modelCourseListView),
    		(ListView)findViewById(R.id.stampRallyListListView)
    	};

    	for(int j=0; j<listView.length; j++){
    		listitem[j] = new ArrayList<>();
    		adapters[j] = new ModelCourseListArrayAdapter(this, mEnv, listitem[j], j);
	        listView[j].setAdapter(adapters[j]);
	        listView[j].setOnItemClickListener(new AdapterView.OnItemClickListener(){
	            @Override
				public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
					// With the password lock resource off, a tap logs and opens the detail screen
					// at once; otherwise judgeModelCoursePassword may show a password dialog
					// first.
					if (!getResources().getBoolean(R.bool.model_course_dsp_password_lock)) {
					/* パスワードロック無効のとき */
	            		modelcorceSelectLog(adapterview, view, position, id);	// モデルコース選択ログ出力
	            		onItemClickList(adapterview, view, position, id);	// モデルコース詳細へ遷移
					}
					else{
					/* パスワードロック有効のとき */
						judgeModelCoursePassword(adapterview, view, position, id);	// モデルコース表示規制処理
					}
				}
	        });
    	}
    	
    	final TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
    	// A TabHost taken from a layout rather than a TabActivity must have setup() called before
    	// tabs are added.
    	tabHost.setup();

    	mTabButtons = (LinearLayout) findViewById(R.id.linearLayout_tab_buttons);
    	// The tab buttons are hidden when the stamp rally function is off; the branches at the end
    	// may hide them again for forced modes.
    	if(getResources().getBoolean(R.bool.app_function_stamp_rally) == true){
    		// スタンプラリー機能ONならタブボタンを表示
    		mTabButtons.setVisibility(View.VISIBLE);
    	}else{
    		// スタンプラリー機能OFFならタブボタンを非表示
    		mTabButtons.setVisibility(View.GONE);
    	}
    	
    	for(int i = 0; i < TAB_ARRAY_NUM_MAX; i++){
			mTabButton[i] = (Button) findViewById(TAB_WIDGIT_INDICATOR[i]);
			// Only the model course button starts selected, keeping exactly one of the two buttons
			// selected, which the toggle below relies on.
			mTabButton[i].setSelected(i==TAB_INDEX_MODELCOURSE);
			
			TabHost.TabSpec mTabSpec;
			mTabSpec = tabHost.newTabSpec(getString(TAB_WIDGET_INDICATOR_NAME[i]));
			
			//タブの切替は独自ボタンで行うので、ダミー文字列を使う
    		mTabSpec.setIndicator("Dummy"+i);
    		mTabSpec.setContent(TAB_WIDGIT_INDICATOR_LAYOUT[i]);
    		tabHost.addTab(mTabSpec);

    	    // Final copy of the loop index so each click listener keeps its own tab index.
    	    final int _tabIndex = i;
    		mTabButton[i].setOnClickListener(new View.OnClickListener() {
    			@SuppressLint("NewApi")
    			@Override
    			public void onClick(View v)
    			{
    				mChooser.hide();
    				
	    			if (_tabIndex == TAB_INDEX_MODELCOURSE){
	    				// Logs are written only on a real switch, comparing against prevTabIndex
	    				// before it is updated below.
	    				if((_tabIndex != prevTabIndex) == true){
							//タブ 「施策ﾘｽﾄ表示」ログ出力
	    					AppLogger.getInstance(ModelCourseListActivity.this).log(getFunctionID(), getScreenID(),
	    				    		502, 1, getDataType(), getScreenID(),
	    				    		null, null);

	        				// タブ切替ログ出力
	        				AppLogger.getInstance(ModelCourseListActivity.this).log(5,
	        		 				getScreenID(), 2, 2, 3, 19, 45, null);
	        				// タブ切替ログ出力
	        				AppLogger.getInstance(ModelCourseListActivity.this).log(5,
	        		 				getScreenID(), 1, 2, 3, 19, null, null);
	    				}
	    			}	else{
	    				if((_tabIndex != prevTabIndex) == true){
							//タブ 「スタンプラリー表示」ログ出力
	    					AppLogger.getInstance(ModelCourseListActivity.this).log(getFunctionID(), getScreenID(),
	    				    		502, 1, getDataType(), getScreenID(),
	    				    		null, null);
	        				
	    					// タブ切替ログ出力
	        				AppLogger.getInstance(ModelCourseListActivity.this).log(5,
	        		 				getScreenID(), 2, 2, 3, 45, 19, null);
	        				// タブ切替ログ出力
	        				AppLogger.getInstance(ModelCourseListActivity.this).log(5,
	        		 				getScreenID(), 1, 2, 3, 45, null, null);
	    				}
	    			}
	    			// Updated after the logging so the comparison above saw the previous tab.
	    			prevTabIndex = _tabIndex;
	    			
	    			// 未選択なら選択状態を切り替える
	    			if(mTabButton[_tabIndex].isSelected() == false){
	    				mTabButton[0].setSelected(!mTabButton[0].isSelected());
	    				mTabButton[1].setSelected(!mTabButton[1].isSelected());
	    			}
	    			
					TabHost tabHost = (TabHost)findViewById(R.id.tabhost);
					tabHost.setup();
					// Shows the content layout of the clicked tab.
					tabHost.setCurrentTab(_tabIndex);
					
					// Every click reloads the clicked tab, even when it was already showing.
					if(_tabIndex == TAB_INDEX_MODELCOURSE){
						adapters[0].clear();
						
						GetListDataAsyncTask searchTaskModelCourse
				    	= new GetListDataAsyncTask();
					    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					        searchTaskModelCourse.executeOnExecutor(
					        	AsyncTask.THREAD_POOL_EXECUTOR, 
					        	String.valueOf(0));
					    } else {
					    	searchTaskModelCourse.execute(String.valueOf(0));
					    }
					}	else if(_tabIndex == TAB_INDEX_STAMPRALLY){
						adapters[1].clear();
						
						GetListDataAsyncTask searchTaskStampRally
				    	= new GetListDataAsyncTask();
					    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					        searchTaskStampRally.executeOnExecutor(
					        	AsyncTask.THREAD_POOL_EXECUTOR, 
					        	String.valueOf(1));
					    } else {
					    	searchTaskStampRally.execute(String.valueOf(1));
					    }
					}
    			}
    		});
    	}
    	
    	TextView title = (TextView)findViewById(R.id.model_course_list_title_exit);
    	
    	// A forced mode, or only one of the two functions enabled in resources, shows a single
    	// list without tab buttons; otherwise both tabs stay available and the title is hidden.
    	if(mListMode == LIST_MODE_ONLY_MODEL_COURSE
    			|| (getResources().getBoolean(R.bool.app_function_model_course) == true
    				&& getResources().getBoolean(R.bool.app_function_stamp_rally) == false)){
    		/* モデルコースON */
    		
    		// タブボタンを非表示
    		mTabButtons.setVisibility(View.GONE);
    		
			// performClick runs the listener above, so selection, logging, tab content and loading
			// follow the same path as a user tap.
			mTabButton[0].performClick();
			if(getResources().getBoolean(R.bool.app_function_model_course_title) == true){
				title.setText(R.string.model_cource_tab_title);
				title.setVisibility(View.VISIBLE);
			}
    	}else if(mListMode == LIST_MODE_ONLY_STAMP_RALY
    			|| (getResources().getBoolean(R.bool.app_function_model_course) == false
					&& getResources().getBoolean(R.bool.app_function_stamp_rally) == true)){
    		/* スタンプラリーON */
    		
    		// タブボタンを非表示
    		mTabButtons.setVisibility(View.GONE);
    		
    		// Same single-list path for stamp rallies: clicking tab 1 selects it and loads rows
    		// with stamprallyflg = 1.
    		mTabButton[1].performClick();
			if(getResources().getBoolean(R.bool.app_function_model_course_title) == true){
				title.setText(R.string.stamp_rally_tab_title);
				title.setVisibility(View.VISIBLE);
			}
    	}else{
    		/* 両方ON */
    		
    		// タイトルを非表示
    		title.setVisibility(View.GONE);
    	}
    	
    	mSortByButton = (TintableImageButton)findViewById(R.id.model_course_sort_by_button);
    	mSortByButton.setOnClickListener(
    		new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				clickSortByButton(v);
    			}
    		}
    	);
    }
    
    /**
     * リスト項目選択時の処理
     */
    protected void onItemClickList(AdapterView<?> adapterview, View view, int position, long id) {
        mChooser.hide();
		// The item comes from the tapped list's own adapter, so the position matches the list that
		// was tapped.
		ModelCourseListData itemData = (ModelCourseListData) adapterview.getAdapter().getItem(position);
	    Intent intent = new Intent(this, ModelCourseDetailActivity.class);
	    intent.putExtra("extraContentsItemId", itemData.itemId);
	    intent.putExtra("extraTitle", itemData.title);
	    // The value comes from the localmapphoto column (cursor index 7) read in doInBackground.
	    intent.putExtra("yoripUrl", itemData.yoripUrl);
        // The stamp rally flag is derived from tab selection: true whenever the model course
        // button is not selected.
        intent.putExtra("extraContentsIsStampRally", !mTabButton[TAB_INDEX_MODELCOURSE].isSelected());
	    startActivity(intent);
    }

    /**
     * 表示順ボタン選択（押下時処理）
     */
    protected void clickSortByButton(View v) {
    	// The sort button toggles the popup: a second press closes it instead of rebuilding it.
    	if (mChooser.isShow()) {
    		mChooser.hide();
    	}
    	else {
    		ArrayList<PopupChooser.PopupChoose> list
    			= new ArrayList<PopupChooser.PopupChoose>();
    		// The three choices carry values 0, 1 and 2, matching the mSearchOrder codes handled
    		// in clickSortItem and doInBackground.
    		list.add(mChooser.new PopupChoose(
    			getResources().getString(
    				R.string.setting_app_modelcourselist_1_1
    			),
    			0, false)
    		);
    		list.add(mChooser.new PopupChoose(
    			getResources().getString(
    				R.string.setting_app_modelcourselist_1_2
    			),
    			1, false)
    		);
    		list.add(mChooser.new PopupChoose(
    			getResources().getString(
    				R.string.setting_app_modelcourselist_1_3
    			),
    			2, false)
    		);
    		mChooser.setListener(
        		new PopupChooser.PopupChooserListener() {
        			@Override
                    public boolean onTouch(View v, MotionEvent event) {
        				return false;
                    }
        			
        			@Override
                    public void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
        				clickSortItem(adapterview, view, position, id);
                    }
        		}
        	);
        	mChooser.setShowCheck(true);

        	// Passing the current mSearchOrder with setShowCheck(true) lets the popup mark the
        	// active order.
        	mChooser.setup(list, mSearchOrder);
            mChooser.show(this, v);
    	}
    }

    /**
     * 表示順ボタンの選択リスト選択
     */
    protected void clickSortItem(AdapterView<?> adapterview, View view, int position, long id) {
    	mChooser.hide();
    	PopupChooser.PopupChoose data
    		= (PopupChooser.PopupChoose)adapterview.getItemAtPosition(position);

    	// The list is reloaded and the change logged only when the chosen value differs from the
    	// current order; choosing the current one just closes the popup.
    	if (data.value == 0) {
    		if (mSearchOrder != 0) {
    			mSearchOrder = 0;
				search();
				outputLogForChangeSort(0);
			}
    	}
    	else if (data.value == 1) {
    		if (mSearchOrder != 1) {
    			mSearchOrder = 1;
				search();
				outputLogForChangeSort(1);
        	}
    	}
    	else if (data.value == 2) {
    		if (mSearchOrder != 2) {
    			mSearchOrder = 2;
				search();
				outputLogForChangeSort(2);
        	}
    	}
		// The preference is written after every choice, even when the order did not change.
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt("keyAppSettingModelcourseListDisplayOrder", mSearchOrder);
		editor.commit();
    }
    
    /**
     * 表示順の変更時にデータを取り直す 
     */
    protected void search() {
    	// Reloads only the tab whose button is selected, using the new mSearchOrder read by
    	// doInBackground.
    	if(mTabButton[TAB_INDEX_MODELCOURSE].isSelected() == true){
			adapters[0].clear();
			
			GetListDataAsyncTask searchTaskModelCourse
	    	= new GetListDataAsyncTask();
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        searchTaskModelCourse.executeOnExecutor(
		        	AsyncTask.THREAD_POOL_EXECUTOR, 
		        	String.valueOf(0));
		    } else {
		    	searchTaskModelCourse.execute(String.valueOf(0));
		    }
		}	else{
			adapters[1].clear();
			
			GetListDataAsyncTask searchTaskStampRally
	    	= new GetListDataAsyncTask();
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		        searchTaskStampRally.executeOnExecutor(
		        	AsyncTask.THREAD_POOL_EXECUTOR, 
		        	String.valueOf(1));
		    } else {
		    	searchTaskStampRally.execute(String.valueOf(1));
		    }
		}
    }
    
    /**
     * Carries the tab index string alongside the rows so onPostExecute knows which adapter to
     * fill.
     */
    private class ListDataResult
    {
    	/**
    	 * Holds the task argument, "0" or "1" in the calls shown.
    	 */
    	public String mKind = null; //Asyncへ渡された引数（ワーカースレッドからの返しに使用するため）
    	public ArrayList<ModelCourseListData> mList = null; //DB内部でのデータ
	
    	public ListDataResult(String kind)
    	{
    		mKind = kind;
    		mList = new ArrayList<ModelCourseListData>();
    	}
    }
    
    /**
     * モデルコース・一覧データを取得するタスク
     */
    protected class GetListDataAsyncTask extends AsyncTask<String, Void, ListDataResult> {
    	/**
    	 * The constructor touches views, so each task is created in a UI callback; the tab buttons
    	 * stay disabled until onPostExecute re-enables them, blocking tab switches during a load.
    	 */
    	public GetListDataAsyncTask() {
    		mProgressBar.setVisibility(View.VISIBLE);
    		
    		mTabButton[0].setEnabled(false);
    		mTabButton[1].setEnabled(false);
    	}

        @Override
		protected ListDataResult doInBackground(String... params) {
        	// Converted to radians because the distance expression below feeds them to sin and
        	// cos.
        	double radlat = Math.toRadians(mMyLocation.getLatitude());
		  	double radlong = Math.toRadians(mMyLocation.getLongitude());

    		ListDataResult result = new ListDataResult(params[0]);
    		
    		/* Databaseからデータ取得 */
    		StringBuilder sqlStr = new StringBuilder();
    		sqlStr.append("SELECT modelcourse.itemid, modelcourse.coursename, " );
    		sqlStr.append(" modelcourse.modelcourseexplain, modelcourse.photo1, ");
    		sqlStr.append(" modelcourse.stamprally_span_fr, modelcourse.stamprally_span_to, modelcourse.stamprallyflg, modelcourse.localmapphoto");
    		if(mSearchOrder == 1){
    			// The sines and cosines of the current position are computed here and inserted
    			// into the SQL as literals, so the query needs no math functions.
    			double qsinlat = Math.sin(radlat);
    		    double qcoslat = Math.cos(radlat);
    		    double qsinlng = Math.sin(radlong);
    		    double qcoslng = Math.cos(radlong);
    			// distcos is the cosine of the angular distance between a row's precomputed
    			// sinLatitude/cosLatitude/sinLongitude/cosLongitude and the current position; a
    			// row at the same point gives sin²+cos²·1 = 1, and farther points give smaller
    			// values.
    			sqlStr.append(", (sinLatitude*"+qsinlat+" + cosLatitude*"+qcoslat+"*(cosLongitude*"+qcoslng+"+sinLongitude*"+qsinlng+")) AS distcos ");
    		}
    		sqlStr.append(" FROM modelcourse");
    		if(mSearchOrder == 1){
    			// startspot keeps, for each course, the modelcourse_spot row with the lowest
    			// sortid whose spot has course = 0; the WHERE conditions added below link course,
    			// start spot, spot and searchable rows.
    			sqlStr.append(" LEFT JOIN (SELECT * ");
    			sqlStr.append("            FROM modelcourse_spot AS a "); 
    			sqlStr.append("            WHERE sortid = (SELECT sortid ");
    			sqlStr.append("                            FROM modelcourse_spot AS b ");
    			sqlStr.append("                              INNER JOIN spot AS c ON b.spotitemid = c.itemid and c.course = 0");
    			sqlStr.append("                            WHERE a.modelcourseitemid = b.modelcourseitemid ");
    			sqlStr.append("                            ORDER BY sortid ASC LIMIT 1) ");
    			sqlStr.append("            ) AS startspot ");
    			sqlStr.append(" LEFT JOIN spot ");
    			sqlStr.append(" LEFT JOIN searchable ");
    		}
    		// The tab index argument becomes the stamprallyflg filter, so "0" selects model
    		// courses and "1" stamp rallies.
    		sqlStr.append(StringUtil.format(" WHERE stamprallyflg = %s", params[0]));
    		if(mSearchOrder == 1){
    			sqlStr.append(" and modelcourse.itemid = startspot.modelcourseitemid ");
    			sqlStr.append(" and startspot.spotitemid = spot.itemid ");
    			sqlStr.append(" and spot.itemid = searchable.itemid ");
    		}
    		// sortid is used for order 0 and for any value other than 1 or 2.
    		String sqlOrder = "sortid";
    		if(mSearchOrder == 1){
    			// Descending cosine puts the course whose start spot is nearest first.
    			sqlOrder = "distcos DESC";
    		}else if(mSearchOrder == 2){
    			sqlOrder = "modelcourse.lastmodified DESC";
    		}
    		sqlStr.append(StringUtil.format(" ORDER BY %s;", sqlOrder));

    		SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
    		Cursor cursor = db.rawQuery(sqlStr.toString(), null);
        	
    		// moveToFirst returns false for an empty result, leaving result.mList empty so the
    		// adapter is cleared with no rows.
    		boolean isRecordExists = cursor.moveToFirst();
            while (isRecordExists) {
            	ModelCourseListData data = new ModelCourseListData();
            	// リストデータ種別
            	data.kind = cursor.getInt(6);
            	// アイテムID
                data.itemId = cursor.getString(0);
                // タイトル
                data.title = cursor.getString(1);
                // 説明文
                data.detail = cursor.getString(2);
                // スタンプラリーなら期間とスタンプ数を取得
                if(1 == data.kind){
	                // 有効期限　開始
	                data.fromDate  = cursor.getString(4).substring(0, 10);
	                // 有効期限　終了
	                data.toDate    = cursor.getString(5).substring(0, 10);
	                // 総スポット数
	                data.totalStamp = StampRally.getStampRallySpotValue(mEnv, data.itemId);
	                // 済みスポット数
	                data.checkedStamp = StampRally.getStampRallyFinishSpotValue(mEnv, data.itemId);
                }
                // 写真1
                data.photo1 = cursor.getString(3);
                data.yoripUrl = cursor.getString(7);
                result.mList.add(data);
                isRecordExists = cursor.moveToNext();
            }
            
            // The cursor is closed only after every row has been copied into the result.
            cursor.close();
            
        	return result;
        }

        @Override
        protected void onPostExecute(ListDataResult result) {
    		// Runs on the UI thread, where the adapter may be changed.
    		onGetListDataAsyncTaskComplete(result.mKind, result.mList);
        }
    }
    
    /** データ取得完了時処理 */
    private void onGetListDataAsyncTaskComplete(String kind, ArrayList<ModelCourseListData> dataList) {
    	// The kind string is parsed back to the tab index; the adapter is cleared before refilling
    	// so a result replaces the list instead of appending.
    	adapters[Integer.valueOf(kind)].clear();
    	adapters[Integer.valueOf(kind)].notifyDataSetChanged();
    	
    	for (int i = 0; i < dataList.size(); i++) {
    		adapters[Integer.valueOf(kind)].add(dataList.get(i));
    	}
    	adapters[Integer.valueOf(kind)].notifyDataSetChanged();
    	
    	// Re-enables both tab buttons and hides the progress bar that the task constructor set.
    	mTabButton[0].setEnabled(true);
    	mTabButton[1].setEnabled(true);
    	mProgressBar.setVisibility(View.GONE);
    }

	/* リストタップ時パスワードチェック */
    private void judgeModelCoursePassword(final AdapterView<?> adapterview, final View view, final int position, final long id) {
        // The password shipped in resources is compared with the one saved after a previous
        // correct entry; when none is saved, getString returns null, equals is false and the
        // dialog is shown.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mEnv.getContext());
	    final String appDefaultSetPw = getResources().getString(R.string.model_course_password);
	    final String userSettingPw = prefs.getString("keyModelCoursePassword", null);
	    
		final AdapterView<?> mAdapterview = adapterview;
		final View mView = view;
		final int mPosition = position;
		final Long mId = id;
	    
	    // A matching saved password skips the dialog and logs and opens the detail screen
	    // directly.
	    if(appDefaultSetPw.equals(userSettingPw)){
			/* アプリ設定のパスワードと、保存済みのパスワードが同じ */
	    	modelcorceSelectLog(mAdapterview, mView, mPosition, mId);	// モデルコース選択ログ出力
        	onItemClickList(mAdapterview, mView, mPosition, mId);	// モデルコース詳細へ遷移
	    }else{
			/* アプリ設定のパスワードと、保存済みのパスワードが違う	*/
	    	
    		// パスワード入力画面への遷移ログ出力
    		AppLogger.getInstance(ModelCourseListActivity.this).log(5, getScreenID(),
    				2, 2, 3, 19, 79, null);
    		// パスワード入力画面の表示ログ出力
    		AppLogger.getInstance(ModelCourseListActivity.this).log(5, 79,
    				1, 2, 3, 19, null, null);

			// Builds the dialog with a single-line text field; OK checks the entry and Cancel only
			// logs and closes.
			mDialog = new AlertDialog.Builder(ModelCourseListActivity.this);
	        mDialog.setTitle(R.string.modelcourse_Password_Restriction_Title);	// ダイアログのタイトル
	        mDialog.setMessage(R.string.modelcourse_Password_Restriction_Message);	// ダイアログの内容
    		final EditText editView = new EditText(ModelCourseListActivity.this);	// ダイアログに配置するテキスト
    		editView.setSingleLine();    // 1行入力
    		mDialog.setView(editView);
    		
    		// OKボタン処理
    		mDialog.setPositiveButton(R.string.modelcourse_Password_Restriction_Ok, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	// OKボタン押下ログ
    	        	AppLogger.getInstance(ModelCourseListActivity.this).log(5,
    	        			79, 512, 1,
    	        			3, 19, getScreenID(), null);

                	// A correct entry is saved under "keyModelCoursePassword", so later taps take
                	// the direct path above; a wrong one shows a toast and does not navigate.
                	if (editView.getText().toString().equals(appDefaultSetPw)) {
        	    		SharedPreferences.Editor editor = getPrefs().edit();
        				editor.putString("keyModelCoursePassword", editView.getText().toString());
        				editor.commit();

                		// 詳細画面への遷移ログ
            			AppLogger.getInstance(ModelCourseListActivity.this).log(5, 79,
            					2, 2, 3, 79, getDetailScreenID(), null);

            			onItemClickList(mAdapterview, mView, mPosition, mId);	// モデルコース詳細へ遷移
                	}
                	else {
                		AppLogger.getInstance(ModelCourseListActivity.this).log(5, 79,
                				2, 2, 3, 79, 80, null);
                		AppLogger.getInstance(ModelCourseListActivity.this).log(5, 80,
                				1, 2, 3, 79, 80, null);
                		Toast.makeText(mView.getContext(), R.string.modelcourse_Password_Restriction_ErrorMessage, Toast.LENGTH_LONG)
                	        .show();
    					AppLogger.getInstance(ModelCourseListActivity.this).log(5, 80,
    				    		514, 1, 3, 80, null, null);

		    			AppLogger.getInstance(ModelCourseListActivity.this).log(5, 80,
		    					2, 2, 3, 80, getScreenID(), null);
		            	AppLogger.getInstance(ModelCourseListActivity.this).log(5,
				 				getScreenID(), 1, 2, 3, 80, null, null);
                	}
                }
    	    });
    		
    		// キャンセルボタン処理
    		mDialog.setNegativeButton(R.string.modelcourse_Password_Restriction_Cancel, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int which) {
	        		// キャンセルボタン押下ログ
	            	AppLogger.getInstance(ModelCourseListActivity.this).log(5,
	        				79, 513, 1, 3, 19, 79, null);

					AppLogger.getInstance(ModelCourseListActivity.this).log(5, 79,
							2, 2, 3, 79, getScreenID(), null);
	            	AppLogger.getInstance(ModelCourseListActivity.this).log(5,
			 				getScreenID(), 1, 2, 3, 79, null, null);
    	        	
	    	        dialog.cancel();
    	        }
    	    });
    		
    		mDialog.show();
	    }
    	}
	
	/**
	 * モデルコース選択ログ ログ出力処理
	 */
    public void modelcorceSelectLog(AdapterView<?> adapterview, View view, int position, long id) {

		// Reads the tapped row so its title and course ID go into the log's extra parameters.
		ModelCourseListData itemData = (ModelCourseListData) adapterview.getAdapter().getItem(position);

		
		// ログ追加情報のセット
		HashMap<String, String> optionParamMap = new HashMap<>();
		optionParamMap.put("REMARKS_INFO", itemData.title);
		// The course ID logged is the one AppLogger derives from the item ID, not the raw item ID.
		optionParamMap.put("COURSE_ID",
				AppLogger.getInstance(this).getModelCourseIDForLog(itemData.itemId));
    	
    	
    	AppLogger.getInstance(ModelCourseListActivity.this).log(getFunctionID(), getScreenID(),
 				81, 1, getDataType(), getScreenID(),
 				null, optionParamMap);

	}
	
	/**
     * PUSH通知のメッセージがあるか確認して有る場合は表示する
     */
	private void fromPushMsg(Context context){
    	// The pending push message is held by the application object, so it can be shown from
    	// whichever screen resumes.
    	ApplicationShare as = (ApplicationShare)context.getApplicationContext();
    	String msg = as.getPushMessage();
    	// Both null and the empty string mean no message, which is why it is reset to "" after
    	// being shown once.
    	if(msg != null && msg.length() > 0){
	    	// PUSH通知と見なして、msgを含むダイアログを表示させる
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    builder.setMessage(msg);
		    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    	
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
					  AppLogger.getInstance(ModelCourseListActivity.this).log(90,
			                  81, 1, 2, 9,
			                  getScreenID(), 81, null);
					  // OKボタン押下ログ
			    	  AppLogger.getInstance(ModelCourseListActivity.this).log(90,
			    			  81, 521, 1, 9,
			    			  null, null, null);
					  AppLogger.getInstance(ModelCourseListActivity.this).log(90,
			                  81, 2, 2, 9,
			                  81, getScreenID(), null);
		    	}
		    }
		);
		    
	    AlertDialog dialog = builder.create();
	    dialog.show();
	    // Cleared right after show, so the message is not shown again on the next resume.
	    as.setPushMessage("");
    	}
    }

    //ログ出力用のメソッド
    @Override
    public int getFunctionID()
    {
    	// Function ID 5 is used by the logs that call getFunctionID().
    	return 5;
    }
    
    @Override
    public int getScreenID() {
		int nowTabID;
		// Returns 19 while the model course button is selected and 45 otherwise; logs written
		// after a tab toggle use the new tab's ID.
		if(mTabButton[TAB_INDEX_MODELCOURSE].isSelected() == true){
			// モデルコース一覧
    		nowTabID = 19;
		}else{
			// スタンプラリー
    		nowTabID = 45;
		}
    	return nowTabID;
    }
    
    /**
     * 詳細画面のIDを取得
     * @return 画面ID
     */
    public int getDetailScreenID(){
    	
		int nowTabID;
		// Returns 20 for the model course tab and 46 otherwise, used as the destination in the
		// password-success log.
		if(mTabButton[TAB_INDEX_MODELCOURSE].isSelected() == true){
			// モデルコース詳細
    		nowTabID = 20;
		}else{
			// スタンプラリー詳細
    		nowTabID = 46;
		}
    	return nowTabID;
	}
    
    @Override
    public int getDataType()
    {
    	return 3;
    }

	/**
	 * 表示順変更時のログ出力処理
	 */
    private void outputLogForChangeSort(int orderValue) {
    	// ログ追加情報のセット
		HashMap<String, String> optionParamMap = new HashMap<>();
		// orderValue, 0 to 2, indexes the display-order string array, so the remark reads screen
		// name / setting name / chosen order.
		optionParamMap.put("REMARKS_INFO", this.getScreenName() + " / " + this.getString(R.string.setting_app_modelcourselist_1) + " / "  + this.getResources().getStringArray(R.array.array_app_setting_modelcourselist_displayorder)[orderValue]);
		AppLogger.getInstance(ModelCourseListActivity.this).log(11, getScreenID(),
				77, 1,
				9, getScreenID(), null, optionParamMap);
	}
    
    /**
     * 画面名を取得
     */
    public String getScreenName()
    {
    	// The screen name follows the selected tab: model course list setting title for tab 0,
    	// stamp rally list otherwise.
    	return mTabButton[0].isSelected() ? getString(R.string.setting_app_modelcourselist) : getString(R.string.setting_app_stamprallylist);
    }
}
