/*
 * Runs a Twitter search from an intent query string and shows the results in a list, with a row to
 * load the next page and buttons to retweet, favorite or reply. execSearch runs one search at a
 * time on a background thread. It shares a lazily created client with the retweet and favorite
 * tasks and hands each result to the adapter. Tapping a tweet opens its permalink in
 * WebViewerActivity, while tapping the row past the last tweet fetches the next page. Logging uses
 * the intent's parameter map with COURSE_ID removed.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.twitter.TwitterCreator;
import jp.co.norvemex.j2g.omotenashiIoT.util.twitter.TwitterQueryResultListAdapter;

import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterSearchTimelineActivity extends BaseActivity implements TwitterQueryResultListAdapter.ListButtonHandlers {
	
	ListView listViewContent;
	
	/**
	 * True while a search task runs; it is cleared in onPostExecute on the main thread, so clicks
	 * and new searches wait for it.
	 */
	boolean isSearching;
	
	TwitterQueryResultListAdapter adapter;
	
	Twitter twitter;

	HashMap<String, String> mapLogParam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Null when the intent has no such extra; the log maps returned below are then null too.
		mapLogParam = (HashMap<String, String>)intent.getSerializableExtra("extraAppLogOptionParamMap");
		if (mapLogParam != null) {
			// The same trimmed map is returned by both log map getters and saved by
			// saveThisLogInfoBackward.
			mapLogParam.remove("COURSE_ID");
		}
	}

	
	@Override
	protected void setupView() {
		super.setupView();
		
		setContentView(R.layout.activity_twitter_search_timeline);
		
		listViewContent = (ListView)findViewById(R.id.listViewContent);
		
		// Starts with no query result; item clicks do nothing until the first search succeeds.
		adapter = new TwitterQueryResultListAdapter(this, null, this);
		listViewContent.setAdapter(adapter);
		
		listViewContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter.getQueryResult() != null && !isSearching) {
					// Positions past the tweet count are the adapter's extra row, which asks for
					// the next page; its text shows the loading message until the adapter
					// refreshes.
					if (position >= adapter.getTweetCount()) {
						TextView textView = (TextView)view.findViewById(R.id.textViewEmptyMessage);
						textView.setText(R.string.twitter_loading);
							
						Query nextQuery = adapter.getQueryResult().nextQuery();
						execSearch(nextQuery);
					} else {
						String permalink = adapter.getTweetPermalink(position);
						
						Intent intent = new Intent(TwitterSearchTimelineActivity.this, WebViewerActivity.class);
						intent.setData(Uri.parse(permalink));
						startActivity(intent);
					}
				}
			}
		});
		
		Intent intent = getIntent();
		String queryString = intent.getStringExtra("extraTwitterSearchQuery");
		Query query = new Query(queryString);
		execSearch(query);
	}
	
	@SuppressLint("NewApi")
	protected void execSearch(final Query query) {
		if (!isSearching) {
			isSearching = true;
			// The client is created on the first search and reused by later searches, retweets and
			// favorites.
			if (twitter == null) {
				twitter = TwitterCreator.createTwitter(TwitterSearchTimelineActivity.this);
			}
			
			AsyncTask<Void, Void, QueryResult> task = new AsyncTask<Void, Void, QueryResult>() {

				@Override
				protected QueryResult doInBackground(Void... params) {
					QueryResult result = null;
					try {
						// A TwitterException leaves result null, which onPostExecute shows as a
						// failure toast.
						result = twitter.search(query);
					} catch (TwitterException e) {
					}
					
					return result;
				}
				
				@Override
				protected void onPostExecute(QueryResult result) {
					super.onPostExecute(result);
					if (result != null) {
						adapter.setQueryResult(result);
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(TwitterSearchTimelineActivity.this, 
								getString(R.string.twitter_search_msg_failed), 
								Toast.LENGTH_SHORT).show();
					}
					// Cleared after either outcome, so a failed search can be retried.
					isSearching = false;
				}
			};
			
			// From Honeycomb on, AsyncTask.execute runs tasks one after another on one thread; the
			// thread pool lets this task run beside the retweet and favorite tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
			} else {
				task.execute((Void)null);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClickButtonRetweet(View v, int position) {
		LogEx.d("onClickButtonRetweet: " + position);
		final twitter4j.Status tweet = adapter.getTweet(position);
		
		AsyncTask<Void, Void, twitter4j.Status> task = new AsyncTask<Void, Void, twitter4j.Status>() {

			@Override
			protected twitter4j.Status doInBackground(Void... params) {
				twitter4j.Status retweet = null;
				try {
					// Uses the client from execSearch. A failure returns null and shows no
					// message.
					retweet = twitter.retweetStatus(tweet.getId());
				} catch (TwitterException e) {
				}
				
				return retweet;
			}
			
			@Override
			protected void onPostExecute(twitter4j.Status retweet) {
				super.onPostExecute(retweet);
				
				if (retweet != null) {
					Toast.makeText(TwitterSearchTimelineActivity.this, 
							getString(R.string.twitter_retweet_msg_succeeded), 
							Toast.LENGTH_SHORT).show();
				}
				
				// Refreshes the list whether or not the retweet succeeded.
				adapter.notifyDataSetChanged();
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		} else {
			task.execute((Void)null);
		}
	}

	@Override
	public void onClickButtonReply(View v, int position) {
		LogEx.d("onClickButtonReply: " + position);
		
		twitter4j.Status tweet = adapter.getTweet(position);
		
		Intent intent = new Intent(this, TwitterTweetActivity.class);
		// Passes the tweet object itself to TwitterTweetActivity as the reply target.
		intent.putExtra("extraReplyToTweet", tweet);
		startActivity(intent);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClickButtonFavorite(View v, int position) {
		LogEx.d("onClickButtonFavorite: " + position);
		final twitter4j.Status tweet = adapter.getTweet(position);
		
		AsyncTask<Void, Void, twitter4j.Status> task = new AsyncTask<Void, Void, twitter4j.Status>() {

			@Override
			protected twitter4j.Status doInBackground(Void... params) {
				twitter4j.Status favorite = null;
				try {
					// As with retweets, a failure is silent and only a success shows a toast.
					favorite = twitter.createFavorite(tweet.getId());
				} catch (TwitterException e) {
				}
				
				return favorite;
			}
			
			@Override
			protected void onPostExecute(twitter4j.Status favorite) {
				super.onPostExecute(favorite);
				
				if (favorite != null) {
					Toast.makeText(TwitterSearchTimelineActivity.this, 
							getString(R.string.twitter_favorite_msg_succeeded), 
							Toast.LENGTH_SHORT).show();
				}
				
				adapter.notifyDataSetChanged();
			}
		};
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		} else {
			task.execute((Void)null);
		}
	}
	

	/**
	 * Fixed logging codes for this screen, also saved by saveThisLogInfoBackward.
	 */
	@Override
	public int getFunctionID() {
		return 2;
	}

	@Override
	public int getScreenID() {
		return 39;
	}

	@Override
	public int getDataType() {
		return 1;
	}



	@Override
	public Map<String, String> getLogOpenMap() {
		return this.mapLogParam;
	}

	@Override
	public void saveThisLogInfoBackward() {
		// 画面Open時の情報を保持する
		AppLogger.getInstance(this).setPrevInfo(
				getFunctionID(), getScreenID(), getDataType(), mapLogParam);
	}

	@Override
	public Map<String, String> getLogBackButtonPressedMap() {
		return this.mapLogParam;
	}

}
