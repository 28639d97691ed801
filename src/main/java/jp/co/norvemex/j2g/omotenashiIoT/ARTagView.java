/*
 * Draws balloon tags for nearby places over the view and lets one photo-frame balloon be moved,
 * pinched and animated. setLocation supplies the device position and tag list, and setAcce smooths
 * sensor values into a heading and a vertical baseline. Each onDraw projects every tag's compass
 * bearing onto the screen width, keeps the visible ones and draws them back to front through
 * drawBalloon. Balloon images, text frames, fonts and colors come from two JSON assets that
 * ARBalloonInfo reads lazily and keeps in view fields. Each drawBalloon call records the drawn
 * bounds in mBoundData, which onTouchEventDefault hit-tests to open a detail screen or select a
 * photo frame; in photo-frame mode onDraw redraws every frame to run the scale-back and
 * move-to-corner animations, while onTouchEventPhotoFrame handles drag, pinch, double tap and
 * title toggling.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.norvemex.j2g.omotenashiIoT.ARActivity.AugmentedRealityData;
import jp.co.norvemex.j2g.omotenashiIoT.ARActivity.DisplayMode;
import jp.co.norvemex.j2g.omotenashiIoT.ARActivity.PhotoFrameInfo;
import jp.co.norvemex.j2g.omotenashiIoT.util.AssetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.BitmapResizeDecodeUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds projection state (size, location, heading, tilt), the per-frame list of drawn balloon
 * bounds, and the photo-frame selection, gesture and animation state shared by the draw and touch
 * paths.
 */
public class ARTagView extends View {
	/**
	 * Drawable name used for the logo when a selected photo frame has an empty logoFile string.
	 */
	private static final String PHOTOFRAME_DEFAULT_LOGO_NAME = "japan2gologo";
	/**
	 * Full opacity; it is both the top of the cross-fade and the value restored on cached
	 * drawables when no alpha is given.
	 */
	private static final int PHOTOFRAME_MAX_ALPHA = 255;
	/**
	 * Durations in milliseconds, compared against differences of Date.getTime() values in
	 * onDrawPhotoFrame.
	 */
	private static final int PHOTOFRAME_MOVE_ANIM_DURATION = 1000;
	private static final int PHOTOFRAME_SCALE_ANIM_DURATION = 500;
	
	/**
	 * Fraction of the view height or width used as the smallest size a pinch may shrink the frame
	 * to.
	 */
	public static final double PHOTOFRAME_MINIMUM_SCALE_RATE = 0.1;
	
	/**
	 * Appended in place of the last fitting character whenever a title, description line or
	 * distance is cut to fit its frame.
	 */
	private final String SPOT_CUT_STR = "...";
	private final int SPOT_REDRAW_BASE_LINE = 90;
	private final int SPOT_SAME_ADD_TOP = 10;
	private final float SPOT_SAME_ADD_LEFT = 17.0f;
	/**
	 * Also used as fallbacks by ARBalloonInfo when a preset gives no font size or a size that is
	 * not positive.
	 */
	private final float TAG_TITLE_TEXT_SIZE = 12.0f;	// タイトルのテキストの文字サイズです
	private final float TAG_DETAIL_TEXT_SIZE = 11.0f;	// 詳細のテキストの文字サイズです
	private final float TAG_DISTANCE_TEXT_SIZE = 10.0f;	// 距離のテキストの文字サイズです

	/**
	 * Set only in onSizeChanged; the bearing projection, field angle and end position of the move
	 * animation all depend on them.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * One Paint shared by every balloon; drawBalloon overwrites its text size, color and bold flag
	 * before each text element, so no setting carries over reliably.
	 */
	private Paint mPaint;
	private ARActivity mActivity;
	/**
	 * Replaced by setLocation; onDrawDefault iterates over a copy taken at the start of each pass.
	 */
	private ArrayList<ARActivity.AugmentedRealityData> mTagDetail;
	/**
	 * Current position from setLocation, used as the origin of every bearing in getDirection.
	 */
	private double mLatitude;
	private double mLongitude;
	/**
	 * Heading in degrees, taken from the smoothed x value in setAcce and subtracted from each tag
	 * bearing.
	 */
	private double mDirection;
	/**
	 * Horizontal angle in degrees that maps to the full view width; computed in onSizeChanged.
	 */
	private double mAngle;
	/**
	 * Bounds of the balloons drawn in the last pass, in draw order, so the last entry is the
	 * topmost; cleared at the start of each draw.
	 */
	private ArrayList<BoundData> mBoundData;
	/**
	 * Tags chosen for display in the current default-mode pass, front balloon first.
	 */
	private ArrayList<ARActivity.AugmentedRealityData> mDispTagDetail;
	/**
	 * Cap on normal tags selected per pass; photo-frame tags are added after the cap and are not
	 * limited by it.
	 */
	private int mArNumber;
	/**
	 * Smoothed sensor values from setAcce; mPrevGy also sets the vertical gap between stacked
	 * balloons.
	 */
	private double mPrevGx;
	private double mPrevGy;
	/**
	 * Y coordinate of the front balloon; reset to mid-height on resize and moved by tilt in
	 * setAcce.
	 */
	private double mSpotBaseLine;
	/**
	 * True only while onDraw runs, unless a caller overrides it through setIsDrawing.
	 */
	private boolean mIsDrawing;
	
	/**
	 * Balloon chosen by a tap in default mode; every photo-frame draw and touch path dereferences
	 * it, and a default-mode draw clears it.
	 */
	private BoundData mSelectedPhotoFrameBoundData;
	/**
	 * Anchor of the last single-finger move; null means the next move only sets a new anchor
	 * instead of dragging.
	 */
	private PointF mPrevSingleTouch;
	/**
	 * Set when a pinch starts with both pointers inside the frame; later pinch moves and the
	 * release are ignored otherwise.
	 */
	private boolean mIsMultiTouchShouldBeProcessed;
	private double mInitMultiTouchDistance;
	/**
	 * Scale captured at double tap, the start value of the scale-back animation.
	 */
	private double mPhotoFrameInitScale;
	private long mPhotoFrameAnimationStartTime;
	/**
	 * Start and end of the move animation; a non-null start rect makes onTouchEventPhotoFrame
	 * ignore all touches until the move finishes.
	 */
	private RectF mPhotoFrameAnimationStartRect;
	private RectF mPhotoFrameAnimationEndRect;
	/**
	 * Time of the last ACTION_UP, used for double-tap detection and to suppress dragging right
	 * after a tap.
	 */
	private Date mLastTapTime;
	private Date mLastActionDownTime;
	/**
	 * Toggled by a short tap in photo-frame mode to hide or show the title.
	 */
	private boolean mIsHidePhotoFrameTitle;
	/**
	 * Once true, an extended photo frame is drawn as its extended balloon alone instead of
	 * cross-fading between the two presets.
	 */
	private boolean mFinishPhotoFrameInitAnimation;
	
	/* アニメーションの状態を表す */
	enum PhotoFrameAnimationState {
		/**
		 * NONE leaves the frame under user control; SCALE_TO_INITIAL_SIZE is followed
		 * automatically by MOVE_TO_INITIAL_POSITION.
		 */
		NONE,
		SCALE_TO_INITIAL_SIZE,
		MOVE_TO_INITIAL_POSITION
	}
	/* フォトフレーム表示用アニメーションの状態 */
	private PhotoFrameAnimationState mPhotoFrameAnimationState;
	/* 吹き出し画像のキャッシュ（リソースID→Drawable） */
	private HashMap<Integer, Drawable> mBalloonDrawableMap;
	/* アセットから読み込んだ吹き出し画像の設定 */
	private JSONObject imageMappingObj = null;
	/**
	 * Preset array from the asset, indexed by the balloon index string; loaded once and reused by
	 * every ARBalloonInfo.
	 */
	private JSONArray imagePresetArray = null;
	
	/**
	 * テキストの配置を表す列挙型
	 */
	public static enum TextAlignment {
		/**
		 * ARBalloonInfo maps only the exact strings "center" and "right"; every other value
		 * becomes LEFT.
		 */
		LEFT, CENTER, RIGHT
	}
	
	/**
	 * 吹き出しを表すクラス
	 */
	private class ARBalloonInfo {
		// 吹き出し画像のリソース名
		public String balloonImageName;	
		
		// バルーンを配置する矩形
		public RectF 			balloonRect;
		
		// タイトルを配置する矩形
		public RectF 			titleRect; 
		
		// タイトルを表示するフォントの大きさです
		public double 			titleFontSize;   
		
		// タイトルを表示する色です HTMLスタイルの色であります「＃FF0000」等)
		public String			titleColor;			 
		
		// タイトル行を表示する配置を指定する。「左」「右」「中央」の列挙型
		public String 			titleAlignment; 

		// 説明を配置する矩形
		public RectF 			descriptionRect;
		// 説明の最大表示行数です
		public int				descriptionLine; 
		// 説明を表示するフォントの大きさです
		public double 			descriptionFontSize;   
		// 説明を表示する色です HTMLスタイルの色であります「＃FF0000」等)
		public String			descriptionColor;
		// 説明行を表示する配置を指定する。「左」「右」「中央」の列挙型
		public String			descriptionAlignment; 
						
