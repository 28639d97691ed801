/*
 * Draws map markers for a list of items and, for the focused item, a speech-balloon box above its
 * marker, then routes taps either to that box or to the items. The constructor prepares the
 * focused-marker drawable and the paints, and starts with nothing focused. A tap can set
 * mFocusedItemIndex (when mFocusItemsOnTap is on) and request a redraw. draw reads that index,
 * builds mBalloonPath and records the balloon's screen rectangle in mCurFocusedDescRect.
 * onSingleTapConfirmed tests taps against the rectangle from the latest draw, so a description tap
 * only counts after a draw that showed a balloon.
 */
package jp.co.norvemex.j2g.omotenashiIoT.osm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.MotionEvent;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

public class OSMItemOverlay<Item extends OverlayItem> extends ItemizedIconOverlay<Item> {

    /**
     * Size of the triangular foot under each balloon, in base units that draw multiplies by ratio
     * (display density / 2); at density 2.0 the foot is 32 px high and 20 px wide.
     */
    protected static final float J2G_OSM_BALLOON_FOOT_HEIGHT = 32.0f;
    protected static final float J2G_OSM_BALLOON_FOOT_WIDTH = 20.0f;

    /**
     * Vertical step between wrapped description lines, and the width at which description text
     * wraps, both before multiplying by ratio.
     */
    public static final float J2G_OSM_DESCRIPTION_LINE_HEIGHT = 28.0f;
    protected static final float J2G_OSM_DESCRIPTION_MAXWIDTH = 330.0f;

    /**
     * A focused item whose title equals this string gets a thumbnail balloon, and its snippet is
     * read as comma-separated media IDs.
     */
    public static final String J2G_PHOTO_ITEM_TITLE = "#PHOTO_ITEM_J2G#";

    /**
     * Base size of the photo balloon; the width is widened by one foot width when the item holds
     * more than one media ID.
     */
    protected static final float J2G_OSM_PHOTO_FRAME_WIDTH = 240.0f;
    protected static final float J2G_OSM_PHOTO_FRAME_HEIGHT = 240.0f;

    protected static final int J2G_OSM_BALLOON_FRAME_COLOR = Color.rgb(180, 180, 180);
    protected static final int J2G_OSM_IMAGE_COUNT_TEXT_COLOR = Color.rgb(0, 77, 255);
    protected static final int J2G_OSM_MARKER_BACKGROUNDCOLOR = Color.WHITE;
    protected static final int J2G_OSM_DESCRIPTION_TEXT_COLOR = Color.rgb(120, 120, 120);
    /**
     * Extra space the balloon outline extends past the text box on the left, right and bottom.
     */
    protected static final float J2G_OSM_BALLOON_BOTTOM_SIDE_MARGIN = 4.0f;

    // ===========================================================
    // Constants
    // ===========================================================
    protected static final float DESCRIPTION_MAXWIDTH = 200;
    /**
     * Padding around the text box, also multiplied by ratio in draw.
     */
    public static final float DESCRIPTION_BOX_PADDING = 3;
    public static final float DESCRIPTION_BOX_CORNERWIDTH = 3;
    public static final float DESCRIPTION_LINE_HEIGHT = 12;
    /**
     * Added to the box height and subtracted from the title baseline, giving the title a little
     * more room than a description line.
     */
    public static final float DESCRIPTION_TITLE_EXTRA_LINE_HEIGHT = 2;

    /**
     * Used when the caller passes Integer.MIN_VALUE as the focused background color.
     */
    protected final static int DEFAULTMARKER_BACKGROUNDCOLOR = Color.rgb(101, 185, 74);

    // ===========================================================
    // Fields
    // ===========================================================

    protected boolean mFocusItemsOnTap;

    /** Index of the focused item, or Integer.MIN_VALUE if none. */
    protected int mFocusedItemIndex;

    /**
     * Fallback marker drawn over the focused item when that item has no focused-state marker of
     * its own.
     */
    protected Drawable mMarkerFocusedBase;
    protected final int mMarkerFocusedBackgroundColor;

    /**
     * Reused on each draw to receive the focused item's screen position without allocating.
     */
    private final Point mFocusedScreenCoords = new Point();
    protected final Paint mMarkerBackgroundPaint;
    protected final Paint mDescriptionPaint;
    protected final Paint mTitlePaint;

