/*
 * Restarts the app's background services and reschedules its data updates after device boot, after
 * a fresh install of the Google Play services package, or after an update of that package or of
 * this app. Each case only sets one flag, and a single block at the end runs
 * ServiceUtil.checkAllService and both StartupActivity scheduling methods. Because of this, a
 * broadcast that matches several cases still restarts only once.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import jp.co.norvemex.j2g.omotenashiIoT.util.AbstractBroadcastReceiver;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServiceUtil;

public class BootCompletedReceiver extends AbstractBroadcastReceiver {

	/**
	* {@inheritDoc}
	*/
	@Override
	public void onReceive(Context context, Intent intent) {


		boolean isRestertService = false;

		LogEx.d("BootCompletedReceiver:incoming.:action:"+intent.getAction()+"");


		//
		// ①端末起動時にサービス起動処理開始
		//
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			LogEx.d("BootCompletedReceiver:ACTION_BOOT_COMPLETED");
			isRestertService = true;
		}


		//
		// ②googleplayサービスのインストールチェック
		//
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())  &&  
			!intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
			int uid = intent.getExtras().getInt(Intent.EXTRA_UID);
			// A UID can map to several package names, so the list is searched rather than compared
			// to one name.
			String[] packages = context.getPackageManager().getPackagesForUid(uid);			
			if (Arrays.asList(packages).contains("com.google.android.gms")) {
				LogEx.d("BootCompletedReceiver:com.google.android.gms:インストール");
				isRestertService = true;
			}
		}



		//
		// ③アプリのアップデートされたときに動作
		//
		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())  &&  
				!intent.getExtras().getBoolean(Intent.EXTRA_DATA_REMOVED)  &&
				intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
			int uid = intent.getExtras().getInt(Intent.EXTRA_UID);
			String[] packages = context.getPackageManager().getPackagesForUid(uid);			
			if (Arrays.asList(packages).contains("com.google.android.gms")) {
				LogEx.d("BootCompletedReceiver:com.google.android.gms:更新");
				isRestertService = true;
			}
			// This app's own update also counts, so services come back after it has been
			// reinstalled.
			if (Arrays.asList(packages).contains(context.getPackageName())) {
				LogEx.d("BootCompletedReceiver:"+context.getPackageName()+":更新");
				isRestertService = true;
			}
		}
		
		// パッケージ置き換え時（上記PACKAGE_REMOVEDの後に起こる）
		if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			if (intent.getExtras().getBoolean(Intent.EXTRA_REPLACING)) {
				int uid = intent.getExtras().getInt(Intent.EXTRA_UID);
				String[] packages = context.getPackageManager().getPackagesForUid(uid);			
				if (Arrays.asList(packages).contains("com.google.android.gms")) {
					LogEx.d("BootCompletedReceiver:com.google.android.gms:更新");
					isRestertService = true;
				}
				if (Arrays.asList(packages).contains(context.getPackageName())) {
					LogEx.d("BootCompletedReceiver:"+context.getPackageName()+":更新");
					isRestertService = true;
				}
			}
		}



		//
		// 上記いずれかに該当した場合にサービスを再起動
		//
		if (isRestertService) {
			LogEx.d("BootCompletedReceiver:ServiceRestart.");
			ServiceUtil.checkAllService(context);
			StartupActivity.scheduleDataUpdate(context);
			StartupActivity.scheduleDaliyDataUpdate(context);
		}

	}



}