		// 距離を配置する矩形
		public RectF 			distanceRect;
		// 距離　を表示するフォントの大きさです
		public double 			distanceFontSize;   
		// 距離　を表示する色です HTMLスタイルの色であります「＃FF0000」等)
		public String 			distanceColor; 
		// 距離・行を表示する配置を指定する。「左」「右」「中央」の列挙型
		public String 			distanceAlignment; 
		
		// 詳細ボタンを配置する矩形
		public RectF 			buttonRect;
		
		@Override
		public String toString() {
			String ret = "";
			ret += "balloonImageName = " + balloonImageName;
			ret += ", balloonRect = " + balloonRect;
			ret += ", titleFontSize = " + titleFontSize;
			ret += ", titleColor = " + titleColor;
			ret += ", titleAlignment = " + titleAlignment;
			ret += ", descriptionRect = " + descriptionRect;
			ret += ", descriptionLine = " + descriptionLine;
			ret += ", descriptionFontSize = " + descriptionFontSize;
			ret += ", descriptionColor = " + descriptionColor;
			ret += ", descriptionAlignment = " + descriptionAlignment;
			ret += ", distanceRect = " + distanceRect;
			ret += ", distanceFontSize = " + distanceFontSize;
			ret += ", distanceColor = " + distanceColor;
			ret += ", distanceAlignment = " + distanceAlignment;
			ret += ", buttonRect = " + buttonRect;
			return ret;
		}
		
		/**
		 * Uses the normal balloon index; only the two-argument form can select a photo frame's
		 * extended preset.
		 */
		public ARBalloonInfo(AugmentedRealityData arData) {
			getARBalloonInfo(arData, false);
		}
		
		/**
		 * With isExtendData true, a PhotoFrameInfo whose extendIndex is zero or more is laid out
		 * with that preset instead of balloonIndex.
		 */
		public ARBalloonInfo(AugmentedRealityData arData, boolean isExtendData) {
			getARBalloonInfo(arData, isExtendData);
		}
				
		/**
		 * 吹き出しのインデックスを取得して吹き出しの情報を構築します。
		 * 
		 * @param arData
		 */
		public void getARBalloonInfo(AugmentedRealityData arData, boolean isExtendData) {
			// Any exception here, including a NumberFormatException from findBallonIndex, is
			// swallowed and the fields keep whatever they held at that point.
			try {
				String index = findBallonIndex(arData, isExtendData);
				findBallonPreset(index);
				// 指定した吹き出し画像が存在しない場合、デフォルトの吹き出しを利用します。
				if(balloonImageName == null
						|| getContext().getResources().getIdentifier(balloonImageName, "drawable", getContext().getPackageName()) == 0) {
					// getIdentifier returns 0 when no drawable has that name, so an unknown image
					// name also falls back to preset "0"; findBallonPreset resets every field
					// first, so nothing from the failed preset remains.
					findBallonPreset("0");
				}
			} catch (Exception e) {
				// Nop
			}
		}
		
		/**
		 * 指定した吹き出しデータに基づいて吹き出しのインデックスを取り出す。
		 * 
		 * @param arData 吹き出しデータ
		 * @return インデックスの文字列
		 */
		protected String findBallonIndex(AugmentedRealityData arData, boolean isExtendData) {
			// Resolution order: a PhotoFrameInfo uses extendIndex (when requested and not
			// negative) or balloonIndex; any other tag looks up its itemId under "spotid", then
			// its category2 under "spotcategory", then uses "0".
			String ret = null;
			if(arData instanceof PhotoFrameInfo) {
				// Integer.parseInt runs only when isExtendData is true; a non-numeric extendIndex
				// throws out of this method to getARBalloonInfo.
				if(isExtendData && Integer.parseInt(((PhotoFrameInfo)arData).extendIndex) >= 0) {
					ret = ((PhotoFrameInfo)arData).extendIndex;
				}
				else {
					ret = ((PhotoFrameInfo)arData).balloonIndex;	
				}
			}
			else {	 
				try {
					// The mapping asset is parsed once per view and kept in the outer field, so
					// later balloons skip the file read.
					if (imageMappingObj == null) {
						// assetsからjsonファイル読み込み
						imageMappingObj = new JSONObject(AssetUtil.readAssetFile(getContext(), "appDefinitions/ar/balloonImageMapping.json"));
					}
					// まずSPOTIDに対応する画像を優先します
					if (arData.itemId != null && arData.itemId.length() > 0) {
						// Linear scan; the first entry whose id equals itemId wins, and later
						// duplicates are never reached.
						JSONArray spotIdArray = imageMappingObj.getJSONArray("spotid");
						for (int i = 0; i < spotIdArray.length(); i++) {
							JSONObject spotIdObj = spotIdArray.getJSONObject(i);
							if (arData.itemId.equals(spotIdObj.getString("id"))) {
								ret = spotIdObj.getString("index");
								break;
							}
						}
					}
					// SPOTIDで見つからなければcategory2から探す
					if (ret == null) {
						if (arData.category2 != null && arData.category2.length() > 0) {
							JSONArray spotCategoryArray = imageMappingObj.getJSONArray("spotcategory");
							for (int i = 0; i < spotCategoryArray.length(); i++) {
								JSONObject spotCategoryObj = spotCategoryArray.getJSONObject(i);
								if (arData.category2.equals(spotCategoryObj.getString("id"))) {
									ret = spotCategoryObj.getString("index");
									break;
								}
							}
						}
						// 見つからなければデフォルトの「0」を使う
						if (ret == null) {
							ret = "0";
						}
					}
				} catch (Exception e) {
					// A missing asset, a missing "spotid" or "spotcategory" array or an entry
					// without "index" all give the default preset "0".
					ret = "0";
				}
			}
			return ret;
		}
		
		/**
		 * インデックスに基づいてアセットから画像、矩形等のプリセットを読み出す。
		 * 
		 * @param index インデックス
		 */
		protected void findBallonPreset(String index) {

			// Every field is reset before loading so that values from an earlier preset, such as
			// the one tried before the "0" fallback, cannot leak into keys this preset omits.
			balloonImageName = null;
			balloonRect = null;

			titleRect = null; 
			titleFontSize = 0.0;   
			titleColor = null; 
			titleAlignment = null; 

			descriptionRect = null;
			descriptionLine = 0; 
			descriptionFontSize = 0.0;   
			descriptionColor = null; 
			descriptionAlignment = null; 

			distanceRect = null;
			distanceFontSize = 0.0;   
			distanceColor = null; 
			distanceAlignment = null; 
			
			buttonRect = null; 

			try {
				if (imagePresetArray == null) {
					// assetsから 吹き出しアイコン 情報JSONファイルを読み込みます
					imagePresetArray = new JSONArray(AssetUtil.readAssetFile(getContext(), "appDefinitions/ar/balloonImagePreset.json"));
				}
				// An index at or beyond the array length leaves every field reset; a negative or
				// non-numeric index throws and is swallowed by the catch below.
				if(Integer.parseInt(index) < imagePresetArray.length()) {
					// インデックスに基づいてJSONObjectをゲットする
					JSONObject obj = imagePresetArray.getJSONObject(Integer.parseInt(index));

					// 画像名をゲットする
					balloonImageName = obj.getString("image");

					// 文字列のフレームをRectに変換する
					String frameStr = obj.getString("frame");
					// A frame that fails to parse sets balloonRect to null rather than leaving a
					// half-filled rect.
					balloonRect = new RectF();
					if(!parseFrameString(frameStr, balloonRect)) {
						balloonRect = null;
					}

					// タイトルのフレームをRectに変換する
					if(obj.has("title")) {
						String titleStr = obj.getString("title");
						titleRect = new RectF();
						if(!parseFrameString(titleStr, titleRect)) {
							titleRect = null;
						}
					}
					if(obj.has("titleFontSize")) {
						titleFontSize = obj.getDouble("titleFontSize");
					}
					if(obj.has("titleColor")) {
						titleColor = obj.getString("titleColor");
					}
					if(obj.has("titleAlignment")) {
						titleAlignment = obj.getString("titleAlignment");
					}

					// 詳細情報のフレームをRectに変換
					if(obj.has("description")) {
						String descriptionStr = obj.getString("description");
						descriptionRect = new RectF();
						if(!parseFrameString(descriptionStr, descriptionRect)) {
							descriptionRect = null;
						}
					}
					if(obj.has("descriptionLine")) {
						descriptionLine = obj.getInt("descriptionLine");
					}
					if(obj.has("descriptionFontSize")) {
						descriptionFontSize = obj.getDouble("descriptionFontSize");
					}
					if(obj.has("descriptionColor")) {
						descriptionColor = obj.getString("descriptionColor");
					}
					if(obj.has("descriptionAlignment")) {
						descriptionAlignment = obj.getString("descriptionAlignment");
					}
					
					// 距離情報フレームをRectに変換
					if(obj.has("distance")) {
						String distanceStr = obj.getString("distance");
						distanceRect = new RectF();
						if(!parseFrameString(distanceStr, distanceRect)) {
							distanceRect = null;
						}
					}
					if(obj.has("distanceFontSize")) {
						distanceFontSize = obj.getDouble("distanceFontSize");
					}
					if(obj.has("distanceColor")) {
						distanceColor = obj.getString("distanceColor");
					}
					if(obj.has("distanceAlignment")) {
						distanceAlignment = obj.getString("distanceAlignment");
					}
	
					// ボタンのフレームをRectに変換
					if(obj.has("button")) {
						String buttonStr = obj.getString("button");
						buttonRect = new RectF();
						if(!parseFrameString(buttonStr, buttonRect)) {
							buttonRect = null;
						}
					}
				}
			} catch(Exception e) {
				// Nop
			}
		}
		