    /**
     * Stores last drawn descriptionboxs rect on screen
     */
    private RectF mCurFocusedDescRect = new RectF();

    /**
     * Only the constructor that takes this listener sets it; with null, a tap on the balloon is
     * still consumed.
     */
    protected OnFocusedItemDescriptionTapListener<Item> mOnFocusedItemDescriptionTapListener = null;

    /**
     * Reused for both balloon shapes and reset before each build.
     */
    protected Path mBalloonPath = new Path();
    /**
     * Bounds of the focused marker shifted to screen coordinates; its top edge is where the
     * balloon foot points and its centre positions the balloon.
     */
    private final Rect mRect = new Rect();
    /**
     * Field initializers run after the super constructor, so mResourceProxy is already set here.
     */
    private final String UNKNOWN = mResourceProxy.getString(ResourceProxy.string.unknown);

    // ===========================================================
    // Constructors
    // ===========================================================

    public OSMItemOverlay(final List<Item> aList,
                          final Drawable pMarker, final Drawable pMarkerFocused,
                          final int pFocusedBackgroundColor,
                          final OnItemGestureListener<Item> aOnItemTapListener, final ResourceProxy pResourceProxy) {
        super(aList, pMarker, aOnItemTapListener, pResourceProxy);

        if (pMarkerFocused == null) {
            // The default focused marker is bound so its bottom centre sits on the item's point.
            this.mMarkerFocusedBase = boundToHotspot(
                    this.mResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default_focused_base), OverlayItem.HotspotPlace.BOTTOM_CENTER);
        } else {
            this.mMarkerFocusedBase = pMarkerFocused;
        }

        // Integer.MIN_VALUE acts as "use the default colour".
        this.mMarkerFocusedBackgroundColor = (pFocusedBackgroundColor == Integer.MIN_VALUE) ? DEFAULTMARKER_BACKGROUNDCOLOR
                : pFocusedBackgroundColor;
        this.mMarkerBackgroundPaint = new Paint();
        this.mDescriptionPaint = new Paint();
        this.mDescriptionPaint.setAntiAlias(true);
        this.mTitlePaint = new Paint();
        this.mTitlePaint.setFakeBoldText(true);
        this.mTitlePaint.setAntiAlias(true);

