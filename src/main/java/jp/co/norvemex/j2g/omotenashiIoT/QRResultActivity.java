/*
 * Displays the scanned text passed in the "extraQrResultContents" extra, turning each http or
 * https run found by the regex into a ClickURLSpan that opens it in a viewer app. The share button
 * logs the text, sends it as plain text through ACTION_SEND and sets backFromShare, which onResume
 * later checks so it can log again and jump to TopActivity. The close button logs the text and
 * finishes the screen. The constant function, screen and data-type IDs feed each AppLogger call.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

/**
 * QR結果表示画面
 *
 */
public class QRResultActivity extends BaseActivity {

	/**
	 * URLのクリックを処理するクラス.
	 */
	public class ClickURLSpan extends ClickableSpan {

		/**
		 * コンストラクタ.
		 * @param url URL
		 */
		public ClickURLSpan(String url) {
			this.url = url;
		}

		/**
		 * URL.
		 */
		private final String url;

		/**
		 * Parses the matched URL and starts an ACTION_VIEW intent from the clicked view's context,
		 * so whichever app handles that http or https URI receives it.
		 */
		@Override
		public void onClick(View v) {
			// URLを設定
			Uri uri = Uri.parse(url);

			// ブラウザのインテントを生成
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			v.getContext().startActivity(intent);

		}

	}

	/**
	 * 共有ボタンから遷移して戻ってきたかのフラグ.
	 */
	private boolean backFromShare = false;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// backFromShare is set only in onClickShare and is not cleared here, so each resume after
		// sharing logs this action and starts TopActivity. FLAG_ACTIVITY_CLEAR_TOP closes the
		// activities stacked above an existing TopActivity in the task.
		if( backFromShare == true ) {
			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(),
					533, 1,
					 getDataType(), getScreenID(), null, null);

			// TOP画面に遷移させる
			Intent intent = new Intent(this, TopActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void setupView() {

		// URL判定用正規表現
		String regex = "(http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+]+";

		super.setupView();
		setContentView(R.layout.activity_qr_result);

		// QR読み取り結果
		final String qrResultContents = getIntent().getStringExtra("extraQrResultContents");

		// URL部分のみハイパーリンクとなる様にSpannableStringを用意
		SpannableString spannableString = new SpannableString(qrResultContents);
		Matcher m = Pattern.compile(regex).matcher(qrResultContents);

		// 正規表現に一致する文字列を発見した場合
		while(m.find()) {
			String url = m.group();
			int start = m.start();
			int end = m.end();

			// URL部分をクリックしたときの設定を追加
			spannableString.setSpan(new ClickURLSpan(url), start, end, 0);
		}

		// 文字列をTextView に設定
		TextView tv = (TextView)findViewById(R.id.qr_result_contents);
		tv.setText(spannableString);
		// LinkMovementMethod dispatches touches to the ClickURLSpan ranges; without it the spans
		// are drawn but clicks do nothing.
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		Button shareButton = (Button)findViewById(R.id.qr_result_share);
		// Both handlers capture the final qrResultContents, so they log and share exactly the text
		// that was shown.
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickShare(qrResultContents);
			}
		});

		Button backButton = (Button)findViewById(R.id.qr_result_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickBack(qrResultContents);
			}
		});
	}

	/**
	 * 共有ボタンが押された時の処理.
	 * @param contents QRコードの検知内容
	 */
	private void onClickShare(String contents) {
		// Map型のオプションパラメータ情報を用意します
		HashMap<String, String> optionParamMap = new HashMap<String, String>();
		optionParamMap.put("REMARKS_INFO", contents);

		// The scanned text goes into the option map under REMARKS_INFO and is logged before the
		// share intent is started.
		AppLogger.getInstance(this).log(getFunctionID(), getScreenID(),
				531, 1,
				 getDataType(), getScreenID(), null, optionParamMap);

		// 共有インテントの設定
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, contents);
		startActivity(intent);

		// 共有から戻ってきたときにTOP画面へ遷移させるためのフラグ
		backFromShare = true;
	}

	/**
	 * 終了ボタンが押された時の処理.
	 * @param contents QRコードの検知内容
	 */
	private void onClickBack(final String contents) {
		// Map型のオプションパラメータ情報を用意します
		HashMap<String, String> optionParamMap = new HashMap<String, String>();
		optionParamMap.put("REMARKS_INFO", contents);

		// Logs the close action with the scanned text, then finish() returns to whichever screen
		// started this one.
		AppLogger.getInstance(this).log(getFunctionID(), getScreenID(),
				18 , 1,
				 getDataType(), getScreenID(), null, optionParamMap);

		// 前画面に戻る
		finish();
	}

	/**
	 * These constant IDs are passed into every AppLogger call in this class.
	 */
	@Override
	public int getFunctionID() {
		return 14;
	}

	@Override
	public int getScreenID() {
		return 91;
	}

	@Override
	public int getDataType() {
		return 9;
	}
}