		/**
		 * 枠文字列を解析してRectを構築する。
		 * {{x, y}, {w, h}}のような文字列をRectに変換します。
		 * 
		 * @param frameString 矩形文字列
		 * @param rect 解析に基づく矩形オブジェクト
		 * @return 文字列の解析が成功したのbooleanを返す
		 */
		protected boolean parseFrameString(String frameString, RectF rect) {
			// Reads the first pair of numbers inside the inner braces as left and top and the
			// second pair as width and height; "{{10, 20}, {100, 50}}" gives left 10, top 20,
			// right 110, bottom 70, since Float.parseFloat ignores the surrounding spaces.
			try {
	            // 文字列を解析する
	            Pattern pattern = Pattern.compile(".*\\{.*\\{(.+?),(.+?)\\}.*,.*\\{(.+?),(.+?)\\}.*\\}.*");
				Matcher matcher = pattern.matcher(frameString);
				
	            if(matcher.find() && matcher.groupCount() == 4) {
	            	rect.left = Float.parseFloat(matcher.group(1));
	            	rect.top = Float.parseFloat(matcher.group(2));
	            	rect.right = rect.left + Float.parseFloat(matcher.group(3));
	            	rect.bottom = rect.top + Float.parseFloat(matcher.group(4));
	        		return true;
	            }
	            return false;
			}
			catch(NumberFormatException e) {
				return false;
			}
		}
		
		/**
		 * タイトルのフォントサイズを取得する。数値がないの場合、デフォルト値の12.0を返す
		 * @return フォントサイズ 
		 */
		public double getTitleFontSize() {
			// A reset or non-positive preset size means none was given, so the class default of 12
			// is used.
			return titleFontSize > 0.0 ? titleFontSize : TAG_TITLE_TEXT_SIZE;
		}
		
		/**
		 * タイトルの表示色を取得する。数値がないの場合、デフォルト値の黒を返す
		 * @return 整数で表される色(android.graphic.Color用の0XFFRRGGBB)
		 */
		public int getTitleColor() {
			// Color.parseColor throws on a null or malformed string; the catch turns either case
			// into black.
			int ret = Color.BLACK;
			try {
				ret = Color.parseColor(titleColor);
			} catch(Exception e) {
				// Nop
			}
			return ret;
		}
		
		/**
		 * タイトル表示の配置を取得する。配置が「左」「右」「中央」以外の場合、デフォルト値の「左」を返す
		 * @return タイトル表示の配置
		 */
		public TextAlignment getTitleAlignment() {
			return getTextAlignmentImpl(titleAlignment);
		}
		
		/**
		 * 説明の最大表示行数を取得する。数値がないの場合、デフォルト値の1を返す
		 * @return 表示行数
		 */
		public int getDescriptionLine() {
			// Zero or negative line counts become 1, so drawBalloon always allows at least one
			// description line.
			return descriptionLine > 0 ? descriptionLine : 1;
		}
		
		/**
		 * 詳細のフォントサイズを取得する。数値がないの場合、デフォルト値の11.0を返す
		 * @return 詳細のフォントサイズ
		 */
		public double getDescriptionFontSize() {
			return descriptionFontSize > 0.0 ? descriptionFontSize : TAG_DETAIL_TEXT_SIZE;
		}
		
		/**
		 * 詳細の表示色を取得する。数値がないの場合、デフォルト値の黒を返す
		 * @return 整数で表される色(android.graphic.Color用の0XFFRRGGBB)
		 */
		public int getDescriptionColor() {
			int ret = Color.BLACK;
			try {
				ret = Color.parseColor(descriptionColor);
			} catch(Exception e) {
				// Nop
			}
			return ret;
		}
		
		/**
		 * 詳細の表示配置を取得する。配置が「左」「右」「中央」以外の場合、デフォルト値の「左」を返す
		 * @return 詳細の表示配置
		 */
		public TextAlignment getDescriptionAlignment() {
			return getTextAlignmentImpl(descriptionAlignment);
		}
		
		/**
		 * 距離の表示フォントサイズを取得する。数値がないの場合、デフォルト値の10.0を返す
		 * @return 距離のフォントサイズ
		 */
		public double getDistanceFontSize() {
			return distanceFontSize > 0.0 ? distanceFontSize : TAG_DISTANCE_TEXT_SIZE;
		}
		
		/**
		 * 距離の表示色を取得する。数値がないの場合、デフォルト値のグレーを返す
		 * @return 整数で表される色(android.graphic.Color用の0XFFRRGGBB)
		 */
		public int getDistanceColor() {
			// Same fallback pattern as the other colors, but gray instead of black.
			int ret = Color.GRAY;
			try {
				ret = Color.parseColor(distanceColor);
			} catch(Exception e) {
				// Nop
			}
			return ret;
		}
		
		/**
		 * 距離の表示配置を取得する。配置が「左」「右」「中央」以外の場合、デフォルト値の「左」を返す
		 * @return 距離表示の配置
		 */
		public TextAlignment getDistanceAlignment() {
			return getTextAlignmentImpl(distanceAlignment);
		}
		
		/**
		 * 指定した文字列で表現しているテキストの配置を TextAlignment enumで表すように変換します。
		 * 
		 * @param textAlignment
		 *            テキストの配置の文字列表現
		 * @return テキストの配置の TextAlignment enumでの表現
		 */
		private TextAlignment getTextAlignmentImpl(String textAlignment) {
			// Comparison is case-sensitive, so "Center" or "RIGHT" also fall through to LEFT.
			TextAlignment alignment = TextAlignment.LEFT;
			if(textAlignment != null) {
				if("center".equals(textAlignment)) {
					alignment = TextAlignment.CENTER;
				} else if("right".equals(textAlignment)) {
					alignment = TextAlignment.RIGHT;
				}
			}
			return alignment;
		}
	}
	
	/**
	 * Reused buffer of the description lines laid out by the last drawBalloon call; it is cleared
	 * before each description is wrapped.
	 */
	ArrayList<String> mDrawDetails;
	
