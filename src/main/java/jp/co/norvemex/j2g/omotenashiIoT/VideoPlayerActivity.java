/*
 * Plays the video at the intent's data URI in a VideoView with standard media controls, and
 * silences the app's background music while this screen is open. Sound-start permission is cleared
 * when the activity is created and granted again when it is destroyed. Once the player is prepared
 * on Jelly Bean or later, a fitted size for each orientation is computed from the app area that
 * ApplicationShare reports. The size for the current orientation is applied straight away, and
 * onConfigurationChanged swaps between the two stored sizes. On older releases, or when the video
 * reports no size, the view simply fills the width.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.MediaPlayerSingleton;

public class VideoPlayerActivity extends BaseActivity {
	public static final String EXTRA_VIDEO_FILEPATH = "extraVideoFilePath";
	
	VideoView mVideoViewMain;
	/**
	 * The portrait and landscape pairs are filled together in onPrepared; they stay 0 until then,
	 * and onConfigurationChanged uses a positive portrait width as the sign that they are ready.
	 */
	private int mVideoWidthPortrait;
	private int mVideoHeghtPortrait;
	private int mVideoWidthLandscape;
	private int mVideoHeghtLandscape;
	
	private ApplicationShare mApplicationShare; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// this will stopBGM
		MediaPlayerSingleton.getInstance(getApplicationContext()).setSoundStartPermission(false);
		// Done before super.onCreate, so the music has stopped before any base-class setup runs.
		stopBGM();
		
		// Set before super.onCreate as well; the application object must be an ApplicationShare,
		// since it supplies the app area width and height used for sizing.
		mApplicationShare = (ApplicationShare) getApplicationContext();
		
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	protected void setupView() {
		super.setupView();
		
		setContentView(R.layout.activity_video_player);
		
		mVideoViewMain = (VideoView) findViewById(R.id.videoViewMain);
		
		mVideoViewMain.setMediaController(new MediaController(this));
		
		// Sizing waits until the player is prepared, because only then are the video's width and
		// height known.
		mVideoViewMain.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onPrepared(MediaPlayer mp) {
				int mVideoHeght=mp.getVideoHeight();
				int mVideoWidth=mp.getVideoWidth();
				
				
				// setVideoScalingMode needs Jelly Bean, and both dimensions must be non-zero
				// because they are used as divisors below.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mVideoWidth > 0 && mVideoHeght > 0){
					mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
					
					DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    
                    // For a wide video, portrait first matches the area width and scales the
                    // height; if that is too tall, it clamps the height and scales the width.
                    // Example: area 1080x1920 and video 1920x1080 give 1080 by 1080*1080/1920 =
                    // 607 (integer division).
                    if(mVideoWidth > mVideoHeght) {
                    	mVideoWidthPortrait = mApplicationShare.getAppAreaWidth();
                        mVideoHeghtPortrait = ((mApplicationShare.getAppAreaWidth() * mVideoHeght) / mVideoWidth);
                        if(mVideoHeghtPortrait > mApplicationShare.getAppAreaHeight()) {
                        	mVideoHeghtPortrait = mApplicationShare.getAppAreaHeight();
                        	mVideoWidthPortrait = ((mApplicationShare.getAppAreaHeight() * mVideoWidth) / mVideoHeght);
                        }
                        // Landscape uses the area's height as the available width, because the
                        // area is measured in portrait. In the same example it gives 1920 by
                        // 1920*1080/1920 = 1080, which is not above 1080, so no clamp is applied.
                        mVideoWidthLandscape = mApplicationShare.getAppAreaHeight();
                        mVideoHeghtLandscape = ((mApplicationShare.getAppAreaHeight() * mVideoHeght) / mVideoWidth);
                        if(mVideoHeghtLandscape > mApplicationShare.getAppAreaWidth()) {
                        	mVideoHeghtLandscape = mApplicationShare.getAppAreaWidth();
                        	mVideoWidthLandscape = ((mApplicationShare.getAppAreaWidth() * mVideoWidth) / mVideoHeght);
                        }
                    } else {
                    	// For a tall or square video, the height is fitted first. Example: area
                    	// 1080x1920 and video 720x1280 give portrait 1080x1920 and landscape
                    	// 607x1080 (1080*720/1280 = 607).
                    	mVideoHeghtPortrait = mApplicationShare.getAppAreaHeight();
                    	mVideoWidthPortrait = ((mApplicationShare.getAppAreaHeight() * mVideoWidth) / mVideoHeght);
                        if(mVideoWidthPortrait > mApplicationShare.getAppAreaWidth()) {
                        	mVideoWidthPortrait = mApplicationShare.getAppAreaWidth();
                        	mVideoHeghtPortrait = ((mApplicationShare.getAppAreaWidth() * mVideoHeght) / mVideoWidth);
                        }
                        mVideoHeghtLandscape = mApplicationShare.getAppAreaWidth();
                        mVideoWidthLandscape = ((mApplicationShare.getAppAreaWidth() * mVideoWidth) / mVideoHeght);
                        if(mVideoWidthLandscape > mApplicationShare.getAppAreaHeight()) {
                        	mVideoWidthLandscape = mApplicationShare.getAppAreaHeight();
                        	mVideoHeghtLandscape = ((mApplicationShare.getAppAreaHeight() * mVideoHeght) / mVideoWidth);
                        }
                    }

                    // The cast assumes the VideoView sits in a FrameLayout; the pair matching the
                    // current orientation is applied.
                    FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)mVideoViewMain.getLayoutParams();
                    boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    params.width =  landscape ? mVideoWidthLandscape : mVideoWidthPortrait;
                    params.height = landscape ? mVideoHeghtLandscape : mVideoHeghtPortrait;
                    mVideoViewMain.setLayoutParams(params);
				} else {
					// Fallback sizing: full width, with the height taken from the content.
					FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)mVideoViewMain.getLayoutParams();
                    params.width =  FrameLayout.LayoutParams.MATCH_PARENT;
                    params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    mVideoViewMain.setLayoutParams(params);
				}

		        // Playback starts automatically once sizing is done.
		        mVideoViewMain.start();
			}
		});
		
		// Setting the URI starts preparation, which leads to onPrepared above.
		mVideoViewMain.setVideoURI(getIntent().getData());
	}
	
	@Override
	protected void onDestroy() {
		
		// Lets sound start again once this screen is gone.
		MediaPlayerSingleton.getInstance(getApplicationContext()).setSoundStartPermission(true);
		
		super.onDestroy();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig){
		// If the sizes were never computed, nothing changes here; an orientation that is neither
		// landscape nor portrait keeps the current params.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mVideoWidthPortrait > 0){
			FrameLayout.LayoutParams params =(FrameLayout.LayoutParams)mVideoViewMain.getLayoutParams();
			
			if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
		        params.width =  mVideoWidthLandscape;
		        params.height = mVideoHeghtLandscape;
		    } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
		        params.width =  mVideoWidthPortrait;
		        params.height = mVideoHeghtPortrait;
		    }
			mVideoViewMain.setLayoutParams(params);
		}
		 
		super.onConfigurationChanged(newConfig);
		}

}
