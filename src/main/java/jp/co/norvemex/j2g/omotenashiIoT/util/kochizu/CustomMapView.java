/*
 * Displays a large map image from assets as a zoomable view, with marker icons and a
 * current-location icon drawn on top. Setup decodes a downsampled base bitmap, and once the view
 * has a size, a display matrix is built to show the requested initial area. After layout changes,
 * flings, double-taps or explicit requests, a background thread decodes just the visible region of
 * the full image at a resolution suited to the zoom. It hands the result back to the UI thread,
 * where only the newest result is kept and drawn over the base. Coordinates passed in and out are
 * in full-size source-image pixels and are converted through the base sample size and the current
 * matrix. The hosting context must be a ContentsMapActivity, because touch state is read from it
 * and marker events are sent to it by cast.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.kochizu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.ContentsMapActivity;
import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.MapBaseActivity;

public class CustomMapView extends ImageViewTouch
{
	/** 内部の処理は基本的にbaseSampleSize単位で実施する
	 * (CustomMapView上のRectはこのbaseSampleSizeの縮小後のサイズ上でのピクセル値になる)
	 */
	private final int BASE_SAMPLE_SIZE_HIGHER		= 4;
	private final int BASE_SAMPLE_SIZE_LOWER		= 8;
	/**
	 * Every conversion between source-image pixels and view-matrix coordinates multiplies or
	 * divides by this value.
	 */
	private int mBaseSampleSize;	// 画面密度から決定
	/**
	 * Scale put into the initial matrix when only a center point is given instead of a full
	 * initial area.
	 */
	private final float DEFAULT_MATRIX_SCALE		= 2.4f;
	private final float MINIMUM_ZOOM				= 1.0f;	// 縮小後のサイズから等倍までとする
	private final float MAXIMUM_ZOOM				= 32.0f;
	private final float BASE_SAMPLE_SIZE_THRESHOLD	= 2.0f;

	/**
	 * Whole image decoded at 1/mBaseSampleSize; it is the drawable the zoom matrix acts on, so the
	 * matrix works in its pixel units.
	 */
	private Bitmap mBaseMapBitmap					= null;
	/** マップ画像のassets内パス */
	private String mMapImagePathInAssets;
	/** 初期表示エリア */
	private RectF mInitialDisplayBaseImageRect		= new RectF();
	private Paint mMapPaint;

	/** 現在の高精細ビットマップ */
	private Bitmap mMapBitmap						= null;
	/** 現在の高精細ビットマップの描画元矩形 */
	private Rect mPrecisionSrcRect					= new Rect();
	/**
	 * Scratch rectangles reused for every icon in onDraw.
	 */
	private Rect mIconDstRect						= new Rect();
	private Rect mIconSrcRect						= new Rect(); 

	private int mBitmapWidth;
	private int mBitmapHeight;
	/**
	 * Set once setupBaseBitmap has installed the bitmap and matrix; until then onMeasure and
	 * onLayout keep retrying setup, and afterwards layout changes refresh the precision bitmap
	 * instead.
	 */
	private boolean mInitialBitmapSet				= false;
	/** 高精細ビットマップ作成中フラグ */
	private boolean mIsPrecisionBitmapUpdating		= false;
	/** 最新の高精細ビットマップ生成要求の番号 */
	private int mPrecisionGeneration				= 0;
	/**
	 * True from a double-tap until its zoom animation completes or 800 ms pass; precision decoding
	 * and drawing are held off meanwhile.
	 */
	private boolean mAutoZooming					= false;
	/**
	 * A counter rather than a flag: each fling adds one and its own delayed task removes one, so
	 * overlapping flings keep it above zero until the last one ends.
	 */
	private int mFlingCount							= 0;	// fling中は高精細処理をスキップするため
	/**
	 * Set by every scroll or zoom, and cleared by updatePrecisionBitmapIfNeeded after it forces a
	 * refresh.
	 */
	private boolean mScrolledOrZoomed				= false;

	/**
	 * Each entry's drawnRect is rewritten in onDraw and read back for tap hit-testing in
	 * onSingleTapUp.
	 */
	private List<MapBaseActivity.MapIconInfo> mMapIconList;

	private Bitmap mCurLocIcon						= null;
	/**
	 * Current location in source-image pixels; null or NaN coordinates suppress the location icon.
	 */
	private PointF mCurLocOnSrcBmp					= null;
	private Rect mLocIconDstRect					= new Rect();
	private Rect mLocIconSrcRect					= new Rect();
	private Paint mLocPaint							= new Paint();

	private double mDensity;
	private Handler mHandler;
	
	
	public CustomMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		DisplayMetrics metrix = context.getResources().getDisplayMetrics();
		mDensity = metrix.density;
		mHandler = new Handler();

		// The icon's full bounds serve as the fixed source rectangle for every location draw.
		mCurLocIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_my_loc);
	    mLocIconSrcRect.set(0, 0, mCurLocIcon.getWidth(), mCurLocIcon.getHeight());
	    // A density of 3.0 gives 4; a density of exactly 2.0 is not above the threshold and gives
	    // 8.
	    mBaseSampleSize = mDensity > 2.0f ? BASE_SAMPLE_SIZE_HIGHER : BASE_SAMPLE_SIZE_LOWER;
	}


	/**
	 * Stores the asset path, converts the initial area from source pixels to base-bitmap pixels
	 * and decodes the base bitmap; the matrix is built later, once the view is measured.
	 */
	public void setupWithAssetsImage(Context context, String pathInAssets, RectF displayRectOnSrcBmp)
	{
		BitmapFactory.Options bmpFacOpt = new BitmapFactory.Options();
		bmpFacOpt.inJustDecodeBounds = true;
		
		mMapImagePathInAssets = pathInAssets;
		try{
			InputStream baseIs = context.getAssets().open(pathInAssets);
			BitmapFactory.decodeStream(new BufferedInputStream(baseIs), null, bmpFacOpt);
			baseIs.close();
		} catch(IOException e){
			e.printStackTrace();
		}
		
		// With sample size 4, a source rect (400, 800, 1200, 1600) becomes (100, 200, 300, 400).
		mInitialDisplayBaseImageRect = new RectF(displayRectOnSrcBmp.left / mBaseSampleSize,
				displayRectOnSrcBmp.top / mBaseSampleSize,
				displayRectOnSrcBmp.right / mBaseSampleSize,
				displayRectOnSrcBmp.bottom / mBaseSampleSize);

		mMapPaint = new Paint();

		loadBaseBitmap();
	}

	/**
	 * On an IOException or a failed decode, mBaseMapBitmap and the stored size keep their earlier
	 * values, so setupBaseBitmap skips while no bitmap exists.
	 */
	private void loadBaseBitmap()
	{
		Bitmap baseMapBmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = mBaseSampleSize;
		try {
			InputStream baseIs = getContext().getAssets().open(mMapImagePathInAssets);
			baseMapBmp = BitmapFactory.decodeStream(baseIs, null, options);
			baseIs.close();
		} catch(IOException e){
			e.printStackTrace();
		}

		if(baseMapBmp != null){
			mBaseMapBitmap = baseMapBmp;
	        mBitmapWidth = mBaseMapBitmap.getWidth();
	        mBitmapHeight = mBaseMapBitmap.getHeight();
		}
	}

	/**
	 * ベース画像と初期表示範囲に合わせた表示行列を設定する
	 */
	private void setupBaseBitmap()
	{
		// Needs both a non-empty viewport and a base bitmap; otherwise nothing is set and the next
		// measure or layout tries again.
		if(!mViewPort.isEmpty() && mBaseMapBitmap != null){
	        //Matrixに一括で初期表示範囲を代入するためのテクニック
	        int viewWidth = getMeasuredWidth();
	        int viewHeight = getMeasuredHeight();

	        Matrix matrix = new Matrix();
	        float fitRatio;

	        // Picks the axis that limits fitting the whole bitmap into the view; e.g. a 1080x1920
	        // view and a 1000x1000 bitmap give 1.08 < 1.92, so width fits and the vertical
	        // centering margin is (1920 - 1080) / 2 = 420 px.
	        boolean isHorizontalFit = (float)viewWidth / mBitmapWidth < (float)viewHeight / mBitmapHeight;

	        // A zero right or bottom is treated as a center point at left/top, handled in the else
	        // branch.
	        if(mInitialDisplayBaseImageRect.right != 0 && mInitialDisplayBaseImageRect.bottom != 0){
		        float dst;
		        float horizontalCenterFillMargin, verticalCenterFillMargin;

		        if(isHorizontalFit){
		        	// Zoom that makes the requested width fill the view: a 1000 px wide bitmap and
		        	// a 200 px wide initial rect give dst 5.
		        	dst = mBitmapWidth / mInitialDisplayBaseImageRect.width();
		        	fitRatio = (float)viewWidth / mBitmapWidth;
		        	horizontalCenterFillMargin = 0;
		        	verticalCenterFillMargin = (viewHeight - (mBitmapHeight * fitRatio)) / 2;
		        } else{
		        	dst = mBitmapHeight / mInitialDisplayBaseImageRect.height();
		        	fitRatio = (float)viewHeight / mBitmapHeight;
		        	horizontalCenterFillMargin = (viewWidth - mBitmapWidth * fitRatio) / 2;
		        	verticalCenterFillMargin = 0;
		        }

				// The translation is in fitted view pixels (base pixels times fitRatio, minus the
				// centering margin), and postScale then magnifies it around the origin.
				matrix.setTranslate(-mInitialDisplayBaseImageRect.left * fitRatio - horizontalCenterFillMargin,
						-mInitialDisplayBaseImageRect.top * fitRatio - verticalCenterFillMargin);
				matrix.postScale(dst, dst, 0.0f, 0.0f);
	        } else{
				// 初期表示範囲の幅・高さが未指定の場合は left/top を中心として既定の倍率で表示する
	        	float horizontalProportionalMargin, verticalProportionalMargin;
	        	int halfCircleWidth, halfCircleHeight;
	        	if(isHorizontalFit){
		        	fitRatio = (float)viewWidth / mBitmapWidth;
		        	horizontalProportionalMargin = 0;
		        	verticalProportionalMargin = (viewHeight - (mBitmapHeight * fitRatio)) / 2;
		        	// Half-size of the area shown at DEFAULT_MATRIX_SCALE, in base pixels; the
		        	// margin term widens the non-fitted axis by the centering margin converted
		        	// back to base pixels.
		        	halfCircleWidth = (int)(mBitmapWidth / DEFAULT_MATRIX_SCALE / 2);
		        	halfCircleHeight = (int)(mBitmapHeight / DEFAULT_MATRIX_SCALE / 2 +
		        			verticalProportionalMargin / DEFAULT_MATRIX_SCALE / fitRatio);
	        	} else{
		        	fitRatio = (float)viewHeight / mBitmapHeight;
		        	horizontalProportionalMargin = (viewWidth - mBitmapWidth * fitRatio) / 2;
		        	verticalProportionalMargin = 0;
		        	halfCircleHeight = (int)(mBitmapHeight / DEFAULT_MATRIX_SCALE / 2);
		        	halfCircleWidth = (int)(mBitmapWidth / DEFAULT_MATRIX_SCALE / 2 +
		        			horizontalProportionalMargin / DEFAULT_MATRIX_SCALE / fitRatio);
	        	}
	        	// Builds a rect centered on the given point so the same translate-then-scale
	        	// approach can be used.
	        	RectF defaultInitialRect = new RectF(mInitialDisplayBaseImageRect.left - halfCircleWidth,
	        			mInitialDisplayBaseImageRect.top - halfCircleHeight,
	        			mInitialDisplayBaseImageRect.left + halfCircleWidth,
	        			mInitialDisplayBaseImageRect.top + halfCircleHeight);

				matrix.setTranslate(-defaultInitialRect.left * fitRatio - horizontalProportionalMargin,
						-defaultInitialRect.top * fitRatio - verticalProportionalMargin);
				matrix.postScale(DEFAULT_MATRIX_SCALE, DEFAULT_MATRIX_SCALE, 0.0f, 0.0f);
	        }

	        // The min and max values bound later pinch and double-tap zooming to 1x through 32x.
	        setImageBitmap(mBaseMapBitmap, matrix, MINIMUM_ZOOM, MAXIMUM_ZOOM);
	        mInitialBitmapSet = true;
	        // Forces another layout pass with the current viewport bounds; with mInitialBitmapSet
	        // now true, onLayout takes the precision-refresh branch when the bounds have changed.
	        layout((int)mViewPort.left, (int)mViewPort.top, (int)mViewPort.right, (int)mViewPort.bottom);
		}
	}

    //後で必要なサイズがわかったら再セットする。
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
     super.onMeasure(widthMeasureSpec, heightMeasureSpec);
     // Setup is attempted on every measure until it succeeds.
     if(mInitialBitmapSet == false){
    	 setupBaseBitmap();
     }
    }

    //サイズが変わった時点（初回含む）で座標を再計算する。
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
     super.onLayout(changed, left, top, right, bottom);
    
     if(mInitialBitmapSet == false){
    	 setupBaseBitmap();
     } else if(changed){
    	 updatePrecisionBitmap(false);
    	 invalidate();
     }
    }
    
    @Override
    public void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);

    	if(!mViewPort.isEmpty()){
            // マップ画像が得られていない場合は高精細処理をスキップ (画像が読み終わるまでは base bitmap を表示し続ける)
            // フリック・アニメーション中は base bitmap を使い続け、プリセジョンビットマップの生成を後回しにする
        	if(mMapBitmap != null && !((ContentsMapActivity)getContext()).isTouching() && mFlingCount == 0 && !mAutoZooming){
               	// The precision bitmap is stretched from mPrecisionSrcRect over the whole
               	// viewport, covering the base bitmap drawn beneath it.
               	canvas.drawBitmap(mMapBitmap, mPrecisionSrcRect, mViewPort, mMapPaint);
        	}

        	// 記号・カーソルなどを描画
			if(mMapIconList != null){
		        for(MapBaseActivity.MapIconInfo mapIconInfo : mMapIconList){
					if(mapIconInfo.customMapPos != null){
						PointF basePoint = getViewPointOfSrcBitmapPoint(mapIconInfo.customMapPos);
						// The destination keeps the icon's own pixel size: the longer side becomes
						// dstIconSize and the other side follows the aspect ratio, so a 40x60 icon
						// stays 40x60.
						double dstIconSize = Math.max(mapIconInfo.icon.getWidth(), mapIconInfo.icon.getHeight());

				        mIconSrcRect.set(0, 0, mapIconInfo.icon.getWidth(), mapIconInfo.icon.getHeight());

				        int dstWidth, dstHeight;
				        if(mIconSrcRect.width() > mIconSrcRect.height()){
				        	dstWidth = (int)dstIconSize;
				        	dstHeight = (int)(mIconSrcRect.height() * dstIconSize / mIconSrcRect.width());
				        } else{
				        	dstWidth = (int)(mIconSrcRect.width() * dstIconSize / mIconSrcRect.height());
				        	dstHeight = (int)dstIconSize;
				        }

						// Anchored bottom-center, so the icon's bottom edge sits on the mapped
						// point.
						mIconDstRect.set((int)(basePoint.x - dstWidth / 2), (int)(basePoint.y - dstHeight),
								(int)(basePoint.x + dstWidth / 2), (int)(basePoint.y));

						// カスタムマップ上にアイコンを描画
						canvas.drawBitmap(mapIconInfo.icon, mIconSrcRect, mIconDstRect, mMapPaint);
						// mapIconInfoの矩形にICON領域の描画矩形をセット
						mapIconInfo.drawnRect.set(mIconDstRect);
					}
				}
			}

			// The location icon is drawn after all markers, as a square of width / 1.75 centered
			// on the point; a 70 px icon becomes 40x40.
			if(mCurLocOnSrcBmp != null && !Float.isNaN(mCurLocOnSrcBmp.x) && !Float.isNaN(mCurLocOnSrcBmp.y)
					&& mCurLocIcon != null){
				PointF locOnView = getViewPointOfSrcBitmapPoint(mCurLocOnSrcBmp);
				float size = mCurLocIcon.getWidth() / 1.75f;
				mLocIconDstRect.set((int)(locOnView.x - size / 2), (int)(locOnView.y - size / 2),
						(int)(locOnView.x + size / 2), (int)(locOnView.y + size / 2));
				canvas.drawBitmap(mCurLocIcon, mLocIconSrcRect, mLocIconDstRect, mLocPaint);
			}
        }
    }

    /**
     * Drops the current precision bitmap, then starts a background decode of the visible region
     * when forced, or when no decode is pending and the map is idle; until a result arrives, only
     * the base bitmap is shown.
     */
    public void updatePrecisionBitmap(boolean forceToUpdate)
    {
    	// ビューポートが空の場合は処理しない
    	if(!mViewPort.isEmpty()){
    		// 既存のビットマップを recycle (必要・不要にかかわらず)
    		if(mMapBitmap != null){
    			mMapBitmap.recycle();
    			mMapBitmap = null;
    		}
    		// 新しく生成
			if(forceToUpdate || !mIsPrecisionBitmapUpdating && !((ContentsMapActivity)getContext()).isTouching() &&
	                mFlingCount <= 0 && !mAutoZooming){
				// The busy flag is cleared only by the callback of the newest generation, so
				// non-forced requests wait until that one lands; forced requests bypass it and
				// raise the generation, which makes older results stale.
				mIsPrecisionBitmapUpdating = true;
				final int generation = ++mPrecisionGeneration;
    		
	            int viewWidth = getMeasuredWidth();
	            int viewHeight = getMeasuredHeight();

	            // All matrix-derived values are computed here on the UI thread and captured as
	            // finals, so the worker does not read the matrix.
	            Matrix matrix = getImageViewMatrix();
                float[] values = new float[9];
                matrix.getValues(values);

                final float offsetX = -values[Matrix.MTRANS_X];
                final float offsetY = -values[Matrix.MTRANS_Y];
                final float scaleX = values[Matrix.MSCALE_X];
                final float scaleY = values[Matrix.MSCALE_Y];
                // Maps the view back onto the full-size source: scale 2, translate -300, view
                // width 1080 and sample size 4 give cropLeft 300 / 2 * 4 = 600 and srcCropWidth
                // 1080 / 2 * 4 = 2160.
                final float srcCropWidth = viewWidth / scaleX * mBaseSampleSize;
                final float srcCropHeight = viewHeight / scaleY * mBaseSampleSize;
                final float cropLeft = offsetX / scaleX * mBaseSampleSize;
                final float cropTop = offsetY / scaleY * mBaseSampleSize;
                final float scale = getScale();
                
                Thread getBmp = new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						Bitmap customMapBmp = null;
						final Rect srcRect = new Rect();

						// 拡大率に応じた縮小率で表示範囲を元画像から切り出す
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPurgeable = true;

				       	// Tiers for dense screens: above zoom 8 the region is decoded at full
				       	// size, above 2.5 at half size, and at 2.5 or below no bitmap is made, so
				       	// customMapBmp stays null and only the base shows.
				       	if(mDensity > 2.0f){	// 高密度端末
							if(scale > BASE_SAMPLE_SIZE_LOWER){
								InputStream originalStream;
								try{
									originalStream = getContext().getAssets().open(mMapImagePathInAssets);
									Rect bmRect = new Rect((int)cropLeft,
																(int)cropTop,
																(int)(cropLeft + srcCropWidth),
																(int)(cropTop + srcCropHeight));
								  
								    BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(originalStream, true);
								    customMapBmp = brd.decodeRegion(bmRect, options);
								    brd.recycle();
								    originalStream.close();
								    // srcRect is the extent of the decoded bitmap, later used as
								    // the draw source that is stretched over the viewport.
								    srcRect.set(0, 0, (int)srcCropWidth, (int)srcCropHeight);
								} catch(IOException e){
									e.printStackTrace();
								}
							} else if(scale > BASE_SAMPLE_SIZE_HIGHER / 1.6f){
								options.inSampleSize = 2;
								InputStream originalStream;
								try{
									originalStream = getContext().getAssets().open(mMapImagePathInAssets);
									Rect bmRect = new Rect((int)cropLeft,
																(int)cropTop,
																(int)(cropLeft + srcCropWidth),
																(int)(cropTop + srcCropHeight));
								  
								    BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(originalStream, true);
								    customMapBmp = brd.decodeRegion(bmRect, options);
								    brd.recycle();
								    originalStream.close();
								    // Dimensions shrink with inSampleSize: a 2160 px wide crop
								    // decoded at 2 gives a 1080 px source width.
								    srcRect.set(0, 0, (int)(srcCropWidth / options.inSampleSize),
								    		(int)(srcCropHeight / options.inSampleSize));
								} catch(IOException e){
									e.printStackTrace();
								}			
							}
				       	} else{
							// Tiers for other screens: above 16 the region is decoded at full
							// size, above 8 at half, above 2.5 at a quarter, and otherwise no
							// bitmap is made.
							if(scale > BASE_SAMPLE_SIZE_HIGHER * 4){
								InputStream originalStream;
								try{
									originalStream = getContext().getAssets().open(mMapImagePathInAssets);
									Rect bmRect = new Rect((int)cropLeft,
																(int)cropTop,
																(int)(cropLeft + srcCropWidth),
																(int)(cropTop + srcCropHeight));
								  
								    BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(originalStream, true);
								    customMapBmp = brd.decodeRegion(bmRect, options);
								    brd.recycle();
								    originalStream.close();
								    srcRect.set(0, 0, (int)srcCropWidth, (int)srcCropHeight);
								} catch(IOException e){
									e.printStackTrace();
								}
							} else if(scale > BASE_SAMPLE_SIZE_HIGHER * 2){
								options.inSampleSize = 2;
								InputStream originalStream;
								try{
									originalStream = getContext().getAssets().open(mMapImagePathInAssets);
									Rect bmRect = new Rect((int)cropLeft,
																(int)cropTop,
																(int)(cropLeft + srcCropWidth),
																(int)(cropTop + srcCropHeight));
								  
								    BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(originalStream, true);
								    customMapBmp = brd.decodeRegion(bmRect, options);
								    brd.recycle();
								    originalStream.close();
								    srcRect.set(0, 0, (int)(srcCropWidth / options.inSampleSize),
								    		(int)(srcCropHeight / options.inSampleSize));
								} catch(IOException e){
									e.printStackTrace();
								}			
							} else if(scale > (BASE_SAMPLE_SIZE_HIGHER / 1.6f)){
								options.inSampleSize = BASE_SAMPLE_SIZE_HIGHER;
								InputStream originalStream;
								try{
									originalStream = getContext().getAssets().open(mMapImagePathInAssets);
									Rect bmRect = new Rect((int)cropLeft,
																(int)cropTop,
																(int)(cropLeft + srcCropWidth),
																(int)(cropTop + srcCropHeight));
								  
								    BitmapRegionDecoder brd = BitmapRegionDecoder.newInstance(originalStream, true);
								    customMapBmp = brd.decodeRegion(bmRect, options);
								    brd.recycle();
								    originalStream.close();
								    srcRect.set(0, 0, (int)(srcCropWidth / (options.inSampleSize)),
								    		(int)(srcCropHeight / (options.inSampleSize)));
								} catch(IOException e){
									e.printStackTrace();
								}
							}
			   			}
						// Handed to the UI thread. Only the result of the latest request is kept.
						final Bitmap resultBmp = customMapBmp;
						mHandler.post(new Runnable(){
							public void run()
							{
								// Stale results from superseded requests are recycled instead of
								// shown, and they leave the busy flag untouched.
								if(generation != mPrecisionGeneration){
									if(resultBmp != null){
										resultBmp.recycle();
									}
									return;
								}
								mMapBitmap = resultBmp;
								mPrecisionSrcRect.set(srcRect);

								mIsPrecisionBitmapUpdating = false;
								invalidate();
							}
						});
					}
				});
		        getBmp.start();
                ((ContentsMapActivity)getContext()).onMapSearchArroundData();
			}
    	}
    }

    @Override
    protected void zoomTo(float scale, float centerX, float centerY)
    {
    	super.zoomTo(scale, centerX, centerY);
    	// Marks that the view moved, so updatePrecisionBitmapIfNeeded knows a refresh is due.
    	mScrolledOrZoomed = true;
    }
    
    @Override
    public void scrollBy(float x, float y)
    {
    	super.scrollBy(x, y);
    	mScrolledOrZoomed = true;
    }
    
    /**
     * Forces a refresh only if a scroll or zoom happened since the last call; otherwise it does
     * nothing.
     */
    public void updatePrecisionBitmapIfNeeded()
    {
    	if(mScrolledOrZoomed){
    		updatePrecisionBitmap(true);
    		mScrolledOrZoomed = false;
    	}
    }
    
    @Override
    protected void onDrawableChanged(Drawable drawable)
    {
    	super.onDrawableChanged(drawable);
    	// Each new drawable, including the one set by setupBaseBitmap, drops the old precision
    	// bitmap and may start a decode for the new view.
    	updatePrecisionBitmap(false);
    	
    	if(mInitialBitmapSet){
    	}
    }
	@Override
	protected void onZoomAnimationCompleted(float scale)
	{
		super.onZoomAnimationCompleted(scale);
		// Clears the auto-zoom flag as soon as the animation ends, which can happen before the 800
		// ms task in onDoubleTapPost runs.
		mAutoZooming = false;
	}
	
	@Override
	protected float onDoubleTapPost(float scale, float maxZoom, float minScale)
	{
		float retScale = super.onDoubleTapPost(scale, maxZoom, minScale);
		// Blocks precision work during the double-tap animation; after 800 ms the flag is cleared,
		// then a non-forced refresh and the surroundings search run.
		mAutoZooming = true;
		mHandler.postDelayed(new Runnable(){
            public void run()
            {
            	mAutoZooming = false;
            	updatePrecisionBitmap(false);
                ((ContentsMapActivity)getContext()).onMapSearchArroundData();
            	invalidate();
            }
        }, 800);
		return retScale;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Incremented before the superclass starts the fling, so onDraw and updatePrecisionBitmap
		// already see a fling in progress.
		mFlingCount++;
		boolean retParam = super.onFling(e1, e2, velocityX, velocityY);
		mHandler.postDelayed(new Runnable() {
	            public void run()
	            {
	            	// Each fling's task undoes only its own increment; the refresh attempt here is
	            	// skipped while another fling is still counted.
	            	mFlingCount--;
	            	updatePrecisionBitmap(false);
	            	invalidate();
	            }
	        },
	        500);

		return retParam;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Hit-testing uses the rectangles recorded in the last onDraw; the first icon in list
		// order whose rect contains the tap wins.
		boolean superBool = super.onSingleTapUp(e);
		boolean isMarkerClicked = false;
		if(superBool && mMapIconList != null){
            Point touchPoint = new Point((int)e.getX(), (int)e.getY());

            // 記号などがタッチされたかIconのDrawの矩形で判断する
            for(MapBaseActivity.MapIconInfo mapIconInfo : mMapIconList){
                if(mapIconInfo.drawnRect.contains(touchPoint.x, touchPoint.y)){
                    ((ContentsMapActivity)getContext()).customMapOnMarkerClickEvent(mapIconInfo);
                    isMarkerClicked = true;
                    break;
                }
            }
		}
		// Any tap that hits no marker, including one the superclass did not handle, hides the info
		// window; the event is always reported as consumed.
		if(!isMarkerClicked){
			((ContentsMapActivity)getContext()).hideInfoWindow();
		}
		return true;
	}
	
	/**
	 * Returns the visible area in full-size source pixels, using the same crop math as
	 * updatePrecisionBitmap.
	 */
	public RectF getVisibleRectOnSrcBitmap()
	{
        int viewWidth = getMeasuredWidth();
        int viewHeight = getMeasuredHeight();

        Matrix matrix = getImageViewMatrix();
        float[] values = new float[9];
        matrix.getValues(values);

        final float offsetX = -values[Matrix.MTRANS_X];
        final float offsetY = -values[Matrix.MTRANS_Y];
        final float scaleX = values[Matrix.MSCALE_X];
        final float scaleY = values[Matrix.MSCALE_Y];
        final float srcCropWidth = viewWidth / scaleX * mBaseSampleSize;
        final float srcCropHeight = viewHeight / scaleY * mBaseSampleSize;
        final float cropLeft = offsetX / scaleX * mBaseSampleSize;
        final float cropTop = offsetY / scaleY * mBaseSampleSize;

        RectF srcVisibleRect = new RectF(cropLeft, cropTop, cropLeft + srcCropWidth, cropTop + srcCropHeight);
        return srcVisibleRect;
	}
	
	public PointF getViewCenterPointOnSrcBitmap()
	{
		RectF srcVisibleRect = getVisibleRectOnSrcBitmap();
		return new PointF(srcVisibleRect.centerX(), srcVisibleRect.centerY());
	}
	
	/**
	 * Converts the visible center, in source pixels, with MappingDBUtils.getNearestLatLng.
	 */
	public LatLng getCenterLatLng()
	{
		PointF centerPoint = getViewCenterPointOnSrcBitmap();
		return MappingDBUtils.getNearestLatLng(centerPoint);
	}
	
    public void setMapIconInfoList(List<MapBaseActivity.MapIconInfo> list)
    {
    	// Copies the list, so later changes to the caller's list do not alter what is drawn; the
    	// MapIconInfo objects themselves are shared, and their drawnRect is written during
    	// drawing.
    	mMapIconList = new ArrayList<MapBaseActivity.MapIconInfo>(list);
		invalidate();
    }

    public void clearMapIconList()
    {
    	mMapIconList = null;
		invalidate();
    }
    
    /**
     * Inverse of the crop math, reading mDisplayMatrix: view x = (source x - cropLeft) * scaleX /
     * sample size; with cropLeft 600, scaleX 2 and sample size 4, source x 1000 maps to (1000 -
     * 600) * 2 / 4 = 200.
     */
    public PointF getViewPointOfSrcBitmapPoint(PointF pointOnSrc)
    {
       getMeasuredWidth();
       getMeasuredHeight();

       Matrix matrix = mDisplayMatrix;
       float[] values = new float[9];
       matrix.getValues(values);

       final float offsetX = -values[Matrix.MTRANS_X];
       final float offsetY = -values[Matrix.MTRANS_Y];
       final float scaleX = values[Matrix.MSCALE_X];
       final float scaleY = values[Matrix.MSCALE_Y];
       final float cropLeft = offsetX / scaleX * mBaseSampleSize;
       final float cropTop = offsetY / scaleY * mBaseSampleSize;

       float srcXFromOffset = pointOnSrc.x - cropLeft;
       float srcYFromOffset = pointOnSrc.y - cropTop;
       
       // matrix scaleからView上の位置を逆算
       PointF tgtPoint = new PointF(srcXFromOffset * scaleX / mBaseSampleSize, srcYFromOffset * scaleY / mBaseSampleSize);
       
       return tgtPoint;
    }
    
    public void setCurLocation(LatLng curLoc)
    {
    	// Converts the position to source pixels via MappingDBUtils.getNearestPoint and redraws;
    	// onDraw skips the icon while that point is null or NaN.
    	mCurLocOnSrcBmp = MappingDBUtils.getNearestPoint(curLoc);
    	invalidate();
    	// imageMatrixからViewでの位置を計算してこの周囲に画像を描画
    }
}