        // mFocusedItemIndex starts as the no-focus value, so getFocusedItem returns null and draw
        // shows no balloon.
        unSetFocusedItem();
    }

    public OSMItemOverlay(final List<Item> aList,
                          final OnItemGestureListener<Item> aOnItemTapListener,
                          final OnFocusedItemDescriptionTapListener<Item> aOnFocusedItemDescriptionTapListener,
                          final ResourceProxy pResourceProxy) {
        // Passes a null focused marker and Integer.MIN_VALUE colour so the other constructor picks
        // its defaults for both.
        this(aList, pResourceProxy.getDrawable(ResourceProxy.bitmap.marker_default), null,
                Integer.MIN_VALUE, aOnItemTapListener, pResourceProxy);
        mOnFocusedItemDescriptionTapListener = aOnFocusedItemDescriptionTapListener;
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    public Item getFocusedItem() {
        // The index is not range-checked here, so it must stay valid for mItemList.
        return (mFocusedItemIndex == Integer.MIN_VALUE) ? null : mItemList.get(mFocusedItemIndex);
    }

    /**
     * Stores the index as given; draw later calls mItemList.get with it, so it must be a valid
     * index.
     */
    public void setFocusedItem(final int pIndex) {
        mFocusedItemIndex = pIndex;
    }

    public void unSetFocusedItem() {
        mFocusedItemIndex = Integer.MIN_VALUE;
    }

    public void setFocusedItem(final Item pItem) {
        // indexOf uses equals and returns the first match; an item not in the list throws instead
        // of changing focus.
        final int indexFound = mItemList.indexOf(pItem);
        if (indexFound < 0) {
            throw new IllegalArgumentException();
        }
        setFocusedItem(indexFound);

    }

    public void setFocusItemsOnTap(final boolean doit) {
        mFocusItemsOnTap = doit;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        final boolean result;
        final MotionEvent.PointerCoords touchCoords = new MotionEvent.PointerCoords();
        // Only the first pointer's position is tested.
        event.getPointerCoords(0, touchCoords);

        /* Check if a DescriptionBox was hit. */
        if (mCurFocusedDescRect.contains(touchCoords.x, touchCoords.y)) {
            // A hit inside the last drawn balloon is handed to the description listener, whose
            // return value is passed on.
            if (mOnFocusedItemDescriptionTapListener != null) {
                final Item item = mItemList.get(mFocusedItemIndex);
                result = mOnFocusedItemDescriptionTapListener.onFocusedItemDescriptionTapUp(mFocusedItemIndex, item);
            } else {
                result = true;
            }
        } else {
            // Any tap outside the balloon clears focus before the superclass hit-tests the items,
            // so tapping another item moves focus (through onSingleTapUpHelper) and tapping empty
            // map removes the balloon once the view redraws.
            unSetFocusedItem();
            result = super.onSingleTapConfirmed(event, mapView);
            mapView.invalidate();
        }
        return result;
    }

    @Override
    protected boolean onSingleTapUpHelper(final int index, final Item item, final MapView mapView) {
        // Focus follows the tapped item only when enabled through setFocusItemsOnTap.
        if (mFocusItemsOnTap) {
            mFocusedItemIndex = index;
            mapView.postInvalidate();
        }

        // The gesture listener's answer is returned whether or not focus changed.
        return mOnItemGestureListener.onItemSingleTapUp(index, item);
    }

    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        /* Clear last FocusedDescriptionbox rect. */
        this.mCurFocusedDescRect = new RectF();
        // The normal markers are drawn first so the balloon and focused marker appear on top of
        // them.
        super.draw(canvas, mapView, shadow);

        // The shadow pass draws nothing extra.
        if (!shadow && (mFocusedItemIndex != Integer.MIN_VALUE)) {

            final float scale = mapView.getContext().getResources().getDisplayMetrics().density;
            // balloon dimensions are scaled by half the display density
            final float ratio = scale / 2.0f;

            final Item focusedItem = mItemList.get(mFocusedItemIndex);
            // A focused-state marker set on the item itself takes priority over
            // mMarkerFocusedBase.
            Drawable markerFocusedBase = focusedItem.getMarker(OverlayItem.ITEM_STATE_FOCUSED_MASK);
            if (markerFocusedBase == null) {
                markerFocusedBase = mMarkerFocusedBase;
            }

            // Draw the balloon and the marker over the focused item.
            if (focusedItem.getTitle() != null) {

                mapView.getProjection().toPixels(focusedItem.getPoint(), mFocusedScreenCoords);

                // The drawable's bounds are relative to its hotspot, so offsetting by the item's
                // screen position gives the marker's rectangle on screen.
                markerFocusedBase.copyBounds(mRect);
                mRect.offset(mFocusedScreenCoords.x, mFocusedScreenCoords.y);
                if (focusedItem.getTitle().equals(J2G_PHOTO_ITEM_TITLE)) {

                    // Example: a snippet of "12,15,20" gives three IDs, so mediaCount is 3 and the
                    // count is drawn next to the thumbnail.
                    final String[] mediaId = focusedItem.getSnippet().split(",");
                    final int mediaCount = mediaId.length;

                    final int photoBoxWidth = (int) (J2G_OSM_PHOTO_FRAME_WIDTH * ratio);
                    // Centres the box on the marker: at ratio 1 with a marker rect left 100 and
                    // width 40, photoBoxLeft = 100 - 120 + 20 = 0 and photoBoxRight = 240.
                    final int photoBoxLeft = mRect.left - photoBoxWidth / 2 + (mRect.width() / 2);
                    int photoBoxRight = photoBoxLeft + photoBoxWidth;
                    if (mediaCount > 1) {
                        // leave room for the image count
                        photoBoxRight = (int) (photoBoxRight + J2G_OSM_BALLOON_FOOT_WIDTH * ratio);
                    }
                    // The box bottom sits one foot height above the marker's top, leaving room for
                    // the foot.
                    final int photoBoxBottom = mRect.top - (int) (J2G_OSM_BALLOON_FOOT_HEIGHT * ratio);
                    final int photoBoxTop = photoBoxBottom - (int) (J2G_OSM_PHOTO_FRAME_HEIGHT * ratio);
                    final int balloonLeft = photoBoxLeft;
                    final int balloonBottom = photoBoxBottom;
                    final int balloonRight = photoBoxRight;

                    mBalloonPath.reset();
                    // Traces the box clockwise from top-left, dips down to a point at the marker's
                    // top centre in the middle of the bottom edge, then closes back at top-left.
                    mBalloonPath.moveTo(balloonLeft, photoBoxTop);
                    mBalloonPath.lineTo(balloonRight, photoBoxTop);
                    mBalloonPath.lineTo(balloonRight, balloonBottom);
                    final int foot_x = (balloonLeft + balloonRight) / 2;

                    mBalloonPath.lineTo(foot_x + (J2G_OSM_BALLOON_FOOT_WIDTH / 2f) * ratio, balloonBottom);
                    mBalloonPath.lineTo(foot_x, mRect.top);
                    mBalloonPath.lineTo(foot_x + -(J2G_OSM_BALLOON_FOOT_WIDTH / 2f) * ratio, balloonBottom);
                    mBalloonPath.lineTo(balloonLeft, balloonBottom);

                    mBalloonPath.lineTo(balloonLeft, photoBoxTop);
                    mBalloonPath.close();

                    // The same path is filled white and then stroked grey, so the outline lies
                    // over the fill.
                    mMarkerBackgroundPaint.setColor(J2G_OSM_MARKER_BACKGROUNDCOLOR);
                    mMarkerBackgroundPaint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(mBalloonPath, mMarkerBackgroundPaint);

                    mMarkerBackgroundPaint.setColor(J2G_OSM_BALLOON_FRAME_COLOR);
                    mMarkerBackgroundPaint.setStyle(Paint.Style.STROKE);
                    mMarkerBackgroundPaint.setStrokeWidth(2.0f);
                    canvas.drawPath(mBalloonPath, mMarkerBackgroundPaint);
                    // Saved so the next tap can be tested against the photo balloon.
                    mCurFocusedDescRect = new RectF(balloonLeft, photoBoxTop, balloonRight, balloonBottom);

                    //draw photo thumbnail
                    // try to load the first image
                    final Long id = Long.valueOf(mediaId[0]);

                    // Fetches the small MediaStore thumbnail through the map's content resolver on
                    // each draw of a focused photo item.
                    final Bitmap bitmapImage = android.provider.MediaStore.Images.Thumbnails.getThumbnail(mapView.getContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);

                    if (bitmapImage != null) {
                        // The thumbnail is scaled by the full density, not by ratio.
                        final int thumbnailWidth = (int) (bitmapImage.getWidth() * scale);
                        final int thumbnailHeight = (int) (bitmapImage.getHeight() * scale);
                        Bitmap scaledBitmapImage = Bitmap.createScaledBitmap(bitmapImage, thumbnailWidth, thumbnailHeight, false);

                        // createScaledBitmap can return the same bitmap when the size is
                        // unchanged, so the original is recycled only when a new copy was made.
                        if (scaledBitmapImage != bitmapImage) {
                            bitmapImage.recycle();
                        }

                        // Centres the thumbnail on the marker and puts its bottom 24*ratio above
                        // the box bottom.
                        final int x = mRect.left - thumbnailWidth / 2 + (mRect.width() / 2);
                        final int y = photoBoxBottom - (int) (24 * ratio) - thumbnailHeight;

                        canvas.drawBitmap(scaledBitmapImage, x, y, mDescriptionPaint);

                        if (mediaCount > 1) {
                            mDescriptionPaint.setColor(J2G_OSM_IMAGE_COUNT_TEXT_COLOR);
                            mDescriptionPaint.setTextSize(22f * ratio);
                            final String theCount = String.valueOf(mediaCount);
                            // The count is drawn just right of the thumbnail, in the extra width
                            // added when mediaCount is above 1.
                            canvas.drawText(theCount, x + thumbnailWidth + 10 * ratio, y + thumbnailHeight - 10 * ratio, mDescriptionPaint);
                        }
                    }

                } else {


                    mTitlePaint.setTextSize(24f * ratio);
                    mDescriptionPaint.setTextSize(22f * ratio);
                    mDescriptionPaint.setColor(Color.BLACK);

                    // A null snippet is shown as the resource proxy's "unknown" string.
                    final String title = (focusedItem.getTitle() == null) ? UNKNOWN : focusedItem.getTitle();
                    final String description = (focusedItem.getSnippet() == null) ? UNKNOWN : focusedItem.getSnippet();
                    boolean isNoDescription = false;
                    // An empty snippet gets a larger title, and further down the title is moved
                    // toward the middle.
                    if (description.isEmpty()) {
                        // no description for item
                        mTitlePaint.setTextSize(30f * ratio);
                        isNoDescription = true;
                    }
                    final float[] widths = new float[description.length()];
                    mDescriptionPaint.getTextWidths(description, widths);

                    final StringBuilder sb = new StringBuilder();
                    int curLineWidth = 0;
                    int maxWidth = 0;
                    // Despite its name, this tracks the index of the last non-letter character
                    // (space, digit, punctuation), used as a preferred wrap point.
                    int lastwhitespace = 0;
                    int lastStop = 0;
                    int i = 0;
                    for (; i < widths.length; i++) {
                        if (!Character.isLetter(description.charAt(i))) {
                            lastwhitespace = i;
                        }
                        final float charwidth = widths[i];

                        // Greedy wrap: once adding this character would pass 330*ratio, the text
                        // since lastStop is cut into a line and scanning resumes from the cut.
                        if (curLineWidth + charwidth > ((int) (J2G_OSM_DESCRIPTION_MAXWIDTH * ratio))) {
                            // With no non-letter since the last cut, the line is cut one character
                            // before the overflowing one; otherwise it is cut at the last
                            // non-letter, which then begins the next line and is trimmed away when
                            // drawn.
                            if (lastStop == lastwhitespace) {
                                i--;
                            } else {
                                i = lastwhitespace;
                            }
                            sb.append(description.subSequence(lastStop, i));
                            sb.append('\n');
                            lastStop = i;
                            maxWidth = Math.max(maxWidth, curLineWidth);
                            curLineWidth = 0;
                        }
                        curLineWidth += charwidth;
                    }
                    // Adds the unwrapped tail and measures it so it counts toward the widest line.
                    if (i != lastStop) {
                        final String s = description.substring(lastStop, i); //  Remaining text
                        maxWidth = Math.max(maxWidth, (int) mDescriptionPaint.measureText(s));
                        sb.append(s);
                    }

                    // An empty snippet still splits into one empty line, so the box keeps room for
                    // a single line.
                    final String[] lines = sb.toString().split("\n");

                    /* Compute width and height of the box. */
                    final int boxTitleWidth = (int) mTitlePaint.measureText(title);
                    // The box is as wide as the widest wrapped line (at most 330*ratio) or the
                    // title, whichever is larger, so a long title can widen it past the wrap
                    // width.
                    maxWidth = Math.min(maxWidth, (int) (J2G_OSM_DESCRIPTION_MAXWIDTH * ratio));
                    final int boxWidth = Math.max(maxWidth, boxTitleWidth);

                    final int boxWidthWithPadding = boxWidth + (int) (2 * DESCRIPTION_BOX_PADDING * ratio);
                    // Height fits the description lines plus one line for the title; at ratio 1
                    // with two lines it is 2 + 28*3 + 6 = 92 px.
                    final int boxHeightWithPadding = (int) ((DESCRIPTION_TITLE_EXTRA_LINE_HEIGHT + J2G_OSM_DESCRIPTION_LINE_HEIGHT * (lines.length + 1) + 2 * DESCRIPTION_BOX_PADDING) * ratio);
                    // Centres the padded box horizontally on the marker.
                    final int descBoxLeft = mRect.left - boxWidth / 2 - (int) (DESCRIPTION_BOX_PADDING * ratio) + (mRect.width() / 2);
                    final int descBoxRight = descBoxLeft + boxWidthWithPadding;
                    final int descBoxBottom = mRect.top - (int) (J2G_OSM_BALLOON_FOOT_HEIGHT * ratio);
                    final int descBoxTop = descBoxBottom - boxHeightWithPadding;
                    // The balloon outline extends the side margin past the text box on three
                    // sides; its top matches the box top.
                    final int balloonBottom = descBoxBottom + (int) (J2G_OSM_BALLOON_BOTTOM_SIDE_MARGIN * ratio);
                    final int balloonLeft = descBoxLeft + -(int) (J2G_OSM_BALLOON_BOTTOM_SIDE_MARGIN * ratio);
                    final int balloonRight = descBoxRight + (int) (J2G_OSM_BALLOON_BOTTOM_SIDE_MARGIN * ratio);

                    mBalloonPath.reset();
                    // Same balloon shape as the photo branch: a rectangle with a foot pointing
                    // down at the marker's top centre.
                    mBalloonPath.moveTo(balloonLeft, descBoxTop);
                    mBalloonPath.lineTo(balloonRight, descBoxTop);
                    mBalloonPath.lineTo(balloonRight, balloonBottom);
                    final int foot_x = (balloonLeft + balloonRight) / 2;

                    mBalloonPath.lineTo(foot_x + (J2G_OSM_BALLOON_FOOT_WIDTH / 2f) * ratio, balloonBottom);
                    mBalloonPath.lineTo(foot_x, mRect.top);
                    mBalloonPath.lineTo(foot_x + -(J2G_OSM_BALLOON_FOOT_WIDTH / 2f) * ratio, balloonBottom);
                    mBalloonPath.lineTo(balloonLeft, balloonBottom);

                    mBalloonPath.lineTo(balloonLeft, descBoxTop);

                    mBalloonPath.close();

                    mMarkerBackgroundPaint.setColor(J2G_OSM_MARKER_BACKGROUNDCOLOR);
                    mMarkerBackgroundPaint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(mBalloonPath, mMarkerBackgroundPaint);

                    mMarkerBackgroundPaint.setColor(J2G_OSM_BALLOON_FRAME_COLOR);
                    mMarkerBackgroundPaint.setStyle(Paint.Style.STROKE);
                    mMarkerBackgroundPaint.setStrokeWidth(2.0f * ratio);
                    canvas.drawPath(mBalloonPath, mMarkerBackgroundPaint);


                    // Saved so the next tap can be tested against this balloon.
                    mCurFocusedDescRect = new RectF(balloonLeft, descBoxTop, balloonRight, balloonBottom);

                    /*
                     * Draw description.
                     */
                    final int descLeft = descBoxLeft + (int) (DESCRIPTION_BOX_PADDING * ratio);
                    // Lines are drawn bottom-up, each baseline one scaled line height above the
                    // one below, so after the loop descLineBottom is one line above the top
                    // description line and becomes the title's baseline.
                    final int descBottom = descBoxBottom - (int) (DESCRIPTION_BOX_PADDING * ratio);
                    int descLineBottom = descBottom;
                    mDescriptionPaint.setColor(J2G_OSM_DESCRIPTION_TEXT_COLOR);
                    for (int j = lines.length - 1; j >= 0; j--) {
                        canvas.drawText(lines[j].trim(), descLeft, descLineBottom, mDescriptionPaint);
                        descLineBottom -= J2G_OSM_DESCRIPTION_LINE_HEIGHT * ratio;
                    }

                    // With an empty snippet the blank line still moves the title up one step, so
                    // the title is pushed 14*ratio back down and left-aligned; otherwise it is
                    // centred in the box.
                    int title_offset_v = 0;
                    if (isNoDescription) {
                        title_offset_v = (int) (14f * ratio);
                    }

                    /* Draw title. */
                    canvas.drawText(title, (isNoDescription ? descLeft : descBoxLeft + ((descBoxRight - descBoxLeft) - boxTitleWidth) / 2), descLineBottom - DESCRIPTION_TITLE_EXTRA_LINE_HEIGHT * ratio + title_offset_v, mTitlePaint);


                }

                // The focused marker is drawn last, over the balloon's foot, at the item's point
                // and rotated with the map.
                Overlay.drawAt(canvas, markerFocusedBase, mFocusedScreenCoords.x, mFocusedScreenCoords.y, false, mapView.getMapOrientation());
            }
        }
    }

    // ===========================================================
    // Inner and Anonymous Classes
    // ===========================================================

    public interface OnFocusedItemDescriptionTapListener<T> {
        /**
         * Called when the description box of the focused item is tapped.
         *
         * @param index of Item tapped
         * @return false to continue processing event, true to halt event
         */
        public boolean onFocusedItemDescriptionTapUp(final int index, final T item);
    }

}
