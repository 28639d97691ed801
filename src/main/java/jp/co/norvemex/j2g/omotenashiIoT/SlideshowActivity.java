/*
 * Runs a looping photo slideshow with optional background music, using rows of the
 * slideshow_resource table loaded into dataList. On the first window focus, shuffuleAnimation
 * picks four unused pictures at random and flies them in. The end of that animation reaches
 * onAnimationEnd, which starts slideAnimation to show the four pictures one after another with
 * crossfades, pan and zoom. animationEndCount runs from 0 to 4 across these ends: it updates the
 * photo label as each picture finishes and reshuffles on the fifth end. bitmapRelease clears
 * slideshowImage and viewTable before each shuffle and before leaving.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.norvemex.j2g.omotenashiIoT.util.ActivityTaskStackUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.MediaPlayerSingleton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class SlideshowActivity extends BaseActivity implements Animation.AnimationListener {

	/**
	 * One slideshow_resource row. A kbn equal to KBN_MUSIC marks a music entry, and any other
	 * value marks a picture. fileName and kbn together give the file path through AppEnvironment,
	 * and label is shown on screen. An empty linkUrl makes label taps do nothing.
	 */
	class SlideshowData {
		int kbn;
		String	fileName;
		String	label;
		String	linkUrl;
		}

	AppEnvironment appEnv;
	ArrayList<SlideshowData> dataList;
    /**
     * Sizes the per-round arrays. slideAnimation's cases 0 to 3 and onAnimationEnd's count up to 4
     * are written for this value being four.
     */
    private final int SLIDESHOW_PIC_RESOURCE_NUM = 4;
    /**
     * Durations are milliseconds. FADEIN_FIRST, FADE_IO and the shuffle fade-out are used
     * unscaled, while SLIDE and the shuffle translate are multiplied by animationSpeedRetio.
     */
    private final int SLIDESHOW_DURATION_FADEIN_FIRST = 800;
    private final int SLIDESHOW_DURATION_FADE_IO = 2800;
    private final int SLIDESHOW_DURATION_SLIDE = 4800;
    /**
     * Slide views are sized to 1.2 times the frame height and then zoomed from 1 to 1.1 during
     * their pan.
     */
    private final float SLIDESHOW_VIEW_SIZE_RETIO = 1.2f;
    private final float SLIDESHOW_VIEW_SCALE = 1.1f;
    private final int SHUFFLE_DURATION_TRANCELATE = 1200;
    private final int SHUFFLE_DURATION_FADE_OUT = 1800;
    /**
     * In the shuffle, the longer side of each picture is a 4.8th of the frame height. Each picture
     * grows from 0.3 scale and turns 30 degrees.
     */
    private final float SHUFFLE_VIEW_SIZE_HEIGHT = (1f/4.8f);
    private final float SHUFFLE_VIEW_ROTATE = 30f;
    private final float SHUFFLE_VIEW_SCALE = 0.3f;
    private final int KBN_MUSIC = 1;
    /**
     * Each row gives fromX, toX, fromY and toY as fractions of the parent, in the order
     * TranslateAnimation takes them. Rows are chosen through pictureIndexSequenceChange, so slot 0
     * uses row 1.
     */
    float[][] shuffleTransTable = {
    		{0.15625f, 0.125f, -0.3125f, 0.208333f},
    		{0.0f, 0.25f, -0.3125f, 0.520833f},
    		{0.46875f, 0.5f, -0.3125f, 0.3125f},
    		{0.3125f, 0.625f, -0.3125f, 0.625f},
    };
    float[][] slideTransTable = {
    		{-0.0625f, 0.0f, -0.0f, -0.041667f},
    		{0.0f, -0.15625f, -0.1041f, 0.0f},
    		{0.0f, -0.0625f, -0.0f, -0.104167f},
    		{-0.15625f, 0.0f, -0.041666f, 0.0f},
    };
	/**
	 * slideshowImage[i] is the bitmap shown by viewTable[i], and pictureIndex[i] is the dataList
	 * position it came from. The label and link code read rows through pictureIndex.
	 */
	Bitmap[] slideshowImage = null;
	ImageView[] viewTable;
	Display mDisplay;
	int[] pictureIndex;
	Button btnSound;
	/**
	 * Records whether the tap guidance was already shown. onCreate loads it from prefs and
	 * onWindowFocusChanged sets it.
	 */
	Boolean mTapToTopDisplayed;

	/**
	 * Static, so every instance shares it: onCreate clears it, onDestroy sets it, and isDestroy
	 * reports whichever ran last.
	 */
	private static boolean _isDestroyed = true;

	public SlideshowActivity() {
		super();
		slideshowImage = null;
		animationEndCount = 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setupView has already run in super.onCreate, so the arrays exist here.
		bitmapRelease();

		_isDestroyed = false;

		isSuppressBackButtonPressedLog = true;
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		mDisplay = wm.getDefaultDisplay();

		mTapToTopDisplayed = getPrefs().getBoolean("keyDisplaySlideshowGuidance", false);
	}

	@Override
	protected void setupView() {
		super.setupView();
		setContentView(R.layout.activity_slideshow);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		int animationSpeed = getPrefs().getInt("keyAppSettingAnimationTime", 50);
		// Maps the setting to a duration multiplier. The default 50 gives ceil(7.5)=8 and a ratio
		// of 8/10+0.5=1.3, so a 4800 ms slide lasts 6240 ms. A setting of 0 is raised to 1, which
		// gives 0.6. Larger settings therefore mean longer animations.
		animationSpeed = (int) Math.ceil(animationSpeed * 1.5 / 10);
		animationSpeed = (animationSpeed == 0) ? 1 : animationSpeed;
		animationSpeedRetio = ((animationSpeed / 10f) + 0.5f);
		animationOffset = 0;

		dataList = new ArrayList<SlideshowData>();
		appEnv = new AppEnvironment(this);

		slideshowImage = new Bitmap[SLIDESHOW_PIC_RESOURCE_NUM];
		viewTable = new ImageView[SLIDESHOW_PIC_RESOURCE_NUM];

		// Lets onWindowFocusChanged start the shuffle only once per instance.
		isAnimationPermission = true;
		isWebViewStarting = false;
		isBgTaped = false;

		String sqlstr;
		sqlstr = createSearchSql();
		// dataList must be filled before setupUIElements, which looks up the label of the playing
		// music in it.
		search(sqlstr);

		setupUIElements();
	}


	@Override
	protected void onPause() {
		super.onPause();
		// In this class, music starts again only through setupUIElements or the sound button.
		stopBGM();
	}

	@Override
	protected void onStart() {
		Intent userSettingIntent = null;
		// On the very first launch, the initial user-setting screen is queued, and the flag is
		// committed first so later starts skip it. The suppression flag is raised before
		// super.onStart and cleared after it, so saveThisLogInfoForward logs nothing in between.
		if ( !getPrefs().getBoolean("keyIsStartupUserSettingAlreadyDisplayed", false) ) {
			isSuppressScreenDisplayLog = true;
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putBoolean("keyIsStartupUserSettingAlreadyDisplayed", true);
			editor.commit();

			userSettingIntent = new Intent(this, SettingsUserSettingInitialActivity.class);
		}

		super.onStart();

		if ( userSettingIntent != null ) {
			startActivity(userSettingIntent);
		}
		isSuppressScreenDisplayLog = false;
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus ) {
		super.onWindowFocusChanged(hasFocus);
		// One-shot: the shuffle starts on the first focus gain, once the frame is laid out and its
		// height is available for sizing. Later focus changes do not restart it.
		if (isAnimationPermission)	{
			isAnimationPermission = false;
			shuffuleAnimation();
			}

		// The tap guidance is shown once, and the preference is committed so later instances skip
		// it.
		if ( ! mTapToTopDisplayed ) {
			ErrorDialogUtil.showTapToNext(this, (ViewGroup)findViewById(R.id.viewErrorDialogContainer));
			mTapToTopDisplayed = true;
			final SharedPreferences.Editor editor = getPrefs().edit();
			editor.putBoolean("keyDisplaySlideshowGuidance", true);
			editor.commit();
		}

	}

	@Override
	protected void onResume() {
		// On return from WebViewerActivity, a fresh instance is started instead of resuming this
		// one. The label taps that opened the viewer had already removed the picture views, and
		// the photo label tap had also freed the bitmaps.
		if (isWebViewStarting) {
				reset();
				}
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		String topClassName = ActivityTaskStackUtil.getTopClassName(this);
		// Three outcomes. If the GPS dialog is on top, the slideshow is kept as it is. If this
		// activity is on top while the app is foreground, or the app is not foreground, only a log
		// line is written. Any other top activity restarts the slideshow through reset.
		if ( topClassName.equals(this.getPackageName() + ".GPSNotifyDialogActivity") ) {
			// Returning from the GPS notification dialog: keep the current slideshow
		}
		else if ( ActivityTaskStackUtil.isAppForeground(this)
		&& topClassName.equals(this.getClass().getName()) || !ActivityTaskStackUtil.isAppForeground(this)) {
			LogEx.d("onRestert from background");
		}
		else {
			reset();
		}
	}

	@Override
	protected void onDestroy() {
		_isDestroyed = true;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// After super.onBackPressed, leaving from the top screen repeats slideshowExit's steps.
		// isBgTaped makes this happen only once, so a second press does nothing. Otherwise only a
		// back event is logged.
		super.onBackPressed();
		ApplicationShare as = (ApplicationShare) getApplication();
		if ( as.isFromTopScreen()) {
			if ( isBgTaped == false ) {
				stopBGM();
				AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 83, 1, getDataType(), getScreenID(), null, null);

				isBgTaped = true;
				ErrorDialogUtil.cancel();
				bitmapRelease();
				Intent intent = new Intent(this, TopActivity.class);
				startActivity(intent);
				finish();
			}
		} else {
			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 2, 2, getDataType(), getScreenID(), 0, null);
		}
	}

	@Override
	public void adjustViewScale(View v){
		// The container is adjusted before super.adjustViewScale, so the base scaling sees the
		// change.
		ViewGroup grp = (ViewGroup) findViewById(R.id.viewErrorDialogContainer);
		ViewScaleUtil.getInstance(this).setViewChildScalableFalse(grp);
		super.adjustViewScale(v);
	}

	protected void setupUIElements() {
		// Reads the file name of the music in use from the player singleton and finds its row, to
		// show its label and link.
		final MediaPlayerSingleton mediaPlayer = MediaPlayerSingleton.getInstance(this, true);
		final SlideshowData soundData = getSlideshowData(mediaPlayer.getUseSoundFileName());

		final TextView soundLabel = (TextView) findViewById(R.id.slideshow_sound_label);
		boolean isBgmEnabled = getPrefs().getBoolean("keyAppSettingBGM", getResources().getBoolean(R.bool.value_init_app_setting_bgm));
		boolean isSoundBtnVisible = getResources().getBoolean(R.bool.is_display_bgm_icon);
		soundLabel.setText( getString(R.string.music) + "：");

		// If the BGM icon is disabled, the label is hidden. If no row matches, the label reads the
		// music prefix plus (null) and gets no click handler.
		if ( !getResources().getBoolean(R.bool.is_display_bgm_icon) ) {
			soundLabel.setText("");
			soundLabel.setVisibility(View.GONE);
		}
		else if ( soundData != null ) {
			soundLabel.setText(soundLabel.getText() + soundData.label);

			soundLabel.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing happens for an empty link or while a viewer launch is pending.
					// Removing the picture views here is why onResume later rebuilds the activity.
					if ( soundData.linkUrl.length() != 0 && !isWebViewStarting ) {
						isWebViewStarting = true;
						
						ErrorDialogUtil.cancel();
						final HashMap<String,String> optionParamMap = new HashMap<String,String>();
						optionParamMap.put("REMARKS_URL", soundData.linkUrl);
						optionParamMap.put("WEB_SITE_TYPE", Integer.toString(1));
						AppLogger.getInstance(SlideshowActivity.this).log(getFunctionID(), getScreenID(), 85, 1, getDataType(), getScreenID(), null, optionParamMap);
						FrameLayout view = (FrameLayout)findViewById(R.id.slideshow_frame);
						for ( ImageView iview : viewTable) {
							view.removeView(iview);
						}
						Intent intent = new Intent(SlideshowActivity.this, WebViewerActivity.class);
						intent.setData(Uri.parse(soundData.linkUrl));
						intent.putExtra("extraTitle", soundLabel.getText().toString());
						startActivity(intent);
					}
				}
			});
		} else {
			soundLabel.setText(soundLabel.getText() + "(null)");
		}

		btnSound = (Button) findViewById(R.id.button_slideshow_sound);
		if ( !isSoundBtnVisible ) {
			btnSound.setVisibility(View.GONE);
		}

		// The selected state of the button tracks whether playback was started. If start throws,
		// the selected state is not set and the exception is only printed.
		try {
			if (isBgmEnabled) {
				mediaPlayer.start();
				btnSound.setSelected(true);
				} else {
				btnSound.setSelected(false);
				}
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		}

		btnSound.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v )
			{
				SharedPreferences.Editor editor = getPrefs().edit();
				// If the button is unselected, the music is off: playback starts and BGM on is
				// saved. If it is selected, playback pauses and rewinds to 0 so the next start
				// plays from the beginning, and BGM off is saved. If start throws, nothing is put,
				// though commit still runs.
				if (!btnSound.isSelected()) {
					try {
						mediaPlayer.start();
						btnSound.setSelected(true);
						editor.putBoolean("keyAppSettingBGM", true);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				} else {
					mediaPlayer.pause();
					mediaPlayer.seekTo(0);
					btnSound.setSelected(false);
					editor.putBoolean("keyAppSettingBGM", false);
				}
				editor.commit();
			}
		});

		ImageView bg = (ImageView) findViewById(R.id.slideshow_background);
		bg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A background tap exits unless the back key has already started the exit.
				if (!isBgTaped) {
					slideshowExit();
				}
			}
		});

		final Button logo = (Button) findViewById(R.id.button_slideshow_logo);
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slideshowExit();
			}
		});
	}

	/**
	 * Used by the background and logo taps; onBackPressed repeats the same steps inline.
	 */
	private void slideshowExit() {
		stopBGM();
		AppLogger.getInstance(SlideshowActivity.this).log(getFunctionID(), getScreenID(), 83, 1, getDataType(), getScreenID(), null, null);
		ErrorDialogUtil.cancel();
		bitmapRelease();
		Intent intent = new Intent(SlideshowActivity.this, TopActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Linear search that returns the first row whose fileName equals the argument. It returns null
	 * when none matches, including when dataList is empty.
	 */
	private SlideshowData getSlideshowData (String fileName) {
		SlideshowData retData = null;
		for ( SlideshowData data : dataList ) {
			if ( data.fileName.equals(fileName) ) {
				retData = data;
				break;
			}
		}
		return retData;
	}

	/**
	 * Loads every row, with the columns in the positions search reads: 0 kbn, 1 fileName, 2 label,
	 * 3 linkUrl.
	 */
	private String createSearchSql() {
		final StringBuilder sb = new StringBuilder();
		sb.append("SELECT kbn, fileName, label, linkUrl ");
		sb.append( " FROM " );
		sb.append( "slideshow_resource " );
		return  sb.toString();
		}

    protected void search(String sql) {

        // Replaces dataList with all rows. An empty table leaves it empty, and then no shuffle can
        // run because fewer than four pictures exist.
        Cursor cr = DatabaseUtil.getDataBase(appEnv).rawQuery(sql, null);
        boolean isRecordExists = cr.moveToFirst();
        dataList.clear();
        while (isRecordExists) {
        	SlideshowData data = new SlideshowData();
			data.kbn = cr.getInt(0);
			data.fileName = cr.getString(1);
			data.label   = cr.getString(2);
			data.linkUrl = cr.getString(3);
			dataList.add(data);
            isRecordExists = cr.moveToNext();
        }

        cr.close();
    }

    /**
     * isWebViewStarting blocks a second viewer launch until reset clears it. isBgTaped blocks a
     * second back-key exit.
     */
    boolean isAnimationPermission;
	boolean isWebViewStarting;
    boolean isBgTaped;
    private void shuffuleAnimation()	 {
    	FrameLayout view = (FrameLayout)findViewById(R.id.slideshow_frame);
    	// Frees the previous round's bitmaps and views first. If fewer than four picture rows have
    	// files, the round is skipped: nothing animates and onAnimationEnd is never called again.
    	bitmapRelease();
    	if (getArrayAllImageData().size() >= SLIDESHOW_PIC_RESOURCE_NUM) {
    		pictureIndex = getPictureIndex(SLIDESHOW_PIC_RESOURCE_NUM);
    		if (pictureIndex == null) {
    			LogEx.d("SlideshowActivity : file not found");
    		} else {
    		// Adjacent slots swap rows: slot 0 takes row 1, slot 1 takes row 0, slot 2 takes row 3
    		// and slot 3 takes row 2.
    		int[] sequenceIndex = pictureIndexSequenceChange();
        	for (int cnt=0; cnt<SLIDESHOW_PIC_RESOURCE_NUM; cnt++) {
        		File file = new File(appEnv.getSlideshowResourceFilePath(dataList.get(pictureIndex[cnt]).fileName, dataList.get(pictureIndex[cnt]).kbn));
        		if (file.exists()) {
        			BitmapFactory.Options opt=new BitmapFactory.Options();
        			// RGB_565 stores two bytes per pixel, with no alpha channel.
        			opt.inPreferredConfig  = Bitmap.Config.RGB_565;
        			opt.inPurgeable = true;
        			slideshowImage[cnt] = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
        			}
        		viewTable[cnt] = new ImageView(this);
        		viewTable[cnt].setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        		viewTable[cnt].setImageBitmap(slideshowImage[cnt]);
        		// slideshowImage[cnt] stays null if the file vanished after the existence check or
        		// failed to decode. The shuffle then stops here.
        		if (slideshowImage[cnt] == null) {
        			LogEx.d("SlideshowActivity : file not found");
        			bitmapRelease();
        			return;
        		}
        		int actWidth = slideshowImage[cnt].getWidth();
        		int actHeight = slideshowImage[cnt].getHeight();
        		int dispWidth ;
        		int dispHeight ;
        		// The longer side gets the full size. With a frame height of 1920, that size is
        		// 400. A 600x800 picture then becomes 300x400, and an 800x600 one becomes 400x300.
        		if ( actWidth < actHeight ) {
        			float retio = (float) actWidth / (float) actHeight;
        			dispHeight = (int) Math.floor(view.getHeight( )*SHUFFLE_VIEW_SIZE_HEIGHT);
        			dispWidth  = (int) Math.floor(view.getHeight()*SHUFFLE_VIEW_SIZE_HEIGHT * retio);
        		} else {
        			float retio = (float) actHeight / (float) actWidth;
        			dispHeight = (int) Math.floor(view.getHeight()*SHUFFLE_VIEW_SIZE_HEIGHT * retio);
        			dispWidth = (int) Math.floor(view.getHeight( )*SHUFFLE_VIEW_SIZE_HEIGHT);
        		}
        		viewTable[cnt].getLayoutParams().width  = dispWidth;
        		viewTable[cnt].getLayoutParams().height = dispHeight;
        		// layout() gives the view its bounds right away, so the getWidth and getHeight
        		// calls used for the rotation pivot return the new size.
        		viewTable[cnt].layout(0, 0, dispWidth, dispHeight);
        		viewTable[cnt].requestLayout();

        		AnimationSet animationSet = new AnimationSet(true);
        		RotateAnimation rotateAnimation = new RotateAnimation(0f,SHUFFLE_VIEW_ROTATE,
        				viewTable[cnt].getWidth()/2,viewTable[cnt].getHeight()/2);
        		rotateAnimation.setDuration((int) Math.floor(SHUFFLE_DURATION_TRANCELATE * animationSpeedRetio));
	            ScaleAnimation scaleAnimation = new ScaleAnimation(SHUFFLE_VIEW_SCALE, 1f, SHUFFLE_VIEW_SCALE, 1f);
        		scaleAnimation.setDuration((int) Math.floor(SHUFFLE_DURATION_TRANCELATE * animationSpeedRetio));
        		final int index = sequenceIndex[cnt];
        		Animation translateAnimation = new TranslateAnimation(
        				Animation.RELATIVE_TO_PARENT, shuffleTransTable[index][0],
        				Animation.RELATIVE_TO_PARENT, shuffleTransTable[index][1],
        				Animation.RELATIVE_TO_PARENT, shuffleTransTable[index][2],
        				Animation.RELATIVE_TO_PARENT, shuffleTransTable[index][3]
        				);
        		translateAnimation.setDuration((int) Math.floor(SHUFFLE_DURATION_TRANCELATE * animationSpeedRetio));
        		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
    			// The fade starts when the fly-in ends, and its own length is not scaled.
    			// fillAfter keeps each picture at alpha 0 afterwards.
    			alphaAnimation.setStartOffset((int) Math.floor(SHUFFLE_DURATION_TRANCELATE *  animationSpeedRetio));
    			alphaAnimation.setDuration(SHUFFLE_DURATION_FADE_OUT);

        		animationSet.addAnimation(rotateAnimation);
        		animationSet.addAnimation(scaleAnimation);
        		animationSet.addAnimation(translateAnimation);
        		animationSet.addAnimation(alphaAnimation);
        		animationSet.setFillAfter(true);
        		// Only the last picture gets the listener. All four share the same timing, so a
        		// shuffle produces one onAnimationEnd, which the counter treats as step 0.
        		if (cnt == (SLIDESHOW_PIC_RESOURCE_NUM-1)) {
					animationSet.setAnimationListener(this);
					}
        		// Index cnt+1 keeps the pictures above the frame's first child, with later ones
        		// stacked over earlier ones.
        		view.addView(viewTable[cnt], cnt+1);
        		viewTable[cnt].startAnimation(animationSet);
        	}
    		}
		}
    }

    float animationSpeedRetio;
    int animationOffset;
    /**
     * Reuses the four views left by the shuffle. They must still hold their drawables, because the
     * aspect ratio is read from them.
     */
    private void slideAnimation() {
    	FrameLayout view = (FrameLayout)findViewById(R.id.slideshow_frame);
    	animationOffset = 0;
    	for (int cnt=0; cnt<SLIDESHOW_PIC_RESOURCE_NUM; cnt++) {
    		float retio = (float)viewTable[cnt].getDrawable().getIntrinsicWidth() / (float)viewTable[cnt].getDrawable().getIntrinsicHeight();
        	// Example: with a frame height of 1000, the view is 1200 tall. A 4:3 picture is then
        	// 1600 wide, wider than the frame.
        	int dispHeight = (int) Math.floor(view.getHeight()*SLIDESHOW_VIEW_SIZE_RETIO);
        	int dispWidth  = (int) Math.floor(view.getHeight()*SLIDESHOW_VIEW_SIZE_RETIO * retio);
    		viewTable[cnt].getLayoutParams().width  = dispWidth;
    		viewTable[cnt].getLayoutParams().height = dispHeight;
    		viewTable[cnt].layout(0, 0, dispWidth, dispHeight);
    		viewTable[cnt].requestLayout();

    		AnimationSet animationSet = new AnimationSet(true);

    		ScaleAnimation scaleAnimation = new ScaleAnimation(
    				1f, SLIDESHOW_VIEW_SCALE,
    				1f, SLIDESHOW_VIEW_SCALE,
   					dispWidth/2, dispHeight/2);
    		float dpi = getResources().getDisplayMetrics().density;
    		float  moveWidth;
    		float moveHeight;
    		// Motion per slot, in dp. Slot 0 starts 20 left of centre and drifts 20 up-left. Slot
    		// 1 starts 50 up and drifts 50 down-right. Slot 2 starts centred and drifts 20 right
    		// and 50 down. Slot 3 starts 50 up-left and drifts 50 right and 20 down.
    		if ((cnt%2) != 0) {
    			moveWidth = 50f*dpi;
    		} else {
    			moveWidth = 20f*dpi;
    		}
    		if ((cnt%3) != 0) {
    			moveHeight = 50f*dpi;
    		} else {
    			moveHeight = 20f*dpi;
    		}
    		float offsetLeft;
    		if ((cnt%3) != 0) {
    			offsetLeft = 0f;
    		} else {
    			offsetLeft = -moveWidth;
    		}
    		float offsetTop;
    		if ((cnt%2) == 0) {
    			offsetTop = 0f;
    		} else {
    			offsetTop = -moveHeight;
    		}
    		float moveLeft;
    		if (cnt == 0) {
    			moveLeft = -moveWidth;
    		} else {
    			moveLeft = moveWidth;
    		}
    		float moveTop;
    		if (cnt == 0) {
    			moveTop = -moveHeight;
    		} else {
    			moveTop = moveHeight;
    		}
    		// Positions are absolute pixels: each view starts centred on the display plus its
    		// offset. Example: for slot 1 on a 1080-wide display, with dispWidth 1600 and density
    		// 2, left = (1080-1600)/2 + 0 = -260, and the view moves 100 px right to -160.
    		int left = (int) (((mDisplay.getWidth()-dispWidth)/2) + offsetLeft);
    		int top  = (int) (((mDisplay.getHeight()-dispHeight)/2) + offsetTop);
        	Animation translateAnimation = new TranslateAnimation(
    		        Animation.ABSOLUTE, left,
    		        Animation.ABSOLUTE, left + moveLeft,
    		        Animation.ABSOLUTE, top,
    		        Animation.ABSOLUTE, top + moveTop
    				);
        	AlphaAnimation fadeInAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
    		AlphaAnimation fadeOutAlphaAnimation = new AlphaAnimation(1.0f, 0.0f);
    		// Timeline with ratio 1.3 (slide 6240 ms). Picture 0 fades in over 0 to 800, pans over
    		// 800 to 7040, and fades out over 7040 to 9840. Picture 1 fades in over that same 7040
    		// to 9840, so the two crossfade, then pans until 16080. Picture 3 fades out last.
    		switch (cnt) {
    		case 0:
            	fadeInAlphaAnimation.setDuration(SLIDESHOW_DURATION_FADEIN_FIRST);
            	animationOffset = SLIDESHOW_DURATION_FADEIN_FIRST;
            	scaleAnimation.setStartOffset(animationOffset);
				scaleAnimation.setDuration((int) Math.floor(SLIDESHOW_DURATION_SLIDE * animationSpeedRetio));
				translateAnimation.setStartOffset(animationOffset);
				translateAnimation.setDuration((int) Math.floor(SLIDESHOW_DURATION_SLIDE * animationSpeedRetio));
				animationOffset += (int) Math.floor(SLIDESHOW_DURATION_SLIDE * animationSpeedRetio);
				fadeOutAlphaAnimation.setStartOffset(animationOffset);
				fadeOutAlphaAnimation.setDuration(SLIDESHOW_DURATION_FADE_IO);
				break;
			case 1:
			case 2:
			case 3:
	        	fadeInAlphaAnimation.setStartOffset(animationOffset);
	    		fadeInAlphaAnimation.setDuration(SLIDESHOW_DURATION_FADE_IO);
	    		animationOffset += SLIDESHOW_DURATION_FADE_IO;
            	scaleAnimation.setStartOffset(animationOffset);
	        	scaleAnimation.setDuration((int) Math.floor(SLIDESHOW_DURATION_SLIDE * animationSpeedRetio));
	    		translateAnimation.setStartOffset(animationOffset);
	    		translateAnimation.setDuration((int) Math.floor(SLIDESHOW_DURATION_SLIDE * animationSpeedRetio));
	    		animationOffset += (int) Math.floor(SLIDESHOW_DURATION_SLIDE * animationSpeedRetio);
	    		fadeOutAlphaAnimation.setStartOffset(animationOffset);
	    		fadeOutAlphaAnimation.setDuration(SLIDESHOW_DURATION_FADE_IO);
				break;
			default:
				break;
			}

    		animationSet.addAnimation(scaleAnimation);
    		animationSet.addAnimation(translateAnimation);
    		animationSet.addAnimation(fadeInAlphaAnimation);
    		animationSet.addAnimation(fadeOutAlphaAnimation);
    		animationSet.setFillAfter(true);
    		// Every slide picture reports its end. The four ends drive counts 1 to 4 in
    		// onAnimationEnd, in the order their fade-outs finish.
    		animationSet.setAnimationListener(this);
    		viewTable[cnt].startAnimation(animationSet);
    	}
    }

    int animationEndCount = 0;
    /**
     * Pool of dataList positions not yet shown. It persists across rounds, so pictures repeat only
     * after the pool is refilled.
     */
    ArrayList<Integer> arrayNotSelectedPictureIndex;
    private int[] getPictureIndex(int arrayNum) {
    	if (arrayNotSelectedPictureIndex == null){
    		arrayNotSelectedPictureIndex = new ArrayList<Integer>();
    	}
    	if (arrayNotSelectedPictureIndex.size() < arrayNum) {
    		arrayNotSelectedPictureIndex = getArrayAllImageData();
    		// Returns null only when fewer than four pictures exist at all. When the pool runs
    		// short, it is replaced by the full list.
    		if (arrayNotSelectedPictureIndex.size() < SLIDESHOW_PIC_RESOURCE_NUM) {
    			return null;
    			}
    		}

    	int[] returnArray = new int[arrayNum];
    	for (int cnt=0; cnt<arrayNum; cnt++) {
    		// Draws without replacement: each pick is removed from the pool, so the four results
    		// are distinct.
    		int pickCnt = (int)(Math.random()*arrayNotSelectedPictureIndex.size());
    		returnArray[cnt] = arrayNotSelectedPictureIndex.get(pickCnt);
    		arrayNotSelectedPictureIndex.remove(pickCnt);
    	}
    	return returnArray;
    }

    private ArrayList<Integer> getArrayAllImageData() {
		ArrayList<Integer> returnArray = new ArrayList<Integer>();

		if (dataList != null) {
	        for(int cnt=0; cnt< dataList.size(); cnt++) {
	        	SlideshowData data = dataList.get(cnt);
	        	File file = new File(appEnv.getSlideshowResourceFilePath(data.fileName, data.kbn));
	        	// Leaves out music rows and rows whose file is missing. The values returned are
	        	// positions in dataList.
	        	if (data.kbn != KBN_MUSIC && file.exists()) {
	        		returnArray.add(cnt);
	    			}
	    		}
	        }
        return returnArray;
  	}

    private int[] pictureIndexSequenceChange() {
    	int[] returnArray = new int[SLIDESHOW_PIC_RESOURCE_NUM];
    	// For four slots, this yields {1, 0, 3, 2}.
    	for (int cnt=0; cnt<(SLIDESHOW_PIC_RESOURCE_NUM / 2); cnt++) {
    		returnArray[(cnt*2)] = (cnt*2)+1;
    		if ((cnt*2)+1 < SLIDESHOW_PIC_RESOURCE_NUM) {
                returnArray[(cnt*2)+1] = (cnt*2);
    			}
    	}
    	return returnArray;
    }

	private void onClickPhotoLabel() {
		// animationEndCount is one past the picture whose label is showing. Example: after the
		// shuffle end, the count is 1 and the label belongs to pictureIndex[0].
		int index = animationEndCount-1;
		if ( dataList.get(pictureIndex[index]).linkUrl.length() != 0 && !isWebViewStarting ) {
			isWebViewStarting = true;
			
			final HashMap<String,String> optionParamMap = new HashMap<String,String>();
			optionParamMap.put("REMARKS_URL", dataList.get(pictureIndex[index]).linkUrl);
			optionParamMap.put("WEB_SITE_TYPE", Integer.toString(1));
			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 84, 1, getDataType(), getScreenID(), null, optionParamMap);
		    FrameLayout view = (FrameLayout)findViewById(R.id.slideshow_frame);
		    for ( ImageView iview : viewTable) {
		    	view.removeView(iview);
		    }
			bitmapRelease();
			Intent intent = new Intent(this, WebViewerActivity.class);
			intent.setData(Uri.parse(dataList.get(pictureIndex[index]).linkUrl));
			final TextView photoLabel = (TextView) findViewById(R.id.slideshow_photo_label);
			intent.putExtra("extraTitle", photoLabel.getText().toString());
			startActivity(intent);
			}
	}

	/**
	 * Restarts the slideshow by launching a new instance and finishing this one. This instance's
	 * screen-display log is suppressed, and the viewer lock is cleared.
	 */
	private void reset() {
		bitmapRelease();
		isSuppressScreenDisplayLog = true;
		isWebViewStarting = false;
		Intent intent = new Intent(SlideshowActivity.this, SlideshowActivity.class);
		startActivity(intent);
		SlideshowActivity.this.finish();
	}

	/**
	 * Removes the views before recycling their bitmaps, so no view draws a recycled bitmap. Entries
	 * without a view or bitmap are skipped.
	 */
	private void bitmapRelease() {
	    FrameLayout view = (FrameLayout)findViewById(R.id.slideshow_frame);
    	for (int cnt=0; cnt<SLIDESHOW_PIC_RESOURCE_NUM; cnt++) {
    		if (viewTable[cnt] != null) {
    			viewTable[cnt].setImageBitmap(null);
    			view.removeView(viewTable[cnt]);
				}
    		if (slideshowImage[cnt] != null)	{
    			slideshowImage[cnt].recycle();
    			slideshowImage[cnt] = null;
				}
    		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
    	TextView photoLabel = (TextView) findViewById(R.id.slideshow_photo_label);
		boolean isStartSlideAnimation = false;
		// Case 0 falls through into the label update, so the shuffle end both shows the first
		// picture's label and starts the slides. Cases 1 to 3 label the next picture as the
		// previous one fades out. Case 4 clears the label and reshuffles.
		switch (animationEndCount) {
		case 0:
			isStartSlideAnimation = true;
		case 1:
		case 2:
		case 3:
			photoLabel.setText(dataList.get(pictureIndex[animationEndCount]).label);
			photoLabel.setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick (View v) {
					onClickPhotoLabel();
				}
			});
			break;
		case 4:
			photoLabel.setText("");
			photoLabel.setOnClickListener(null);
			shuffuleAnimation();
			break;
		default:
			break;
		}
		if (isStartSlideAnimation) {
			slideAnimation();
		}

		// The count wraps to 0 after 4, matching one shuffle end plus four slide ends per round.
		if (animationEndCount < 4) {
			animationEndCount++;
		} else {
			animationEndCount = 0;
		}
	}

	static boolean isDestroy() {
		return _isDestroyed;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Reports this instance's destroyed state as tracked by the platform; isDestroy tracks the shared state.
	 */
	@Override
	public boolean isDestroyed() {
		return super.isDestroyed();
	}

	/**
	 * The three IDs below feed every AppLogger.log call in this class.
	 */
	@Override
	public int getFunctionID() {
		return 0;
	}

	@Override
	public int getScreenID() {
		return 4;
	}

	@Override
	public int getDataType( ) {
		return 9;
	}

	@Override
	public void saveThisLogInfoForward() {
		// Screen logging is skipped while isSuppressScreenDisplayLog is set. onStart raises it on
		// first launch, and reset raises it before restarting.
		if ( !isSuppressScreenDisplayLog ) {
			super.saveThisLogInfoForward();
		}
	}
}
