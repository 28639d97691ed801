/*
 * Scans QR codes from the camera preview with ZXing and opens a screen for the decoded text.
 * onResume registers the surface callbacks, surfaceCreated opens the camera, and surfaceChanged
 * picks preview and picture sizes, sets focus, sizes the view to fill the screen and starts the
 * preview a second later. Each preview frame is decoded. A failure refocuses, and the focus
 * callback requests the next frame. onPause releases the camera, and mIsCameraStopped gates both
 * decoding and the delayed preview start.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.PermissionAlertUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

/**
 *
 * QRコードをスキャンするActivity
 *
 */
public class QRActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PreviewCallback {

	private SurfaceView mSurfaceView;
	private Camera mCamera;
	/**
	 * True while no preview is running. onPreviewFrame ignores frames while it is set, and the
	 * delayed start runs only when it is set.
	 */
	private boolean mIsCameraStopped = true;
	/**
	 * Created on the UI thread in onCreate and used only to start the preview after a delay.
	 */
	private Handler mMyHandler;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr);

		mMyHandler = new Handler();

		// 案内ダイアログが未表示の場合に表示
		if (!getPrefs().getBoolean("keyDisplayQrScreenGuidance", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.qrcode_reader_dialog_title);
			builder.setMessage(R.string.qrcode_reader_dialog_message);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// ダイアログを閉じるのみ
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();

			// フラグを保存
			SharedPreferences.Editor edit = getPrefs().edit();
			edit.putBoolean("keyDisplayQrScreenGuidance", true);
			edit.commit();
		}

	}


	@Override
	protected void onResume() {
		super.onResume();
		// Only registers the surface callback. The camera itself is opened in surfaceCreated.
		initCamera();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Releasing here frees the camera whenever the screen leaves the foreground. destroyCamera
		// also removes the callback that initCamera adds again on resume.
		destroyCamera();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}


	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		if (mCamera != null && !mIsCameraStopped) {

			// プレビュー画像の輝度データからQRコードを読み取る
			int w = mCamera.getParameters().getPreviewSize().width;
			int h = mCamera.getParameters().getPreviewSize().height;
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			readQRCode(bitmap);
		}
	}


	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (mCamera != null) {
			// Each finished focus, sharp or not, requests one frame. A failed decode refocuses,
			// which forms the scan loop.
			mCamera.setOneShotPreviewCallback(this);
		}
	}


	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Does nothing if openCamera failed and left mCamera null.
		if (mCamera != null) {
			Camera.Parameters params = mCamera.getParameters();

			Camera.Size selectedPreviewSize = null;
			List<Camera.Size> previewSizeSupportedList = params.getSupportedPreviewSizes();
			List<Camera.Size> pictureSizeSupportedList = params.getSupportedPictureSizes();

			// プレビューサイズを決定 ここから
			int recommendWidth = 0;
			int recommendHeight = 0;

			// Preview sizes are landscape, so width and height are swapped before comparing with
			// the portrait surface. The first size is taken even if it is too small. A later one
			// replaces it only if it covers the surface and the current one does not, or is smaller
			// in width or height.
			for (Camera.Size size : previewSizeSupportedList) {
				int tmpWidth = size.height;
				int tmpHeight = size.width;

				if (selectedPreviewSize == null) {
					selectedPreviewSize = size;
					recommendWidth = selectedPreviewSize.height;
					recommendHeight = selectedPreviewSize.width;
					continue;
				}

				// プレビューサイズは横向きのため、幅と高さを入れ替えて画面サイズと比較する
				if (tmpWidth >= width && tmpHeight >= height) {
					if (selectedPreviewSize.height < width || selectedPreviewSize.width < height
							|| size.width < selectedPreviewSize.width || size.height < selectedPreviewSize.height) {
						selectedPreviewSize = size;
						recommendWidth = selectedPreviewSize.height;
						recommendHeight = selectedPreviewSize.width;
					}
				}
			}

			// プレビューサイズを決定 ここまで

			params.setPreviewSize(selectedPreviewSize.width, selectedPreviewSize.height);
			LogEx.d("QRActivity: surfaceChanged: selectedPreviewSize.width: " + selectedPreviewSize.width + " 、selectedPreviewSize.height: " + selectedPreviewSize.height);


			// 写真のサイズをプレビュー画面と合わせる ここから

			Camera.Size selectedPictureSize = null;
			for (Camera.Size size : pictureSizeSupportedList) {

				// Keeps the largest picture size whose aspect matches the chosen preview within
				// 0.001. With no match, the camera's default picture size is left unchanged.
				double ratePreview = (double) size.width / (double) size.height;
				double rateScreen = (double) selectedPreviewSize.width / (double) selectedPreviewSize.height;

				// 0.001未満ならば同じアスペクト比
				final double RATE_DISCREPANCY = 0.001;

				if (Math.abs(ratePreview - rateScreen) < RATE_DISCREPANCY) {

					if (selectedPictureSize == null) {
						selectedPictureSize = size;
						continue;
					} else {
						if (size.width > selectedPictureSize.width && size.height > selectedPictureSize.height) {
							selectedPictureSize=size;
						}
					}
				}
			}

			if (selectedPictureSize != null) {
				params.setPictureSize(selectedPictureSize.width, selectedPictureSize.height);
			}

			// 写真のサイズをプレビュー画面と合わせる ここまで


			if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				LogEx.d("QRActivity: surfaceChanged: FocusMode=FOCUS_MODE_CONTINUOUS_PICTURE");
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			} else if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				LogEx.d("QRActivity: surfaceChanged: FocusMode=FOCUS_MODE_AUTO");
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			mCamera.setParameters(params);


			// Preview画像を回転
			mCamera.setDisplayOrientation(90);

			{
				// 画面サイズとプレビューサイズのアスペクト比
				double rateScreen = (double) width / (double) height;
				double ratePreview = (double) recommendWidth / (double) recommendHeight;

				// The view is scaled to cover the screen and the overflow is centred off-screen
				// with a negative margin.
				if (rateScreen > ratePreview) {
					if (recommendWidth < width ) {
						recommendHeight = recommendHeight * width / recommendWidth;
						recommendWidth = width;
					}
					mSurfaceView.getLayoutParams().height = width * recommendHeight / recommendWidth;
					int topMargin = -(recommendHeight - height) / 2;

					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mSurfaceView.getLayoutParams();
					lp.topMargin = topMargin;

					LogEx.d("QRActivity: surfaceChanged: topMargin=" + topMargin);
				} else {
					// Example with a 1080x2160 surface and a 1080x1920 preview: 0.5 < 0.5625, so
					// the width becomes 1080*2160/1920 = 1215. leftMargin is then -(1215-1080)/2 =
					// -67.
					if (recommendHeight < height) {
						recommendWidth = recommendWidth * height / recommendHeight;
						recommendHeight = height;
					}
					mSurfaceView.getLayoutParams().width = height * recommendWidth / recommendHeight;
					int leftMargin = -(recommendWidth  - width) / 2;

					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mSurfaceView.getLayoutParams();
					lp.leftMargin = leftMargin;

					LogEx.d("QRActivity: surfaceChanged: leftMargin=" + leftMargin);
				}
			}

			// Registered before the preview starts, so the first frame after startPreview triggers
			// the first decode.
			mCamera.setOneShotPreviewCallback(this);

			// Re-checks after the delay, so a camera released in the meantime or a preview already
			// running is left alone.
			mMyHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mCamera != null && mIsCameraStopped) {
						mCamera.startPreview();
						mIsCameraStopped = false;
					}
				}
			}, 1000);
		}
	}


	private void doAutoFocus() {
		if (mCamera != null) {
			try {
				// Cancelling first restarts any focus in progress. An exception is dropped, and
				// then no onAutoFocus arrives and no frame is requested until the next touch.
				mCamera.cancelAutoFocus();
				mCamera.autoFocus(this);
			} catch (Exception e) { }
		}
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera(holder);
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Matches destroyCamera's release steps for when the surface goes away on its own.
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			// A touch starts a new focus, whose callback requests a frame, so touching also
			// restarts a halted scan.
			doAutoFocus();
			break;
		}
		return super.onTouchEvent(event);
	}


	private void initCamera() {
		mSurfaceView = (SurfaceView) findViewById(R.id.preview);
		SurfaceHolder holder = mSurfaceView.getHolder();
		holder.addCallback(this);
		mSurfaceView.setVisibility(View.VISIBLE);
	}


	private void destroyCamera() {
		mSurfaceView = (SurfaceView) findViewById(R.id.preview);
		SurfaceHolder holder = mSurfaceView.getHolder();
		holder.removeCallback(this);
		mSurfaceView.setVisibility(View.GONE);

		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			mIsCameraStopped = true;
		}
	}


	private void openCamera(SurfaceHolder holder) {
		// Camera ID 0, the first camera. The same ID is used for the orientation lookup.
		int cameraId = 0;

		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		try {
			mCamera = Camera.open(cameraId);

			setCameraDisplayOrientation(cameraId);
		} catch (Exception e) {
			// If opening fails, for example because permission is missing or the camera is in use,
			// the view is torn down and the permission alert is shown instead.
			destroyCamera();
			PermissionAlertUtil.showAlertDialog(this);
		}

		try {
			// Skipped when opening failed, so setPreviewDisplay is called only on an open camera.
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void setCameraDisplayOrientation(int cameraId) {

		android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, cameraInfo);

		int result;
		int degrees = 0;

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		switch(rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		// 回転角度(degrees)
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera example: sensor 270 with display rotation 90 gives 0, and after
			// mirroring (360-0)%360 = 0. Back camera: sensor 90 with rotation 0 gives 90.
			result = ((cameraInfo.orientation + degrees) % 360);
			// ミラー表示するための小細工
			result = (360 - result) % 360;
		} else {
			// カメラの向き(0, 90, 180, 270)
			// + 画面回転計算(-90, 0, 90, 180)
			result = (cameraInfo.orientation - degrees + 360) % 360;
		}

		mCamera.setDisplayOrientation(result);
	}


	/**
	 * QRコードの読み取り
	 *
	 * @param bitmap 読み取り対象の画像
	 */
	private void readQRCode(BinaryBitmap bitmap) {
		// A MultiFormatReader created without hints, so other barcode formats can decode here as
		// well.
		Reader reader = new MultiFormatReader();
		try {
			Result decoded = reader.decode(bitmap);
			String qrcode = decoded.getText();
			actionByQRCode(qrcode);
		} catch (Exception e) {
			// Any decode failure, including no code being found, refocuses, which leads to one
			// more frame.
			doAutoFocus();
		}
	}


	/**
	 * QRコードを読み取った結果による処理
	 *
	 * @param qrcode 読み取った文字列
	 */
	private void actionByQRCode(String qrcode) {

		Intent intent;
		HashMap<String, String> optionParamMap;
		if (qrcode.toLowerCase(Locale.ROOT).startsWith("http")) {

			// 読取り中断
			mCamera.stopPreview();
			mIsCameraStopped = true;

			// WebViewerActivityへ
			optionParamMap = new HashMap<String, String>();
			optionParamMap.put("REMARKS_URL", qrcode);
			AppLogger.getInstance(this).log(getFunctionID() , getScreenID(), 530, 1, getDataType(), getScreenID(), null, optionParamMap);
			intent = new Intent(this, WebViewerActivity.class);
			intent.setData(Uri.parse(qrcode));
			startActivity(intent);
		} else {

			// QRResultActivityへ
			optionParamMap = new HashMap<String, String>();
			optionParamMap.put("REMARKS_INFO", qrcode);
			AppLogger.getInstance(this).log(getFunctionID() , getScreenID(), 530, 1, getDataType(), getScreenID(), null, optionParamMap);
			intent = new Intent(this, QRResultActivity.class);
			intent.putExtra("extraQrResultContents", qrcode);
			startActivity(intent);
		}
	}


	/*
	 * (非 Javadoc)
	 * @see jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity#getFunctionID()
	 */
	@Override
	public int getFunctionID() {
		// These three fixed values are the function, screen and data-type arguments that
		// actionByQRCode passes to AppLogger.
		return 14;
	}


	/*
	 * (非 Javadoc)
	 * @see jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity#getScreenID()
	 */
	@Override
	public int getScreenID() {
		return 89;
	}


	/*
	 * (非 Javadoc)
	 * @see jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity#getDataType()
	 */
	@Override
	public int getDataType() {
		return 9;
	}
}
