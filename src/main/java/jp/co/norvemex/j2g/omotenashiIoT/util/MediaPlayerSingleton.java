package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import jp.co.norvemex.j2g.omotenashiIoT.R;

/**
 * 音楽再生処理を行うクラスです<BR>
 * <P>
 * ＜使い方＞<BR>
 * Sington のインスタンスを持っているので、getInstance(Context)メソッドから利用可能です<BR>
 * Singtonのインスタンス取得時に、データーベースから再生する音楽ファイルの情報を取得しています<BR>
 * 音楽再生処理の更新を行いたい場合、getInstance()のパラメーターをtrueで呼び出してください<BR>
 * <P>
 * start()は再生可能な状態の場合のみ再生を開始するように実装しています<BR>
 */
public final class MediaPlayerSingleton extends MediaPlayer {

	/**
	 * 本インスタンスのシングルトンオブジェクトです
	 */
	private static MediaPlayerSingleton singletonInstance;

	/**
	 * 音声再生を行うアクティビティのクラス名です<BR>
	 */
	public static final String PLAY_ACTIVITY =
			"jp.co.norvemex.j2g.omotenashiIoT.SlideshowActivity";

	/**
	 * 音声再生をしている Activity に対して、音声再生の許可状態を設定します<BR>
	 * 該当処理で音楽処理が許可されない状態の場合、#start()の処理をスキップします<BR>
	 */
	private boolean isSoundStartPermission = true;

	/**
	 * スクリーンロック状態を設定します<BR>
	 * 該当処理で音楽処理が許可されない状態の場合、#start()の処理をスキップします<BR>
	 */
	private boolean isScreenLocked = false;

	/**
	 * 再生する音楽ファイル名を保持します<BR>
	 * 再生する音楽ファイルがない場合、本属性をnullに設定します<BR>
	 */
	private String soundFileName;
	private String prevSoundFileName;

	private Context context;

	/**
	 * コンストラクタです<BR>
	 */
	private MediaPlayerSingleton() {
		super();
	}

	/**
	 * Skipped while already playing, while permission or the screen lock forbid it, or when no
	 * file is set; in those cases the call is silently ignored.
	 */
	@Override
	public void start() {

		// 再生していない・音声再生が許可されている・スクリーンロックされていない・再生する音楽ファイルがある場合に再生処理を行う
		if (isPlaying() == false &&
				isSoundStartPermission &&
				isScreenLocked == false &&
				soundFileName != null) {
			super.start();
		}

	}

	/**
	 * 再生する音楽ファイル情報の初期化を行います<BR>
	 */
	public void initiate() {

		// アプリデータベースファイルのファイルパスを取得
		AppEnvironment appEnv = new AppEnvironment(context);

		// データベースファイルが存在しない場合、処理を行わない
		if (new File(appEnv.getDatabaseFilePath()).exists()) {

			// アプリケーションデータベースに接続
			SQLiteDatabase db = DatabaseUtil.getDataBase(appEnv);

			// カーソルを初期化
			Cursor cr = null;

			// Cleared before the query, so a missing row or a SQLiteException leaves null and the
			// reset branch below stops playback.
			soundFileName = null;

			try {

				// 最新の音楽ファイルを一件取得する
				StringBuilder sql = new StringBuilder();
				sql.append("SELECT fileName");
				sql.append(" FROM slideshow_resource");
				sql.append(" WHERE kbn = 1");
				// Newest lastmodified first; only the first row is read, so older kbn = 1 rows are
				// ignored.
				sql.append(" ORDER BY lastmodified desc");

				// SQL を実行
				cr = db.rawQuery(sql.toString(), null);

				// データを操作
				boolean isRecordExists = cr.moveToFirst();

				// データが取得できた場合に再生ファイル名を状態保持します
				if (isRecordExists) {
					soundFileName = cr.getString(0);
				}

			} catch (SQLiteException e) {

				LogEx.d(e.toString());

			} finally {

				// カーソルをクローズ
				if (cr != null) {
					cr.close();
				}
			}

		}

		try {

			// サウンドファイル名が取得できていない場合、プレイヤーをリセットする
			if (soundFileName == null) {

				prevSoundFileName = null;
				// Reset drops the data source; start() is still blocked because soundFileName is
				// null.
				super.reset();

			// 音楽ファイル名が変更されているか、音楽が再生されていない場合
			} else if (soundFileName.equals(prevSoundFileName) == false ||
					super.isPlaying() == false) {

				// Recorded before prepare(); soundFileName stays null until prepare() succeeds, so
				// start() is skipped after a failure and the next call retries.
				prevSoundFileName = soundFileName;
				soundFileName = null;

				// 再生している状態の場合再生を止めて再度実行
				super.reset();

				// 再生ファイル名から再生する音楽ファイルを設定する
				super.setDataSource(context,
						Uri.parse(
								"content://" +
										context.getString(R.string.sound_content_provider_authorities) +
										"/" +
										prevSoundFileName));

				// 再生の準備を行う
				super.prepare();
				soundFileName = prevSoundFileName;

			}

		} catch (IllegalArgumentException e) {
			LogEx.d(e.toString());
		} catch (SecurityException e) {
			LogEx.d(e.toString());
		} catch (IllegalStateException e) {
			LogEx.d(e.toString());
		} catch (IOException e) {
			LogEx.d(e.toString());
		} catch (Exception e) {
			LogEx.d(e.toString());
		}

	}

