/*
 * Draws one timeline row on top of a LinearLayout: a rounded speech balloon whose tip points left,
 * a small circle marker at the left edge centered vertically, and two vertical activity lines
 * running above and below that circle. All geometry comes from dimension resources and the current
 * view size, recomputed on every draw. The fields set by the setters only choose colors, fill and
 * dash styles. The touch, balloon and dash setters redraw only when the value actually changes.
 * The color, dot-fill and clickable setters store the value and take effect on the next redraw
 * that something else triggers.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import jp.co.norvemex.j2g.omotenashiIoT.R;

/**
 * 吹き出しのLinearLayout<br>
 * 
 * @see android.widget.LinearLayout
 */
public class BalloonLinearLayout extends LinearLayout {

    /**
     * Pressed state; the balloon is filled light gray only while this, mIsBalloon and mIsClickable
     * are all true.
     */
    private boolean   mIsTouch              = false;
    /**
     * Starts false so the constructors' setIsBalloon(true) sees a change and invalidates; when
     * false, the balloon is still filled but gets no outline.
     */
    private boolean   mIsBalloon            = false;
    private boolean   mIsPreviousDashLine   = false;
    private boolean   mIsNowDashLine        = false;
    /**
     * Line colors default to 0 until set, which as an ARGB color is fully transparent, so the
     * lines stay invisible until a color is given.
     */
    private int       mPreviousActivityLineColor;
    private int       mNowActivityLineColor;
    /**
     * Mirrors the value passed to setClickable so onDraw can read it; starts true.
     */
    private boolean   mIsClickable          = true;
    private boolean   mIsDotFill            = false;

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     */
    public BalloonLinearLayout(Context context) {
        super(context);

        setIsTouch(false);
        setIsBalloon(true);
        // LinearLayout, like any ViewGroup, skips onDraw by default, so this is required for the
        // balloon to be painted at all.
        setWillNotDraw(false);
    }

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param attrs
     *            属性
     */
    public BalloonLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setIsTouch(false);
        setIsBalloon(true);
        setWillNotDraw(false);
    }

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param attrs
     *            　属性
     * @param defStyle
     *            　スタイル
     */
    
    @SuppressLint("NewApi")
	public BalloonLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setIsTouch(false);
        setIsBalloon(true);
        setWillNotDraw(false);
    }

    /**
     * Draws in a fixed order: balloon fill, balloon outline, circle, upper line, lower line. Later
     * shapes paint over earlier ones. One Path object is reset and reused for each shape.
     */
    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        // レイアウトサイズ取得
        float height = this.getHeight();
        float width = this.getWidth();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 初期化用のデバッグカラー
        paint.setColor(Color.GREEN);
        // The green stroke is never used as set: every shape below sets its own color and style
        // before drawing.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

       
        // ------------------
        // 吹き出しの描画
        // ------------------
        // 三角形の高さ(利用した2辺の有効数字の関係により1.1547を掛け算)
        float triangleHeight = this.getResources().getDimensionPixelSize(R.dimen.time_line_balloon_comvex_height);
        // The tip's base length is its height × 1.1547 (2/√3), the side of an equilateral triangle
        // of that height; for example, a height of 12 gives a base of about 13.86, so the tip
        // spans ±6.93 px around centerPosY.
        float triangleSize = triangleHeight * 1.1547005f;
        // 吹き出しの左端のX座標( 5px + activity_line(幅+マージン) + 丸部分(幅+マージン) + 頂点部(幅))
        float leftPosX = 5.0f
                + this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_point_padding) * 2
                + this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_point_radius) * 2
                + triangleHeight;
        // 吹き出しの右端のX座標
        float rightPosX = width - 5.0f;
        // 吹き出しの上端のY座標(各要素間の関係性により2で割っていない)
        float upPosY = this.getResources().getDimensionPixelSize(R.dimen.time_line_balloon_vertical_padding);
        // 吹き出しの中央のY座標(高さの半分)
        float centerPosY = height / 2.0f;
        // 吹き出しの下端のY座標(各要素間の関係性により2で割っていない)
        float downPosY = height - this.getResources().getDimensionPixelSize(R.dimen.time_line_balloon_vertical_padding);
        // 角丸半径
        float radius = this.getResources().getDimensionPixelSize(R.dimen.time_line_balloon_corner_radius);

        // 角丸の四角形の描画
        Path path = new Path();

        // 左上からの塗りつぶしパターン
        path.moveTo(leftPosX, upPosY + radius);
        // The outline starts on the left edge just below the top corner, runs down to the tip, out
        // to the point at leftPosX − triangleHeight, back, and on around the rest. With padding 4,
        // point radius 6 and tip height 10, leftPosX = 5 + 8 + 12 + 10 = 35 and the tip point sits
        // at x = 25.
        path.lineTo(leftPosX, centerPosY - (triangleSize / 2.0f));
        path.lineTo(leftPosX - triangleHeight, centerPosY);
        path.lineTo(leftPosX, centerPosY + (triangleSize / 2.0f));
        path.lineTo(leftPosX, downPosY - radius);
        // Each corner is a quadratic curve whose control point is the sharp corner itself, which
        // rounds it over `radius` px on both sides.
        path.quadTo(leftPosX, downPosY, leftPosX + radius, downPosY);
        path.lineTo(rightPosX - radius, downPosY);
        path.quadTo(rightPosX, downPosY, rightPosX, downPosY - radius);
        path.lineTo(rightPosX, upPosY + radius);
        path.quadTo(rightPosX, upPosY, rightPosX - radius, upPosY);
        path.lineTo(leftPosX + radius, upPosY);
        path.quadTo(leftPosX, upPosY, leftPosX, upPosY + radius);

        // 遷移時のタッチアクション状態の変化
        if (mIsTouch == true && mIsBalloon == true && mIsClickable == true) {
            // This gray is the pressed feedback; every other combination of flags gives a white
            // fill.
            paint.setColor(Color.LTGRAY);
        } else {
            paint.setColor(Color.WHITE);
        }

        // 塗りつぶし
        paint.setStyle(Paint.Style.FILL);
        // The fill is drawn even when mIsBalloon is false, so a non-balloon row still gets a white
        // (or gray) background in the balloon area.
        canvas.drawPath(path, paint);

        // 枠線
        paint.setColor(this.getResources().getColor(R.color.time_line_balloon_stroke_color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.getResources().getDimensionPixelSize(R.dimen.time_line_balloon_stroke_width));
        // 吹き出し描画時のみ枠線を描画
        if (mIsBalloon) {
            // The stroke color and width above are set regardless; only the outline draw itself
            // depends on mIsBalloon.
            canvas.drawPath(path, paint);
        }

        // ------------------
        // 独自点の描画
        // ------------------
        float pointPosX = this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_point_radius)
                + this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_point_padding);
        float pointPosY = height / 2.0f;

        // 円の描画
        path.reset();
        // The circle center is radius + padding from the left edge. It is the same x as
        // aLineIconPad, so the activity lines pass through the circle's center.
        path.addCircle(
                pointPosX,
                pointPosY,
                this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_point_radius),
                Path.Direction.CCW);

        // 枠線
        paint.setColor(this.getResources().getColor(R.color.time_line_activity_line_point_color));
        paint.setStrokeWidth(this.getResources()
                .getDimensionPixelSize(R.dimen.time_line_activity_line_point_width));
        
        // FILL_AND_STROKE paints a solid dot; STROKE leaves only a ring of the point-width stroke.
        if (mIsDotFill) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        canvas.drawPath(path, paint);

        // ------------------
        // アクティビティラインの描画
        // ------------------
        // 円の上下に線を描画する
        float aLineIconPad = this.getResources()
                .getDimensionPixelSize(R.dimen.time_line_activity_line_point_radius)
                + this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_point_padding);
        float upALinePosY = 0.0f;
        // The upper line ends padding px above the circle's top edge. With height 100, radius 6
        // and padding 4, it runs from y 0 to 40.
        float downPreviousPosY = height / 2.0f
                - this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_point_radius)
                - this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_point_padding);
        // The lower line starts padding px below the circle's bottom edge. Using the same numbers,
        // it runs from y 60 to 100, leaving a 20 px gap around the circle.
        float upNowPosY = height / 2.0f
                + this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_point_radius)
                + this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_point_padding);
        float downALinePosY = height;

        //前の時間帯
        // 描画オブジェクト作成
        Paint activityLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activityLinePaint.setStyle(Paint.Style.STROKE);

        // 直線の描画
        path.reset();
        path.moveTo(aLineIconPad, upALinePosY);
        path.lineTo(aLineIconPad, downPreviousPosY);

        if (mIsPreviousDashLine) {
            // The dash array is {on length, off length} from resources, with phase 0, so the first
            // dash starts at the top of the line.
            PathEffect effects = new DashPathEffect(new float[] {
                    this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_dash_interval1),
                    this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_dash_interval2) }, 0);
            activityLinePaint.setPathEffect(effects);
        }

        // Each line has its own Paint, so a dash effect on one line never carries over to the
        // other.
        activityLinePaint.setColor(mPreviousActivityLineColor);
        activityLinePaint.setStrokeWidth(this.getResources()
                .getDimensionPixelSize(R.dimen.time_line_activity_line_width));
        canvas.drawPath(path, activityLinePaint);
        
        //現在の時間帯
        // 描画オブジェクト作成
        Paint nowActivityLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        nowActivityLinePaint.setStyle(Paint.Style.STROKE);

        // 直線の描画
        path.reset();
        path.moveTo(aLineIconPad, upNowPosY);
        path.lineTo(aLineIconPad, downALinePosY);

        if (mIsNowDashLine) {
            PathEffect effects = new DashPathEffect(new float[] {
                    this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_dash_interval1),
                    this.getResources().getDimensionPixelSize(R.dimen.time_line_activity_line_dash_interval2) }, 0);
            nowActivityLinePaint.setPathEffect(effects);
        }

        nowActivityLinePaint.setColor(mNowActivityLineColor);
        nowActivityLinePaint.setStrokeWidth(this.getResources()
                .getDimensionPixelSize(R.dimen.time_line_activity_line_width));
        canvas.drawPath(path, nowActivityLinePaint);
    }

    /**
     * タッチ判定情報を設定する。
     * 
     * @param isTouch
     *            タッチ判定
     */
    public void setIsTouch(boolean isTouch) {
        // Invalidation happens only on a real change, so calling this repeatedly with the same
        // value causes no extra redraws.
        if (mIsTouch != isTouch) {
            mIsTouch = isTouch;
            this.invalidate();
        }
    }

    /**
     * 吹き出し描画有無を設定する。
     * 
     * @param isBalloon
     *            吹き出し描画有無
     */
    public void setIsBalloon(boolean isBalloon) {
        if (mIsBalloon != isBalloon) {
            mIsBalloon = isBalloon;
            this.invalidate();
        }
    }

    /**
     * 前時間帯(前利用日時境界線)の描画有無を設定する。
     * 
     * @param isDashLine
     *            描画有無
     */
    public void setIsPreviousDashLine(boolean isDashLine) {
        if (mIsPreviousDashLine != isDashLine) {
            mIsPreviousDashLine = isDashLine;
            this.invalidate();
        }
    }

    /**
     * 該当時間帯(現在利用色)の描画有無を設定する。
     * 
     * @param isDashLine
     *            描画有無
     */
    public void setIsNowDashLine(boolean isDashLine) {
        if (mIsNowDashLine != isDashLine) {
            mIsNowDashLine = isDashLine;
            this.invalidate();
        }
    }

    /**
     * 前時間帯の線色を設定する。
     * 
     * @param color　RGB値
     *            設定色
     */
    public void setPreviousActivityLineColor(int color) {
        // This does not invalidate; the new color shows only after the next redraw.
        mPreviousActivityLineColor = color;
    }

    /**
     * 該当時間帯の線色を設定する。
     * 
     * @param color　RGB値
     *            設定色
     */
    public void setNowActivityLineColor(int color) {
    	mNowActivityLineColor = color;
    }
    
    /**
     * View要素のクリック可否を設定する。<br>
     * クリック可 = true <br>
     * 
     * @param clickable
     *            クリック可否
     */
        @Override
    public void setClickable(boolean clickable) {
        // The platform's clickable state is updated as usual, and the copy kept here gates the
        // pressed fill in onDraw.
        super.setClickable(clickable);
        this.mIsClickable = clickable;
    }

    /**
     * 丸ポイントの内部を塗るかどうか
     * @param isDotFill true:塗りつぶす false:塗りつぶさない
     */
        public void setIsDotFill(boolean isDotFill) {
            mIsDotFill = isDotFill;
        }
}
