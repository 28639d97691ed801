/*
 * Composes and posts a tweet through twitter4j, optionally as a reply to a Status passed in the
 * intent. setupView binds the views and fills in the reply prefix, and a text watcher keeps the
 * remaining-character counter and the post button in step with every edit. A click builds a
 * StatusUpdate from the current text and posts it on an AsyncTask behind a modal progress dialog.
 * When the post returns, a toast reports success or failure and the activity finishes either way.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewEnabledUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.twitter.TwitterCreator;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterTweetActivity extends BaseActivity {
	EditText editTextTweet;
	TextView textViewRemainingChars;
	Button buttonExecTweet;
	
	Twitter twitter;
	/**
	 * Set only when the intent carries the reply extra; when non-null, the posted update is
	 * threaded under this tweet's id.
	 */
	Status inReplyToTweet;

	ProgressDialog progressDialog;
	
	@Override
	protected void setupView() {
		super.setupView();
		
		setContentView(R.layout.activity_twitter_tweet);
		
		editTextTweet = (EditText) findViewById(R.id.editTextTweet);
		textViewRemainingChars = (TextView) findViewById(R.id.textViewRemainingChars);
		buttonExecTweet = (Button) findViewById(R.id.buttonExecTweet);
		
		// onTextChanged also fires for the programmatic setText of a reply prefix, so the counter
		// and button track that text too.
		editTextTweet.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateRemainingChars();
				updateButtonEnabled();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		buttonExecTweet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonExecTweet(v);
			}
		});

		// For a reply to screen name "alice", the box starts as "@alice " with the cursor after
		// the trailing space, ready for the user to type.
		if(getIntent().hasExtra("extraReplyToTweet")) {
			inReplyToTweet = (Status) getIntent().getSerializableExtra("extraReplyToTweet");
			// ツイートの先頭に "@user" を付与して、
			editTextTweet.setText("@" + inReplyToTweet.getUser().getScreenName() + " ");
			// カーソルの位置を文末に動かす。
			editTextTweet.setSelection(editTextTweet.getText().length());
		}
		
		// Needed for the plain case: without a reply extra no setText runs, so the watcher never
		// fires and the counter and button would otherwise show their layout defaults.
		updateRemainingChars();
		updateButtonEnabled();
	}
	
	@SuppressLint("NewApi")
	protected void onClickButtonExecTweet(View v) {
		// The client is created on the first click and reused for any later clicks.
		if(twitter == null)
			twitter = TwitterCreator.createTwitter(this);
		
		// The text is read here on the UI thread; the final local lets the anonymous task post it
		// from the background thread.
		final StatusUpdate fUpdate = new StatusUpdate(editTextTweet.getText().toString());
		if(inReplyToTweet != null)
			fUpdate.setInReplyToStatusId(inReplyToTweet.getId());
		
		AsyncTask<Void,Void,Status> task = new AsyncTask<Void, Void, Status>(){
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(TwitterTweetActivity.this);
				progressDialog.setMessage(getString(R.string.twitter_tweet_msg_updating_tweet));
				// Not cancelable, so the user can't dismiss the dialog while the request is
				// running.
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			
			@Override
			protected twitter4j.Status doInBackground(Void... params) {
				// Stays null when updateStatus throws TwitterException, and onPostExecute reports
				// a null result as a failure.
				twitter4j.Status status = null;
				
				try {
					status = twitter.updateStatus(fUpdate);
				} catch (TwitterException e) {
				}
				
				return status;
			}
			
			@Override
			protected void onPostExecute(twitter4j.Status result) {
				super.onPostExecute(result);
				
				// Dismissed only while it is still showing and the activity isn't finishing.
				if(progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				
				if(result != null) {
					Toast.makeText(TwitterTweetActivity.this, getString(R.string.twitter_tweet_msg_update_succeeded), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(TwitterTweetActivity.this, getString(R.string.twitter_tweet_msg_update_failed), Toast.LENGTH_SHORT).show();
				}
				
				// Runs after either toast, so the screen closes whether or not the post succeeded.
				finish();
			}
		};
		
		// From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR runs the task on the
		// parallel pool instead of the default serial executor; older releases only have execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		} else {
			task.execute((Void) null);
		}

	}
	
	protected void updateRemainingChars() {
		int maxChars = getResources().getInteger(R.integer.twitter_tweet_character_limit);
		// The result can go negative: with a limit of 140 and 150 typed characters the counter
		// shows -10.
		int remainingChars = maxChars - editTextTweet.getText().length();
		textViewRemainingChars.setText(Integer.toString(remainingChars));
	}
	
	protected void updateButtonEnabled() {
		// The button is enabled as soon as there is at least one character.
		boolean enabled = (editTextTweet.getText().length() > 0);
		ViewEnabledUtil.setViewEnabled(buttonExecTweet, enabled);
	}

}
