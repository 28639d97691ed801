/*
 * Shows the prefectures from a string-array resource as a list, marks the one chosen earlier, and
 * hands the tapped row's index back to the fragment that opened this screen. onCreateView inflates
 * the themed layout, and setupUIElements builds the adapter, the click handling and the first
 * scroll position. The static selected index is set through setSelectedPrefectureIndex before the
 * screen opens and drives both the scroll position and the single check mark.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;

/**
 * 【概要】
 *  都道府県選択画面フラグメント
 *
 *【使用API】
 *  なし
 */
public class SettingsUserSettingSelectPrefectureFragment extends BaseFragment {

    /** 画面表示ログを抑止するかどうかのフラグ */
    protected boolean isSuppressScreenDisplayLog = false;


    // メンバ変数
    // フラグメントのルートView
    private View fragmentView;

    // 都道府県リストビュー
    private ListView mListViewSelectPrefecture;

    // 都道府県リストビューアダプタ
    private SelectPrefectureArrayAdapter mSelectPrefectureAdapter;

    // 選択済み都道府県インデックス
    private static int mSelectedPrefectureIndex = -1;


    /**
     * カスタムコンストラクター
     * ※)フラグメント作成
     */
    public SettingsUserSettingSelectPrefectureFragment() {
    }

    /**
     * Inflates through an inflater cloned with SettingSpecTheme, so the layout takes that theme,
     * then wires the list before returning the root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.SettingSpecTheme);
        // クローンしたインフレーターを使う
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);

        // Inflate the layout for this fragment
        fragmentView = localInflater.inflate(R.layout.fragment_settings_user_setting_select_prefecture, container, false);

        // UI要素の設定・準備
        setupUIElements(fragmentView);

        return fragmentView;
    }


    // 継承フラグメント ビュースケール調整メソッドオーバーライド
    @Override
    public void adjustViewScale(View view) {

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

        // 都道府県リストビューの取得
        mListViewSelectPrefecture = (ListView)fragmentView.findViewById(R.id.listViewPrefecture);

        // 都道府県一覧アダプタをセット
        String[] prefectureList = getActivity().getResources().getStringArray(R.array.array_prefecture);
        // The adapter reuses the country row layout. Rows follow the resource array's order, so a
        // row's position is the prefecture's index in that array.
        mSelectPrefectureAdapter =
                new SelectPrefectureArrayAdapter(getActivity(), R.layout.item_country_list_cell, prefectureList);
        // 都道府県一覧ViewにAdapterをセット
        mListViewSelectPrefecture.setAdapter(mSelectPrefectureAdapter);

        // 都道府県一覧Viewフィルタ設定
        mListViewSelectPrefecture.setTextFilterEnabled(true);

        // 都道府県一覧セルクリックリスナー設定
        mListViewSelectPrefecture.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // This list has no filtering, so the clicked position always equals the index into the
            // string array.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 選択した都道府県の位置をExtraにセットして返す
                Intent result = new Intent();
                // Only the int position is returned, under the key extraSelectCountryInfo, the
                // same key the country screen uses. The receiver must read it as an int index into
                // the same array.
                result.putExtra("extraSelectCountryInfo", position);
                // 呼び出し元フラグメントへ選択した都道府県を渡す
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, result);

                // The result has already gone straight to the target fragment's onActivityResult,
                // so a target fragment must be set before this screen is shown. Popping the back
                // stack then returns to that fragment.
                getFragmentManager().popBackStack();

            }
        });

        // 選択済み都道府県がリストの件数未満であるかの判定
        if(mSelectedPrefectureIndex < mListViewSelectPrefecture.getCount()){

            /** 選択状態がない場合も想定 */

            // 選択済み都道府県の位置へ誘導
            mListViewSelectPrefecture.setSelection(mSelectedPrefectureIndex);

        }

    }

    /**
     * 選択都道府県のインデックスセッター
     *
     * @param selectedPrefectureIndex 都道府県インデックス
     */
    public static void setSelectedPrefectureIndex(int selectedPrefectureIndex) {

        // The field is static, so it lasts across instances. The initial -1 means nothing is
        // chosen; it passes the less-than-count check in setupUIElements and is passed to
        // setSelection as is, and no position equals -1, so every check mark stays hidden.
        mSelectedPrefectureIndex = selectedPrefectureIndex;
    }


    /**
     * 都道府県一覧表示用ArrayAdapterクラス(インナークラス)
     * ※getView()で項目を編集でき、ListViewに適用可能
     *
     */
    private class SelectPrefectureArrayAdapter extends ArrayAdapter<String> {

        /** 都道府県テキスト文字列レイアウトインフレーター */
        LayoutInflater mInflater;

        /**
         * カスタムコンストラクタ
         *
         * @param context Context
         * @param textViewResourceId TextViewリソースID
         * @param prefectures 都道府県リスト
         */
        @SuppressWarnings("unchecked")
        public SelectPrefectureArrayAdapter(Context context, int textViewResourceId, String[] prefectures) {

            // prefectures becomes the adapter's item array, and getItem(position) returns its
            // entry.
            super(context, textViewResourceId, prefectures);

            // レイアウトのインフレーション
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Rows reuse the ViewHolder kept in the tag, so the view lookups happen only on first
         * inflation. The text and check mark are set on every bind, because recycled views keep
         * their old content.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // 都道府県一覧Viewオブジェクト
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
            holder.txtName.setText(getItem(position));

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

            // Only the row at mSelectedPrefectureIndex shows the mark; INVISIBLE keeps the mark's
            // space so the row text stays aligned.
            if (position == mSelectedPrefectureIndex) {

                return View.VISIBLE;

            } else {

                return View.INVISIBLE;

            }
        }


        /**
         * リストセルViewオブジェクトクラス(インナークラス)
         * ※)都道府県リストセルViewオブジェクト
         */
        private class ViewHolder {
            /**
             * Name view, looked up once per inflated row.
             */
            TextView txtName;
            /**
             * Check-mark view, looked up once per inflated row.
             */
            ImageView checkImage;
        }

    }


}
