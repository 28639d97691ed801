/*
 * Shows the items of the RSS feed whose URL arrives as the intent data; the topic ID and name
 * extras are used only for logging. When online, setupView builds an RSSListArrayAdapter from the
 * URL, the window width and this activity as the fetch-finished handler, then starts fetchRSS. The
 * parser later calls onRSSFetchFinished, which sets the channel title on success and in every case
 * hides the progress bar and refreshes the list. Tapping a row opens its link in
 * WebViewerActivity. When offline, only the connection error dialog is shown.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.WindowSizeUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.rss.RSSListArrayAdapter;
import jp.co.norvemex.j2g.omotenashiIoT.util.rss.RSSParser;

public class RSSListActivity extends BaseActivity implements RSSParser.OnRSSFetchFinishedHandler {

	TextView textViewTitle;
	ListView listViewContent;
	RSSListArrayAdapter arrayAdapter;
	ViewGroup viewErrorDialogContainer;

	String topicID;
	String topicName;
	String rssURL;

	ProgressBar rssListProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// These extras feed getLogOpenMap; a missing extra leaves the field null, which HashMap
		// accepts as a value.
		topicID = intent.getStringExtra("extraTopicID");
		topicName = intent.getStringExtra("extraTopicName");
	}

	@Override
	protected void setupView() {

		super.setupView();
		setContentView(R.layout.activity_rss_list);

		textViewTitle = (TextView)findViewById(R.id.textViewTitle);
		listViewContent = (ListView)findViewById(R.id.listViewContent);
		viewErrorDialogContainer = (ViewGroup)findViewById(R.id.viewErrorDialogContainer);
		rssListProgressBar = (ProgressBar)findViewById(R.id.rssListProgressBar);

		textViewTitle.setHorizontallyScrolling(true);
		textViewTitle.setEllipsize(TextUtils.TruncateAt.END);



		// When offline, no adapter or fetch is created, so onRSSFetchFinished is not reached and
		// arrayAdapter stays null.
		if(!Connectivity.isOnline(this)) {

			rssListProgressBar.setVisibility(View.GONE);
			ErrorDialogUtil.showInternetConnectionError(this, viewErrorDialogContainer, null);

		}
		else {

			rssListProgressBar.setVisibility(View.VISIBLE);

			Intent intent = getIntent();
			if(intent.getData() != null) {

				rssURL = intent.getDataString();
				arrayAdapter = new RSSListArrayAdapter(RSSListActivity.this, rssURL, WindowSizeUtil.getWindowWidth(RSSListActivity.this), this);
				listViewContent.setAdapter(arrayAdapter);
				listViewContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

						// position is used directly as an index into the parser's item list, so
						// the rows must stay in that list's order.
						RSSParser.RSSItem rssItem = arrayAdapter.getRSSParser().getArrayRSSItem().get(position);

						Intent i = new Intent(RSSListActivity.this, WebViewerActivity.class);
						i.setData(Uri.parse(rssItem.link));
						i.putExtra("extraScreenID", -1);
						i.putExtra("extraDataType", 0);
						i.putExtra("extraIsLogBrowserOperation", true);
						startActivity(i);

					}
				});

				// The fetch starts only after the adapter and click listener are in place, because
				// its completion callback refreshes arrayAdapter.
				arrayAdapter.getRSSParser().fetchRSS();
			}
		}

	}

	@Override
	public void onRSSFetchFinished(Exception exception, RSSParser rssParser) {

		// On failure the title keeps its layout text, but the progress bar is still hidden and the
		// list is refreshed with whatever items the parser holds.
		if(exception == null) {
	        textViewTitle.setText(rssParser.getChannelTitle());

		}

		rssListProgressBar.setVisibility(View.GONE);
		arrayAdapter.notifyDataSetChanged();
	}

	@Override
	public void adjustViewScale(View rootView) {

		// The error dialog container is handed to setViewChildScalableFalse before the base class
		// scales the root view.
		ViewScaleUtil.getInstance(this).setViewChildScalableFalse(viewErrorDialogContainer);
		super.adjustViewScale(rootView);
	}


	@Override
	public int getFunctionID() {
		return 10;
	}

	@Override
	public int getScreenID() {
		return 41;
	}

	@Override
	public int getDataType() {
		return 5;
	}

	@Override
	public void saveThisLogInfoForward() {
		// ログ遷移情報をここで保存
		AppLogger.getInstance(this).setPrevInfo(getFunctionID(), getScreenID(), getDataType(), getLogOpenMap());
	}

	@Override
	public void saveThisLogInfoBackward() {
		saveThisLogInfoForward();
	}

	/**
	 * Builds a new map on each call from the topic name and ID. The same map serves the open log,
	 * the back-button log and the saved previous info in both directions.
	 */
	@Override
	public Map<String, String> getLogOpenMap() {
		Map<String, String> resultMap = new HashMap<String, String>();

		resultMap.put("CONTENT_NAME", topicName);
		resultMap.put("REMARKS_CODE", topicID);

		return resultMap;
	}

	@Override
	public int getActionIDForBackButtonPressed() {
		return 89;
	}

	@Override
	public int getLogTypeForBackButtonPressed() {
		return 1;
	}

	@Override
	public Map<String, String> getLogBackButtonPressedMap() {
		return getLogOpenMap();
	}
}
