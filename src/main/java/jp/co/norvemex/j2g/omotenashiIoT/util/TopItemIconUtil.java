/*
 * Computes the icon grid for the top-screen pages: two columns, 3 or 4 rows depending on the
 * physical screen diagonal, the icon's pixel size and each icon's top-left point. Row count and
 * icon size are cached in static fields on the first call and reused for the rest of the process.
 * Later window changes do not recompute them. Size depends on row count, and positions depend on
 * size. The 4-row size and all positions read viewPagerHeight, so the activity must be a
 * TopActivity whose pager height is already set.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.TopActivity;

public class TopItemIconUtil
{
    /**
     * Null until the first getItemIconSize call computes and caches the size.
     */
    static Point mIconSize = null;
    /**
     * 0 means the row count is not yet computed.
     */
    static int mIconRow = 0;
    /**
     * A dragged icon is drawn 1.4 times larger; 200x150 becomes 280x210.
     */
    public static final double DRAGGING_ICON_SIZE_RATIO = 1.4;

    public static int getItemIconPerPage( Activity activity )
    {
        // Two icons per row, so 3 rows give 6 icons per page and 4 rows give 8.
        return TopItemIconUtil.getItemIconRow( activity ) * 2;
    }

    @SuppressLint( "NewApi" )
    public static int getItemIconRow( Activity activity )
    {
        if ( TopItemIconUtil.mIconRow != 0 ) return TopItemIconUtil.mIconRow;

        TopItemIconUtil.mIconRow = 3;

        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        double inch;

        // From API 17, getRealMetrics reports the full panel, including system decorations.
        if ( Build.VERSION_CODES.JELLY_BEAN_MR1 <= Build.VERSION.SDK_INT )
        {
            display.getRealMetrics( metrics );
            // Pixels divided by dpi give inches per side, and the diagonal follows from
            // Pythagoras; 1080/400 and 1920/400 give 2.7 and 4.8, about 5.5 inches.
            double x = metrics.widthPixels/metrics.xdpi;
            double y = metrics.heightPixels/metrics.ydpi;
            inch = Math.sqrt(x * x + y * y);
        }
        else if ( Build.VERSION_CODES.HONEYCOMB_MR2 <= Build.VERSION.SDK_INT )
        {
            display.getMetrics( metrics );

            // Raw display size via hidden API
            try {
                Method getRawW = Display.class.getMethod( "getRawWidth" );
                Method getRawH = Display.class.getMethod( "getRawHeight" );
                // If reflection fails, the exception is printed and the getMetrics values stay in
                // use.
                metrics.widthPixels = (Integer)getRawW.invoke(display);
                metrics.heightPixels = (Integer)getRawH.invoke(display);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            double x = metrics.widthPixels/metrics.xdpi;
            double y = metrics.heightPixels/metrics.ydpi;
            inch = Math.sqrt(x * x + y * y);

        }
        else
        {
            display.getMetrics( metrics );
            double x = metrics.widthPixels/metrics.xdpi;
            double y = metrics.heightPixels/metrics.ydpi;
            inch = Math.sqrt(x * x + y * y);
        }

        // Diagonals strictly above 4.5 inches get four rows; 4.5 itself gets three.
        if (4.5 < inch)
        {
            TopItemIconUtil.mIconRow = 4;
        }
        else
        {
            TopItemIconUtil.mIconRow = 3;
        }

        return TopItemIconUtil.mIconRow;
    }

    public static Point getItemIconSize( Activity activity )
    {
        // The cached size is returned even if a different activity asks later.
        if ( TopItemIconUtil.mIconSize != null ) return TopItemIconUtil.mIconSize;

        float MarginLeft = activity.getResources().getDimension( R.dimen.top_item_icon_margin_left );
        float MarginRight = activity.getResources().getDimension( R.dimen.top_item_icon_margin_right );
        float MarginTop = activity.getResources().getDimension( R.dimen.top_item_icon_margin_top );
        float MarginButtom = activity.getResources().getDimension( R.dimen.top_item_icon_margin_bottom );
        float PageMarginTop = activity.getResources().getDimension( R.dimen.top_item_page_margin_top );
        float PageMarginButtom = activity.getResources().getDimension( R.dimen.top_item_page_margin_bottom );
        float IconWidth;
        float IconHeight;

        Bitmap bmp = BitmapFactory.decodeResource( activity.getResources(), R.drawable.folder );
        // With 3 rows the width fills half the window after margins for two columns, and the
        // height keeps the folder bitmap's aspect ratio. Window 1080 with margins 20+20 gives 500;
        // a 100x80 bitmap then gives a height of 400.
        if ( 3 == TopItemIconUtil.getItemIconRow( activity ) )
        {
            IconWidth = ( WindowSizeUtil.getWindowWidth(activity) - ( ( MarginLeft + MarginRight ) * 2 ) ) / 2f;
            IconHeight = bmp.getHeight() * IconWidth / bmp.getWidth();
        }
        else
        {
            // With 4 rows the pager height, less per-row margins and page margins, is shared among
            // the rows, and the width follows the aspect ratio.
            IconHeight = ( ( TopActivity ) activity ).viewPagerHeight - ( ( MarginTop + MarginButtom ) * TopItemIconUtil.getItemIconRow( activity ) ) - PageMarginTop - PageMarginButtom  ;
            IconHeight =  IconHeight/ TopItemIconUtil.getItemIconRow( activity );
            IconWidth = bmp.getWidth() * IconHeight / bmp.getHeight();
        }

        // Both dimensions are truncated toward zero when stored.
        TopItemIconUtil.mIconSize = new Point( ( int ) IconWidth , ( int ) IconHeight );

        return TopItemIconUtil.mIconSize;
    }

    public static Point getDraggingItemIconSize( Activity activity )
    {
        Point iconSize;
        iconSize = TopItemIconUtil.getItemIconSize( activity );
        return new Point(( int )( iconSize.x * DRAGGING_ICON_SIZE_RATIO) , ( int )( iconSize.y * DRAGGING_ICON_SIZE_RATIO));
    }

    public static Point getItemIconPosition( Activity activity, int position)
    {
        float MarginLeft = activity.getResources().getDimension( R.dimen.top_item_icon_margin_left );
        float MarginRight = activity.getResources().getDimension( R.dimen.top_item_icon_margin_right );
        float MarginTop  = activity.getResources().getDimension( R.dimen.top_item_icon_margin_top );
        float MarginButtom = activity.getResources().getDimension( R.dimen.top_item_icon_margin_bottom );
        float MarginShiftX = activity.getResources().getDimension( R.dimen.top_item_icon_margin_shift_x );
        Point iconSize;
        float BaseMarginTop;
        float BaseMarginLeft;
        float IconPositionX;
        float IconPositionY;

        iconSize = TopItemIconUtil.getItemIconSize( activity );

        //Y座標
        BaseMarginTop = (( ( TopActivity ) activity ).viewPagerHeight -  ( (( iconSize.y ) + MarginButtom + MarginTop )  * TopItemIconUtil.getItemIconRow( activity )))/2f;
        //X座標
        BaseMarginLeft = (( ( ( float )WindowSizeUtil.getWindowWidth( activity ) )  - ( ( iconSize.x  + MarginLeft + MarginRight )  * 2f ) ) )/ 3f;


        // position % 2 selects the column and position / 2 the row. The vertical base centers the
        // grid in the pager height. The horizontal base splits the leftover width into three equal
        // gaps. MarginShiftX is added to both X and Y.
        IconPositionX = BaseMarginLeft  + ( ( iconSize.x + BaseMarginLeft +  MarginRight + MarginLeft  ) * ( position % 2 ) ) + MarginShiftX;
        IconPositionY = BaseMarginTop   + ( ( iconSize.y+ MarginButtom + MarginTop  ) * ( position / 2 )  ) + MarginShiftX;
        return new Point( ( int )IconPositionX ,( int ) IconPositionY );
    }
}
