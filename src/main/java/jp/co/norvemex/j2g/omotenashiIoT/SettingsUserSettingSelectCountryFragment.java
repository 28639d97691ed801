/*
 * Shows a searchable list of countries with a letter index column beside it, and hands the tapped
 * country back to the fragment that opened this screen. onCreateView inflates the themed layout,
 * and setupUIElements then wires the search box, builds the country list and its adapter, and
 * builds the index column from that adapter's sections, so the country adapter must exist before
 * the index column is set up. Typing in the search box runs the adapter's filter, which rebuilds
 * the shown rows from a kept copy of the full list. The static selected code is set from outside
 * before the screen opens and drives both the first scroll position and each row's check mark.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.CountryInfoManager;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;

/**
 * 【概要】
 *  国選択画面フラグメント
 *
 *【使用API】
 *  なし
 */
public class SettingsUserSettingSelectCountryFragment extends BaseFragment {

    /** 画面表示ログを抑止するかどうかのフラグ */
    protected boolean isSuppressScreenDisplayLog = false;


    // メンバ変数
    // フラグメントのルートView
    private View fragmentView;

    // 国名リストビュー
    private ListView mListViewSelectCountry;

    // 国名リストビューインデックス
    private ListView mListViewCountryIndex;

    // 国名リストビューアダプタ
    private SelectCountryArrayAdapter mSelectCountryAdapter;

    // 選択済み国コード
    private static String mSelectedCountryCode = "";


    /**
     * カスタムコンストラクター
     * ※)フラグメント作成
     */
    public SettingsUserSettingSelectCountryFragment() {
    }

    /**
     * Inflates the layout through a themed inflater and runs setupUIElements before returning the
     * root. fragmentView is stored first because setupCountryNameList and setupCountryIndexList
     * find their lists through that field, not through the parameter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Wrapping the activity in SettingSpecTheme and cloning the inflater with it makes this
        // layout take that theme's attributes, without changing the activity's own theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.SettingSpecTheme);
        // クローンしたインフレーターを使う
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        // Inflate the layout for this fragment
        fragmentView = localInflater.inflate(R.layout.fragment_settings_user_setting_select_country, container, false);

        // UI要素の設定・準備
        setupUIElements(fragmentView);

        return fragmentView;
    }


    // 継承フラグメント ビュースケール調整メソッドオーバーライド
    @Override
    public void adjustViewScale(View view) {

        // Adds no scaling of its own, so the base class adjustment is used as is.
        super.adjustViewScale(view);

    }

    //************************************************************************************************************
    // Private Methods
    //************************************************************************************************************


    /**
     * OS外観UI表示要素設定メソッド
     *  ※)onCreateViewメソッドから呼び出し
     *
     * @param fragmentView ビュー
     */
    protected void setupUIElements(View fragmentView) {

        // SearchViewの検索入力窓を取得
        SearchView editSeachCountryText = (SearchView)fragmentView.findViewById(R.id.searchCountryText);
        // SearchViewを展開した状態で表示
        editSeachCountryText.setIconifiedByDefault(false);

        // SearchViewのリスナーを設定
        editSeachCountryText.setOnQueryTextListener(querySearchCountryTextListener());

        // SearchViewの送信ボタン無効化
        editSeachCountryText.setSubmitButtonEnabled(false);

        // SeachViewのプレースホルダーのテキスト設定
        editSeachCountryText.setQueryHint(getActivity().getResources().getString(R.string.country_title_search_box_text));

        // 国名一覧設定
        setupCountryNameList();

        // 国名インデックス一覧設定
        setupCountryIndexList();

    }


    /**
     * SearchViewリスナー取得メソッド
     * ※)setupUIElementsメソッド内から呼び出し
     *
     * @return SearchView.OnQueryTextListener SearchViewリスナー
     */
    private SearchView.OnQueryTextListener querySearchCountryTextListener() {
        // Only text changes do any work; the submit button is turned off in setupUIElements.
        return new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves Enter to the SearchView's default handling, since
                // filtering has already run on each change.
                return false;
            }

