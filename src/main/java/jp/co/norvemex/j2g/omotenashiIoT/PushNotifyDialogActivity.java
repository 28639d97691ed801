/*
 * Turns a received push notification into navigation to the screen it names. The static setters
 * fill the alert, message, screen, ID and foreground fields, and onCreate reads them to build
 * nextIntent, checking through DatabaseUtil that the named category, spot or course exists and
 * otherwise falling back to a list or the top screen. In the foreground a dialog asks first: OK
 * navigates and cancel just closes. In the background the message is stored on ApplicationShare,
 * and the destination is either started at once or left on ApplicationShare for later.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

/**
 * PUSHメッセージを受信した時のActivity
 */
public class PushNotifyDialogActivity extends BaseActivity {

	/** ExtraアイテムID */
	String extraItemId;


	//Push通知受信時情報
	/** Foreground判定フラグ */
	static boolean mForegroundFlg;
	/** アラート */
	static String mAlert;
	/** メッセージ */
	static String mMsg;
	/** 画面種別 */
	static String mScreen;
	/** カテゴリ/スポット/コースID */
	static String mKbn;
	/** 実行するIntent */
	Intent nextIntent;
	/** 現在のIntent */
	Intent currentIntent;
	/** ログ送信用の遷移先画面ID */
	int screenId;

