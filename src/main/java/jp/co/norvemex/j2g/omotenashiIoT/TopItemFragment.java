/*
 * Shows one page of launcher icons inside the top view pager and, in editing mode, lets the user
 * drag icons to reorder them. The icon views belong to lists on TopActivity that every page
 * shares, and each page takes its slice by page index and icons per page, moving those views into
 * its own container when it lays them out. Drag-layer touches hit-test that slice, swap entries in
 * the global view and launcher item lists, save the new order, then animate icons toward their new
 * slots. When the last animation ends, alignViewItemIcons sets the final margins, the wobble
 * returns and the activity is asked to refresh.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.norvemex.j2g.omotenashiIoT.util.BaseTopViewPagerFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.BitmapResizeDecodeUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.TopItemIconUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewRefresher;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.WindowSizeUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItemDataUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItemIconUtil;

public class TopItemFragment extends BaseTopViewPagerFragment {

    /**
     * Settings for icons leaving this page: fade from full alpha to 0.8 while sliding 500 px on
     * each axis, since TranslateAnimation with plain floats takes absolute pixel deltas.
     */
    public static final float ANIM_ALPHA_GOOUT_FROM = 1.0f;
    public static final float ANIM_ALPHA_GOOUT_TO = 0.8f;
    public static final float ANIM_TRANSLATE_GOOUT_SHIFT = 500.0f;

    /**
     * Root view kept so adjustViewScale and redrawIcons can find the background image and rescale
     * the tree later.
     */
    View fragmentView;

    /**
     * Created on the main thread in onCreateView, so the work after an animation ends runs in a
     * later main-thread message instead of inside the animation callback.
     */
    Handler handler;

    /**
     * True from ACTION_DOWN or ACTION_MOVE until ACTION_UP; decides whether the overlay stays
     * visible and the selected icon stays hidden after a move animation.
     */
    boolean isTouchingDown;
    /**
     * Lets the dragged icon be hidden only once per touch; it is set on down and cleared by the
     * first hide or on up.
     */
    boolean isFirstHideIcon;
    /**
     * Set when the final move animation starts and cleared at the end of its posted handler; while
     * it is true, move and up touches are ignored.
     */
    boolean isIconMoveAnimating;

    /**
     * Container for this page's icons, which are placed only by their left and top margins.
     */
    RelativeLayout viewItemContainer;

    /**
     * The two wobble animations alternate by icon index. animTransparent marks the icon being
     * dragged, and other methods find hidden icons by comparing against this object.
     */
    Animation animDownUp;
    Animation animUpDown;
    Animation animTransparent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        fragmentView = inflater.inflate(R.layout.fragment_top_item, container, false);

        ImageView topItemBackgroundImage = (ImageView) fragmentView.findViewById(R.id.topItemBackgroundImage);
        Point dispSize = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(dispSize);
        // The background is decoded resized to the display size from getSize instead of at the
        // resource's full size.
        Bitmap background = BitmapResizeDecodeUtil.getResizeThumbnailImageFromResource(getActivity().getResources(),
                R.drawable.bg_2, dispSize);
        topItemBackgroundImage.setImageBitmap(background);

        // Icons are placed before the animations below are loaded, so nothing on this path may
        // call setIconAnimatingImpl, which needs animDownUp and animUpDown.
        setupUIElements(fragmentView);

        animDownUp = AnimationUtils.loadAnimation(getActivity(), R.anim.item_icon_editing_downup);
        animUpDown = AnimationUtils.loadAnimation(getActivity(), R.anim.item_icon_editing_updown);
        animTransparent = AnimationUtils.loadAnimation(getActivity(), R.anim.item_icon_transparent);
        // Fill-after keeps the transparent end state after the animation finishes, so a hidden
        // icon stays hidden until its animation is replaced or cleared.
        animTransparent.setFillEnabled(true);
        animTransparent.setFillAfter(true);
        handler = new Handler();
        return fragmentView;
    }

    /**
     * Scales the text inside the tree first, then fits the background image to the width.
     */
    @Override
    public void adjustViewScale(View view) {
        topItemAdjustViewScale(view);
        // fit size background image only
        ImageView backgroundImage = (ImageView) fragmentView.findViewById(R.id.topItemBackgroundImage);
        ViewScaleUtil.getInstance(getActivity()).fitBackgroundImageWidth(backgroundImage);
    }

    /**
     * Walks only the direct children. Nested groups go back through adjustViewScale, so the
     * background fit runs again for each nested group. Each TextView is aligned, other leaf views
     * are left alone, and a root that is not a ViewGroup does nothing.
     */
    private void topItemAdjustViewScale(View view){

        if(view instanceof ViewGroup){
            ViewGroup contentRoot = (ViewGroup)view;
            int childCount = 0;

            if(contentRoot != null){
                childCount = contentRoot.getChildCount();
            }

            for(int i=0; i<childCount; i++){
                View childView = contentRoot.getChildAt(i);
                if(childView instanceof ViewGroup) {
                    adjustViewScale(childView);
                }
                else {
                    // TextView
                    if(childView instanceof TextView){
                        TextView textView = (TextView)childView;
                        ViewScaleUtil.getInstance(getActivity()).alignViewRecursive(textView);
                    }
                }
            }
        }
    }

    /**
     * Needs fragmentView already inflated; finds the container first because both calls below use
     * it.
     */
    protected void setupUIElements(View fragmentView){

        viewItemContainer = (RelativeLayout) fragmentView.findViewById(R.id.viewItemContainer);

        putViewItemIcons();
        alignViewItemIcons();
    }

    /**
     * Moves each icon in this page's slice into the container and gives it the shared icon size. A
     * View can have only one parent and addView rejects a child that still has one, so the icon is
     * detached from any earlier page first.
     */
    protected void putViewItemIcons(){

        ArrayList<View> arrayLocalViewItemIcon = getLocalArrayViewItemIcon();

        // Add Icons to container view
        for(int i=0; i< arrayLocalViewItemIcon.size(); i++) {

            View viewItemIcon = arrayLocalViewItemIcon.get(i);

            ViewGroup viewParent = (ViewGroup)viewItemIcon.getParent();
            if (viewParent != null) {
                viewParent.removeView(viewItemIcon);
            }

            viewItemContainer.addView(viewItemIcon);

            Point iconSize = TopItemIconUtil.getItemIconSize(getActivity());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)viewItemIcon.getLayoutParams();
            layoutParams.width = iconSize.x;
            layoutParams.height = iconSize.y;
        }
    }

    /**
     * Reconciles the container with the current slice, then places each icon at the slot for its
     * index on the page. For example, the icon at local index 2 gets getItemIconPosition(activity,
     * 2).
     */
    protected void alignViewItemIcons(){

        LogEx.d("moveViewItemIcons");

        ArrayList<View> arrayLocalViewItemIcon = getLocalArrayViewItemIcon();
        ArrayList<View> arrayGlobalViewItemIcon = getGlobalArrayViewItemIcon();

        // step1:
        // find drop out icons and remove them.
        for(View view: arrayGlobalViewItemIcon){
            // An icon still parented here but no longer in the slice has been moved to another
            // page by a rearrange.
            if(viewItemContainer.equals(view.getParent()) && !arrayLocalViewItemIcon.contains(view)){

                TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
                LogEx.d("Remove view alignViewItemIcons: " + getItemPageIndex() + ", " + textViewTitle.getText());

                // Clears any move-out animation so it does not stay attached to the detached view.
                view.clearAnimation();
                viewItemContainer.removeView(view);
            }
        }

        // step2:
        // minor changes for item icons
        for(int i=0; i< arrayLocalViewItemIcon.size(); i++) {

            View viewItemIcon = arrayLocalViewItemIcon.get(i);
            TextView textViewTitle = (TextView) viewItemIcon.findViewById(R.id.textViewTitle);
            LogEx.d("Title:" + textViewTitle.getText());

            // add view to screen if need
            if(!viewItemContainer.equals(viewItemIcon.getParent())){

                viewItemIcon.clearAnimation();

                LogEx.d("add view alignViewItemIcons:" + getItemPageIndex() + ", " + textViewTitle.getText());

                // remove this item from other parent
                if (viewItemIcon.getParent() != null) {
                    ((ViewGroup) viewItemIcon.getParent()).removeView(viewItemIcon);
                }

                viewItemContainer.addView(viewItemIcon);
            }

            // align positions of icons
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)viewItemIcon.getLayoutParams();
            // Positions depend only on the index within the page, so after a swap the icons take
            // their new slots by list order; setLayoutParams triggers a new layout.
            Point iconPoint = TopItemIconUtil.getItemIconPosition(getActivity(), i);
            layoutParams.leftMargin = iconPoint.x;
            layoutParams.topMargin = iconPoint.y;
            viewItemIcon.setLayoutParams(layoutParams);
        }
    }

    /**
     * Covers every global icon, including those on other pages, and uses the global index, so
     * global index 0 wobbles down-up, index 1 up-down, and so on.
     */
    protected void setIconAnimating(boolean isAnimating) {
        ArrayList<View> arrayViewItemIcon = getGlobalArrayViewItemIcon();
        for (int i=0; i< arrayViewItemIcon.size(); i++) {

            View viewItemIcon = arrayViewItemIcon.get(i);
            setIconAnimatingImpl(viewItemIcon, i, isAnimating);
            ViewRefresher.refreshView(viewItemIcon);
        }
    }

    /**
     * Both shared animations restart on each call, so every wobbling icon moves in step. Passing
     * false clears whatever animation the icon has, including the transparent one and move
     * animations.
     */
    protected void setIconAnimatingImpl(View viewItemIcon, int index, boolean isAnimating) {
        if(isAnimating){
            if(index %2 == 0 ){
                viewItemIcon.setAnimation(animDownUp);
            }
            else {
                viewItemIcon.setAnimation(animUpDown);
            }
            animDownUp.start();
            animUpDown.start();
        }
        else {
            viewItemIcon.clearAnimation();
        }
        ViewRefresher.refreshView(viewItemIcon);
    }

    @Override
    public void setEditingMode(boolean isEditingMode) {
        setIconAnimating(isEditingMode);
    }

    public boolean isEditingMode(){
        return ((TopActivity)getActivity()).isEditingMode;
    }

    @Override
    public void onDragLayerTouchEvent(MotionEvent event) {

        // The base class handles the event before the icon logic.
        super.onDragLayerTouchEvent(event);

        if(event.getAction() == MotionEvent.ACTION_DOWN){

            // Stores the global index of the icon under the finger, or -1 when none is hit. For
            // example, with 12 icons per page, local hit 3 on item page 1 gives 3 + 12 = 15.
            int hitIndex = getHitButtonIndex(event);
            ((TopActivity)getActivity()).lastSelectedItemIndex = hitIndex < 0 ? -1 : hitIndex +
                    getItemPageIndex() * TopItemIconUtil.getItemIconPerPage(getActivity());

            // A new touch starts, so the dragged icon may be hidden once again.
            isTouchingDown = true;
            isFirstHideIcon = true;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE){
            isTouchingDown = true;

            // if editing mode
            if(isEditingMode() && !isIconMoveAnimating){ // during animating, ignore touch.

                int touchIndex = getHitButtonIndex(event);
                // A hit stops the pager from changing pages so the drag stays here, and the hit
                // becomes a global index. No exchange or hide happens when that index is at or
                // past the last global icon while there are fewer than four pages' worth of
                // launcher items, which is the case the code treats as the add icon.
                if(touchIndex >= 0){

                    // prevent fragment switching for top paging
                    ((TopActivity)getActivity()).topViewPager.setTouchPagingEnabled(false);

                    // index of all items
                    int touchTotalIndex = touchIndex +
                            getItemPageIndex() * TopItemIconUtil.getItemIconPerPage(getActivity());

                    // do nothing for add icon
                    if(touchTotalIndex >= (getGlobalArrayViewItemIcon().size() - 1) &&
                            getGlobalArrayLauncherItem().size() < TopItemIconUtil.getItemIconPerPage(getActivity()) *
                                    4){
                        // do nothing.
                    }
                    else {

                        // exchange icons
                        boolean isRearrangePerformed = false;
                        // When the finger is over a different icon than the selected one, the
                        // selected icon is moved into that slot, and the selection then follows
                        // it. For example, dragging from 15 onto 13 calls
                        // rearrangeViewItemIcon(15, 13), and the selection becomes 13.
                        int lastTotalSelectedItemIndex = ((TopActivity)getActivity()).lastSelectedItemIndex;
                        if(lastTotalSelectedItemIndex >= 0 && lastTotalSelectedItemIndex != touchTotalIndex){
                            isRearrangePerformed = true;
                            rearrangeViewItemIcon(lastTotalSelectedItemIndex, touchTotalIndex);
                            ((TopActivity)getActivity()).lastSelectedItemIndex = touchTotalIndex;
                        }

                        // just hide icon for dragging
                        if(!isRearrangePerformed){
                            // With no rearrange and a valid selection, the selected index equals
                            // the touched index. On the first move of a touch, that icon is hidden
                            // and its launcher item is shown in the drag layer's overlay icon.
                            if(lastTotalSelectedItemIndex >= 0 && isFirstHideIcon){
                                isFirstHideIcon = false;
                                setViewItemIconVisible(getGlobalArrayViewItemIcon().get(lastTotalSelectedItemIndex), false);
                                LauncherItem launcherItem = ((TopActivity)getActivity()).arrayLauncherItem.get(touchTotalIndex);
                                // Fills the activity's shared viewItemIcon with the item's data
                                // before the overlay is made visible.
                                LauncherItemIconUtil.applyLauncherItemToIcon(getActivity(), launcherItem,
                                        ((TopActivity)getActivity()).viewItemIcon);

                                topDragLayer.setViewOverlayItemIconVisible(true);
                            }
                        }

                    }
                }
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_UP){
            // The touch ends, so paging by touch is enabled again whatever the mode.
            isTouchingDown = false;
            isFirstHideIcon = false;
            ((TopActivity)getActivity()).topViewPager.setTouchPagingEnabled(true);

            // if editing mode
            if(isEditingMode() && !isIconMoveAnimating) { // during animating, ignore touch.

                // Hides the overlay and restarts the wobble, which replaces the transparent
                // animation on the dragged icon and so shows it again; a refresh of this page is
                // then requested.
                topDragLayer.setViewOverlayItemIconVisible(false);
                setIconAnimating(isEditingMode());

                // request update
                ((TopActivity) getActivity()).requestRefresh(this);
            }
        }
    }

    /**
     * Converts the raw touch to drag-layer coordinates by subtracting the layer's window location,
     * then compares it with the icon's margin box. The left and top edges are pushed in by twice
     * the close-button offset. For example, with leftMargin 100, offset 10 and width 200, x must
     * lie between 120 and 300.
     */
    protected boolean isHitButtonRegion(View view, MotionEvent event){
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        int downLeftMargin = layoutParams.leftMargin;
        int downTopMargin = layoutParams.topMargin;

        float touchX = event.getRawX();
        float touchY = event.getRawY();

        int[] location = new int[2];
        topDragLayer.getLocationInWindow(location);
        touchX -= location[0];
        touchY -= location[1];

        float closeButtonOffset = getResources().getDimension(R.dimen.top_item_icon_close_button_offset);

        // whether the touch point lies inside the icon region
        return ((downLeftMargin + 2.0f* closeButtonOffset) <= touchX && touchX <= ( downLeftMargin + view.getWidth() ) &&
                (downTopMargin + 2.0f* closeButtonOffset) <= touchY && touchY <= ( downTopMargin + view.getHeight()) );
    }

    /**
     * Returns the local index of the first icon in this page's slice whose region holds the touch,
     * or -1 when none does.
     */
    protected int getHitButtonIndex(MotionEvent event){

        ArrayList<View> arrayViewItemIcon = getLocalArrayViewItemIcon();
        ArrayList<View> globalArrayViewItemIcon = getGlobalArrayViewItemIcon();

        int returnVal = -1;
        for (int i=0; i< arrayViewItemIcon.size(); i++) {

            // remove last item, it is "+" button
            if (globalArrayViewItemIcon.indexOf(arrayViewItemIcon.get(i)) == globalArrayViewItemIcon.size() - 1) {
                continue;
            }

            if(isHitButtonRegion(arrayViewItemIcon.get(i), event)){
                returnVal = i;
                break;
            }
        }

        return returnVal;
    }

    /**
     * First gives every icon that is hidden with animTransparent its wobble back, using its global
     * index. Then, when isVisible is false, only the given view is hidden, so at most one icon
     * stays hidden after the call.
     */
    protected void setViewItemIconVisible(View view, boolean isVisible){

        ArrayList<View> arrayGlobalArrayViewItemIcon = getGlobalArrayViewItemIcon();

        for(int i=0; i<arrayGlobalArrayViewItemIcon.size(); i++) {

            View viewItemIcon = arrayGlobalArrayViewItemIcon.get(i);

            if (viewItemIcon.getAnimation() != null && viewItemIcon.getAnimation().equals(animTransparent)) {
                // redraw animation
                setIconAnimatingImpl(viewItemIcon, i, isEditingMode());
            }
        }

        // disable View internally
        if(!isVisible){
            // Hides the icon by giving it the fill-after transparent animation instead of changing
            // its visibility.
            view.setAnimation(animTransparent);
            ViewRefresher.refreshView(view);
        }
    }

    /**
     * Moves one entry by removing it and inserting it at the target, shifting the entries in
     * between. For example, moving 2 to 5 turns A,B,C,D,E,F into A,B,D,E,F,C. Both indices must be
     * valid in both global lists, which are kept in step, and the new item order is saved to
     * preferences before animating.
     */
    protected void rearrangeViewItemIcon(int indexFrom, int indexTo){

        LogEx.d("rearrangeViewItemIcon: from=" + indexFrom + ", to=" + indexTo);

        // Page numbers come from integer division by the icons per page, so with 12 per page,
        // index 13 is on page 1.
        int indexFromPage = indexFrom / TopItemIconUtil.getItemIconPerPage(getActivity());
        int indexToPage   = indexTo / TopItemIconUtil.getItemIconPerPage(getActivity());

        View viewToMove = getGlobalArrayViewItemIcon().get(indexFrom);
        getGlobalArrayViewItemIcon().remove(indexFrom);
        getGlobalArrayViewItemIcon().add(indexTo, viewToMove);

        LauncherItem item = getGlobalArrayLauncherItem().get(indexFrom);
        getGlobalArrayLauncherItem().remove(indexFrom);
        getGlobalArrayLauncherItem().add(indexTo, item);
        LauncherItemDataUtil.saveLauncherItemArrayToPreference(getActivity() ,
                getGlobalArrayLauncherItem());

        // if move to other page, move out the specified icon
        if(indexFromPage != indexToPage) {
            // move out the icon for non-displayed region
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)viewToMove.getLayoutParams();
            // An icon moving to another page is parked off-screen with its animation cleared. Its
            // margins are then below the -20 limit used in animateViewItemIcons, so it gets no
            // in-page move animation.
            layoutParams.leftMargin = -1000;
            layoutParams.topMargin = -1000;
            viewToMove.setLayoutParams(layoutParams);
            viewToMove.clearAnimation();
        }

        // animate them
        animateViewItemIcons();
    }

    /**
     * Builds every animation for the new order without changing final positions, collects them,
     * and starts them together. Only the last collected animation carries the listener that fixes
     * the layout when the animations end.
     */
    protected void animateViewItemIcons(){

        ArrayList<View> arrayLocalViewItemIcon = getLocalArrayViewItemIcon();
        ArrayList<View> arrayGlobalViewItemIcon = getGlobalArrayViewItemIcon();
        // set item move out animation
        ArrayList<Animation> arrayAnimations = new ArrayList<Animation>();

        // step1:
        // set item move-out animation for icons which no longer belong to this page
        for(View view: arrayGlobalViewItemIcon){
            // An icon still parented here but outside the slice gets a slide and fade out.
            if(viewItemContainer.equals(view.getParent()) &&
                    !arrayLocalViewItemIcon.contains(view)){

                view.clearAnimation();
                TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
                LogEx.d("animateViewItemIcons: set out animation to view: " +
                                getItemPageIndex() + ", " + textViewTitle.getText());

                TranslateAnimation anim1;
                // An icon that now sits in the first slot of a page slides by +500 x and -500 y;
                // any other slides by -500 x and +500 y. Both fade from 1.0 to 0.8 over the shared
                // duration.
                if(getGlobalArrayViewItemIcon().indexOf(view) %
                        TopItemIconUtil.getItemIconPerPage(getActivity()) != 0){
                    anim1 = new TranslateAnimation(
                            0.0f, - ANIM_TRANSLATE_GOOUT_SHIFT,
                            0.0f, ANIM_TRANSLATE_GOOUT_SHIFT);
                }
                else {
                    anim1 = new TranslateAnimation(
                            0.0f, ANIM_TRANSLATE_GOOUT_SHIFT,
                            0.0f, - ANIM_TRANSLATE_GOOUT_SHIFT);
                }

                AlphaAnimation anim2 = new AlphaAnimation(ANIM_ALPHA_GOOUT_FROM, ANIM_ALPHA_GOOUT_TO);
                anim1.setDuration(getResources().getInteger(R.integer.top_icon_animation_duration));
                anim2.setDuration(getResources().getInteger(R.integer.top_icon_animation_duration));

                // true makes the set's animations share one interpolator.
                AnimationSet animSet = new AnimationSet(true);
                animSet.addAnimation(anim1);
                animSet.addAnimation(anim2);

                view.setAnimation(animSet);
                arrayAnimations.add(animSet);
            }
        }

        // step2:
        // set item from icon move animation
        for(int i=0; i< arrayLocalViewItemIcon.size(); i++) {

            boolean isAnimFromOut = false;

            View viewItemIcon = arrayLocalViewItemIcon.get(i);

            // if icon position need to move to new region

            // remove this item from other parent
            if (!viewItemContainer.equals(viewItemIcon.getParent())) {

                TextView textViewTitle1 = (TextView) viewItemIcon.findViewById(R.id.textViewTitle);

                viewItemIcon.clearAnimation();
                LogEx.d("animateViewItemIcons: set swap animation to view:"
                        + getItemPageIndex() + ", " + textViewTitle1.getText());

                if (viewItemIcon.getParent() != null) {
                    ((ViewGroup) viewItemIcon.getParent()).removeView(viewItemIcon);
                }

                viewItemContainer.addView(viewItemIcon);

                if(getLocalArrayViewItemIcon().indexOf(viewItemIcon) + 1 ==
                        TopItemIconUtil.getItemIconPerPage(getActivity()) ){

                    // move icon from out
                    isAnimFromOut = true;

                    // new icon, place it at its target position
                    Point iconPoint = TopItemIconUtil.getItemIconPosition(getActivity(), i);

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)viewItemIcon.getLayoutParams();
                    layoutParams.leftMargin = iconPoint.x;
                    layoutParams.topMargin = iconPoint.y;
                    viewItemIcon.setLayoutParams(layoutParams);
                }
            }

            TextView textViewTitle1 = (TextView) viewItemIcon.findViewById(R.id.textViewTitle);
            LogEx.d("Title:" + textViewTitle1.getText());

            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)viewItemIcon.getLayoutParams();
            Animation anim = null;

            if(isAnimFromOut){

                // slide in from one window width to the right of the first icon position
                Point iconPointFrom = TopItemIconUtil.getItemIconPosition(getActivity(), 0);
                // The start point is slot 0 moved one window width to the right. The animation
                // runs from that delta to zero because the margins already hold the target. For
                // example, slot 0 at x 40 in a 1080-px window and a target leftMargin of 700 give
                // a fromXDelta of 420.
                iconPointFrom.x += WindowSizeUtil.getWindowWidth(getActivity());

                anim = new TranslateAnimation(
                        (float) iconPointFrom.x - layoutParams.leftMargin, 0.0f,
                        (float) iconPointFrom.y - layoutParams.topMargin, 0.0f);

                anim.setDuration(getResources().getInteger(R.integer.top_icon_animation_duration));
                viewItemIcon.setAnimation(anim);
                arrayAnimations.add(anim);
            }
            else {
                // else, icon need to move to another position in the same region
                // call replace only

                Point iconPointTo = TopItemIconUtil.getItemIconPosition(getActivity(), i);

                // skip fully fixed icons
                if ((layoutParams.leftMargin != iconPointTo.x || layoutParams.topMargin != iconPointTo.y) &&
                        layoutParams.leftMargin >= -20 && layoutParams.topMargin >= -20 &&
                        (viewItemIcon.getAnimation() == null || !viewItemIcon.getAnimation().equals(animTransparent))
                   ) {

                    anim = new TranslateAnimation(
                            0.0f, (float) iconPointTo.x - layoutParams.leftMargin,
                            0.0f, (float) iconPointTo.y - layoutParams.topMargin);

                    anim.setDuration(getResources().getInteger(R.integer.top_icon_animation_duration));
                    viewItemIcon.setAnimation(anim);
                    arrayAnimations.add(anim);
                }
            }
        }

        // add listener
        if(arrayAnimations.size() > 0) {
            // All animations share the resource duration and start together, so the listener on
            // the last one stands for the whole group.
            Animation.AnimationListener listener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                    // Blocks move and up touches until the posted end handler finishes.
                    isIconMoveAnimating = true;

                    LogEx.d("onAnimationStart");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    LogEx.d("onAnimationRepeat");

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LogEx.d("onAnimationEnd");
                    // The layout changes are posted and not run inside the end callback.
                    handler.post(new Runnable(){

                        @Override
                        public void run() {
                            // Sets the final margins and parents for the new order before the
                            // wobble is reapplied.
                            alignViewItemIcons();

                            if (!isTouchingDown){
                                topDragLayer.setViewOverlayItemIconVisible(false);
                            }
                            // Replaces every icon's move animation with the wobble, which also
                            // removes the hidden state from the dragged icon.
                            setIconAnimating(isEditingMode());

                            ((TopActivity)getActivity()).requestRefresh(TopItemFragment.this);

                            int lastTotalSelectedItemIndex = ((TopActivity)getActivity()).lastSelectedItemIndex;
                            // While the finger is still down, the dragged icon, now at the
                            // selected global index, is hidden again. The flag is cleared last so
                            // touches resume only after all of this.
                            if (lastTotalSelectedItemIndex >= 0 && isTouchingDown) {
                                setViewItemIconVisible(getGlobalArrayViewItemIcon().get(lastTotalSelectedItemIndex), false);
                            }
                            isIconMoveAnimating = false;
                        }
                    });
                }
            };
            // The listener goes on the last animation only, so the end handling runs once per
            // group.
            arrayAnimations.get(arrayAnimations.size() -1).setAnimationListener(listener);
            for(Animation animation: arrayAnimations){
                animation.start();
            }
        }
    }

    protected int getItemPageIndex() {
        // Subtracts the leading pages that hold no icons: one, plus one more when the map shortcut
        // flag is true. For example, pageIndex 3 with the flag true gives item page 1.
        return pageIndex - (1 + (getActivity().getResources().getBoolean(R.bool.app_function_contents_map_shortcut) ? 1 : 0));
    }

    /**
     * The activity's list is returned directly, so changes here are seen by every page.
     */
    protected ArrayList<View> getGlobalArrayViewItemIcon() {
        return ((TopActivity) getActivity()).arrayViewItemIcon;
    }

    /**
     * Takes up to one page of icons starting at page times icons per page. For example, 30 icons
     * at 12 per page give page 2 indices 24 to 29. The slice is copied into a new list, so a later
     * remove or add on the global list does not disturb callers still using it.
     */
    protected ArrayList<View> getLocalArrayViewItemIcon() {
        ArrayList<View> globalArrayViewItemIcon = getGlobalArrayViewItemIcon();
        int itemOffset = TopItemIconUtil.getItemIconPerPage(getActivity()) * getItemPageIndex();
        int iconCount = TopItemIconUtil.getItemIconPerPage(getActivity());
        if (globalArrayViewItemIcon.size() - itemOffset < iconCount){
            iconCount = globalArrayViewItemIcon.size() - itemOffset;
        }
        return new ArrayList<>(globalArrayViewItemIcon.subList(itemOffset, itemOffset + iconCount));
    }

    protected ArrayList<LauncherItem> getGlobalArrayLauncherItem(){
        return ((TopActivity) getActivity()).arrayLauncherItem;
    }

    @Override
    public void refreshContent() {
        super.refreshContent();
        alignViewItemIcons();
    }

    @Override
    public void redrawIcons() {
        super.redrawIcons();
        if(isAdded()) {
            putViewItemIcons();
            alignViewItemIcons();
            adjustViewScale(fragmentView);
            ViewScaleUtil.getInstance(getActivity()).setAlreadyViewScaledRecursive(fragmentView, true);
        }
    }

    @Override
    public void animateIcons() {
        animateViewItemIcons();
    }
}