	/**
	 * 本クラスに実装されたシングルトンインスタンスを取得します<BR>
	 * ※上記のインスタンス取得時に、{@link #initiate()}を自動でコールするので、<BR>
	 * {@link #initiate()}を別でコールする必要は無いです<BR>
	 * @param context 本クラスが参照されるコンテキストクラスを指定します<BR>
	 * @return 本クラスのシングルトンインスタンスです<BR>
	 */
	public static MediaPlayerSingleton getInstance(Context context) {

		return getInstance(context, false);

	}

	/**
	 * 本クラスに実装されたシングルトンインスタンスを取得します<BR>
	 * ※上記のインスタンス取得時に、{@link #initiate()}を自動でコールするので、<BR>
	 * {@link #initiate()}を別でコールする必要は無いです<BR>
	 * @param context 本クラスが参照されるコンテキストクラスを指定します<BR>
	 * @param isForceInitiate {@link #initiate()} を呼び出してよい場合は true を指定して下さい<BR>
	 * @return 本クラスのシングルトンインスタンスです<BR>
	 */
	public static MediaPlayerSingleton getInstance(Context context, boolean isForceInitiate) {

		if (singletonInstance == null) {
			singletonInstance = new MediaPlayerSingleton();
		}

		singletonInstance.context = context;

		// 再生する音楽ファイルが未定の場合、もしくは強制的に初期化する場合
		if (singletonInstance.soundFileName == null || isForceInitiate) {
			// 初期化を行う
			singletonInstance.initiate();
		}

		return singletonInstance;
	}

	/**
	 * 再生する音楽ファイル名を取得します<BR>
	 * 音楽ファイルが取得できていない場合、nullを返却します<BR>
	 * @return 使用する音楽ファイル名<BR>
	 */
	public String getUseSoundFileName() {
		return soundFileName;
	}

	/**
	 * 音楽再生許可フラグの取得を行います<BR>
	 * @return 音楽再生を許可しているかのフラグ<BR>
	 */
	public boolean isSoundStartPermission() {
		return isSoundStartPermission;
	}

	/**
	 * 音楽再生許可フラグの変更を行います<BR>
	 * @param isSoundStartPermission 音楽再生許可フラグ<BR>
	 */
	public void setSoundStartPermission(boolean isSoundStartPermission) {
		this.isSoundStartPermission = isSoundStartPermission;
	}

	/**
	 * スクリーンロック状態を設定します<BR>
	 * @param isScreenLocked スクリーンのロック有無<BR>
	 */
	public void setScreenLocked(boolean isScreenLocked) {
		this.isScreenLocked = isScreenLocked;
	}

}