	/**
	 * onCreate
	 *
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentIntent = getIntent();
		LogEx.d("PushNotifyDialogActivity:in comming!");
		LogEx.d("PushNotifyDialogActivity:"+mAlert);
		LogEx.d("PushNotifyDialogActivity:"+mMsg);
		LogEx.d("PushNotifyDialogActivity:"+mScreen);
		LogEx.d("PushNotifyDialogActivity:"+mKbn);

		// Default log screen ID. Every branch below assigns its own value before it is used, and
		// the top-screen fallbacks keep this one.
		this.screenId = 6;

		// Clears any intent and top flag left by an earlier push. Only the TopActivity fallbacks
		// set mTopFlg back to true.
		ApplicationShare as = (ApplicationShare) this.getApplication();
		as.setIntent(null);
		as.mTopFlg=false;

		// A null or unrecognised mScreen value ends in the TopActivity fallback at the bottom of
		// this chain.
		if(mScreen != null) {
			if (mScreen.equals("list")) {
				//コンテンツ一覧
				nextIntent = new Intent(this, ContentsListActivity.class);
				//カテゴリIDがあるか
				if (mKbn.length() > 0) {
					LogEx.d("DatabaseUtil.existSpot:" + mKbn);
					// The category URI is attached only when the category exists locally.
					// Otherwise the list opens without data and is logged with a different screen
					// ID.
					if (DatabaseUtil.existCategory(new AppEnvironment(getBaseContext()), mKbn)) {
						nextIntent.setData(createUri(mKbn, "category"));
						screenId = 9;
					}else{
						screenId = 7;
					}
				}else{
					screenId = 7;
				}
			} else if (mScreen.equals("recommended")) {
				//おすすめスポット
				nextIntent = new Intent(this, ContentsListActivity.class);
				//おすすめIDがあるか
				if (mKbn.length() > 0) {
					// An unknown recommendation ID still attaches a recommendation URI, with an
					// empty ID segment. An empty mKbn attaches no data at all.
					if (DatabaseUtil.existCategory(new AppEnvironment(getBaseContext()), mKbn)) {
						nextIntent.setData(createUri(mKbn, "recommended"));
					} else {
						nextIntent.setData(createUri("", "recommended"));
					}
				}
				screenId = 8;
			} else if (mScreen.equals("spot")) {
				//ピックアップスポット
				if (mKbn.length() > 0) {
					//スポットIDが存在するか
					if (DatabaseUtil.existSpot(new AppEnvironment(getBaseContext()), mKbn)) {
						nextIntent = new Intent(this, ContentsDetailActivity.class);
						nextIntent.putExtra("extraContentsItemId",mKbn);
						screenId = 10;
					}else{
						nextIntent = new Intent(this, TopActivity.class);
						as.mTopFlg = true;
						screenId = 6;
					}
				} else {
					nextIntent = new Intent(this, TopActivity.class);
					as.mTopFlg = true;
					screenId = 6;
				}
			} else if (mScreen.equals("map")) {
				//付近の施設（MAP）
				nextIntent = new Intent(this, ContentsMapActivity.class);
				//カテゴリーが存在するか
				if (DatabaseUtil.existCategory(new AppEnvironment(getBaseContext()), mKbn)) {
					nextIntent.setData(createUri(mKbn, "category"));
					screenId = 14;
				}else{
					screenId = 13;
				}
			} else if (mScreen.equals("model")) {
				//モデルコース
				if (mKbn.length() > 0) {
					//コースIDが存在するか
					String coursename = DatabaseUtil.getCourseTitle(new AppEnvironment(getBaseContext()),mKbn);
					// A course counts as existing only when its title is non-null and non-empty.
					// The same title is then passed on as extraTitle.
					if(coursename != null && coursename.length() > 0){
						nextIntent = new Intent(this, ModelCourseDetailActivity.class);
						nextIntent.putExtra("extraContentsIsStampRally", false);
						nextIntent.putExtra("extraTitle",coursename);
						nextIntent.putExtra("extraContentsItemId",mKbn);
						screenId = 20;
					}else{
						nextIntent = new Intent(this, ModelCourseListActivity.class);
						nextIntent.putExtra("extraContentsIsStampRally", false);
						screenId = 19;
					}
				} else {
					nextIntent = new Intent(this, ModelCourseListActivity.class);
					nextIntent.putExtra("extraContentsIsStampRally", false);
					screenId = 19;
				}
			} else if (mScreen.equals("stamp")) {
				//スタンプラリーコース
				if (mKbn.length() > 0) {
					//コースIDが存在するか
					String coursename = DatabaseUtil.getCourseTitle(new AppEnvironment(getBaseContext()),mKbn);
					if(coursename != null && coursename.length() > 0){
						nextIntent = new Intent(this, ModelCourseDetailActivity.class);
						// Same lookup as the model branch but with the stamp-rally flag true. Its
						// list fallback also passes extraModelCourseList 2.
						nextIntent.putExtra("extraContentsIsStampRally", true);
						nextIntent.putExtra("extraTitle",coursename);
						nextIntent.putExtra("extraContentsItemId",mKbn);
						screenId = 46;
					}else{
						nextIntent = new Intent(this, ModelCourseListActivity.class);
						nextIntent.putExtra("extraContentsIsStampRally", true);
						nextIntent.putExtra("extraModelCourseList", 2);
						screenId = 45;
					}
				} else {
					nextIntent = new Intent(this, ModelCourseListActivity.class);
					nextIntent.putExtra("extraContentsIsStampRally", true);
					nextIntent.putExtra("extraModelCourseList", 2);
					screenId = 45;
				}
			} else {
				nextIntent = new Intent(this, TopActivity.class);
				as.mTopFlg = true;
				screenId = 6;
			}
		}else{
			nextIntent = new Intent(this, TopActivity.class);
			as.mTopFlg = true;
			screenId = 6;
		}

		// Set on whichever destination was chosen, since each path above leaves nextIntent
		// non-null.
		nextIntent.putExtra("extraIsStartupViaNotification", false);

		if(mForegroundFlg) {
			// アプリ起動中にPush通知を受け取った場合、ダイアログを表示する
			as.setPushMessage("");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AppLogger.getInstance(this).log(90, 81, 1, 2, 9, null, 81, null);
			// Prefers the message body. A null or empty message falls back to the alert text.
			if (mMsg != null && mMsg.length() > 0) {
				builder.setMessage(mMsg);
			} else {
				builder.setMessage(mAlert);
			}
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Closes the dialog without starting nextIntent, then sends the same two log
					// entries as onBackPressed.
					dialog.cancel();
					AppLogger.getInstance(PushNotifyDialogActivity.this).log(90, 81, 521, 1, 9, null, null, null);
					AppLogger.getInstance(PushNotifyDialogActivity.this).log(90, 81, 2, 2, 9, 81, screenId, null);

					finish();
				}
			});
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Navigation happens only on OK, using the intent built above.
					PushNotifyDialogActivity.this.startActivity(nextIntent);

					AppLogger.getInstance(PushNotifyDialogActivity.this).log(90, 81, 520, 1, 9, null, null, null);
					AppLogger.getInstance(PushNotifyDialogActivity.this).log(90, 81, 2, 2, 9, 81, screenId, null);

					finish();
				}
			});

			AlertDialog messageDialog = builder.create();
			// Closes the activity whenever the dialog is cancelled, so no blank activity is left
			// behind it.
			messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			// A tap outside does not dismiss the dialog, so the user has to press one of the two
			// buttons.
			messageDialog.setCanceledOnTouchOutside(false);
			messageDialog.show();
		}else{
			// バックグラウンドでのPush通知受け取りは直接遷移とする
			LogEx.d("PushNotifyDialogActivity:フォアグラウンドではない");
			// Stored so a later screen can show it. An empty string replaces any earlier message.
			if(mMsg != null && mMsg.length() > 0) {
				as.setPushMessage(mMsg);
			}else{
				as.setPushMessage("");
			}
			//他のActivityが存在する場合は直接遷移し、
			//そうでなければ遷移先のIntentを保持しておく
			if(BaseActivity.baseActivityInstansNum > 1){
				// The intent is started directly only when the BaseActivity count is above one.
				// Otherwise it is kept on ApplicationShare, and the activity finishes in both
				// cases.
				startActivity(nextIntent);
			}else {
				as.setIntent(nextIntent);
			}
			finish();
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {

		// Sends the same two log entries as the cancel button.
		super.onBackPressed();
		//キャンセル時と同じログを送信
		AppLogger.getInstance(this).log(90,81,521,1,9,null,null,null);
		AppLogger.getInstance(this).log(90,81,2,2,9,81,screenId,null);

	}

	//URL作成
	public Uri createUri(String kbn,String screen){
		Uri rtnUri;
		if(screen.equals("category")){
			rtnUri = Uri.parse("ogapp://category/"+kbn);
		}else{
			rtnUri = Uri.parse("ogapp://recommendation/"+kbn);
		}
		return rtnUri;
	}

	//Public Set Method
	public static void setForegroundFlg(boolean foregroundFlg) {
		// These static values persist across instances and are what the next onCreate reads, until
		// a setter overwrites them.
		PushNotifyDialogActivity.mForegroundFlg = foregroundFlg;
	}

	public static void setAlert(String mAlert) {
		PushNotifyDialogActivity.mAlert = mAlert;
	}

	public static void setMsg(String mMsg) {
		PushNotifyDialogActivity.mMsg = mMsg;
	}

	public static void setScreen(String mScreen) {
		PushNotifyDialogActivity.mScreen = mScreen;
	}

	public static void setKbn(String mKbn) {
		PushNotifyDialogActivity.mKbn = mKbn;
	}
}
