/*
 * Shows the notice history screen. setupView sets an empty list adapter, builds a NoticeParser and
 * starts its fetch after a short delay. The parser reports back through onNoticeFetchFinished,
 * which hides the progress bar and then either refreshes the list or shows a non-cancelable dialog
 * for errors or for no data. Tapping a row logs the choice and opens the chosen notice in
 * NoticeOverlayWebViewerActivity. The adapter reads each row straight from the parser, and the
 * dialogs finish the screen when closed.
 */
package jp.co.norvemex.j2g.omotenashiIoT.notice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class NoticeHistoryActivity extends BaseActivity implements NoticeParser.OnNoticeFetchFinishedListener{

    NoticeParser mNoticeParser;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private NoticeHistoryListAdapter mListAdapter;


    @Override
    protected void setupView() {
        super.setupView();
        this.setContentView(R.layout.activity_notice_history);


        //リストビュー、プログレスバー
        mListView = (ListView) findViewById(R.id.notice_history_listview);
        mProgressBar = (ProgressBar) findViewById(R.id.notice_history_progressbar);

        //お知らせタップ時のリスナー設定
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is passed straight through as an index into the parser's notice data.
                Map<String, String> selectedElem = mNoticeParser.getNoticeElem(position);

                //ログ送信
               final HashMap<String, String> optionParamMap = new HashMap<String, String>();
               optionParamMap.put("REMARKS_CODE", selectedElem.get("id"));
               optionParamMap.put("REMARKS_INFO", selectedElem.get("title"));
               optionParamMap.put("REMARKS_URL", selectedElem.get("url"));
               optionParamMap.put("WEB_SITE_TYPE", Integer.toString(5));
               // Event 701 records which notice was opened, using the id, title and url from the
               // same map that is passed to the viewer below.
               AppLogger.getInstance(NoticeHistoryActivity.this).log(getFunctionID(), getScreenID(), 701, 1, getDataType(),getScreenID(), null, optionParamMap);

                Intent intent = new Intent(NoticeHistoryActivity.this, NoticeOverlayWebViewerActivity.class);
                intent.putExtra("extraNoticeInfo", mNoticeParser.getNoticeElem(position));
                // With SINGLE_TOP, a viewer already on top of the stack receives the new notice
                // through onNewIntent instead of a second instance being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                //アニメーション無効
                overridePendingTransition(0, 0);
            }
        });

        //リストアダプター
        mListAdapter = new NoticeHistoryListAdapter(this);
        // The adapter is attached before the parser exists; its null checks make the list show
        // zero rows until then.
        mListView.setAdapter(mListAdapter);

        //パーサー生成。取得完了後に画面にバインド
         mNoticeParser = new NoticeParser(this, this);
         // The fetch starts 200 ms after setup, on the main thread's Handler, with page argument
         // 0.
         new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mNoticeParser.fetchNotice(0);
            }
        }, 200);
    }

    @Override
    public void onNoticeFetchFinished(Exception e, NoticeParser parser) {
        // The progress bar is hidden for every outcome: error, no data or success.
        mProgressBar.setVisibility(View.GONE);
        if(e != null){
            NoticeHistoryErrorDialogFragment frag = new NoticeHistoryErrorDialogFragment();
            frag.setCancelable(false);
            // commitAllowingStateLoss lets the dialog be added even if the callback arrives after
            // the activity state was saved.
            getSupportFragmentManager().beginTransaction().add(frag, "NoticeHistoryErrorDialogFragment").commitAllowingStateLoss();
        }else{
            // An empty result shows a dialog whose button closes the screen, instead of leaving an
            // empty list.
            if(parser.getNoticeCount() == 0){
                NoticeHistoryNoDataDialogFragment frag = new NoticeHistoryNoDataDialogFragment();
                frag.setCancelable(false);
                getSupportFragmentManager().beginTransaction().add(frag, "NoticeHistoryNoDataDialogFragment").commitAllowingStateLoss();
            }else {
                // 一件ごとの更新前提の実装ではない。(現状全部換える)
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    private class NoticeHistoryListAdapter extends BaseAdapter{
        Context mContext;
        SimpleDateFormat mDateFormat;
        public NoticeHistoryListAdapter(Context context){
            mContext = context;
            mDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ROOT);
        }
        @Override
        public int getCount() {
            // Guards the window before setupView creates the parser, when the list may already ask
            // for its size.
            return mNoticeParser == null ? 0 : mNoticeParser.getNoticeCount();
        }

        @Override
        public Object getItem(int position) {
            return mNoticeParser == null ? null : mNoticeParser.getNoticeElem(position);
        }

        @Override
        public long getItemId(int position) {
            return mNoticeParser == null ? 0 : position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                // Rows are recycled; a new row is inflated only when the list has no old view to
                // reuse.
                convertView = View.inflate(mContext, R.layout.item_notice_history_cell, null);
            }

            //表示
            TextView dateTimeTextView = (TextView)convertView.findViewById(R.id.datetime_textview);
            TextView titleTextView = (TextView) convertView.findViewById(R.id.title_textview);
            //日付(limit_frなければ非表示)
            Date limitFr = mNoticeParser.getLimitFr(position);
            if(limitFr != null) {
                dateTimeTextView.setVisibility(View.VISIBLE);
                dateTimeTextView.setText(mDateFormat.format(mNoticeParser.getLimitFr(position)));
            }else{
                // INVISIBLE keeps the date's space in the row, so titles stay lined up whether or
                // not a date exists.
                dateTimeTextView.setVisibility(View.INVISIBLE);
            }
            //テキスト
            titleTextView.setText(mNoticeParser.getNoticeElem(position).get("title"));
            return convertView;
        }
    }

    /**
     * Shown when the fetch succeeds with zero notices. The button logs event 703 and finishes the
     * history screen; setCancelable(false) in the caller makes the button the only way out.
     */
    public static class NoticeHistoryNoDataDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.notice_history_msg_no_data);
            builder.setPositiveButton(R.string.notice_history_btn_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //ログ送信
                    NoticeHistoryActivity prevActivity = (NoticeHistoryActivity)getActivity();
                    AppLogger.getInstance(prevActivity).log(prevActivity.getFunctionID(), prevActivity.getScreenID(), 703, 1, prevActivity.getDataType(), prevActivity.getScreenID(), null, null);
                    // この画面を終了
                    NoticeHistoryNoDataDialogFragment.this.getActivity().finish();
                }
            });
            return builder.create();
        }
    }

    /**
     * Shown when the fetch returns an exception. The button logs event 702 and finishes the
     * history screen.
     */
    public static class NoticeHistoryErrorDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.notice_history_msg_fetch_error);
            builder.setPositiveButton(R.string.notice_history_btn_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //ログ送信
                    NoticeHistoryActivity prevActivity = (NoticeHistoryActivity)getActivity();
                    AppLogger.getInstance(prevActivity).log(prevActivity.getFunctionID(), prevActivity.getScreenID(), 702, 1, prevActivity.getDataType(), prevActivity.getScreenID(), null, null);
                    // この画面を終了
                    NoticeHistoryErrorDialogFragment.this.getActivity().finish();
                }
            });
            return builder.create();
        }
    }

    @Override
    public int getFunctionID() {
        // Together with getScreenID and getDataType, this identifies the screen in every AppLogger
        // call above.
        return 20;
    }

    @Override
    public int getScreenID() {
        return 121;
    }

    @Override
    public int getDataType() {
        return 9;
    }
}
