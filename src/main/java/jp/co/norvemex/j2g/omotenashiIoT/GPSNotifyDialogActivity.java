/*
 * Acts as a pass-through started with an item ID whose first letter picks the message kind and
 * whose remainder is the content ID. If the app is in the foreground, it first asks the user in a
 * dialog, titled with the spot name read from the spot table or, failing that, from
 * api_searchable. Otherwise it opens ContentsDetailActivity at once. The fields hold the intents
 * and the ID shared between onCreate and the dialog listeners.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import jp.co.norvemex.j2g.omotenashiIoT.util.ActivityTaskStackUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadJsonData;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.SeasonsInfoGetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.SpotDetailData;

import org.json.JSONObject;

public class GPSNotifyDialogActivity extends Activity {

	//BaseActivityを継承しない独自のクラスになります。
	//ユーザ操作ではないので画面遷移ログを作りません→functionId/screenIdをセットしないくてよい

	Intent nextIntent;
	Intent currentIntent;
	String extraItemId;
	boolean isStartActivityAlreadyCalled;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentIntent = getIntent();
		LogEx.d("GPSNotifyDialogActivity:in comming!");
		
		nextIntent = new Intent(this, ContentsDetailActivity.class);
		// setFlags replaces any existing flags. The detail screen is kept out of the recent-apps
		// list and is told it was started from a notification.
		nextIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		nextIntent.putExtra("extraIsStartupViaNotification", true);
		extraItemId = currentIntent.getStringExtra("extraContentsItemId");
		// For example, extraContentsItemId m1234 passes 1234 to the detail screen, and its m
		// prefix picks the message below.
		nextIntent.putExtra("extraContentsItemId", extraItemId.substring(1));

		//アプリが実行中か確認
		if (ActivityTaskStackUtil.isAppForeground(this)) {
			//ダイアログ出す
			AlertDialog.Builder builder = new AlertDialog.Builder(GPSNotifyDialogActivity.this);
			String spotName = "";
			String gpsMessage = "";
			String dbSqlStr = "SELECT spotname,gpsmessage FROM spot " + "WHERE itemid=? ";
			SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(GPSNotifyDialogActivity.this));
			// The spot name and GPS message stay empty strings when neither table has the ID.
			Cursor cr = db.rawQuery(dbSqlStr, new String[] { extraItemId.substring(1) });
			if (cr.getCount() != 0) {
				cr.moveToFirst();
				spotName = cr.getString(0);
				gpsMessage = cr.getString(1);
			} else {
				String dbSqlStr2 = "SELECT title FROM api_searchable " + "WHERE itemid=? ";
				cr = db.rawQuery(dbSqlStr2, new String[] { extraItemId.substring(1) });
				if (cr.getCount() != 0) {
					cr.moveToFirst();
					spotName = cr.getString(0);
				}
			}
			cr.close();
			// Prefix m shows the GPS message, or the spot name when that message is empty; f uses
			// the favorites message with only the spot name; any other prefix shows a fixed
			// message.
			if(extraItemId.substring(0, 1).equals("m")) {
				builder.setTitle(spotName);
				// メッセージメインの表示
				// 詳細について聞きたい場合、コンテンツ詳細へ飛ぶ。
				if (gpsMessage.length() == 0) gpsMessage = spotName;
				builder.setMessage(getResources().
						getString(R.string.gpsnotify_spotinfo_detail_dialog_message,
						getResources().getString(R.string.menu6),
						spotName,
						gpsMessage
						));
			} else if(extraItemId.substring(0, 1).equals("f")) {
				builder.setTitle(spotName);
				// お気に入りからDLのメッセージ
				// 詳細について聞きたい場合、コンテンツ詳細へ飛ぶ。
				builder.setMessage(getResources().
						getString(R.string.favorites_spotinfo_detail_dialog_message,
								getResources().getString(R.string.menu6),
								spotName
								));
			} else {
				builder.setTitle(spotName);
				// コンテンツ詳細へいくことだけを示す。
				if (gpsMessage.length() == 0);
				builder.setMessage(getResources().getString(R.string.gpsnotify_spotinfo_only_detail_dialog_message));
			}
			
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					GPSNotifyDialogActivity.this.finish();
				}
			});
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					String searchType = currentIntent.getStringExtra("extraContentsSearchType");

					// The Integer unboxes for the comparison with 6. For this search type, the
					// detail data is downloaded first, and the activity finishes only in the
					// callback after the detail screen starts. The type is forwarded as an int
					// extra.
					if (searchType != null && Integer.valueOf(searchType) == 6){
						AppEnvironment mEnv = new AppEnvironment(getApplicationContext());
						String url = SeasonsInfoGetUtil.getInstance(getApplicationContext())
								.createSeasonsInfoSpotDetailUrl(
										mEnv.getLangCode(),
										currentIntent.getStringExtra("extraContentsSeqId"));

						AsyncDownloadJsonData SeasonsInfoSearchData = new AsyncDownloadJsonData(getApplicationContext());
						SeasonsInfoSearchData.setOnCallBack(new AsyncDownloadJsonData.CallBackTask() {
							public void downloaded (JSONObject resultData){
								SpotDetailData spotDetailData = SeasonsInfoGetUtil.getInstance(getApplicationContext())
										.makeSeasonsInfoSpotData(resultData);

								nextIntent.putExtra("extraContentsSearchType", Integer.valueOf(searchType));
								nextIntent.putExtra("extraSeasonsInfoList", spotDetailData);
								startActivity(nextIntent);
								finish();
							}
						});

						SeasonsInfoSearchData.executeEx(url);
					} else {
						startActivity(nextIntent);
						finish();
					}
				}
			});
			AlertDialog alert = builder.create();
			// Both the negative button's cancel and a back press reach this listener, so the
			// activity finishes instead of staying open with no dialog.
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					GPSNotifyDialogActivity.this.finish();
				}
			});
			// Taps outside the dialog are ignored, so it closes only through a button or back.
			alert.setCanceledOnTouchOutside(false);
			alert.show();
			
		} else {
			// When the app is not in the foreground, no dialog is shown; the detail screen opens
			// directly and this activity closes.
			startActivity(nextIntent);
			finish();
		}
	}
}
