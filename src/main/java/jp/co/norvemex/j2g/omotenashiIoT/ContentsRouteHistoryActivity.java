/*
 * Lists saved route searches from the local database, newest first and capped at a count from the
 * settings, and hands the chosen one back as JSON to the calling screen. setupView builds an empty
 * adapter, then an AsyncTask runs the query off the main thread and onPostExecute appends the rows
 * to the adapter. Choosing a row stores it in returnDirections, sets the result, logs and
 * finishes. Back also sets RESULT_OK, with the JSON extra only if a row was chosen. The title
 * width for the rows is worked out once, on the first window focus.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ContentsRouteHistoryListAdapter;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.GoogleDirectionsOption;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class ContentsRouteHistoryActivity extends BaseActivity {

    ContentsRouteHistoryListAdapter adapter;
    boolean isTextSizeDecided;
    AppEnvironment mEnv;
    GoogleDirectionsOption returnDirections;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs once, on the first focus when the screen size is known; for example, a width of
        // 1080 px at density 3.0 gives 1080 - (276 + 0.9) = 803.1, cast to 803.
        if (!isTextSizeDecided) {
            // 画面サイズを取得
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            disp.getMetrics(displayMetrics);
            int hW = displayMetrics.widthPixels;
            float space = 92;

            float width = hW - ((getResources().getDisplayMetrics().density * space) + 0.9f);
            adapter.setViewTitleWidth((int) width);
            // The refresh makes rows already shown re-lay out with the new width.
            adapter.notifyDataSetChanged();

            isTextSizeDecided = true;
        }

    }

    @Override
    @SuppressLint("NewApi")
	protected void setupView() {
        super.setupView();

        // 画面表示
        setContentView(R.layout.activity_contentsroutehistory);

        mEnv = new AppEnvironment(this);

        setupUIElements();

        // Reset after the UI is built so the next focus change computes the width.
        isTextSizeDecided = false;

        AsyncTask<String, Void, ArrayList<GoogleDirectionsOption>> task = new AsyncTask<String, Void, ArrayList<GoogleDirectionsOption>>() {
            @Override
            protected ArrayList<GoogleDirectionsOption> doInBackground(String... sql) {
                // sql[0] is the single SQL string passed to execute below.
                return search(sql[0]);
            }

            @Override
            protected void onPostExecute(ArrayList<GoogleDirectionsOption> dataList) {
                showSearchResult(dataList);
            }
        };
        // From Honeycomb on, the task goes to the thread pool so it is not queued behind other
        // AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createSearchSql());
        else
            task.execute(createSearchSql());
    }

    protected void setupUIElements() {
        // リスト表示
        ListView listView = (ListView) findViewById(R.id.routeHistoryListListView);
        adapter = new ContentsRouteHistoryListAdapter(getApplicationContext(), mEnv, new ArrayList<GoogleDirectionsOption>());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                onItemClickEvent(adapterview, view, i, l);
            }
        });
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
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The result is set on every back key event, before default handling closes the screen.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // 経路設定画面に返却される
            setResultJSONString();
        }
        return super.dispatchKeyEvent(event);
    }

    // キャンセルした時も結果を返却できるように
    protected void setResultJSONString() {
        // RESULT_OK is returned even when nothing was chosen, so the caller must check whether the
        // JSON extra is present.
        Intent data = new Intent(this, ContentsRouteActivity.class);

        if (returnDirections != null) {
            String resultString = returnDirections.toJSONString();
            data.putExtra("extraRouteJSONdirection", resultString);
        }
        setResult(RESULT_OK, data);
    }

    protected void onItemClickEvent(AdapterView<?> adapterview, View v, int position, long id) {
        // The chosen route is kept in the field so that setResultJSONString, also used on back,
        // can include it.
        returnDirections = (GoogleDirectionsOption) adapterview.getAdapter().getItem(position);

        setResultJSONString();

        // ログ出力
        HashMap<String, String> optionParamMap = new HashMap<String, String>();
        // Destination fields go into SPOT_ID and CONTENT_NAME, origin fields into the remarks
        // entries.
        optionParamMap.put("SPOT_ID", AppLogger.getInstance(this).getSpotIDForLog(returnDirections.getDestinationSpotID()));
        optionParamMap.put("CONTENT_NAME", returnDirections.getDestinationTitle());
        optionParamMap.put("REMARKS_CODE", AppLogger.getInstance(this).getSpotIDForLog(returnDirections.getOriginSpotID()));
        optionParamMap.put("REMARKS_INFO", returnDirections.getOriginTitle());
        AppLogger.getInstance(this).log(getFunctionID(), this.getScreenID(), 32, 1, getDataType(), this.getScreenID(), null, optionParamMap);

        saveThisLogInfoBackward();

        finish();
    }

    public void onScrollEvent(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ContentsRouteHistoryListAdapter adpter = (ContentsRouteHistoryListAdapter) view.getAdapter();
        adpter.setPosition(firstVisibleItem, visibleItemCount);
    }

    public void onScrollStateChangedEvent(AbsListView view, int scrollState) {
        ContentsRouteHistoryListAdapter adpter = (ContentsRouteHistoryListAdapter) view.getAdapter();
        adpter.setScrollState(scrollState);
    }

    private String createSearchSql() {
        int limitNum = AppSettingUtil.getSaveHistoryNum(this);
        // The limit is an int from the settings, so the SQL holds no user text; only foot_print
        // rows of type 3 are read, newest first.
        String s = " LIMIT " + limitNum;
        String sql = "SELECT " +
                "directions_option_string" + " " +
                " FROM " + "foot_print" +
                " " +
                " WHERE " + "foot_print_type" + " = " + 3 +
                " ORDER BY " + "created" + " DESC " +
                s;

        return sql;
    }

    protected ArrayList<GoogleDirectionsOption> search(String sql) {
        Cursor cr = DatabaseUtil.getDataBase(mEnv).rawQuery(sql, null);

        // On an empty result moveToFirst is false and an empty list is returned.
        boolean isRecordExists = cr.moveToFirst();
        ArrayList<GoogleDirectionsOption> dataList = new ArrayList<GoogleDirectionsOption>();

        while (isRecordExists) {
            int c = 0;
            // directions_option_stringの取得
            String s = cr.getString(c++);
            // Each row's single column is a saved route string, rebuilt into a
            // GoogleDirectionsOption.
            GoogleDirectionsOption data = new GoogleDirectionsOption(s);
            dataList.add(data);

            isRecordExists = cr.moveToNext();
        }
        cr.close();
        return dataList;
    }

    private void showSearchResult(ArrayList<GoogleDirectionsOption> dataList) {

        // Rows are appended to whatever the adapter already holds, and setSelection(0) brings the
        // newest one into view.
        for (int i = 0; i < dataList.size(); i++) {
            adapter.add(dataList.get(i));
        }

        if (adapter.getCount() > 0) {
            ListView listView = (ListView) findViewById(R.id.routeHistoryListListView);
            listView.setSelection(0);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public int getFunctionID() {
        // These fixed codes are passed as function, screen and data type to the log call in
        // onItemClickEvent.
        return 3;
    }

    @Override
    public int getScreenID() {
        return 12;
    }

    @Override
    public int getDataType() {
        return 2;
    }

}
