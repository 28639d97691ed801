/*
 * Base screen for content lists and maps that adds a free-word search field, category buttons and
 * a two-layer category popup, with the popup rows read from the spot_category, tour_category and
 * searchable tables. setupUIElements must run first: it finds the views, attaches the listeners,
 * creates the scroll-position holders and loads the category exclusion lists that
 * mapCreateSearchSql reads. A button press runs initializeSearchButton, then
 * popupCreateCategoryList, then popupShowCategoryList. Picking a row runs
 * popupOnItemClickCategoryList, which updates the shared selection state, calls search(), logs the
 * choice and hides the popup. That state is mSearchLayer, mPopupLayer, mSearchItemId and
 * mButtonNameBackup, and it is also read by the map SQL builder and the log helper. Subclasses
 * adjust the behaviour through isIncludeRecommendation, shouldShowListSeasonsInfo,
 * shouldShowListGurunavi and updateLogIDs.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.ARActivity;
import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.StampRally;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsListPopupData;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * コンテンツ系の画面のベースとなるクラス
 */
@SuppressLint("Registered")
public class ContentsBaseActivity extends MapBaseActivity {

	/**
	 * Free-word search field; it is null when the layout has none, so every reader here checks for
	 * null before using it.
	 */
	protected EditText editTextSearch;
	protected TintableImageButton mButtonSearch;
	/**
	 * The button fields below are filled only inside popupSetupUIElements, so on a layout without
	 * the popup frame they all stay null.
	 */
	protected Button buttonSearchAll;
	protected Button buttonSearchRecommendation;
    protected Button buttonSeasonsInfo;
    protected Button buttonGurunavi;
    protected Button buttonSearchCategory;

    // ポップアップ制御用の定数値
    protected static final int POPUP_MAX_DISPLAY_ITEM = 7;      // 最大表示アイテム数

    protected LinearLayout  popupCategory;                      // カテゴリ・おすすめ選択のポップアップWindow

    protected static final int POPUP_MAX_LAYER_CATEGORY = 2;        // カテゴリ選択ポップアップのレイヤー階層最大値
    protected static final int POPUP_LAYER_1 = 1;                   // カテゴリ選択ポップアップの第１階層
    protected static final int POPUP_LAYER_2 = 2;                   // カテゴリ選択ポップアップの第２階層
    protected static final int POPUP_MAX_LAYER_RECOMMENDATION = 1;  // おすすめ選択ポップアップのレイヤー階層最大値
    protected static final int POPUP_NO_POPUP = 0;                  // ボタン選択無し

    /**
     * Returned by getFunctionID, getScreenID and getDataType and passed to AppLogger; no method
     * here assigns them, and updateLogIDs is the hook that runs when they should be refreshed.
     */
    protected int functionID;
    protected int screenID;
    protected int dataType;

    /**
     * Used as an index into mSearchItemId and mButtonNameBackup, so it must stay between 0 and 2.
     */
    protected int mSearchLayer = POPUP_NO_POPUP;                    // 現在の検索階層(0:All, 1:おすすめ・カテゴリ第一階層/マップカテゴリ, 2:マップカテゴリ第二階層)
    protected int mPopupLayer = POPUP_NO_POPUP;                     // 現在のポップアップ階層(0:ポップアップ閉じている, 1:おすすめ・カテゴリ第一階層, 2:カテゴリ第二階層)
    /**
     * Indexed by layer: slot 0 is All, slot 1 the first-layer choice, slot 2 the second-layer
     * choice. "0" in slot 1 makes the category button list the top layer, and "" marks a source
     * that has no database id (Free Wi-Fi, seasons, Gurunavi).
     */
    protected String[] mSearchItemId = new String[]{"0", "0", "0"}; // 現在の検索条件のID
    protected String[] mButtonNameBackup = new String[]{"", "", ""};// 現在の検索条件のボタン名のバックアップ
    protected ContentsListPopupArrayAdapter mPopupAdapter;          // ポップアップリストView用のリストアダプター
    /**
     * Starts at 0. initializeSearchButton compares it with the pressed view's id, and the click
     * handlers use it to tell a repeat press that should close the popup.
     */
    protected int mClickButtonId;                                   // 最後に操作したボタンのID
    /**
     * Set from mClickButtonId on touch-down inside the list; an item click is dropped when the two
     * ids differ.
     */
    protected int mPopupTouchButtonId;                              // 最後に操作したポップアップリストのボタンID
    /**
     * Set true by search(). No method here sets it back to false, and while it is true the button
     * handlers do nothing.
     */
    protected boolean mIsSearching = false;

    protected ListViewScrollPosition mRecommendationPopupListViewPosition = null;   // おすすめ選択ポップアップリストの表示位置（ListViewのscrollposition制御用）
    protected ListViewScrollPosition mCategoryPopupListViewPosition = null;         // カテゴリ選択ポップアップリストの表示位置（ListViewのscrollposition制御用）
    /**
     * "-1" means not yet resolved. The first popupCreateCategoryList replaces it using the
     * launching intent's data string.
     */
    protected String mRecommendationSelectedItemId = "-1";                              // 選択状態のおすすめカテゴリのアイテムID
    protected String mSelectedRecommendationName = "";                          // 選択状態のおすすめカテゴリの名称



    protected SupportMapFragment mGoogleMapFragment = null;

    /**
     * Each map holds "itemid" and "parentid" keys; mapCreateSearchSql reads these lists without a
     * null check, so setupUIElements must have loaded them first.
     */
    protected List<Map<String, String>> mCategoriesNotIncludedAll;
    protected List<Map<String, String>> mCategoriesNotIncludedParent;
    protected List<Map<String, String>> mCategoriesIncludedStampRally;
    /**
     * Spot category ids for which a Gurunavi merge is enabled; the set is empty when the asset
     * cannot be read.
     */
    HashSet<String> mGurunaviDisplayCategories = null;

    @Override
    public void adjustViewScale(View view) {
        // The parent scaling runs first, and then the minimum-size rule is applied to the two
        // popup buttons, which may be null on layouts without them.
        super.adjustViewScale(view);
        ViewScaleUtil.getInstance(this).changeViewMinimumSize(buttonSearchRecommendation);
        ViewScaleUtil.getInstance(this).changeViewMinimumSize(buttonSearchCategory);

    }

    /**
     * 画面のUIコントロールの設定を行う.
     */
    @Override
    protected void setupUIElements() {

        // Popup setup and updateLogIDs run only when the layout has the popup frame; otherwise no
        // listeners are attached and the button fields stay null.
        popupCategory = (LinearLayout) findViewById(R.id.contentsPopupCategory);    // 可視状態を変更するのはこのViewにあるPopupFrame全体
        if (popupCategory != null) {
            popupSetupUIElements();
            updateLogIDs();
        }

        // Created on every layout, with or without a popup, because popupHideCategoryList and
        // popupCreateCategoryList read them.
        mRecommendationPopupListViewPosition = new ListViewScrollPosition();
        mCategoryPopupListViewPosition = new ListViewScrollPosition();

        // The Google map is used only when OSM is off and Play services reports SUCCESS. The OSM
        // setup runs whenever mIsUsingOSM is true, and if neither holds no map is set up.
        if (!mIsUsingOSM && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.contentsMap);
            if (fragment != null) {
                setUpMapIfNeeded();
            }
        } else if (mIsUsingOSM) {
            setupOSM();
        }


        // Three exclusion lists from the database, reloaded each time setupUIElements runs.
        mCategoriesNotIncludedAll = DatabaseUtil.getCategoriesNotIncludedAll(mEnv);
        mCategoriesNotIncludedParent = DatabaseUtil.getCategoriesNotIncludedParent(mEnv);
        mCategoriesIncludedStampRally = DatabaseUtil.getCategoriesIncludedStampRally(mEnv);