	/**
	 * コンストラクタ
	 * @param activity 親アクティビティ
	 * @param arList 表示する拡張現実コンテンツ情報のリスト
	 * @param arPageCount 最大表示数(1画面分)
	 */
	public ARTagView(ARActivity activity, ArrayList<ARActivity.AugmentedRealityData> arList, int arPageCount) {
		// The list is kept by reference, not copied, and arPageCount becomes the cap on normal
		// tags per pass.
		super(activity);
		setFocusable(true);
		mDrawDetails = new ArrayList<String>();
		mIsDrawing = false;
		mFinishPhotoFrameInitAnimation = false;
		mPhotoFrameAnimationState = PhotoFrameAnimationState.NONE;
		mActivity = activity;
		mTagDetail = arList;
		mArNumber = arPageCount;
		mBoundData = new ArrayList<BoundData>();
		mDispTagDetail = new ArrayList<ARActivity.AugmentedRealityData>();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	/**
	 * The field angle is twice the angle whose tangent is half-width over half-height: for
	 * 1080x1920, acos(960 / sqrt(960² + 1080²/4)) ≈ 29.4°, so mAngle ≈ 58.7°; mHeight / 2 is
	 * integer division.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		mAngle = Math.toDegrees(Math.acos((mHeight / 2)
				/ Math.sqrt(Math.pow((mHeight / 2), 2) + Math.pow(mWidth, 2) / 4)))*2;
		mSpotBaseLine = mHeight / 2;
	}

	/**
	 * The density used everywhere is the display density multiplied by the ViewScaleUtil scale, so
	 * preset rects scale with both.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mIsDrawing = true;
		// 拡大率の取得
		float density = this.getContext().getResources().getDisplayMetrics().density;
		density = (float) (density * ViewScaleUtil.getInstance(this.getContext()).getScale());

		if(mActivity.getDisplayMode() == DisplayMode.PHOTOFRAME) {
			onDrawPhotoFrame(canvas, density);
			// Invalidating from inside onDraw keeps frames coming while in photo-frame mode, which
			// is what advances the time-based animations.
			invalidate();
		}
		else {
			// Leaving photo-frame mode drops the selection, so the next photo-frame entry must
			// come from a new tap.
			if(mSelectedPhotoFrameBoundData != null) {
				mSelectedPhotoFrameBoundData = null;
			}
			onDrawDefault(canvas, density);
		}
		mIsDrawing = false;
	}
	
	/**
	 * 吹き出しを描画します。
	 * @param canvas 吹き出しを描画するキャンバス
	 * @param density 画像を各端末によって変更するための縮尺率
	 */
	protected void onDrawDefault(Canvas canvas, float density) {
		// Both lists are rebuilt from scratch; mBoundData is refilled by the drawBalloon calls
		// below.
		mBoundData.clear();
		mDispTagDetail.clear();
		
		// 拡張現実タグの内容をPhotoFrame情報とそれ以外に分けます
		ArrayList<AugmentedRealityData> tagDetailPOI = new ArrayList<AugmentedRealityData>();
		ArrayList<AugmentedRealityData> tagDetailPhotoFrame = new ArrayList<AugmentedRealityData>();
		ArrayList<AugmentedRealityData> currentTagDetail = new ArrayList<AugmentedRealityData>(mTagDetail);
		for(AugmentedRealityData arData : currentTagDetail) {
			if(arData instanceof PhotoFrameInfo) {
				tagDetailPhotoFrame.add(arData);
			}
			else {
				tagDetailPOI.add(arData);
			}
		}
		// 通常タグ→PhotoFrameタグの順に処理します
		ArrayList<ArrayList<AugmentedRealityData>> tagDetailArray = new ArrayList<ArrayList<AugmentedRealityData>>();
		tagDetailArray.add(tagDetailPOI);
		tagDetailArray.add(tagDetailPhotoFrame);
		
		// 表示可能なデータを選択します
		int count = 0;
		for(ArrayList<AugmentedRealityData> tagDetail : tagDetailArray) {
			// An exception, such as a tag whose preset left balloonRect null, ends only the
			// current group; the other group and the drawing still run.
			try {
				int size = tagDetail.size();
				for (int i = 0; i < size; i++) {
					AugmentedRealityData arData = tagDetail.get(i);
					double latitude = arData.latitude;
					double longitude = arData.longitude;
					double direction = getDirection(latitude, longitude);

					// Bearings are in 0–360. When the heading is within mAngle of north, bearings
					// just below 360 are shifted negative; e.g. heading 10, bearing 350 gives -10
					// - 10 = -20 instead of 340. Differences below -180 wrap: heading 300, bearing
					// 20 gives -280 + 360 = 80.
					if (mAngle >= mDirection && direction >= 360 - mAngle
							&& direction <= 360) {
						direction -= 360;
					}
					direction -= mDirection;
					if (direction < -180) {
						direction += 360;
					}

					// 画面外の吹き出しは表示しない
					ARBalloonInfo balloonInfo = new ARBalloonInfo(arData);
					// Projection x = width/2 + (relative bearing / mAngle) × width; with width
					// 1080 and mAngle 58.7, a bearing of -20 lands near x 172. A tag is kept while
					// its center is within half a balloon width beyond either edge.
					double targetXLeft = (mWidth / 2.0) + (direction / mAngle)
							* mWidth;
					if(!(targetXLeft < 0.0f - (float) balloonInfo.balloonRect.width() * density / 2.0f)
							&& !(targetXLeft > mWidth + (float) balloonInfo.balloonRect.width() * density / 2.0f)) {

						// 通常タグは最大表示数まで
						if(mArNumber <= count && tagDetail == tagDetailPOI) {
							break;
						}
	
						mDispTagDetail.add(arData);
						count++;
					}

				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 表示対象を後ろから描画する
		int size = mDispTagDetail.size() - 1;
		for (int i = size; i >= 0; i--) {
			AugmentedRealityData arData = mDispTagDetail.get(i);
			double latitude = arData.latitude;
			double longitude = arData.longitude;
			double direction = getDirection(latitude, longitude);

			if (mAngle >= mDirection && direction >= 360 - mAngle
					&& direction <= 360) {
				direction -= 360;
			}
			direction -= mDirection;
			if (direction < -180) {
				direction += 360;
			}
			double mWaku = 100 * mPrevGy * density;
			double targetX = (mWidth / 2.0) + (direction / mAngle) * mWidth;
			double targetY = mSpotBaseLine - (i * mWaku);

			// 先頭の吹き出しは画面の上下範囲内に収める
			if(i == 0) {
				if(targetY >= mHeight / 2) {
					targetY = mHeight / 2;
				}
				else if(targetY <= mHeight / 4) {
					targetY = mHeight / 4;
				}
			}
			drawBalloon(canvas, mPaint, targetX, targetY, 1.0, density, arData);
		}
	}
	
	/**
	 * フォトフレームモードで選択中の吹き出しを描画します。
	 * @param canvas 吹き出しを描画するキャンバス
	 * @param density 画像を各端末によって変更するための縮尺率
	 */
	protected void onDrawPhotoFrame(Canvas canvas, float density) {
		// In this mode only the selected frame is drawn, so mBoundData ends up holding just that
		// one balloon.
		mBoundData.clear();
		if(mPhotoFrameAnimationState == PhotoFrameAnimationState.SCALE_TO_INITIAL_SIZE) {
			// 元のサイズに戻すアニメーション
			long time = new Date().getTime() - mPhotoFrameAnimationStartTime;
			int totalTime = PHOTOFRAME_SCALE_ANIM_DURATION;
			RectF currentRect = mSelectedPhotoFrameBoundData.getCurRectF();
			float nowScale;
			if(time < totalTime) {
				nowScale = calcEaseInOut(time, (float) mPhotoFrameInitScale, 1.0f, totalTime);
			}
			else {
				// 終了したら初期位置への移動アニメーションに移る
				nowScale = 1.0f;
				mSelectedPhotoFrameBoundData.resetSizeDiffAndRect();
				setPhotoFrameMoveToInitialAnimationStartRect(mSelectedPhotoFrameBoundData.getCurRectF());
				mPhotoFrameAnimationState = PhotoFrameAnimationState.MOVE_TO_INITIAL_POSITION;
				mPhotoFrameAnimationStartTime = new Date().getTime();
			}
			drawPhotoFrameBalloon(canvas, mPaint, currentRect.centerX(), currentRect.centerY(), nowScale, density, -1.0f);
		}
		else if(mPhotoFrameAnimationState == PhotoFrameAnimationState.MOVE_TO_INITIAL_POSITION) {
			// 初期位置へ移動するアニメーション
			long time = new Date().getTime() - mPhotoFrameAnimationStartTime;
			int totalTime = PHOTOFRAME_MOVE_ANIM_DURATION;
			RectF currentRect;
			// Each edge is eased separately; when time runs out the frame snaps to the end rect
			// and the start/end rects are cleared, which also re-enables touch handling.
			if(time < totalTime) {
				currentRect = getMidRect(mPhotoFrameAnimationStartRect, mPhotoFrameAnimationEndRect, time, totalTime);
			}
			else {
				currentRect = mPhotoFrameAnimationEndRect;
				mSelectedPhotoFrameBoundData.setCurRectF(mPhotoFrameAnimationEndRect);
				mPhotoFrameAnimationStartRect = null;
				mPhotoFrameAnimationEndRect = null;
				mPhotoFrameAnimationState = PhotoFrameAnimationState.NONE;
			}
			// Fraction of the move elapsed; it can exceed 1 on the last frame, and once it reaches
			// 1 the finished flag stays set until a caller clears it.
			float dTime = (float) time / totalTime;
			drawPhotoFrameBalloon(canvas, mPaint, currentRect.centerX(), currentRect.centerY(), 1.0, density, dTime);
			mFinishPhotoFrameInitAnimation = mFinishPhotoFrameInitAnimation || dTime >= 1.0f;
		}
		else {
			// With no animation running, the frame is drawn where the user left it and at its
			// pinch scale.
			RectF currentRect = mSelectedPhotoFrameBoundData.getCurRectF();
			drawPhotoFrameBalloon(canvas, mPaint, currentRect.centerX(), currentRect.centerY(),
					mSelectedPhotoFrameBoundData.getScale(), density, -1.0f);
		}
	}
	
	/**
	 * 拡張なし、アルファ指定なしで吹き出しを描画します。
	 *
	 * @param canvas 吹き出しを描画するキャンバス
	 * @param paint 描画オブジェクト
	 * @param xCenter 吹き出しの中心X座標
	 * @param yCenter 吹き出しの中心Y座標
	 * @param scale 縮尺スケール
	 * @param density 各端末用の縮尺率
	 * @param arData 吹き出し情報
	 */
	private void drawBalloon(Canvas canvas, Paint paint,
			double xCenter, double yCenter, double scale, float density,
			AugmentedRealityData arData) {
		// Alpha -1 stands for fully opaque and the zero deltas leave the balloon size unchanged.
		drawBalloon(canvas, paint, xCenter, yCenter, scale, density, arData, false, -1, 0.0f, 0.0f);
	}
	
	/**
	 * フォトフレームの吹き出しを描画します。
	 * @param canvas
	 * @param paint
	 * @param xCenter
	 * @param yCenter
	 * @param scale
	 * @param density
	 */
	private void drawPhotoFrameBalloon(Canvas canvas, Paint paint,
			double xCenter, double yCenter, double scale, float density, float dTime) {
		// extendIndex must parse as an integer; a value of zero or more means the frame has a
		// second preset and takes the cross-fade path.
		if(Integer.parseInt(mSelectedPhotoFrameBoundData.getPhotoFrameInfo().extendIndex) >= 0) {
			// After the first move has finished, -1 tells drawAnotherBalloon to draw only the
			// extended balloon; otherwise overshoot is clamped to 1.
			if(mFinishPhotoFrameInitAnimation) {
				dTime = -1.0f;
			}
			else if(dTime >= 1.0f) {
				dTime = 1.0f;
			}
			drawAnotherBalloon(canvas, mPaint, xCenter, yCenter, scale, density, dTime);
		}
		else {
			drawBalloon(canvas, mPaint, xCenter, yCenter, scale, density,
					mSelectedPhotoFrameBoundData.getPhotoFrameInfo());
		}
	}
	
	private void drawAnotherBalloon(Canvas canvas, Paint paint,
			double xCenter, double yCenter, double scale, float density, float dTime) {
		// Cross-fade: with dTime 0.4 the extended balloon gets alpha 102 and the base balloon 153;
		// the extended one is also enlarged by the size difference times (1 - dTime), e.g. a 300
		// vs 200 width gap adds 60 px.
		if(dTime >= 0.0f) {
			int alpha = (int)((float)PHOTOFRAME_MAX_ALPHA * dTime);
			
			RectF balloonRect1 = mSelectedPhotoFrameBoundData.getCurRectF();
			RectF balloonRect2 = getAnotherBallonRect();
			float dw = balloonRect1.width() - balloonRect2.width();
			float dh = balloonRect1.height() - balloonRect2.height();
			float adw = dw * (1.0f - dTime);
			float adh = dh * (1.0f - dTime);
			
			drawBalloon(canvas, mPaint, xCenter, yCenter, 1.0, density,
					mSelectedPhotoFrameBoundData.getPhotoFrameInfo(), false, PHOTOFRAME_MAX_ALPHA - alpha, 0.0f, 0.0f);
			drawBalloon(canvas, mPaint, xCenter, yCenter, 1.0, density,
					mSelectedPhotoFrameBoundData.getPhotoFrameInfo(), true, alpha, adw, adh);
		}
		else {
			drawBalloon(canvas, mPaint, xCenter, yCenter, scale, density,
					mSelectedPhotoFrameBoundData.getPhotoFrameInfo(), true, -1, 0.0f, 0.0f);
		}
	}
	
	/**
	 * 吹き出しを描画します。
	 *
	 * @param canvas 吹き出しを描画するキャンバス
	 * @param paint 描画オブジェクト
	 * @param xCenter 吹き出しの描画に用いる中心X座標
	 * @param yCenter 吹き出しの描画に用いる中心Y座標
	 * @param scale 縮尺スケール
	 * @param density 端末の密度
	 * @param arData 吹き出し情報
	 */
	protected void drawBalloon(Canvas canvas, Paint paint,
			double xCenter, double yCenter, double scale, float density,
			AugmentedRealityData arData, boolean isExtend, int alpha, float adw, float adh) {
		
		// Layout comes from the preset chosen for arData and isExtend; balloonImageName has
		// already fallen back to preset "0" when its drawable was missing.
		ARBalloonInfo balloonInfo = new ARBalloonInfo(arData, isExtend);
		int balloonResourceId = getResources().getIdentifier(
				balloonInfo.balloonImageName, "drawable", getContext().getPackageName());
		// The offset moves the rect by xCenter - width/2 and yCenter - height/2, so a preset frame
		// whose origin is 0,0 ends up centred on the given point.
		RectF destBalloonRect = new RectF(balloonInfo.balloonRect);
		// 密度を適用します
		destBalloonRect = RectUtil.applyDensityToRectF(destBalloonRect, density);
		// 中心座標に合わせて配置する
		destBalloonRect.offset(
				(float)(xCenter - destBalloonRect.width() / 2.0f),
				(float)(yCenter - destBalloonRect.height() / 2.0f));

		// Cache keyed only by resource ID: the bitmap is decoded at the size of its first draw,
		// and later draws at other sizes are stretched through setBounds.
		if(mBalloonDrawableMap == null) {
			mBalloonDrawableMap = new HashMap<Integer, Drawable>();
		}
		
		Drawable drawFukidashi = null;
		if(mBalloonDrawableMap.containsKey(balloonResourceId)) {
			drawFukidashi = mBalloonDrawableMap.get(balloonResourceId);
		}
		else {
			// 描画サイズに縮小して読み込み、キャッシュする
			Point mDisplaySize = new Point((int)destBalloonRect.width(), (int)destBalloonRect.height());
			// Decoding is first downsampled toward the target size by BitmapResizeDecodeUtil, then
			// createScaledBitmap makes it exactly that size.
			Bitmap bmpFukidashi = BitmapResizeDecodeUtil.getResizeThumbnailImageFromResource(mActivity.getResources(),
					balloonResourceId, mDisplaySize);
			drawFukidashi = new BitmapDrawable(getResources(),
					Bitmap.createScaledBitmap(bmpFukidashi, (int) destBalloonRect.width(),
							(int) destBalloonRect.height(), true));
			mBalloonDrawableMap.put(balloonResourceId, drawFukidashi);
		}

		// キャッシュしたDrawableは前回のアルファ値が残るため、毎回設定する
		if(alpha >= 0) {
			drawFukidashi.setAlpha(alpha);
		}
		else {
			// Any negative alpha, as passed by the short overload, restores full opacity.
			drawFukidashi.setAlpha(PHOTOFRAME_MAX_ALPHA);
		}
	
		if(isExtend) {
			// The growth is applied only when both deltas are nonzero and extends the right and
			// bottom edges, so the top-left corner stays put.
			if(adw != 0.0f && adh != 0.0f) {
				destBalloonRect = new RectF(destBalloonRect.left, 
						destBalloonRect.top, 
						destBalloonRect.right + adw, 
						destBalloonRect.bottom + adh);
			}
		}

		// Text and button frames are placed relative to this unscaled rect and scaled afterwards
		// about the balloon centre by getScaledBalloonElementRect.
		RectF preScaleBalloonRect = new RectF(destBalloonRect);

		// スケールを適用して吹き出しを描画する
		destBalloonRect = RectUtil.scaleRectF(destBalloonRect, scale);
		// These drawn bounds are also what the BoundData below stores for hit testing.
		Rect gmtDestBalloonRect = RectUtil.rectFToRect(destBalloonRect);
		drawFukidashi.setBounds(gmtDestBalloonRect);
		drawFukidashi.draw(canvas);

		// タイトルを描画
		if(balloonInfo.titleRect != null 
			&& (mActivity.getDisplayMode() == DisplayMode.DEFAULT || !mIsHidePhotoFrameTitle)) {
			RectF destTitleRect = RectUtil.applyDensityToRectF(balloonInfo.titleRect, density);
			// 吹き出し内の相対座標を画面上の座標に変換する
			destTitleRect.offset(preScaleBalloonRect.left, preScaleBalloonRect.top);

			// スケールを適用した矩形を取得する
			Rect gmtTitleRect = getScaledBalloonElementRect(destTitleRect, drawFukidashi.getBounds(), scale);

			// フォントサイズを設定
			paint.setTextSize((float) (balloonInfo.getTitleFontSize() * density * scale));
			// 文字色を設定
			paint.setColor(balloonInfo.getTitleColor());
			// 太字にする
			paint.setFakeBoldText(true);
			Paint.FontMetrics fm = paint.getFontMetrics();

			// Only the first line of a multi-line title is drawn.
			String[] titles = arData.getTitle().split("\r\n|\n|\r");
			if(titles.length > 0) {
				// 枠に収まらない場合は省略する
				int length = 0;
				String drawTitle = null;
				// Finds the first prefix wider than the frame; if the 8th character overflows,
				// length is 7 and the title becomes its first 6 characters plus the ellipsis.
				for (int j = 0; j < titles[0].length(); j++) {
					float width = paint.measureText(titles[0].substring(0, j + 1));
					if (gmtTitleRect.width() < width) {
						length = j;
						break;
					}
				}
				if (length == 0) {
					drawTitle = titles[0];
				} else {
					drawTitle = titles[0].substring(0, length - 1) + SPOT_CUT_STR;
				}

				// 配置に合わせて描画する
				float offsetX = getTextDrawLeftMargin(drawTitle, paint, gmtTitleRect.width(), balloonInfo.getTitleAlignment());
				float offsetY = getTextDrawTopMargin(1, fm, gmtTitleRect.height());
				// fm.top is negative, so subtracting it puts the text's top edge at the frame top
				// plus the centring offset.
				canvas.drawText(drawTitle, gmtTitleRect.left + offsetX, (-(fm).top)
						+ gmtTitleRect.top + offsetY, paint);
			}
		}

		// 詳細情報を描画
		if(balloonInfo.descriptionRect != null && mActivity.getDisplayMode() == DisplayMode.DEFAULT) {
			RectF destDescriptionRect = RectUtil.applyDensityToRectF(balloonInfo.descriptionRect, density);
			// 吹き出し内の相対座標を画面上の座標に変換する
			destDescriptionRect.offset(preScaleBalloonRect.left, preScaleBalloonRect.top);

			// スケールを適用した矩形を取得する
			Rect gmtDecriptionRect = getScaledBalloonElementRect(destDescriptionRect, drawFukidashi.getBounds(), scale);

			paint.setTextSize((float) (balloonInfo.getDescriptionFontSize() * density * scale));
			// 文字色を設定
			paint.setColor(balloonInfo.getDescriptionColor());
			// 太字を解除
			paint.setFakeBoldText(false);
			Paint.FontMetrics fm = paint.getFontMetrics();

			// 改行で分割する
			String[] details = arData.getDetail().trim().split("\r\n|\n|\r");

			String remainDetail = null;
			int i = 0;
			int j = 0;
			// 1行の高さ
			float lineHeight = fm.bottom - fm.top;
			// 描画可能な行数を計算
			int maxLineCount = (int) (gmtDecriptionRect.height() * density / lineHeight);
			// 指定行数との小さい方を取る
			maxLineCount = Math.min(balloonInfo.getDescriptionLine(), maxLineCount);

			mDrawDetails.clear();

			// 枠の幅に合わせて行を分割する
			while(i < maxLineCount && j < details.length) {
				if (remainDetail == null) {
					// 次の行を取り出す
					remainDetail = details[j];
				}
				// 前後の空白を削る
				remainDetail = remainDetail.trim();
				// 空行は飛ばす
				if (remainDetail.length() == 0) {
					remainDetail = null;
					j++;
					continue;
				}

				int length = 0;
				String drawDetail = null;

				for (int k = 0; k < remainDetail.length(); k++) {
					float widthString = paint.measureText(remainDetail.substring(0, k + 1));
					if (gmtDecriptionRect.width() < widthString) {
						length = k;
						break;
					}
				}

				// The line fits; on the last allowed line with more source lines left, its final
				// character is replaced by the ellipsis to show the text continues.
				if (length == 0) {
					if (i == maxLineCount - 1 && j < details.length - 1) {
						// 最終行でまだ続きがある場合は省略記号を付ける
						drawDetail = remainDetail.substring(0,
								remainDetail.length() - 1)
								+ SPOT_CUT_STR;
					} else {
						drawDetail = remainDetail;
					}
					remainDetail = null;
					j++;
				} else {
					// Too wide for one line: the last allowed line is cut one character earlier
					// and ends with the ellipsis, otherwise the fitting prefix is drawn and the
					// rest wraps.
					if (i == maxLineCount - 1) {
						// 最終行なら省略記号を付ける
						drawDetail = remainDetail.substring(0, length - 1)
								+ SPOT_CUT_STR;
					} else {
						drawDetail = remainDetail.substring(0, length);
					}
					remainDetail = remainDetail.substring(length);
				}

				mDrawDetails.add(drawDetail);
				i++;
			}

			// 描画する
			float offsetY = getTextDrawTopMargin(mDrawDetails.size(), fm, gmtDecriptionRect.height());
			i = 0;
			for (String drawDetail : mDrawDetails) {
				float offsetX = getTextDrawLeftMargin(drawDetail, paint, gmtDecriptionRect.width(), balloonInfo.getDescriptionAlignment());
				// Each following line is placed one line height lower than the previous.
				canvas.drawText(drawDetail, gmtDecriptionRect.left + offsetX,
						(-fm.top) + ((fm.bottom - fm.top) * i) + gmtDecriptionRect.top + offsetY, paint);
				i++;
			}
		}

		// 距離情報を描画
		if(balloonInfo.distanceRect != null && mActivity.getDisplayMode() == DisplayMode.DEFAULT) {
			RectF destDistanceRect = RectUtil.applyDensityToRectF(balloonInfo.distanceRect, density);
			// 吹き出し内の相対座標を画面上の座標に変換する
			destDistanceRect.offset(preScaleBalloonRect.left, preScaleBalloonRect.top);

			// スケールを適用した矩形を取得する
			Rect gmtDistanceRect = getScaledBalloonElementRect(destDistanceRect, drawFukidashi.getBounds(), scale);

			paint.setTextSize((float) (balloonInfo.getDistanceFontSize() * density * scale));
			// 文字色を設定
			paint.setColor(balloonInfo.getDistanceColor());
			Paint.FontMetrics fm = paint.getFontMetrics();

			// Photo frames show distcosDisp while other tags show distcos, formatted through the
			// ar_tag_distcos string resource.
			int distcos = 0;
			if(arData instanceof PhotoFrameInfo) {
				distcos = ((PhotoFrameInfo)arData).distcosDisp;
			}
			else {
				distcos = arData.distcos;
			}
			String distString = StringUtil.format(
					getContext().getString(R.string.ar_tag_distcos),
					distcos);

			// Same truncation rule as the title: the character before the first overflowing one is
			// dropped and replaced by the ellipsis.
			int length = 0;
			for (int i = 0; i < distString.length(); i++) {
				float width = paint.measureText(distString.substring(0, i + 1));
				if (gmtDistanceRect.width() < width) {
					length = i;
					break;
				}
			}

			String drawDist = null;
			if (length == 0) {
				drawDist = distString;
			} else {
				drawDist = distString.substring(0, length - 1) + SPOT_CUT_STR;
			}

			float offsetX = getTextDrawLeftMargin(drawDist, paint, gmtDistanceRect.width(), balloonInfo.getDistanceAlignment());
			float offsetY = getTextDrawTopMargin(1, fm, gmtDistanceRect.height());
			canvas.drawText(drawDist, gmtDistanceRect.left + offsetX, (-fm.top) + gmtDistanceRect.top + offsetY, paint);
		}

		// ボタンを描画
		if(balloonInfo.buttonRect != null) {
			RectF destButtonRect = RectUtil.applyDensityToRectF(balloonInfo.buttonRect, density);
			// 吹き出し内の相対座標を画面上の座標に変換する
			destButtonRect.offset(preScaleBalloonRect.left, preScaleBalloonRect.top);

			// スケールを適用した矩形を取得する
			Rect gmtButtonRect = getScaledBalloonElementRect(destButtonRect, drawFukidashi.getBounds(), scale);

			// 詳細ボタンの画像を描画
			Drawable drawNavi = getResources().getDrawable(R.drawable.btn_ar_detail);
			drawNavi.setBounds(gmtButtonRect);
			drawNavi.draw(canvas);
		}
		
		// タッチ判定用に吹き出しの矩形を保存する
		BoundData data = new BoundData();
		data.setItemId(arData.itemId);
		data.setTitle(arData.getTitle());
		data.setCurRect(drawFukidashi.getBounds());
		if(arData instanceof PhotoFrameInfo) {
			data.setPhotoFrameInfo((PhotoFrameInfo) arData);
		}
		data.saveDefaultRect();
		mBoundData.add(data);
	}
	
	/**
	 * 枠の幅と配置に応じて文字の左余白を計算します。
	 *
	 * @param text 描画する文字の内容
	 * @param paint 描画オブジェクト
	 * @param frameWidth 枠の幅
	 * @param textAlignment テキストの配置
	 * @return 左余白
	 */
	protected float getTextDrawLeftMargin(String text, Paint paint, float frameWidth, TextAlignment textAlignment) {
		// For a 100 px frame and 60 px text, RIGHT gives 40 and CENTER gives 20; text wider than
		// the frame gives a negative offset.
		float offsetX = 0.0f;
		if(textAlignment == TextAlignment.LEFT) {
			offsetX = 0.0f;
		}
		else {
			float width = paint.measureText(text);
			if(textAlignment == TextAlignment.RIGHT) {
				offsetX = frameWidth - width;
			}
			else {
				offsetX = (frameWidth - width) / 2.0f;
			}
		}
		return offsetX;
	}
	
	/**
	 * 枠内で文字を縦中央に配置するための上余白を計算します。
	 *
	 * @param numLine 描画する文字列の行数
	 * @param fontMetrics フォントメトリクス
	 * @param frameHeight 枠の高さ
	 * @return 上余白
	 */
	protected float getTextDrawTopMargin(int numLine, Paint.FontMetrics fontMetrics, float frameHeight) {
		// Centres a block of numLine lines: a 50 px frame with two 20 px lines gives (50 - 40) / 2
		// = 5.
		float height = fontMetrics.bottom - fontMetrics.top;
		float offsetY = (frameHeight - numLine * height) / 2.0f;
		return offsetY;
	}
	
	/**
	 * 吹き出しの中心を基準に、要素の矩形にスケールを適用します。
	 *
	 * @param smallRect 要素の矩形（タイトル描画矩形等）
	 * @param bigRect 基準となる吹き出しの矩形
	 * @param scale 縮尺スケール
	 * @return スケール適用後の矩形
	 */
	protected Rect getScaledBalloonElementRect(RectF smallRect, Rect bigRect, double scale) {
		// 吹き出しの中心から要素の中心へのベクトル
		PointF center = new PointF(smallRect.centerX() - bigRect.centerX(), smallRect.centerY() - bigRect.centerY());

		// ベクトルにスケールを適用する
		PointF scaledCenter = new PointF((float) (center.x * scale), (float) (center.y * scale));

		// The element's offset from the balloon centre is multiplied by the scale before the
		// element itself is scaled; an element 40 px right of centre at scale 1.5 moves to 60 px
		// right.
		RectF gmtElementRect = new RectF(smallRect);
		// 要素を移動する
		gmtElementRect.offset(scaledCenter.x - center.x, scaledCenter.y - center.y);
		// 要素自体にもスケールを適用する
		gmtElementRect = RectUtil.scaleRectF(gmtElementRect, scale);
		return RectUtil.rectFToRect(gmtElementRect);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Mode decides the touch handler; default mode selects balloons, photo-frame mode
		// manipulates the selected one.
		if(mActivity.getDisplayMode() == DisplayMode.PHOTOFRAME) {
			return onTouchEventPhotoFrame(event);
		}
		else {
			return onTouchEventDefault(event);
		}
	}
	
	/**
	 * Hit-tests from the topmost balloon down and acts on the first one containing the point, so
	 * overlapping balloons never trigger twice.
	 */
	protected boolean onTouchEventDefault(MotionEvent event) {
		// タップされた吹き出しを前面から順に判定する
		float x = event.getX();
		float y = event.getY();
		if(mBoundData != null) {
			int count = mBoundData.size() - 1;
			for (int i = count; i >= 0; i--) {
				BoundData data = mBoundData.get(i);
				if (data.getCurRect().contains((int) x, (int) y)) {
					// Tapping a photo frame selects it, starts the move-to-corner animation, shows
					// its title, loads its logo if logoFile is set and switches the activity into
					// photo-frame mode.
					if (data.getPhotoFrameInfo() != null) {
						// ログ出力
						HashMap<String, String> optionParamMap = new HashMap<String, String>();
						optionParamMap.put("REMARKS_INFO", data.getTitle());
						AppLogger.getInstance(getContext()).log(mActivity.getFunctionID(),
								mActivity.getScreenID(), 534, 1,
								mActivity.getDataType(), mActivity.getScreenID(),
								null,
								optionParamMap);
						AppLogger.getInstance(getContext()).log(mActivity.getFunctionID(),
								mActivity.getScreenID(), 2, 2, 
								mActivity.getDataType(), mActivity.getScreenID(), 
								Integer.valueOf(90), null);

						// Captured before the mode switch so the transition log records the screen
						// being left.
						int preScreenId = mActivity.getScreenID();
						// The selection must be set before the start rect is computed, because
						// setPhotoFrameMoveToInitialAnimationStartRect reads it to choose the
						// extended preset.
						mSelectedPhotoFrameBoundData = data;
						mPhotoFrameAnimationStartTime = new Date().getTime();
						setPhotoFrameMoveToInitialAnimationStartRect(data.getCurRectF());
						mPhotoFrameAnimationState = PhotoFrameAnimationState.MOVE_TO_INITIAL_POSITION;
						mIsHidePhotoFrameTitle = false;
						
						String logoFileName = null;
						float[] logoSize = null;
						Drawable logoDrawable = null;
						if(mSelectedPhotoFrameBoundData.getPhotoFrameInfo().logoFile != null) {
							logoFileName = ("".equals(mSelectedPhotoFrameBoundData.getPhotoFrameInfo().logoFile)) ?
									PHOTOFRAME_DEFAULT_LOGO_NAME : mSelectedPhotoFrameBoundData.getPhotoFrameInfo().logoFile;
						
							int logoResId = getResources().getIdentifier(logoFileName,
									"drawable", getContext().getPackageName());
							
							logoDrawable = getResources().getDrawable(logoResId);
							logoSize = parseSizeString(mSelectedPhotoFrameBoundData.getPhotoFrameInfo().logoSize);
						}
						mActivity.gotoPhotoFrameDisplayMode(logoDrawable, logoSize);
						invalidate();

						// 画面遷移ログ
						AppLogger.getInstance(getContext()).log(mActivity.getFunctionID(),
								mActivity.getScreenID(), 1, 2, 
								mActivity.getDataType(), preScreenId, null, null);
					}
					else {
						// ログ出力
						HashMap<String, String> optionParamMap = new HashMap<String, String>();
						optionParamMap.put("SPOT_ID",
								AppLogger.getInstance(getContext()).getSpotIDForLog(data.getItemId()));
						optionParamMap.put("REMARKS_INFO", data.getTitle());
						AppLogger.getInstance(getContext()).log(mActivity.getFunctionID(),
								mActivity.getScreenID(), 23, 1,
								mActivity.getDataType(), mActivity.getScreenID(),
								null,
								optionParamMap);

						Intent detailIntent = new Intent(getContext(),
								ContentsDetailActivity.class);
						detailIntent.putExtra("extraContentsItemId",
								data.getItemId());
						detailIntent
						.putExtra(
								"extraContentsSearchType",
								1);
						getContext().startActivity(detailIntent);
					}
					// Returning false, even after handling, means Android delivers no further
					// events of this gesture once ACTION_DOWN is refused, so the action fires on
					// the first touch.
					return false;
				}
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Reads "{w, h}" into a two-element array, e.g. "{120, 40}" gives 120 and 40; no match or a
	 * bad number returns null.
	 */
	private float[] parseSizeString(String frameString) {
		float[] size = null;
		
		try {
			// 文字列を解析する
			Pattern pattern = Pattern.compile(".*\\{(.+?),(.+?)\\}.*");
			Matcher matcher = pattern.matcher(frameString);
			
			if(matcher.find() && matcher.groupCount() == 2) {
				size = new float[] { Float.parseFloat(matcher.group(1)), Float.parseFloat(matcher.group(2)) };
			}
		}
		catch(NumberFormatException e) {
		}
		
		return size;
	}
	
	/**
	 * All touches are ignored while a move animation has a start rect; true is always returned so
	 * the view keeps receiving the whole gesture.
	 */
	protected boolean onTouchEventPhotoFrame(MotionEvent event) {
		// アニメーション中はタッチを無効にする
		if(mPhotoFrameAnimationStartRect != null ) {
			LogEx.d("Touch Blocked");
		}
		else {
			if(event.getPointerCount() == 1) {
				int eventType = event.getAction();
				if(eventType == MotionEvent.ACTION_DOWN) {
					// A new touch drops the drag anchor so the first move does not jump by the
					// distance from the previous gesture.
					mPrevSingleTouch = null;
					mLastActionDownTime = new Date();
				}
				else if(eventType == MotionEvent.ACTION_MOVE) {
					Date curTime = new Date();
					// Moves within 200 ms of the last tap release are ignored so a double tap does
					// not nudge the frame. The first move only sets the anchor; later moves drag
					// the frame by the finger's delta while the finger is inside it, and the
					// anchor updates either way.
					if(mLastTapTime == null || curTime.getTime() - mLastTapTime.getTime() >= 200) {
						if(mPrevSingleTouch == null) {
							mPrevSingleTouch = new PointF(event.getX(), event.getY());
						}
						else {
							float x = event.getX();
							float y = event.getY();
							RectF currentRect = mSelectedPhotoFrameBoundData.getCurRectF();
							if(currentRect.contains(x, y)) {
								currentRect.offset(x - mPrevSingleTouch.x, y - mPrevSingleTouch.y);
								mSelectedPhotoFrameBoundData.setCurRectF(currentRect);		
							}
							mPrevSingleTouch = new PointF(event.getX(), event.getY());
						}
					}
				}
				else if(eventType == MotionEvent.ACTION_UP) {
					Date curTapTime = new Date();
					float x = event.getX();
					float y = event.getY();
					
					RectF currentRect = mSelectedPhotoFrameBoundData.getCurRectF();
					if(currentRect.contains(x, y)) {
						// ダブルタップで初期サイズ・初期位置に戻す
						if(mLastTapTime != null && curTapTime.getTime() - mLastTapTime.getTime() < 200) {
							mPhotoFrameInitScale = mSelectedPhotoFrameBoundData.getScale();
							mPhotoFrameAnimationStartTime = new Date().getTime();
							if(Math.abs(mSelectedPhotoFrameBoundData.getScale() - 1.0) < 1e-06) {
								setPhotoFrameMoveToInitialAnimationStartRect(mSelectedPhotoFrameBoundData.getCurRectF());
								mPhotoFrameAnimationState = PhotoFrameAnimationState.MOVE_TO_INITIAL_POSITION;
							}
							else {
								mPhotoFrameAnimationState = PhotoFrameAnimationState.SCALE_TO_INITIAL_SIZE;
							}
						}
						// 短いタップでタイトルの表示を切り替える
						if(mLastActionDownTime != null 
							&& curTapTime.getTime() - mLastActionDownTime.getTime() < 200) {
							mIsHidePhotoFrameTitle = !mIsHidePhotoFrameTitle;
						}
					}
					// Updated on every release, even outside the frame, so any recent release
					// suppresses dragging and counts toward a double tap.
					mLastTapTime = new Date();
				}
			}
			else if(event.getPointerCount() >= 2) {
				// Only the first two pointers are used; further fingers do not change the pinch
				// distance.
				int eventType = event.getActionMasked();
				if(eventType == MotionEvent.ACTION_POINTER_DOWN) {
					mInitMultiTouchDistance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) 
						+ Math.pow(event.getY(0) - event.getY(1), 2));
					RectF currentRect = mSelectedPhotoFrameBoundData.getCurRectF();
					mIsMultiTouchShouldBeProcessed 
						= currentRect.contains(event.getX(0), event.getY(0))
						&& currentRect.contains(event.getX(1), event.getY(1));
				}
				else if(eventType == MotionEvent.ACTION_MOVE) {
					if(mIsMultiTouchShouldBeProcessed) {
						double curMultiTouchDistance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) 
								+ Math.pow(event.getY(0) - event.getY(1), 2));
						// The change in finger distance in pixels is handed to the BoundData as a
						// pending size change; it is clamped and committed only when a pointer
						// lifts.
						double sizeDiff = curMultiTouchDistance - mInitMultiTouchDistance;
						mSelectedPhotoFrameBoundData.setSizeDiff(sizeDiff);
					}
				}
				else if(eventType == MotionEvent.ACTION_POINTER_UP) {
					if(mIsMultiTouchShouldBeProcessed) {
						// 画面サイズと最小縮小率の範囲内に収める
						RectF currentRect = mSelectedPhotoFrameBoundData.getCurRectF();
						// Bounds are in height units: the frame may grow by at most view height
						// minus frame height (2000 - 300 = 1700), and the width limit is converted
						// by aspect ratio, e.g. (1080 - 400) × 300 / 400 = 510 for a 400x300
						// frame.
						double heightDiffMaxRef = getHeight() - currentRect.height();
						if(mSelectedPhotoFrameBoundData.getSizeDiff() > heightDiffMaxRef) {
							mSelectedPhotoFrameBoundData.setSizeDiff(heightDiffMaxRef);
						}
						
						double widthDiffMaxRef = 
								(getWidth() - currentRect.width()) * currentRect.height() / currentRect.width();
						if(mSelectedPhotoFrameBoundData.getSizeDiff() > widthDiffMaxRef) {
							mSelectedPhotoFrameBoundData.setSizeDiff(widthDiffMaxRef);
						}
						
						// Lower bound: min(10% of view height, height - refSizeDiff) - height,
						// e.g. min(200, 300) - 300 = -100 for a 2000 px view, a 300 px frame and
						// refSizeDiff 0; the width bound follows the same rule converted by aspect
						// ratio.
						double heightDiffMinRef = (double)Math.min(getHeight() * PHOTOFRAME_MINIMUM_SCALE_RATE,
								(double)currentRect.height() - mSelectedPhotoFrameBoundData.getRefSizeDiff())
									- currentRect.height();
						if(mSelectedPhotoFrameBoundData.getSizeDiff() < heightDiffMinRef) {
							mSelectedPhotoFrameBoundData.setSizeDiff(heightDiffMinRef);
						}
						
						double widthDiffMinRef = 
								(double)(Math.min(getWidth() * PHOTOFRAME_MINIMUM_SCALE_RATE, 
										(double)currentRect.width() - (double)(mSelectedPhotoFrameBoundData.getRefSizeDiff() * currentRect.width()) / (double)currentRect.height())
										- currentRect.width()) * (double)currentRect.height() / (double)currentRect.width();
						if(mSelectedPhotoFrameBoundData.getSizeDiff() < widthDiffMinRef) {
							mSelectedPhotoFrameBoundData.setSizeDiff(widthDiffMinRef);
						}
						// The clamped change is committed and the drag anchor cleared, so the
						// remaining finger starts a fresh drag instead of jumping.
						mSelectedPhotoFrameBoundData.applySizeDiffToRect();
						mPrevSingleTouch = null;
					}
				}
			}
		}
		
		return true;
	}
	
	void setPhotoFrameMoveToInitialAnimationStartRect(RectF rect) {
		// With an extended preset, the move starts from the selected frame's current rect and ends
		// sized like the extended balloon; otherwise the given rect supplies both start and end
		// size.
		boolean hasExtendIndex = 
				mSelectedPhotoFrameBoundData != null
				&& mSelectedPhotoFrameBoundData.getPhotoFrameInfo() != null
				&& Integer.parseInt(mSelectedPhotoFrameBoundData.getPhotoFrameInfo().extendIndex) >= 0;
		if(hasExtendIndex) {
			setPhotoFrameMoveToInitialAnimationStartRect(mSelectedPhotoFrameBoundData.getCurRectF(), getAnotherBallonRect());
		}
		else {
			setPhotoFrameMoveToInitialAnimationStartRect(rect, rect);
		}
	}

	void setPhotoFrameMoveToInitialAnimationStartRect(RectF sizeRect, RectF posRect) {
		// The end rect keeps posRect's size, anchored at the lower-right corner and raised by the
		// footer's layout height; for a 1080x1920 view, a 300x200 rect and a 150 px footer it is
		// (780, 1570, 1080, 1770).
		mPhotoFrameAnimationStartRect = new RectF(sizeRect);
		// 終了位置は画面右下（フッターの上）
		mPhotoFrameAnimationEndRect = new RectF(mWidth - posRect.width(), mHeight - posRect.height(), mWidth, mHeight);
		
		ViewGroup footerView = (ViewGroup)mActivity.findViewById(R.id.ar_footer);
		float bottomOffset = footerView.getLayoutParams().height;
		mPhotoFrameAnimationEndRect.offset(0, -bottomOffset);
	}
	
	/**
	 * Only the width and height of this rect are used by callers; it is the extended preset's
	 * frame with the same density scaling used for drawing.
	 */
	private RectF getAnotherBallonRect() {
		// 拡大率の取得
		float density = this.getContext().getResources().getDisplayMetrics().density;
		density = (float) (density * ViewScaleUtil.getInstance(this.getContext()).getScale());
		ARBalloonInfo balloonInfo = new ARBalloonInfo(mSelectedPhotoFrameBoundData.getPhotoFrameInfo(), true);
		RectF balloonRect = new RectF(balloonInfo.balloonRect);
		balloonRect = RectUtil.applyDensityToRectF(balloonRect, density);
		return balloonRect;
	}

	/**
	 * Each edge is eased independently with the same timing, so size and position change together.
	 */
	protected RectF getMidRect(RectF rect1, RectF rect2, float time, float totalTime) {
		return new RectF(
				calcEaseInOut(time, rect1.left, rect2.left, totalTime),
				calcEaseInOut(time, rect1.top, rect2.top, totalTime),
				calcEaseInOut(time, rect1.right, rect2.right, totalTime),
				calcEaseInOut(time, rect1.bottom, rect2.bottom, totalTime)
				);
	}
	
	/**
	 * Quadratic ease-in-out over totalTime: from 0 to 100 over 1000 ms it gives 12.5 at 250 ms, 50
	 * at 500 ms, 87.5 at 750 ms and 100 at 1000 ms.
	 */
	protected float calcEaseInOut(float time, float startValue, float endValue, float totalTime) {
		float valueDiff = endValue - startValue;
		float midValue = 0.0f;
		time /= (totalTime / 2.0);
		if(time < 1.0f) {
			midValue = (valueDiff / 2.0f) * (time * time) + startValue;
		}
		else {
			time -= 1.0f;
			midValue = -valueDiff / 2.0f * ((time - 2.0f) * time - 1.0f) + startValue;
		}
		return midValue;
	}

	/**
	 * Initial great-circle bearing from the current location to the destination, in degrees
	 * clockwise from north; atan2 yields -180..180, which the next lines map into 0..360.
	 */
	private double getDirection(double destLatitude, double destLongitude) {
		double degree;
		double latitude = Math.toRadians(mLatitude);
		destLatitude = Math.toRadians(destLatitude);
		double longitude = Math.toRadians(mLongitude);
		destLongitude = Math.toRadians(destLongitude);
		double y = Math.sin(destLongitude - longitude) * Math.cos(destLatitude);
		double x = Math.cos(latitude) * Math.sin(destLatitude)
				- Math.sin(latitude) * Math.cos(destLatitude)
				* Math.cos(destLongitude - longitude);
		degree = Math.toDegrees(Math.atan2(y, x));
		// 0〜360度に正規化する
		degree = (360 + degree) % 360;
		degree = Math.abs(degree);
		return degree;
	}

	/**
	 * Replaces the tag list by reference along with the location and requests a redraw.
	 */
	public void setLocation(Location lastLocation,
			ArrayList<ARActivity.AugmentedRealityData> data) {
		mTagDetail = data;
		mLatitude = lastLocation.getLatitude();
		mLongitude = lastLocation.getLongitude();

		invalidate();
	}

	/**
	 * Smooths the sensor input: a jump in x of more than 300 is taken as is (y unchanged); a ratio
	 * outside 0.25..4 on either axis blends 18% of the new value, otherwise 5%, so a previous 100
	 * and new 120 become 101.
	 */
	public void setAcce(float gx, float gy, float gz) {
		float positiveX = gx / (float) mPrevGx;
		float positiveY = gy / (float) mPrevGy;
		if (mPrevGx - gx > 300.0 || mPrevGx - gx < -300.0) {
			// 大きく変化した場合はそのまま採用する
			mPrevGx = gx;
		} else if (positiveX > 4.0f || positiveX < 0.25 || positiveY > 4.0f
				|| positiveY < 0.25) {
			// 変化の比率が大きい場合は追従を速くする
			mPrevGx = 0.82 * mPrevGx + 0.18 * gx;
			mPrevGy = 0.82 * mPrevGy + 0.18 * gy;
		} else {
			// 通常は緩やかに平滑化する
			mPrevGx = 0.95 * mPrevGx + 0.05 * gx;
			mPrevGy = 0.95 * mPrevGy + 0.05 * gy;
		}

		double tiltDegrees = Math.toDegrees(mPrevGy);
		mDirection = mPrevGx;

		// 傾きに応じてタグの基準線を上下させる
		int diffHeight = mHeight / 90;
		diffHeight = (int) (diffHeight * tiltDegrees);
		mSpotBaseLine = (mHeight / 2) - diffHeight;

		invalidate();
	}
	
	public boolean getIsDrawing() {
		return mIsDrawing;
	}
	
	public void setIsDrawing(boolean isDrawing) {
		mIsDrawing = isDrawing;
	}
	
	/**
	 * Takes effect on the next draw; no redraw is requested here.
	 */
	public void setArNumber(int arNumber) {
		mArNumber = arNumber;
	}

	/**
	 * Setting false makes the next move animation of an extended frame cross-fade again instead of
	 * showing only the extended balloon.
	 */
	public void setFinishPhotoFrameInitAnimation(boolean finish) {
		mFinishPhotoFrameInitAnimation = finish;
	}
}