            // Runs on every keystroke, including deletions down to an empty query, which
            // CustomFilter treats as showing every country. filter() returns at once; matching
            // happens on a worker thread and the rows are republished later.
            @Override
            public boolean onQueryTextChange(String filterText) {

                // フィルターオブジェクトの取得
                Filter filter = ((Filterable)mListViewSelectCountry.getAdapter()).getFilter();
                // 入力された文字列による国名検索
                filter.filter(filterText);
                // True marks the change as handled by this listener.
                return true;
            }
        };
    }


    /**
     * 国名一覧設定メソッド
     * ※)setupUIElementsメソッド内から呼び出し
     */
    private void setupCountryNameList() {

        // 国リストビューの取得
        mListViewSelectCountry = (ListView)fragmentView.findViewById(R.id.listViewCountry);

        // 国名一覧取得
        ArrayList<CountryInfoManager.CountryInfo> countryInfoList =
                CountryInfoManager.getInstance(getActivity()).getCountryInfoAll();

        // 国名一覧アダプタをセット
        mSelectCountryAdapter =
                new SelectCountryArrayAdapter(getActivity(), R.layout.item_country_list_cell, countryInfoList);
        // 国名一覧ViewにAdapterをセット
        mListViewSelectCountry.setAdapter(mSelectCountryAdapter);

        // 国名一覧Viewフィルタ設定
        mListViewSelectCountry.setTextFilterEnabled(true);

        // 国名一覧セルクリックリスナー設定
        mListViewSelectCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Position refers to the adapter's current rows, so after a search narrows the list,
            // getItem(position) still yields the country that was tapped.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // キーボード非表示
                // ソフトキーボードのインスタンスを取得
                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard opened by the search box, so it does not stay up over the
                // previous screen.
                if (inputMethodManager.isActive()) {
                    // ソフトキーボードを閉じる
                    inputMethodManager.hideSoftInputFromWindow(fragmentView.getWindowToken(), 0);
                }

                // 取得した国名をExtraにセットして返す
                Intent result = new Intent();
                // The cast requires CountryInfo to implement Serializable; the receiving fragment
                // must read the key extraSelectCountryInfo and cast back to CountryInfo.
                result.putExtra("extraSelectCountryInfo", (Serializable) mSelectCountryAdapter.getItem(position));
                // 呼び出し元フラグメントへ選択した国情報を渡す
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);

                // The result has already gone straight to the target fragment's onActivityResult,
                // so a target fragment must be set before this screen is shown. Popping the back
                // stack then closes this screen and returns to that fragment.
                getFragmentManager().popBackStack();

            }
        });

        // 選択済み国コードの位置を取得
        int selection = CountryInfoManager.getInstance(getActivity()).getCountryCodeList().indexOf(mSelectedCountryCode);
        // リストの件数未満であるかの判定
        if(selection < mListViewSelectCountry.getCount()){

            /** 選択状態がない場合も想定 */

            // 指定国コードの位置へ誘導
            mListViewSelectCountry.setSelection(selection);
        }

    }


    /**
     * 国名インデックス一覧設定メソッド
     * ※)setupUIElementsメソッド内から呼び出し
     */
    private void setupCountryIndexList(){

        // リストビュー取得
        mListViewCountryIndex = (ListView)fragmentView.findViewById(R.id.listViewCountryIndex);

        // アダプタ設定
        ArrayAdapter<String> mAdapter =
                new ArrayAdapter<String>(getActivity(),R.layout.item_country_index_list_cell,
                        Arrays.asList(mSelectCountryAdapter.getSections()).toArray(new String[mSelectCountryAdapter.getSections().length]));
        // The section letters come from mSelectCountryAdapter, so setupCountryNameList must run
        // first or the adapter is still null.
        mListViewCountryIndex.setAdapter(mAdapter);

        // リストクリックリスナ
        mListViewCountryIndex.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    // リストクリック・リストの国名先頭文字をクリックした場合に呼び出される
                    @Override
                    public void onItemClick(AdapterView<?> parent,View view, int position,long id) {
                        // 選択位置を検索一覧にセット
                        mListViewSelectCountry.setSelection(mSelectCountryAdapter.getPositionForSection(position));
                    }
                });

        // リストタッチイベントリスナー
        mListViewCountryIndex.setOnTouchListener(new ListView.OnTouchListener() {
            // Pressing or dragging over the index column jumps the country list. ACTION_DOWN has
            // no break and falls into ACTION_MOVE, so both the first press and each drag step call
            // performItemClick with the row under the finger, which runs the click listener above.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // イベント取得
                switch(event.getAction()){

                    // タッチイベント
                    // １回タッチを行った場合、一回このイベントが呼び出される。
                    case MotionEvent.ACTION_DOWN:
                        // ドラッグ
                    case MotionEvent.ACTION_MOVE:
                        // タッチ位置判定　performItemClickメソッド呼び出し
                        mListViewCountryIndex.performItemClick(v, getPositionAtTouchListViewCountryIndex((int)event.getX(), (int)event.getY()),v.getId());

                }
                // False leaves the event unconsumed, so the ListView's own touch handling still
                // runs after the jump.
                return false;
            }
        });
    }


    /**
     * タッチ位置から位置を特定するメソッド
     * ※)setupCountryIndexListメソッド内から呼び出し
     *
     * @param touchPositionX X座標
     * @param touchPositionY Y座標
     * @return int タッチ後の位置
     */
    private int getPositionAtTouchListViewCountryIndex(int touchPositionX, int touchPositionY){

        // 押された位置検索
        int listItemCount = mListViewCountryIndex.getChildCount(); // リストの数を取得
        // The result is a child index among the rows now on screen. One Rect is reused for each
        // child's hit rectangle, which is in the list's coordinates, the same space as the event's
        // x and y.
        Rect itemRect = new Rect();
        // These hold the top edge of the first visible row and the bottom edge of the last one,
        // and stay -1 until the loop sets them.
        int firstCountryIndexItemPositionY = -1;
        int lastCountryIndexItemPositionY = -1;

        // リスト要素のタッチした位置から当該位置を特定する
        for( int i = 0; i < listItemCount; i++ ){

            // リスト要素を取得
            mListViewCountryIndex.getChildAt(i).getHitRect(itemRect);

            // 当該位置在中の判定
            if(itemRect.contains(touchPositionX, touchPositionY)){
                // 当該位置の返却
                return i;
            }

            // リスト要素の先頭・最後尾の在中を判定
            if(i == 0){
                // With only one visible row, only this branch runs and the bottom edge stays -1.
                // Any touch that is not above that row then takes the last-row case, which is also
                // row 0.
                firstCountryIndexItemPositionY = itemRect.top;
            }else if(i == listItemCount - 1){
                lastCountryIndexItemPositionY = itemRect.bottom;
            }

        }

        // リスト要素外をタッチしている際の処理
        // タッチ位置が先頭リストのTop未満であれば先頭のリスト要素位置を返す
        if(touchPositionY <= firstCountryIndexItemPositionY){

            // A touch at or above the first row's top, for example y = 0 when that row starts at
            // top 0, maps to the first row.
            return 0;

            // タッチ位置が最後尾リストのBotttom以上であれば最後尾のリスト要素位置を返す
        }else if(touchPositionY >= lastCountryIndexItemPositionY){

            // A touch at or below the last row's bottom, such as a drag past the end of the
            // column, clamps to the last visible child.
            return listItemCount - 1;

        // それ以外は、デフォルトでポジション0とする
        }else{

            // Reached when the point lies between the outer edges but inside no row, such as a gap
            // between rows, and falls back to row 0.
            return 0;

        }

    }


    /**
     * 選択国の国コードセッター
     *
     * @param selectedCountryCode 国コード
     */
    public static void setSelectedCountryCode(String selectedCountryCode) {

        // The field is static, so the value outlives any one instance. It must be set before the
        // view is created to affect the scroll position and the check marks.
        mSelectedCountryCode = selectedCountryCode;
    }


    /**
     * 国名一覧表示用ArrayAdapterクラス(インナークラス)
     * ※getView()で項目を編集でき、ListViewに適用可能
     *
     */
    private class SelectCountryArrayAdapter extends ArrayAdapter<CountryInfoManager.CountryInfo> implements SectionIndexer {

        /** フィルター  [インターフェース用]*/
        Filter mFilter;
        /** 国名テキスト文字列レイアウトインフレーター */
        LayoutInflater mInflater;
        /** 国名テキスト文字列シェッション */
        String[] mSections = null;
        /** 国名テキスト文字列マップ */
        HashMap<String, Integer> indexer = new HashMap<String, Integer>();
        /** 国情報コンテナ　[初期設定用] */
        ArrayList<CountryInfoManager.CountryInfo> mInitialCountryList;


        /**
         * カスタムコンストラクタ
         *
         * @param context Context
         * @param textViewResourceId TextViewリソースID
         * @param countryInfoList 国情報リスト
         */
        @SuppressWarnings("unchecked")
        public SelectCountryArrayAdapter(Context context, int textViewResourceId, ArrayList<CountryInfoManager.CountryInfo> countryInfoList) {

            // The list given to super becomes the adapter's working list, which publishResults
            // empties and refills on each search. The constructor therefore clones it into
            // mInitialCountryList to keep every country for later queries.
            super(context, textViewResourceId, countryInfoList);

            // 国情報コンテナのクローン
            mInitialCountryList = (ArrayList<CountryInfoManager.CountryInfo>)countryInfoList.clone();

            // レイアウトのインフレーション
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Sections are built once from the full list. The first character of each nameForList
            // becomes a section the first time it appears, and indexer records that row's
            // position. Example: Albania, Algeria, Brazil give sections A and B, with A→0 and B→2.
            // Section order follows list order.
            ArrayList<String> sectionList = new ArrayList<String>();

            // 国名テキスト文字列配列の設定
            for (int i = 0; i < countryInfoList.size(); i++) {

                // substring(0, 1) needs every nameForList to be non-empty, or it throws here.
                String s = countryInfoList.get(i).nameForList.substring(0, 1);

                // Only the first row of each letter is recorded; later rows with that letter add
                // no section and do not move its position.
                if (!indexer.containsKey(s)) {

                    indexer.put(s, i);
                    sectionList.add(s);
                }
            }
            // mSections holds one entry per distinct first character, in the order each was first
            // seen.
            mSections = new String[sectionList.size()];
            sectionList.toArray(mSections);

        }


        /**
         * Maps a row of the index column to the country row where that letter starts, by looking
         * the letter up in indexer. The position must be within mSections.
         */
        @Override
        public int getPositionForSection(int position) {

            return indexer.get(mSections[position]);
        }


        @Override
        public int getSectionForPosition(int position) {

            // Every row reports section 0; this screen uses only the section-to-position
            // direction.
            return 0;
        }


        @Override
        public Object[] getSections() {

            // Returns the internal array, which setupCountryIndexList copies into the index
            // adapter.
            return mSections;
        }


        /**
         * Rows reuse the ViewHolder stored in the view's tag, so findViewById runs only when a row
         * is first inflated. The text and check mark are set on every bind, because a recycled
         * view still shows the previous row's data.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // 国名一覧Viewオブジェクト
            final ViewHolder holder;

            // Viewコンテナの取得
            if (convertView == null) {

                // 新規にViewを生成する場合の処理
                holder = new ViewHolder();

                // レイアウトインフレータからViewを取得
                convertView = mInflater.inflate(R.layout.item_country_list_cell, null);

                // リストセル
                holder.txtName = (TextView)convertView.findViewById(R.id.countryListItemTextName);

                // リストセルチェックイメージ
                holder.checkImage = (ImageView)convertView.findViewById(R.id.countryListItemCheckMark);

                // Storing the holder lets later binds of this recycled view skip the lookups.
                convertView.setTag(holder);

            } else {

                // Viewを再利用する場合の処理
                holder = (ViewHolder)convertView.getTag();
                convertView.setTag(holder);

            }

            // 対象ビューの大きさ比率の設定
            ViewScaleUtil.getInstance(getActivity()).alignViewRecursive(convertView);
            // 確実にビューの大きさ比率を決定したことを示すフラグ
            ViewScaleUtil.getInstance(getActivity()).setAlreadyViewScaledRecursive(convertView, true);

            // テキスト
            holder.txtName.setText(getItem(position).nameForList);

            // チェックマーク
            holder.checkImage.setVisibility(getCheckImageVisibility(position));


            return convertView;
        }


        /**
         * リストセルチェックイメージ・ビジビリティー設定メソッド
         * ※)getViewメソッドから呼び出し
         *
         * @param position ポジション
         * @return int ビジビリティー
         */
        private int getCheckImageVisibility(int position) {

            // The mark shows only on the row whose code equals the static selected code; when no
            // code matches, every row returns INVISIBLE.
            if (getItem(position).code.equals(mSelectedCountryCode)) {

                return View.VISIBLE;

            } else {

                // INVISIBLE rather than GONE keeps the mark's space, so the names line up whether
                // or not a row is checked.
                return View.INVISIBLE;

            }
        }


        @Override
        public Filter getFilter() {

            // フィルタの初期設定/生成
            if (mFilter == null) {
                // Created on first use and then reused, so every query runs through one filter
                // instance.
                mFilter = new CustomFilter();
            }

            return mFilter;
        }


        /**
         * フィルタークラス(インナークラス)
         * ※)国名一覧のフィルタリング用
         *
         */
        private class CustomFilter extends Filter {


            /**
             * Runs off the UI thread and reads only mInitialCountryList, never the working list,
             * so each query starts from all countries. Matching is a case-insensitive substring
             * test, so "an" matches both Japan and Canada.
             */
            @SuppressLint("DefaultLocale")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // フィルタリングあとの結果セット
                ArrayList<CountryInfoManager.CountryInfo> filteringCountryInfoList = new ArrayList<CountryInfoManager.CountryInfo>();

                // フィルタが未入力の場合は、初期リストをそのまま返す
                if (constraint == null || constraint.length() == 0) {

                    // A null or empty query returns the full copy itself, and publishResults then
                    // refills the working list with every country.
                    filteringCountryInfoList = mInitialCountryList;

                    // 新たにフィルタリスト作成
                } else {

                    // 初期リストからフィルタをかける処理
                    for (int i = 0; i < mInitialCountryList.size(); i++) {

                        // 国名を小文字に変換
                        String countryName = mInitialCountryList.get(i).nameForList.toLowerCase();

                        // 国名とユーザーが入力した文字列を比較
                        if (countryName.contains(constraint.toString().toLowerCase())) {

                            // 一致した国情報をフィルタ結果に残す
                            filteringCountryInfoList.add(mInitialCountryList.get(i));
                        }
                    }
                }

                // フィルタリングしたデータをFilterResultsオブジェクトに入れる
                final FilterResults filterResults = new FilterResults();
                // count reports how many rows matched; values carries the list that publishResults
                // reads.
                filterResults.count = filteringCountryInfoList.size();
                filterResults.values = filteringCountryInfoList;

                return filterResults;
            }


            /**
             * Runs on the UI thread with the result of performFiltering. clear() and addAll()
             * replace the working list's contents, and notifyDataSetChanged redraws the rows.
             */
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // フィルタリングしたリストの再設定
                // 結果がnullでない場合とnullの場合のどちらにも対応
                if(results != null){

                    ArrayList<CountryInfoManager.CountryInfo> resultList = (ArrayList<CountryInfoManager.CountryInfo>)results.values;
                    // Empties the adapter's working list; the full set survives in
                    // mInitialCountryList.
                    clear();
                    addAll(resultList);
                    // A single notification after the bulk change refreshes the list view.
                    notifyDataSetChanged();

                }else{

                    notifyDataSetChanged();

                }

            }
        }


        /**
         * リストセルViewオブジェクトクラス(インナークラス)
         * ※)国名リストセルViewオブジェクト
         */
        private class ViewHolder {
            /**
             * Name view, set to nameForList on each bind.
             */
            TextView txtName;
            /**
             * Check-mark view, whose visibility comes from getCheckImageVisibility.
             */
            ImageView checkImage;
        }

    }


}