        mGurunaviDisplayCategories = getGurunaviDisplayCategories();
    }

    /**
     * ポップアップ関連のＵＩコントロールの設定を行う
     */
    protected void popupSetupUIElements() {
        //
        // ポップアップ表示対象のListViewのArrayAdapter作成と設定
        //
        ArrayList<ContentsListPopupData> listitemPopup = new ArrayList<>();
        // The adapter starts empty; popupCreateCategoryList clears and refills it each time the
        // popup opens.
        mPopupAdapter = new ContentsListPopupArrayAdapter(this, listitemPopup);
        ListView popupListView = (ListView)findViewById(R.id.contentsListPopupListView);
        popupListView.setAdapter(mPopupAdapter);
        // Single choice keeps one row checked, matching the single selected id or name the adapter
        // is given.
        popupListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        // コールバックメソッドの登録
        popupListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                popupOnItemClickCategoryList(adapterView, view, position, id);
            }
        });

        popupListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return popupOnTouchCategoryList(v, event);
            }
        });

        popupListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The arrow is only hidden here, once scrolling reaches the end; it is shown again
                // only by the delayed check in popupCreateCategoryList.
                ListView listview = (ListView)findViewById(R.id.contentsListPopupListView);

                // getCount() - 1 is the last index; with 10 rows the arrow hides once index 9 is
                // visible.
                if (listview.getLastVisiblePosition() == listview.getCount() - 1) {
                    switchDisplayPopupDownArrow(View.GONE);
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });


    // 検索ボタンにコールバックメソッドの登録
		mButtonSearch = (TintableImageButton) findViewById(R.id.contentsSearchButton);
		// Every control is optional in the layout, so each listener is attached only when its view
		// is found.
		if (mButtonSearch != null) {
			mButtonSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onClickEventSearchButton(view);
				}
			});
		}

		//エディットの ENTER KEY へのイベント登録
		editTextSearch = (EditText) findViewById(R.id.contentsSearchText);
		if (editTextSearch != null) {

			editTextSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
					// The listener returns whatever the handler returns; that is always true, so
					// every editor action is consumed, not just Search.
					return onEditorActionEventSearch(textView, actionId, keyEvent);
				}
			});
		}

        //「すべて」ボタンにコールバックメソッドの登録
        buttonSearchAll = (Button) findViewById(R.id.contentsSearchAllButton);
        if (buttonSearchAll != null) {
            buttonSearchAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickButtonSearchAll(view);
                }
            });
        }

        //「おすすめ」ボタンにコールバックメソッドの登録
        buttonSearchRecommendation = (Button) findViewById(R.id.contentsSearchRecommendationButton);
        if (buttonSearchRecommendation != null) {
            // Ellipsizing at the end together with horizontal scrolling keeps a long category name
            // on one line and cuts it with an ellipsis.
            buttonSearchRecommendation.setEllipsize(TextUtils.TruncateAt.END);
            buttonSearchRecommendation.setHorizontallyScrolling(true);
            buttonSearchRecommendation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickButtonSearchRecommendation(view);
                }
            });
        }

        //「季節情報」ボタンにコールバックメソッドの登録
        buttonSeasonsInfo = (Button) findViewById(R.id.contentsSeasonsInfoButton);
        if (buttonSeasonsInfo != null) {
            buttonSeasonsInfo.setEllipsize(TextUtils.TruncateAt.END);
            buttonSeasonsInfo.setHorizontallyScrolling(true);
            buttonSeasonsInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickButtonSeasonsInfo(view);
                }
            });
        }

        //「グルナビ」ボタンにコールバックメソッドの登録
        buttonGurunavi = (Button) findViewById(R.id.contentsGurunaviButton);
        if (buttonGurunavi != null) {
            buttonGurunavi.setEllipsize(TextUtils.TruncateAt.END);
            buttonGurunavi.setHorizontallyScrolling(true);
            buttonGurunavi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickbuttonGurunavi(view);
                }
            });
        }


        //　「カテゴリ」ボタンにコールバックメソッドの登録
        buttonSearchCategory = (Button) findViewById(R.id.contentsSearchCategoryButton);
        if (buttonSearchCategory != null) {
            buttonSearchCategory.setEllipsize(TextUtils.TruncateAt.END);
            buttonSearchCategory.setHorizontallyScrolling(true);
            buttonSearchCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickButtonSearchCategory(view);
                }
            });
        }

    }


    /**
     * ボタン選択による初期化処理
     * @param btn 選択ボタン
     */
    protected void initializeSearchButton(Button btn){

        // ポップアップを閉じる
        popupHideCategoryList();

        // The popup has already been hidden (which also saves its scroll position) even when btn
        // is null.
        if (btn != null) {

            // 今回押されたボタンが前回と異なるか判断
            if (mClickButtonId != btn.getId()) {

                // The new id is stored before the reset, so a second press of this button skips
                // the reset and the click handlers can treat it as a toggle.
                mClickButtonId = btn.getId();

                //
                // ページの状態を初期化
                //
                // 「すべて」ボタン
                if (buttonSearchAll != null) {
                    // すべての表示文字を戻す
                    buttonSearchAll.setText(getResources().getText(R.string.all));

                    // Only the All button gets selected state; pressing it also drops the search
                    // layer to 0, which the caption rules below then see.
                    if (btn.equals(buttonSearchAll)) {
                        buttonSearchAll.setSelected(true);
                        mSearchLayer = POPUP_NO_POPUP;
                    } else {
                        buttonSearchAll.setSelected(false);
                    }
                }



                // おすすめボタン
                if (buttonSearchRecommendation != null) {
                }

                // カテゴリボタン
                if (buttonSearchCategory != null) {
                }

                //
                // バックアップ変数初期化
                //
                mButtonNameBackup[0] = btn.getText().toString();

                //
                // 検索IDクリア
                //
                mSearchItemId[0] = "0";



                //
                // ポップアップ階層を初期化
                //
                mPopupLayer = POPUP_NO_POPUP;


                //
                // ポップアップが表示されないかカテゴリ選択されていない場合　おすすめボタン表示を初期化
                //
                if ((POPUP_LAYER_1 >= mSearchLayer)) {
                    // At layer 0 or 1 the category button gets its default caption back and is
                    // re-enabled; layer 0 then disables it again in the next block.
                    buttonSearchCategory.setText(getResources().getString(R.string.category_caption_2));
                    buttonSearchCategory.setEnabled(true);
                }

                // With nothing chosen, the recommendation button shows the active special source
                // in the order seasons, Gurunavi, Free Wi-Fi, or else the default caption. The
                // category button is disabled because there is no parent to list children for.
                if (mSearchLayer == POPUP_NO_POPUP) {
                    if (super.getSeasonsInfoFlg()) {
                        buttonSearchRecommendation.setText(SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName());
                        buttonSearchCategory.setEnabled(false);

                    } else if (super.getGurunaviFlg()) {
                        buttonSearchRecommendation.setText(getResources().getString(R.string.gurunavi));
                        buttonSearchCategory.setEnabled(false);

                    } else if (super.getFreeWiFiPassportFlg()) {
                        buttonSearchRecommendation.setText(getResources().getString(R.string.free_wifi_passport));
                        buttonSearchCategory.setEnabled(false);

                    } else {
                        buttonSearchRecommendation.setText(getResources().getString(R.string.category_caption_1));
                        buttonSearchCategory.setEnabled(false);
                    }
                }

            }


        }
    }

    // Url形式の文字列からカテゴリIDを取得
    protected String getCategoryIDString(String urlString) {

        String categoryIDString;

        String[] splitted = urlString.split("\\/");

        categoryIDString = splitted[splitted.length - 1];

        return categoryIDString;
    }

    // *************************
    //  indentify共通処理　カテゴリの場合
    // *************************
    protected void setMyInfoForJ2GCategory(String categoryIDString) {

        // カテゴリが存在することを事前に確認
        if (DatabaseUtil.existCategory(mEnv, categoryIDString)) {

            // 検索レイヤクリア検索ＩＤと表示データを初期化
            initializeSearchButton(buttonSearchCategory);

            // カテゴリ情報を取得（テーブル：spot_category）
            ContentsListPopupData data = getCategoryData(categoryIDString);

            // getCategoryData always returns an object, so this check never skips the block; a
            // missing row only leaves the data fields at their defaults.
            if (data != null) {
                // Layer 1 is a top-level category and goes on the recommendation button. For layer
                // 2 the parent's name is looked up, both buttons are set, and the parent id is
                // kept as the selected first-layer item. Example: item "12" with parent "3" ends
                // with mSearchItemId[1] = "3" and mSearchItemId[2] = "12".
                if (data.layer == 1) {
                    // layer=1 → （おすすめ）ボタン設定
                    setCategoryInfo(data, data.name);
                    buttonSearchCategory.setEnabled(false);

                    mRecommendationSelectedItemId = categoryIDString;

                } else {
                    //layer=2 → （カテゴリ）ボタン設定
                    String recomend_name = getCategoryName(data.pearentid);
                    setCategoryInfo(data, recomend_name);
                    buttonSearchCategory.setEnabled(true);

                    mRecommendationSelectedItemId = data.pearentid;
                }
            }
        }
    }

    protected ContentsListPopupData getCategoryData(String categoryItemId) {
        ContentsListPopupData data = new ContentsListPopupData();
        // A bound parameter carries the id into the query, so its value is not spliced into the
        // SQL text.
        String sql = "SELECT name ,parentid FROM spot_category WHERE itemid = ?";
        Cursor cr = DatabaseUtil.getDataBase(mEnv).rawQuery(sql, new String[]{String.valueOf(categoryItemId)});
        if (cr.getCount() > 0) {
            cr.moveToFirst();
            data.itemid = categoryItemId;
            data.name = cr.getString(0);
            data.pearentid = cr.getString(1);
            // A parentid of "0" marks a top-level row (layer 1); any other parent makes it a child
            // (layer 2).
            data.layer = data.pearentid.equals("0") ? 1 : 2;
        }
        // The cursor is closed on both the found and not-found paths.
        cr.close();
        return data;
    }

    protected String getCategoryName(String categoryItemId) {
        // Stays null when no row matches the id.
        String categoryName = null;
        String sql = "SELECT name FROM spot_category WHERE itemid = ?";
        Cursor cr = DatabaseUtil.getDataBase(mEnv).rawQuery(sql, new String[]{String.valueOf(categoryItemId)});
        if (cr.getCount() > 0) {
            cr.moveToFirst();
            categoryName = cr.getString(0);
        }
        cr.close();;
        return categoryName;
    }

    protected void setMyInfoForFreeWifi() {

        String categoryName = getResources().getString(R.string.free_wifi_passport);
        ContentsListPopupData data = new ContentsListPopupData();
        // An empty id marks a source with no database category. mapCreateSearchSql then adds no
        // category1 filter, and the category popup lists this source's sub-genres.
        data.itemid = "";
        data.name = categoryName;
        data.layer = 1;
        data.pearentid = "";
        // -1 is the count used on every synthetic row here, as opposed to a counted database
        // category.
        data.count = -1;

        // The flag must be set so that popupCreateCategoryList lists the Free Wi-Fi sub-genres
        // when the category button is opened.
        setFreeWiFiPassportFlg(true);
        mSelectedRecommendationName = categoryName;


        setCategoryInfo(data, categoryName);
        // Enabled so the user can go on to pick a sub-genre.
        buttonSearchCategory.setEnabled(true);

    }


    protected void setMyInfoForSeasonsInfo(String categoryIDString) {

        String categoryName = SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName();
        String subCategoryName = SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoSubCategoryName(categoryIDString);

        ContentsListPopupData data = new ContentsListPopupData();
        // An id with no sub-category name stays at layer 1 under the category name. A known id
        // becomes a layer-2 choice, e.g. id "x" named "N" puts the category name on the
        // recommendation button and "N" on the category button.
        data.itemid = subCategoryName.equals("") ? "" : categoryIDString;
        data.name = subCategoryName.equals("") ? categoryName : subCategoryName;
        data.layer = subCategoryName.equals("") ? POPUP_LAYER_1 : POPUP_LAYER_2;
        data.pearentid = "";

        setSeasonsInfoFlg(true);
        mSelectedRecommendationName = categoryName;

        setCategoryInfo(data, categoryName);
        // The sub-category id handed to the parent is "" when the id was not recognised.
        setSeasonsInfoSubCategoryItemID(data.itemid);
        buttonSearchCategory.setEnabled(true);
    }

    protected void setCategoryInfo(ContentsListPopupData data, String categoryName) {

        // Layer 1 writes only slot 1. Any other layer first writes the parent into slot 1 and then
        // the child into slot 2, ending with both the search layer and the popup layer at 2.
        if (data.layer == 1) {
            // 検索階層
            mSearchLayer = POPUP_LAYER_1;

            // ポップアップ階層
            mPopupLayer = mSearchLayer;

            // 選択したID、ボタン名を保存
            mSearchItemId[mSearchLayer] = data.itemid;
            mButtonNameBackup[mSearchLayer] = data.name;

            buttonSearchRecommendation.setText(data.name);

        } else {
            // 検索階層
            mSearchLayer = POPUP_LAYER_2;

            // 親カテゴリのID、ボタン名を保存
            mSearchLayer = POPUP_LAYER_1;
            // ポップアップ階層
            mPopupLayer = mSearchLayer;
            // The parent slot takes its id from data.pearentid and its name from the caller's
            // argument, because data holds only the child's name.
            mSearchItemId[mSearchLayer] = data.pearentid;
            mButtonNameBackup[mSearchLayer] = categoryName;
            buttonSearchRecommendation.setText(categoryName);

            // 検索階層
            mSearchLayer = POPUP_LAYER_2;
            // ポップアップ階層
            mPopupLayer = mSearchLayer;
            // 選択したID、ボタン名を保存
            mSearchItemId[mSearchLayer] = data.itemid;
            mButtonNameBackup[mSearchLayer] = data.name;

            buttonSearchCategory.setText(data.name);
        }
    }


    /**
     * カテゴリリスト表示ポップアップを表示する
     * @param v 表示ポップアップの基準Viewとなるボタン
     */
    protected void popupShowCategoryList(View v) {
        // Viewの座標取得
        int anchorPos[] = new int[2];
        // Screen coordinates of the anchor button; x and y are converted to popup padding below.
        v.getLocationOnScreen(anchorPos);

        // 画面幅取得
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        disp.getMetrics(displayMetrics);

        int dispWidth = displayMetrics.widthPixels;

        Rect rect= new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The visible frame starts below the status bar, so its top is the offset to subtract when
        // turning a screen Y into a window Y.
        int statusBarHeight = rect.top;

        // Padding設定
        // 設定前に絶対位置を設定
        LinearLayout popupList = (LinearLayout)findViewById(R.id.contentsPopupCategoryContents);
        // Reads the width as last laid out; it is 0 if the popup list has never been measured.
        int popupWidthSize = popupList.getWidth();

        // The popup starts 30 px left of the anchor and directly below its bottom edge. Example:
        // anchor at (500, 300), status bar 60, button height 80 gives paddingY 320.
        int paddingX = anchorPos[0] - 30;
        int paddingY = anchorPos[1] - statusBarHeight + v.getHeight();

        // ポップアップリストサイズが表示可能エリアを超える場合
        if (paddingX + popupWidthSize > dispWidth) {
            // When the popup would run past the right edge it is pushed left with a 3 px margin,
            // e.g. width 400 on an 800 px screen gives x 397; the next check stops it going below
            // 0.
            paddingX = dispWidth - popupWidthSize - 3;
        }
        if (paddingX < 0) {
            paddingX = 0;
        }

        // ポップアップリスト表示座標指定
        popupCategory.setPadding(paddingX, paddingY, 0, 0);


        // 全体を可視状態にする
        popupCategory.setVisibility(LinearLayout.VISIBLE);

        // Raised above its siblings so the list draws over the map and the content.
        popupCategory.bringToFront();
    }

    /**
     * カテゴリリスト表示ポップアップを隠す
     */
    protected void popupHideCategoryList() {
        // 可視状態にあるときのみ処理
        if ((popupCategory != null) && (popupCategory.getVisibility() == View.VISIBLE)) {
            // 全体を不可視状態にする
            popupCategory.setVisibility(LinearLayout.INVISIBLE);


            // 画面復帰時に状態を復帰させるためカテゴリ選択状態のListViewのScrollPositionを保存
            ListView popupListView = (ListView)findViewById(R.id.contentsListPopupListView);
            // If the first row is All (layer 0) or a first-layer row, the list showed the top
            // layer and its position goes to the recommendation holder; otherwise, including an
            // empty list, it goes to the category holder.
            if ((mPopupAdapter.getCount() > 0) && (mPopupAdapter.getItem(0).layer <= 1)) {
                mRecommendationPopupListViewPosition.setListViewScrollPosition(popupListView);
            } else {
                mCategoryPopupListViewPosition.setListViewScrollPosition(popupListView);
            }
        }
    }

    /**
     * カテゴリリスト表示ポップアップを作成する
     * @param itemId カテゴリID（再帰処理前は0（ALL）を指定する）
     */
    protected void popupCreateCategoryList(String itemId, Boolean isIncludeRecommendation, String refineSearchText) {

        // Keyword clauses are built only when there is search text and the hide-empty-categories
        // flag is on, because they only serve the per-category counts. Quotes are doubled, and the
        // text is split on full-width space, '|' or space, e.g. "temple garden" gives two LIKE
        // clauses on search_text.
        SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);
        String refineSearchSQL = "";

        if (!refineSearchText.equals("")) {
            if (getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) {
                    String[] keyWords = refineSearchText.replace("'", "''").trim().split("[　| ]");

                StringBuilder sb = new StringBuilder();
                for (String keyWord : keyWords) {
                    sb.append(StringUtil.format(" AND search_text LIKE '%%%s%%' ", keyWord));
                }
                refineSearchSQL = sb.toString();
            }

        }
        ContentsListPopupData data;

        // The list is rebuilt from scratch each time, in the order All, recommendation, Free
        // Wi-Fi, seasons, database categories, Gurunavi.
        mPopupAdapter.clear();
        mPopupAdapter.setCountVisible(getResources().getBoolean(R.bool.app_function_content_category_count_visible));


        // A null flag marks the map page: no rows are added, and only the sizing and selection
        // steps below run.
        if (isIncludeRecommendation == null) {  // マップの場合
            LogEx.d("popupCreateCategoryList:isMap Null");

        } else {

            // AllListを表示するか判定
            if (itemId.equals("0")) {
                // The All row exists only at the top layer. Its count is searchable rows of type
                // '1' matching the keywords, minus the stamp rally's category1 when one is set.
                StringBuilder sb = new StringBuilder();
                sb.append(StringUtil.format("SELECT count(id) FROM searchable WHERE searchable_type='1' %s ", refineSearchSQL));

                String stampRallyCategory = StampRally.getStampRallyCategoryId(mEnv);
                if (stampRallyCategory.length() != 0) {
                    sb.append(StringUtil.format(" AND searchable.category1 <> %s ", stampRallyCategory));
                }

                String sql = sb.toString();
                Cursor cr = db.rawQuery(sql, null);

                data = new ContentsListPopupData();
                data.itemid = "";
                data.name = getResources().getString(R.string.all);
                data.layer = 0;
                data.pearentid = "";

                // -1 is stored instead of a count when the All count is configured to be hidden.
                if (getResources().getBoolean(R.bool.app_function_content_category_all_count_visible)) {
                    if (cr.moveToFirst()) data.count = cr.getInt(0);    // "All" 対象コンテンツカウント取得
                } else {
                    data.count = -1;
                }

                cr.close();

                mPopupAdapter.add(data);
            }

            // 「おすすめ」を追加
            if ((isIncludeRecommendation) && (itemId.equals("0"))) {
                StringBuilder sb = new StringBuilder();
                sb.append(StringUtil.format("SELECT count(id) FROM searchable WHERE searchable_type='2' %s ", refineSearchSQL));

                String sql = sb.toString();
                Cursor cr = db.rawQuery(sql, null);

                ContentsListPopupData data1 = new ContentsListPopupData();
                data1.itemid = "";
                data1.name = getResources().getString(R.string.recommendation);
                data1.layer = 1;
                data1.pearentid = "";

                if (cr.moveToFirst()) data1.count = cr.getInt(0);    // 「おすすめ」対象コンテンツカウント取得
                cr.close();

                // おすすめを表示するかを判断
                if ( (data1.count != 0) ||
                     (!getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) ) {
                    // ポップアップＳＱＬでおすすめカテゴリ挿入
                    mPopupAdapter.add(data1);
                }

            }

            // 「FREE Wi-Fi passport」 を追加（表示済み検索ワードが空の時のみ）
            if (getResources().getBoolean(R.bool.app_function_list_free_wifi_passport)) {
                // Free Wi-Fi rows appear only with no search text, or while Free Wi-Fi is the
                // active source. At the top layer ("0") one entry row is added; at "" (that
                // source's second layer) its sub-genres are listed.
                if ((refineSearchText.length() == 0) || getFreeWiFiPassportFlg()) {
                    // 第１層おすすめ,第２層カテゴリの場合の表示
                    if(itemId.equals("0")) { // 第１層目の追加アイテム
                        ContentsListPopupData data1 = new ContentsListPopupData();
                        data1.itemid = "";
                        data1.name = getResources().getString(R.string.free_wifi_passport);
                        data1.layer = 1;
                        data1.pearentid = "";
                        data1.count = -1;
                        mPopupAdapter.add(data1);
                    } else if (itemId.equals("")) { // 第２層目の追加アイテム
                        if (super.getFreeWiFiPassportFlg()) {
                            String[] genreList = getResources().getStringArray(R.array.free_wifi_sub_category_list);
                            for (int i = 0; i < genreList.length; i++) {
                                ContentsListPopupData data1 = new ContentsListPopupData();
                                // Sub-genre ids are the 1-based index in two digits: index 0 gives
                                // "01" and index 9 gives "10".
                                data1.itemid = String.format("%02d", i+1);
                                data1.name = genreList[i];
                                data1.layer = 2;
                                data1.pearentid = "";
                                data1.count = -1;
                                mPopupAdapter.add(data1);
                            }
                        }
                    }
                }
            }
            // 「季節情報」を追加（表示済み検索ワードが空の時のみ）
            if (shouldShowListSeasonsInfo()) {
                // 季節情報表示に必要な情報が空だったら非表示にする
                if (!SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName().equals("")) {

                    // The seasons rows follow the same rules as Free Wi-Fi and also appear on
                    // ContentsMapActivity whatever the text; the whole block is skipped when the
                    // seasons category name is empty.
                    if ((refineSearchText.length() == 0) || getSeasonsInfoFlg() || (getLocalClassName().equals("ContentsMapActivity"))) {
                        // 第１層おすすめ,第２層カテゴリ向け＆地図表示なら自分の階層情報を表示
                        if(itemId.equals("0")) { // 第１層目の追加アイテム
                            ContentsListPopupData data1 = new ContentsListPopupData();
                            data1.itemid = "";
                            data1.name = SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName();
                            data1.layer = 1;
                            data1.pearentid = "";
                            data1.count = -1;
                            mPopupAdapter.add(data1);
                        } else if (itemId.equals("")) { // 第２層目の追加アイテム
                            if (super.getSeasonsInfoFlg()) {
                                ArrayList<String> seasonsInfoSubCategoryNameList;
                                seasonsInfoSubCategoryNameList = SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoSubCategoryNames();
                                ArrayList<String> seasonsInfoSubCategoryIDList;
                                seasonsInfoSubCategoryIDList = SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoSubCategoryIDs();
                                // Walks the name list and takes the id at the same index, so the
                                // id list must be at least as long as the name list.
                                for (int i = 0; i < seasonsInfoSubCategoryNameList.size(); i++) {
                                    ContentsListPopupData data1 = new ContentsListPopupData();
                                    data1.itemid = seasonsInfoSubCategoryIDList.get(i);
                                    data1.name = seasonsInfoSubCategoryNameList.get(i);
                                    data1.layer = 2;
                                    data1.pearentid = "";
                                    data1.count = -1;
                                    mPopupAdapter.add(data1);
                                }
                            }
                        }
                    }
                }
            }

            // カテゴリIDをキーにSELECT
            StringBuilder sb = new StringBuilder();
            // "0" lists top-level spot categories counted by category1. Any other non-empty id
            // lists that parent's children counted by category2. "" lists tour categories counted
            // by type '2' rows.
            if (!itemId.equals("")) {
                // ポップアップ選択対象がALLの場合
                if (itemId.equals("0")) {
                    sb.append(StringUtil.format("SELECT itemid, name ,parentid ,(SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 = spot_category.itemid %s) AS count ", refineSearchSQL));
                } else {
                    sb.append(StringUtil.format("SELECT itemid, name ,parentid ,(SELECT count(id) FROM searchable WHERE searchable_type='1' AND category2 = spot_category.itemid %s) AS count ", refineSearchSQL));
                }
                sb.append("FROM spot_category ");
                // The item id goes into the SQL as a quoted literal.
                sb.append(StringUtil.format("WHERE parentid = '%s' ", itemId));
                if ( itemId.equals("0") ) {
                    // アイコンのないカテゴリは表示しない
                    sb.append("AND length(icon) > 0 ");
                    if (getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) {
                       sb.append(StringUtil.format(" AND (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category1 = spot_category.itemid %s) > 0 ", refineSearchSQL));
                    }
                } else {
                    if (getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) {
                        sb.append(StringUtil.format(" AND (SELECT count(id) FROM searchable WHERE searchable_type='1' AND category2 = spot_category.itemid %s) > 0 ", refineSearchSQL));
                    }
                }

            } else {
                sb.append(StringUtil.format("SELECT itemid, name,(SELECT count(id) FROM searchable WHERE searchable_type='2' AND category1 = tour_category.itemid %s) AS count ", refineSearchSQL));
                sb.append("FROM tour_category ");
                if (getResources().getBoolean(R.bool.app_function_content_invisible_category_without_content)) {
                    sb.append(StringUtil.format("WHERE (SELECT count(id) FROM searchable WHERE searchable_type='2' AND category1 = tour_category.itemid %s) > 0 ", refineSearchSQL));
                }
            }
            // Both spot_category and tour_category are ordered by their sortid column.
            sb.append("ORDER BY sortid ");


            // While a special source is active, the database rows are left out of the second
            // layer, which then holds only that source's sub-categories; the top layer always gets
            // them.
            if((!super.getSeasonsInfoFlg() && !super.getGurunaviFlg() && !super.getFreeWiFiPassportFlg()) || itemId.equals("0")) {
                String sql = sb.toString();

                Cursor cr = db.rawQuery(sql, null);

                boolean isEOF = cr.moveToFirst();
                while (isEOF) {
                    data = new ContentsListPopupData();
                    data.itemid = cr.getString(cr.getColumnIndex("itemid"));
                    data.name = cr.getString(cr.getColumnIndex("name"));

                    // レイヤーをセット
                    data.layer = itemId.equals("0") ? POPUP_LAYER_1 : POPUP_LAYER_2;

                    // Only the spot_category queries select a parentid column.
                    if (!itemId.equals("")) {
                        data.pearentid = cr.getString(cr.getColumnIndex("parentid"));
                    }

                    // コンテンツカウントをセット
                    data.count = cr.getInt(cr.getColumnIndex("count"));
                    mPopupAdapter.add(data);

                    isEOF = cr.moveToNext();
                }
                cr.close();
            }

            // 「グルナビ」を追加（表示済み検索ワードが空の時のみ）
            if (shouldShowListGurunavi()) {
                // Gurunavi follows the same visibility rules as seasons. Its second layer comes
                // from mGurunaviSubCategoryList, which the item-click handler resets to an empty
                // list when Gurunavi is chosen.
                if ((refineSearchText.length() == 0) || getGurunaviFlg() || (getLocalClassName().equals("ContentsMapActivity"))) {
                    // 第1層おすすめ,第2層カテゴリ向け＆地図表示なら自分の階層情報を表示
                    if (itemId.equals("0")) { // 第1層目の追加アイテム
                        ContentsListPopupData data1 = new ContentsListPopupData();
                        data1.itemid = "";
                        data1.name = getResources().getString(R.string.gurunavi);
                        data1.layer = 1;
                        data1.pearentid = "";
                        data1.count = -1;
                        mPopupAdapter.add(data1);
                    } else if (itemId.equals("")) { // 第２層目の追加アイテム
                        if (super.getGurunaviFlg()) {
                            if ( mGurunaviSubCategoryList != null ) {
                                // The lower text-size bound is set only when the Gurunavi sub-list
                                // is shown.
                                mPopupAdapter.setMinTextSize(12); // ２層リストのテキストサイズの下限を設定
                                for (int i = 0; i < mGurunaviSubCategoryList.size(); i++) {
                                    GurunaviGetUtil.GurunaviCategoryData gurunaviCategoryData = mGurunaviSubCategoryList.get(i);
                                    ContentsListPopupData data1 = new ContentsListPopupData();
                                    data1.itemid = gurunaviCategoryData.getCode();
                                    data1.name = gurunaviCategoryData.getName();
                                    data1.layer = 2;
                                    data1.pearentid = "";
                                    data1.count = -1;
                                    mPopupAdapter.add(data1);
                                }
                            }
                        }
                    }
                }
            }

        }

        //
        // ポップアップサイズ調整
        //
        float dispDensity = getResources().getDisplayMetrics().density;      // DispDensity の取得
        final LinearLayout popupView = (LinearLayout)findViewById(R.id.contentsPopupCategoryContents); // ポップアップViewの取得

        // Below 7 rows the height is 32 dp per row plus half a row and 10 dp; at density 2.0 with
        // 3 rows that is 32*2*3.5 + 0.5 + 20 = 244 px. From 7 rows on it is fixed at 250 dp (500
        // px), and both are then run through the view scale.
        if (mPopupAdapter.getCount() < POPUP_MAX_DISPLAY_ITEM) {
            popupView.getLayoutParams().height = (int)(32.0f * dispDensity * (mPopupAdapter.getCount() + 0.5f) + 0.5f + (10.0f * dispDensity));
        } else {
            popupView.getLayoutParams().height = (int)(250.0f * dispDensity + 0.5f);
        }
        // ポップアップリストのサイズ変更
        popupView.getLayoutParams().height = ViewScaleUtil.getInstance(this).getScaledValue(popupView.getLayoutParams().height);

        // 選択状態の設定
        Intent intent = getIntent();
        // Resolves the "-1" sentinel once. With no intent data, All is marked. With a deep link,
        // the row is picked by a case-insensitive URL prefix, and a URL matching none of the
        // prefixes leaves the sentinel in place.
        if ((mRecommendationSelectedItemId.equals("-1")) && (intent.getDataString() == null)) {
            mRecommendationSelectedItemId = "";
            mPopupAdapter.setSelectedItemName(getResources().getString(R.string.all));
        } else if ((mRecommendationSelectedItemId.equals("-1")) && (intent.getDataString() != null)) {
            String urlString = intent.getDataString();
            if (urlString.toLowerCase().startsWith("ogmap://category/freewifipassport")) {
                mRecommendationSelectedItemId = "";
                mPopupAdapter.setSelectedItemName(getResources().getString(R.string.free_wifi_passport));
            } else if ((urlString.toLowerCase().startsWith("ogapp://seasonsinfo")) ||
                       (urlString.toLowerCase().startsWith("ogmap://seasonsinfo"))) {
                mRecommendationSelectedItemId = "";
                mPopupAdapter.setSelectedItemName(SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName());
            } else if (urlString.toLowerCase().startsWith("ogapp://recommendation")) {
                mRecommendationSelectedItemId = "";
                mPopupAdapter.setSelectedItemName(getResources().getString(R.string.recommendation));
            } else if ((urlString.toLowerCase().startsWith("ogapp://category")) ||
                    (urlString.toLowerCase().startsWith("ogmap://category"))) {
                mRecommendationSelectedItemId = "";
                mPopupAdapter.setSelectedItemName(getResources().getString(R.string.all));
            }
        }
        // The top layer marks the saved first-layer selection, and any other layer marks the
        // second-layer id.
        mPopupAdapter.setSelectedItemId(itemId.equals("0") ? mRecommendationSelectedItemId : mSearchItemId[2]); // アイテムの選択状態を設定、カテゴリー選択状態であれば、第２階層を判断


        // レイアウト処理後にリストの表示位置を指定するためpostで処理する
        // ポップアップリストのListViewの状態変更・矢印の設定
        final String id = itemId;
        final ListView listView = (ListView)findViewById(R.id.contentsListPopupListView);
        listView.post(new Runnable() {
            @Override
            public void run() {

                // リスト表示位置を復元する
                if (id.equals("0")) {
                    listView.setSelectionFromTop(mRecommendationPopupListViewPosition.getPosition(), mRecommendationPopupListViewPosition.getOffset());
                } else {
                    listView.setSelectionFromTop(mCategoryPopupListViewPosition.getPosition(), mCategoryPopupListViewPosition.getOffset());
                }

                // ポップアップ「↓」矢印表示設定
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The down arrow shows only with more than 7 rows and the last row off
                        // screen; with exactly 7 the height is already fixed but the arrow stays
                        // hidden.
                        if (mPopupAdapter.getCount() > POPUP_MAX_DISPLAY_ITEM) {
                            if (listView.getLastVisiblePosition() < listView.getCount() - 1) {
                                switchDisplayPopupDownArrow(View.VISIBLE);
                            } else {
                                switchDisplayPopupDownArrow(View.GONE);
                            }
                        } else {
                            switchDisplayPopupDownArrow(View.GONE);
                        }
                    }
                });

            }
        });

        // Needed because the height was changed through the layout params, which does not trigger
        // a new layout on its own.
        popupView.requestLayout();
    }

    protected boolean shouldShowListSeasonsInfo() {
        // Default hooks; the seasons and Gurunavi rows are added only where an override returns
        // true.
        return false;
    }

    protected boolean shouldShowListGurunavi() {
        return false;
    }

    /**
     * 検索実行
     */
    protected void search() {

        // キーボード隠す
        if (editTextSearch != null) {
            // Closes the soft keyboard before results are shown.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // 指定されたレイヤの表示状態を復元
        if ((POPUP_LAYER_1 >= mSearchLayer)) {
            // 固定値判定に戻す
            if (super.getSeasonsInfoFlg()) {
                    // At layer 0 or 1 the recommendation caption goes back to the active special
                    // source. The category caption is reset and the button enabled, and layer 0 is
                    // then overridden by the next block.
                    buttonSearchRecommendation.setText(SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName());
            } else if (super.getGurunaviFlg()) {
                buttonSearchRecommendation.setText(getResources().getString(R.string.gurunavi));
            } else if (super.getFreeWiFiPassportFlg()) {
                buttonSearchRecommendation.setText(getResources().getString(R.string.cate_selsect_free_wifi_passport));
            } else {
                buttonSearchCategory.setText(getResources().getString(R.string.category_caption_2));
            }
            buttonSearchCategory.setText(getResources().getString(R.string.category_caption_2));
            buttonSearchCategory.setEnabled(true);
        }

        // At layer 0 the recommendation button always ends on the default caption and the category
        // button is disabled, even if a special-source caption was just set.
        if (mSearchLayer == POPUP_NO_POPUP) {   // All選択状態
            buttonSearchRecommendation.setText(getResources().getString(R.string.category_caption_1));
            buttonSearchCategory.setEnabled(false);
        }

        // ログID再セット
        updateLogIDs();

        // From here on the button and popup handlers ignore clicks while this stays true.
        mIsSearching = true;
    }

    /**
     * 検索を実行
     * @param v ボタン
     */
    protected void onClickEventSearchButton(View v) {
        // 検索をログ
        HashMap<String, String> optionParamMap = new HashMap<String, String>();
        // The free word is logged as "" when the screen has no search field.
        optionParamMap.put("SEARCH_FREEWORD", editTextSearch != null ? editTextSearch.getText().toString() : "");

        // 画面ID 7, 13 以外はカテゴリ情報を付加
        if ((getScreenID() != 7) && (getScreenID() != 13)) {
            // Screens 7 and 13 log without category details; every other screen adds them from the
            // current layer.
            appendCategoryInfoToLog(optionParamMap);
        }
        // Logged as action 19, with the screen id passed both as the current screen and as the
        // source screen.
        AppLogger.getInstance(this).log(getFunctionID(), getScreenID()
                , 19, 1, getDataType(), getScreenID(), null, optionParamMap);

        // 検索実行
        mSearchMode = true;

        // Gurunavi results are merged into this search only when the config asks for it.
        if (shouldMergeGurunaviSearch()) mSearchForGurunaviMerge = true;

        search();

        // Only when a map exists is it forced back to north-up after the search.
        if(mMap != null) {
            mapForceModeChangeNorthup();
        }
    }

    /**
     * 「すべて」ボタン押下時のイベント
     * @param v ボタン
     */
    protected void onClickButtonSearchAll(View v) {
        // 検索中は処理必要ない
        if (!mIsSearching) {

            // すべてからの選択としてグルナビ・季節情報の検索結果も含める
            setShouldMergeGurunaviSearchToAllFromConfig(true);
            // All is treated as including the Gurunavi and seasons results, as far as the config
            // allows.
            setShouldMergeSeasonsInfoSearchToAllFromConfig(true);

            HashMap<String, String> optionParamMap = new HashMap<String, String>();
            if(editTextSearch != null) {
                optionParamMap.put("SEARCH_FREEWORD", editTextSearch.getText().toString());
            }
            // Logged as action 20 before any state changes.
            AppLogger.getInstance(this).log(getFunctionID(), getScreenID()
                    , 20, 1, getDataType(), getScreenID(), null, optionParamMap);

            // The ids are captured before search(), because search() calls updateLogIDs, which may
            // change the screen; the capture lets a screen switch be detected below.
            int prevFunctionID = getFunctionID();
            int prevScreenID = getScreenID();
            int prevDataType = getDataType();

            // Layers and ids are cleared first. initializeSearchButton resets captions only when
            // All was not the last button pressed.
            mSearchLayer = 0;
            mSearchItemId[0] = "0";
            mSearchItemId[1] = "0";
            initializeSearchButton((Button) v);
            search();

            // 画面が切り替わった場合にページをめくった扱いとして関連ログを送出する
            if (prevScreenID != getScreenID()) {
                // A screen switch is logged like a page turn: a leave (2) for the old screen, then
                // an enter (1) for the new one.
                AppLogger.getInstance(this).log(prevFunctionID, prevScreenID, 2
                        , 2, prevDataType, prevScreenID, getScreenID(), null);
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1
                        , 2, getDataType(), prevScreenID, null, null);
            }

        }
    }


    /**
     * 「カテゴリ」ボタン押下時のイベント
     * @param v ボタン
     */
    protected void onClickButtonSearchCategory(View v) {

        // 検索中は処理必要ない
        if (!mIsSearching) {
            // 同じボタンが再選択された場合
            if (mClickButtonId == v.getId() && popupCategory.getVisibility() == View.VISIBLE) {

                // A second press of the same button closes the popup without rebuilding it.
                popupHideCategoryList();

            } else {

                // Resets the page state only if another button was pressed last; otherwise it just
                // hides the popup.
                initializeSearchButton((Button) v);

                String itemId = mSearchItemId[mSearchLayer];

                // Lists the children of the first-layer choice. "0" shows the top layer again, and
                // "" (a special source) shows that source's sub-categories.
                String mCategoryItemId = mSearchItemId[POPUP_LAYER_1];
                String searchText = editTextSearch != null ? editTextSearch.getText().toString() : "";
                popupCreateCategoryList(mCategoryItemId, true, searchText);

                popupShowCategoryList(v);

            }
        }
    }


    /**
     * 「おすすめ」ボタン押下時のイベント
     * @param v ボタン
     */
    protected void onClickButtonSearchRecommendation(View v) {

        // 検索中は処理必要ない
        if (!mIsSearching) {

            // 同じボタンが再選択された場合
            if (mClickButtonId == v.getId() && popupCategory.getVisibility() == View.VISIBLE) {
                popupHideCategoryList();
            } else {

                initializeSearchButton((Button) v);

                String searchText = editTextSearch != null ? editTextSearch.getText().toString() : "";
                // Always opens the top layer. The base isIncludeRecommendation returns null, which
                // makes popupCreateCategoryList add no rows.
                popupCreateCategoryList("0", isIncludeRecommendation(), searchText);

                popupShowCategoryList(v);

            }
        }
    }





    /**
     * 「季節情報」ボタン押下時のイベント
     * @param v ボタン
     */
    protected void onClickButtonSeasonsInfo(View v) {

        // 検索中は処理必要ない
        if (!mIsSearching) {

            // 同じボタンが再選択された場合
            if (mClickButtonId == v.getId() && popupCategory.getVisibility() == View.VISIBLE) {
                popupHideCategoryList();
            } else {

                initializeSearchButton((Button) v);
                // Shows the popup with whatever the adapter currently holds; no list is built for
                // this button.
                popupShowCategoryList(v);
            }
        }
    }


    /**
     * 「グルナビ」ボタン押下時のイベント
     * @param v ボタン
     */
    protected void onClickbuttonGurunavi(View v) {

        // 検索中は処理必要ない
        if (!mIsSearching) {

            // 同じボタンが再選択された場合
            if (mClickButtonId == v.getId() && popupCategory.getVisibility() == View.VISIBLE) {
                popupHideCategoryList();
            } else {

                initializeSearchButton((Button) v);
                // Like the seasons handler, this reuses the existing list contents.
                popupShowCategoryList(v);
            }
        }
    }


	/**
	 * 検索テキストのエディタアクション時のイベント（検索キーで検索を実行）
	 * @param textView 検索テキスト
	 * @param actionId アクションID
	 * @param keyEvent キーイベント
	 * @return 常にtrue
	 */
	protected boolean onEditorActionEventSearch(TextView textView, int actionId, KeyEvent keyEvent) {

		// Only the IME Search action starts a search; other actions are swallowed because the
		// caller returns true.
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			onClickEventSearchButton(textView);
		}

        return true;
	}

    /**
     * カテゴリリストのアイテム選択
     * @param adapterView ListView
     * @param v 選択アイテム
     * @param position 選択位置
     * @param id アイテムID
     */
    protected void popupOnItemClickCategoryList(AdapterView<?> adapterView, View v, int position, long id) {

        // Both merge flags are cleared on every row click; later steps may turn the Gurunavi one
        // back on.
        setShouldMergeGurunaviSearch(false);
        setShouldMergeSeasonsInfoSearch(false);

        // If another button took over between touch-down and click, the list has changed under the
        // finger, so the click is dropped.
        if (mPopupTouchButtonId != mClickButtonId) {
            LogEx.d("POPUP ItemClick Cancel");
            return;
        }

        // 選択されたデータ
        ContentsListPopupData data = (ContentsListPopupData)adapterView.getItemAtPosition(position);
        // A top-level or All row drops every special source before the branches below set the
        // chosen one.
        if (data.layer <= 1) {
            super.setGurunaviFlg(false);
            super.setSeasonsInfoFlg(false);
            super.setFreeWiFiPassportFlg(false);
        }

        // ログID種別を判定
        int actionID;
        // Rows are matched by display name: All gives 1 (and runs the All handler), recommendation
        // 2, special sources 22 with their flag set, a child under the recommendation caption 21,
        // and anything else 22.
        if (data.name.equals(getResources().getString(R.string.all))) {
            onClickButtonSearchAll(buttonSearchAll);
            actionID = 1;
        } else if (data.name.equals(getResources().getString(R.string.recommendation))) {
            actionID = 2;

        } else if (data.name.equals(SeasonsInfoGetUtil.getInstance(this).getSeasonsInfoCategoryName())) {
            actionID = 22;
            super.setSeasonsInfoFlg(true);

        } else if (data.name.equals(getResources().getString(R.string.gurunavi))) {
            actionID = 22;
            super.setGurunaviFlg(true);
            // An empty list is used until the Gurunavi sub-categories have been loaded.
            mGurunaviSubCategoryList = new ArrayList<>();   // 初回ロード時には内容は空になっている

        } else if (data.name.equals(getResources().getString(R.string.free_wifi_passport))) {
            actionID = 22;
            super.setFreeWiFiPassportFlg(true);

        } else if (buttonSearchRecommendation.getText().equals(getResources().getString(R.string.recommendation))
                && POPUP_LAYER_2 == data.layer) {
            actionID = 21;

        } else {
            actionID = 22;
        }

        // ポップアップの階層を記録する
        mPopupLayer = data.layer;

        // 選択リストの階層で操作対象ボタンを判断
        Button btnSearchType;

        // A first-layer pick updates the recommendation button and clears the second-layer id.
        // Layers 0 and 2 target the category button, but the All case never sets its text.
        if (POPUP_LAYER_1 == mPopupLayer) {
            btnSearchType = (Button) findViewById(R.id.contentsSearchRecommendationButton);
            mSearchItemId[POPUP_LAYER_2] = "0";
        } else {
            btnSearchType = (Button) findViewById(R.id.contentsSearchCategoryButton);
        }

        String name = data.name;

        // 第２階層が選択された場合はサブカテゴリのIDを保存する
        if (data.layer == 2) {
            // A second-layer pick also stores its id with the active special source.
            if (super.getSeasonsInfoFlg()) {
                super.setSeasonsInfoSubCategoryItemID(data.itemid);

            } else if (super.getGurunaviFlg()) {
                super.setGurunaviGenreCode(data.itemid);

            } else if (super.getFreeWiFiPassportFlg()) {
                super.setFreeWiFiGenreCode(data.itemid);
            }
        }

        // 選択した階層ID、ボタン名を保存
        mSearchLayer = mPopupLayer;
        // The chosen layer, name and id become the search state that search(), the map SQL and the
        // log helper read.
        mButtonNameBackup[mSearchLayer] = data.name;
        mSearchItemId[mSearchLayer] = data.itemid;

        // ボタン名を取得
        String btnName = mButtonNameBackup[mSearchLayer];

        // 新しいボタン名を設定
        if (1 != actionID) {
            // All keeps the caption that initializeSearchButton set.
            btnSearchType.setText(btnName);
        }


        // おすすめ選択時のみ
        if (mSearchLayer <= 1) {  // 0:pin_all, 1:おすすめ

            // Remembered so the next top-layer popup marks this row.
            mRecommendationSelectedItemId = mSearchItemId[mSearchLayer];

            // 選択された階層、mSearchItemIdで内容選択状態を変更
            if ( mSearchItemId[mSearchLayer].equals("") ) {
                // Synthetic rows have an empty id and are marked by name; database rows are marked
                // by id, so the name is cleared.
                mPopupAdapter.setSelectedItemName(data.name);
                mSelectedRecommendationName = data.name;
            } else {
                mPopupAdapter.setSelectedItemName("");
                mSelectedRecommendationName = "";
            }

            // おすすめアイテムが選択された時点でカテゴリ選択状態のListのScrollPositionをクリアしておく
            mCategoryPopupListViewPosition.resetListViewScrollPosition();

            // For a database category, the Gurunavi merge follows whether its id is in the
            // configured set; synthetic rows and an empty set leave the flag as it was.
            if((data.itemid.length() > 0) && mGurunaviDisplayCategories != null && mGurunaviDisplayCategories.size() > 0){
                // グルナビ表示対象カテゴリに含まれるか判定
                setShouldMergeGurunaviSearchToEatFromConfig(mGurunaviDisplayCategories.contains(data.itemid));
            }

        }

        //
        // 検索条件をユーザアクションをロガー
        //
        int prevFunctionID = getFunctionID();
        // Captured before search() so a screen change can be logged as a page turn.
        int prevScreenID = getScreenID();
        int prevDataType = getDataType();

        search();

        if (1 != actionID &&
        		2 != actionID) {

            // All and recommendation are not logged here; All was already logged inside
            // onClickButtonSearchAll.
            HashMap<String, String> optionParamMap = new HashMap<String, String>();
            appendCategoryInfoToLog(optionParamMap);

            // The choice is logged under the screen that was active before the search.
            AppLogger.getInstance(this).log(prevFunctionID, prevScreenID, actionID
                    , 1, prevDataType, prevScreenID, null, optionParamMap);

            // 画面が切り替わった場合にページをめくった扱いとして関連ログを送出する
            if (prevScreenID != getScreenID()) {
                AppLogger.getInstance(this).log(prevFunctionID, prevScreenID, 2
                        , 2, prevDataType, prevScreenID, getScreenID(), null);
                AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1
                        , 2, getDataType(), prevScreenID, null, null);
            }

        }


        // ポップアップリストを不可視にする
        popupHideCategoryList();
    }

    /**
     * ポップアップカテゴリーリストのタッチ時イベント処理
     * @param v ListView
     * @param event MotionEvent
     * @return 常にfalse
     */
    public boolean popupOnTouchCategoryList(View v, MotionEvent event) {
        // On touch-down the current button is recorded, so the click handler can check the list
        // still belongs to it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mPopupTouchButtonId = mClickButtonId;
        }
        // Returning false lets the ListView go on handling the touch as a scroll or click.
        return false;
    }

    /**
     * 検索条件からログ送信用のカテゴリ情報をオプションデータに付加
     * @param optionParamMap　オプションパラメータマップ
     */
    protected void  appendCategoryInfoToLog(HashMap<String, String> optionParamMap) {

        // ログ送信用カテゴリIDを取得
        if (getScreenID() == 8) {

            // ツアー時のカテゴリIDを設定
            optionParamMap.put("CATEGORY_ID", AppLogger.getInstance(this).getTourCategoryIDForLog(mSearchItemId[mSearchLayer]));

            // On screen 8 only the tour category id is always added; the name is added only for a
            // second-layer choice.
            if (mSearchLayer > POPUP_LAYER_1) {

                optionParamMap.put("CATEGORY_NAME1", mButtonNameBackup[mSearchLayer]);
            }

        } else if (getScreenID() == 9 || getScreenID() == 14
                || this instanceof ARActivity) {

            // スポット時のカテゴリIDを設定
            optionParamMap.put("CATEGORY_ID", AppLogger.getInstance(this).getSpotCategoryIDForLog(mSearchItemId[mSearchLayer]));

            // For a second-layer spot choice, the parent id is logged as REMARKS_CODE along with
            // both names. For layer 0 or 1, an id of "0" is logged as All text and anything else
            // as the stored name.
            if (mSearchLayer > POPUP_LAYER_1) {
                // 第２階層の場合
                optionParamMap.put("REMARKS_CODE", AppLogger.getInstance(this).getSpotCategoryIDForLog(mSearchItemId[mSearchLayer - 1]));
                optionParamMap.put("CATEGORY_NAME1", mButtonNameBackup[mSearchLayer - 1]);
                optionParamMap.put("CATEGORY_NAME2", mButtonNameBackup[mSearchLayer]);

            } else {
                if (mSearchItemId[mSearchLayer].equals("0")) {
                    // 一覧ALLの場合
                    optionParamMap.put("CATEGORY_NAME1", getString(R.string.str10_4));

                } else {
                    // それ以外の場合
                    optionParamMap.put("CATEGORY_NAME1", mButtonNameBackup[mSearchLayer]);
                }
            }
        }

        // The free word is added on every screen that has the field, including screens that got no
        // category info.
        if (editTextSearch != null) {
            optionParamMap.put("SEARCH_FREEWORD", editTextSearch.getText().toString());
        }
    }



    /**
     * Mapの状態を更新し、初期化処理を行う
     */
    protected void setUpMapIfNeeded() {

        // The map is taken from the fragment only once. If getMap still returns null, setUpMap
        // waits for the next call.
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().
                    findFragmentById(R.id.contentsMap)).getMap();

            // Mapの準備ができたら、設定情報の設定を行う
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * マップ用の検索SQL文を作成します。
     * @param latitude 緯度
     * @param longitude 経度
     * @param num 親クラスへそのまま渡す値
     * @return sql 検索SQL文
     */
    @Override
    protected String mapCreateSearchSql(double latitude, double longitude, int num) {

        // Builds extra WHERE fragments that the parent appends to its location query. Keywords are
        // always applied when text exists, unlike the popup, which applies them only with the
        // hide-empty flag.
        StringBuilder sb = new StringBuilder();

        String txtSearch = "";
        if(editTextSearch != null) {

            txtSearch = editTextSearch.getText().toString();
            if ( !txtSearch.isEmpty() ) {
                String[] keyWords = txtSearch.replace("'", "''").trim().split("[　| ]");

                for (String keyWord : keyWords) {
                    sb.append(StringUtil.format(" AND search_text LIKE '%%%s%%' ", keyWord));
                }
            }
        }

        // MapCategoriesの選択状態を処理する
        if ( mSearchLayer == 0 ) { // ALL
            // スタンプラリーのカテゴリを除外する
            String stampRallyCategory = StampRally.getStampRallyCategoryId(mEnv);
            // At All, the stamp rally category is excluded. With no search text, categories marked
            // as not in All are also excluded, top-level ones on category1 and children on
            // category2, e.g. {itemid "5", parentid "0"} gives " AND searchable.category1 <> 5 ".
            if (stampRallyCategory.length() != 0) {
                sb.append(StringUtil.format(" AND searchable.category1 <> %s ", stampRallyCategory));
            }

            if ( txtSearch.isEmpty() ) { // 検索語句が存在しない時のみ追加
                // カテゴリーは除外処理
                for (Map<String, String> exCat : mCategoriesNotIncludedAll) {
                    if (exCat.get("parentid").equals("0")) {
                        sb.append(StringUtil.format(" AND searchable.category1 <> %s ", exCat.get("itemid")));
                    } else {
                        sb.append(StringUtil.format(" AND searchable.category2 <> %s ", exCat.get("itemid")));
                    }
                }
            }
                // スタンプラリーで指定されたカテゴリーは除外
            if ( txtSearch.isEmpty() ) { // 検索語句が存在しない時のみ追加
                // Categories included in the stamp rally are likewise excluded only when there is
                // no search text.
                for (Map<String, String> stCat : mCategoriesIncludedStampRally) {
                    if (stCat.get("parentid").equals("0")) {
                        sb.append(StringUtil.format(" AND searchable.category1 <> %s ", stCat.get("itemid")));
                    } else {
                        sb.append(StringUtil.format(" AND searchable.category2 <> %s ", stCat.get("itemid")));
                    }
                }
            }

        } else if ((mSearchLayer == 1) && (!mSearchItemId[mSearchLayer].equals(""))) {
            // For a first-layer database category the search filters on category1. Without search
            // text it also drops that parent's children that are marked as excluded; an empty id
            // (special source) adds no filter.
            sb.append(StringUtil.format(" AND searchable.category1 = %s ", mSearchItemId[mSearchLayer]));

            // 除外カテゴリを処理する
            if ( txtSearch.isEmpty() ) { // 検索語句が存在しない時のみ追加
                for (Map<String, String> map : mCategoriesNotIncludedParent) {
                    String parentId = map.get("parentid");
                    if(parentId.equals(mSearchItemId[POPUP_LAYER_1])) {
                        sb.append(StringUtil.format(" AND searchable.category2 <> %s ", map.get("itemid")));
                    }
                }
            }
        } else if ((mSearchLayer == 2)) {
            // A second-layer choice filters on category2; ids are inserted without quotes.
            sb.append(StringUtil.format(" AND searchable.category2 = %s ", mSearchItemId[mSearchLayer]));
        }

        return super.mapCreateSearchSql(latitude, longitude, num, sb);
    }

    /**
     * カテゴリリストにおすすめカテゴリを含める場合
     * @return null :マップページ　true :　おすすめを含める、false : おすすめを含めない
     */
    protected Boolean isIncludeRecommendation() {
        // The base class counts as a map page, so its recommendation popup has no rows.
        return null;
    }


    /**
     * ポップアップのDownArrow表示制御を行う
     */
    protected void switchDisplayPopupDownArrow(int visibility) {
        // ポップアップリストの「↓」矢印表示設定
        TextView downArrow = (TextView) findViewById(R.id.contentsListPopupListViewDownArrow);
        // The arrow's visibility and the list's bottom margin are changed together so the frame
        // keeps its size consistent.
        downArrow.setVisibility(visibility);


        // 矢印表示ON/OFFに従って全体のサイズを調整する
        ListView popupListView = (ListView)findViewById(R.id.contentsListPopupListView);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)popupListView.getLayoutParams();
        // With the arrow shown, the bottom margin is 0 because the arrow takes that space; with it
        // hidden, the bottom margin copies the top margin.
        int bottomMargin = (visibility == View.VISIBLE) ? 0 : mlp.topMargin;
        mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, bottomMargin);
    }



    /**
     * カテゴリ選択状態のリストの状態を保存するのに使うユーティリティクラス
     */
    public class ListViewScrollPosition {
        /**
         * position is the first visible adapter index and offset is that row's top in pixels,
         * negative when it is partly scrolled off; both are restored with setSelectionFromTop.
         */
        private int position;
        private int offset;

        public ListViewScrollPosition() {
            position = 0;
            offset = 0;
        }

        public void setListViewScrollPosition(ListView listview) {
            // A null list resets to the top instead of failing.
            if (listview == null) {
                resetListViewScrollPosition();
            } else {
                position = listview.getFirstVisiblePosition();
                // An empty list has no child view, so the offset falls back to 0.
                offset = (listview.getChildAt(0) == null) ? 0 : listview.getChildAt(0).getTop();
            }
        }

        public void resetListViewScrollPosition() {
            position = 0;
            offset = 0;
        }

        public int getPosition() {
            return position;
        }

        public int getOffset() {
            return offset;
        }
    }

    @Override
    public int getFunctionID() {
        return functionID;
    }

    @Override
    public int getScreenID() {
        return screenID;
    }

    @Override
    public int getDataType() {
        return dataType;
    }

    /**
     * Empty here; called after popup setup and at the end of every search(), so an override can
     * refresh the ids that the click handlers compare before and after a search.
     */
    protected void updateLogIDs() { }

    private HashSet<String> getGurunaviDisplayCategories() {
        HashSet<String> gurunaviDisplayCategories = new HashSet<>();
        try {
            // Reads the asset as JSON. Entries in the "api" array whose identifier is "gurunavi"
            // add their "spotcategory" strings; any exception stops the loop and keeps the ids
            // added before it.
            JSONObject mergeApiObj = new JSONObject(AssetUtil.readAssetFile(this, "appDefinitions/api/apiDisplayCategory.json"));
            if (mergeApiObj != null) {
                JSONArray apiIdArray = mergeApiObj.getJSONArray("api");
                for (int i = 0; i < apiIdArray.length(); i++) {
                    JSONObject spotIdObj = apiIdArray.getJSONObject(i);
                    if (spotIdObj.getString("identifier").equals("gurunavi")) {
                        JSONArray categoryIdArray = spotIdObj.getJSONArray("spotcategory");
                        for (int j = 0; j < categoryIdArray.length(); j++) {
                            gurunaviDisplayCategories.add(categoryIdArray.getString(j));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // 読み込みに失敗した場合はエラーにせず空のセットを返す
        }
        return gurunaviDisplayCategories;
    }
}
