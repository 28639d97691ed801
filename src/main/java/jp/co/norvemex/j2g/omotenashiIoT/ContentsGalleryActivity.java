/*
 * Shows a swipeable gallery of images with one indicator dot per image. An intent extra picks
 * where the list comes from: the photo columns of a spot, tour or model course database row, a
 * single photo name, or device photos near a location. setupView fills mPhotoList first and then
 * builds the pager and dots from it, so the list size fixes the dot count. Images missing on disk
 * are downloaded in the background. Each callback decodes the file into the entry at its position
 * and notifies the adapter, which rebuilds every page.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.MediaStoreUtil;

public class ContentsGalleryActivity extends BaseActivity {
    /**
     * These values are read from the "extraContentsGalleryType" extra in setupView.
     */
    public static final int CONTENTS_GALLERY_TYPE_CONTENTS = 1;
    public static final int CONTENTS_GALLERY_TYPE_MEDIAIMAGE = 2;
    public static final int CONTENTS_GALLERY_TYPE_MODELCOURSE = 3;

    AppEnvironment mEnv;
    /**
     * The index in this list is the pager position, the dot index and the position passed to
     * download callbacks.
     */
    ArrayList<ImageData> mPhotoList = new ArrayList<ImageData>();
    PagerAdapter pageAdapter;
    ArrayList<View> arrayPageIndicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Recycles every decoded bitmap. Entries still showing the shared loading drawable leave
     * that resource bitmap untouched.
     */
    @Override
    protected void onDestroy() {
        if (mPhotoList != null){
            Bitmap imageLoading = ((BitmapDrawable) getResources().getDrawable(R.drawable.loading)).getBitmap();
            for (ImageData data : mPhotoList) {
                if (data.image != null && data.image != imageLoading) {
                    data.image.recycle();
                }
            }
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    protected void setupView(){
        super.setupView();

        setContentView(R.layout.activity_contentsgallery);

        mEnv = new AppEnvironment(this);

        Intent intent = getIntent();
        // A missing extra falls back to contents; an unknown value leaves the list empty, giving
        // an empty pager and no dots.
        int displayType = intent.getIntExtra("extraContentsGalleryType", CONTENTS_GALLERY_TYPE_CONTENTS);
        switch(displayType){
            case CONTENTS_GALLERY_TYPE_CONTENTS :
                startContentsPhoto(intent);
                break;
            case CONTENTS_GALLERY_TYPE_MEDIAIMAGE :
                startMediaStorePhoto(intent);
                break;
            case CONTENTS_GALLERY_TYPE_MODELCOURSE :
                startModelCoursePhoto(intent);
                break;
            default :
                break;
        }

        setupUIElements();

        // With an empty list this does nothing, because setCurrentPage ignores positions past the
        // dot list.
        setCurrentPage(0);
    }

    protected void setupUIElements(){
        ViewPager pager = (ViewPager)findViewById(R.id.contentsGalleryPager);
        pageAdapter = new ContentsGalleryPagerAdapter();
        pager.setAdapter(pageAdapter);

        // Selecting a page only moves the highlighted dot; scroll events are ignored.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pagePosi) {
                onPageSelectedEvent(pagePosi);
            }

            @Override
            public void onPageScrollStateChanged(int pageState) {
            }
        });

        arrayPageIndicatorView = new ArrayList<View>();
        LinearLayout linearLayoutPageIndicatorContainer = (LinearLayout)findViewById(R.id.pageIndicatorContainer);
        for(int i=0;i<mPhotoList.size();i++){
            View pageIndicator = getLayoutInflater().inflate(R.layout.view_page_indicator, null);
            // The view must be added before its layout params are read. Inflated with a null
            // parent, it has no params until addView gives it LinearLayout params, which the cast
            // relies on.
            linearLayoutPageIndicatorContainer.addView(pageIndicator);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pageIndicator.getLayoutParams();
            layoutParams.width = (int) getResources().getDimension(R.dimen.common_view_page_indicator_size);
            layoutParams.height = (int) getResources().getDimension(R.dimen.common_view_page_indicator_size);
            int margin = (int) getResources().getDimension(R.dimen.common_view_page_indicator_margin);
            layoutParams.setMargins(margin, margin, margin, margin);
            arrayPageIndicatorView.add(pageIndicator);
        }
    }

    protected void startContentsPhoto(Intent intent){
        String itemId = intent.getStringExtra("extraContentsItemId");
        int searchType = intent.getIntExtra("extraContentsSearchType", 1);
        // Types 3 and 6 take a single photo name from "extraPhoto", type 5 goes through the free
        // Wi-Fi reader, and every other type looks up photo columns by item id.
        if (searchType == 6||searchType == 3){    // WiFi Interior

            String photo = intent.getStringExtra("extraPhoto");
            getSpotImageData(photo);
            readSpotImageFiles();

        } else if(searchType == 5){

            String photo = intent.getStringExtra("extraPhoto");
            getFreeWiFiData(photo);
            readFreeWiFiImageFiles();

        } else {
            getData(itemId, searchType);
            readImageFiles();
        }
    }

    protected void startMediaStorePhoto(Intent intent){
        // Missing coordinates default to 0.0, and the photo count is capped by an integer
        // resource.
        double latitude = intent.getDoubleExtra("extraContentsGalleryLatitude", 0.0f);
        double longitude = intent.getDoubleExtra("extraContentsGalleryLongitude", 0.0f);
        String targetDate = intent.getStringExtra("extraContentsGalleryTargetDate");

        List<MediaStoreUtil.DeviceImageData> list = MediaStoreUtil.getMapImageDataList(getContentResolver(), latitude, longitude, targetDate, getResources().getInteger(R.integer.emotional_experience_photo_garalley_num));
        for(MediaStoreUtil.DeviceImageData deviceImage : list){
            ImageData data = new ImageData();
            data.mediaOrientaion = deviceImage.orientation;
            data.mediaUri = deviceImage.uri;
            // Device images are decoded right away on this thread and never go through the
            // download path.
            data.image = MediaStoreUtil.getMediaStoreImage(getContentResolver(), (WindowManager)getSystemService(Context.WINDOW_SERVICE), data.mediaUri, data.mediaOrientaion);
            mPhotoList.add(data);
        }
    }

    protected void startModelCoursePhoto(Intent intent){
        String modelCourseItemId = intent.getStringExtra("extraContentsItemId");

        getModelCourseData(modelCourseItemId);
        readImageFiles();
    }

    private void getData(String itemId, int searchType) {
        SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT photo1,photo2,photo3,photo4,photo5 ");
        // Type 1 reads the spot table and any other value reads tour. Of the types routed here,
        // that is every one except 1, 3, 5 and 6.
        if (searchType == 1) {
            sb.append(" FROM spot ");
        } else {
            sb.append(" FROM tour ");
        }
        sb.append(" WHERE itemid=? ");

        Cursor cr = db.rawQuery(sb.toString(), new String[]{String.valueOf(itemId)});
        boolean isRecordExists = cr.moveToFirst();

        Bitmap imageLoading = ((BitmapDrawable) getResources().getDrawable(R.drawable.loading)).getBitmap();

        if (isRecordExists) {
            // Only the first matching row is used. Each non-empty photo column adds one entry in
            // column order, so there are at most five. For example, photo1 and photo3 set give two
            // entries at positions 0 and 1. Each entry shows the shared loading bitmap until it is
            // decoded.
            for (int i = 0; i < cr.getColumnCount(); i++) {
                ImageData data = new ImageData();
                data.image = imageLoading;
                String val = cr.getString(i);
                if (val != null && val.length() > 0) {
                    data.fileName = val;
                    mPhotoList.add(data);
                }
            }
        }
        cr.close();
    }

    /**
     * A null or empty name is stored as "", which readSpotImageFiles turns into the loading image
     * with no download.
     */
    private void getSpotImageData(String photo) {
        ImageData data = new ImageData();
        if( photo != null && photo.length() > 0){
            data.fileName = photo;
        }else{
            data.fileName = "";
        }
        mPhotoList.add(data);
    }

    private void getFreeWiFiData(String photo) {
        ImageData data = new ImageData();
        if( photo != null && photo.length() > 0) {
            data.fileName = photo;
        }else{
            data.fileName = "";
        }
        mPhotoList.add(data);
    }

    private void getModelCourseData(String modelCourseItemId) {
        SQLiteDatabase db = DatabaseUtil.getDataBase(mEnv);

        // The item id is quoted and escaped by sqlEscapeString before being placed into the SQL
        // text.
        Cursor cr = db.rawQuery(" SELECT photo1,photo2,photo3,photo4,photo5 " + " FROM modelcourse" + " WHERE itemid = " + DatabaseUtils.sqlEscapeString(modelCourseItemId), null);
        boolean isRecordExists = cr.moveToFirst();

        Bitmap imageLoading = ((BitmapDrawable) getResources().getDrawable(R.drawable.loading)).getBitmap();

        if (isRecordExists) {
            for (int i = 0; i < cr.getColumnCount(); i++) {
                ImageData data = new ImageData();
                data.image = imageLoading;
                String val = cr.getString(i);
                if (val != null && val.length() > 0) {
                    data.fileName = val;
                    mPhotoList.add(data);
                }
            }
        }
        cr.close();
    }

    /**
     * RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving bitmap memory.
     */
    private void readImageFiles() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;

        for (ImageData photoInfo : mPhotoList) {
            File f = new File(mEnv.getImageFilePath(photoInfo.fileName));
            // A file already on disk is decoded synchronously. Otherwise the entry keeps its
            // current bitmap and a download into that file is started.
            if (f.exists()) {
                photoInfo.image = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            } else {
                // ImageData does not override equals, so indexOf finds this exact entry; that
                // position routes the callback back to it.
                int position = mPhotoList.indexOf(photoInfo);
                AsyncDownloadItem util = new AsyncDownloadItem(this, f, position);
                util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {

                    @Override
                    public void downloaded(boolean isResult, int callPosition) {
                        updateImageFile(isResult, callPosition);
                    }
                });
                util.executeEx(mEnv.getServerImageURL(photoInfo.fileName));
            }
        }
    }

    private void readSpotImageFiles() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;

        for (ImageData photoInfo : mPhotoList) {
            File f = new File(mEnv.getImageFilePath(photoInfo.fileName));
            // An empty name means no photo, so the loading bitmap is shown and nothing is
            // downloaded.
            if (photoInfo.fileName.equals("")){
                photoInfo.image = ((BitmapDrawable) getResources().getDrawable(R.drawable.loading)).getBitmap();

            } else if (f.exists()) {
                photoInfo.image = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            } else {
                int position = mPhotoList.indexOf(photoInfo);
                AsyncDownloadItem util = new AsyncDownloadItem(this, f, position);
                util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {

                    @Override
                    public void downloaded(boolean isResult, int callPosition) {
                        updateImageFile(isResult, callPosition);
                    }
                });
                util.executeEx(mEnv.getServerImageURL(photoInfo.fileName));
            }
        }
    }

    private void readFreeWiFiImageFiles() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;

        for (ImageData photoInfo : mPhotoList) {
            if (photoInfo.fileName.startsWith("file:///")) {
                photoInfo.image = BitmapFactory.decodeResource(getResources(), R.drawable.free_wifi_large);
                break;
            }
            File f = new File(mEnv.getImageFilePath(photoInfo.fileName));
            if (f.exists()) {
                photoInfo.image = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
            } else {
                int position = mPhotoList.indexOf(photoInfo);
                AsyncDownloadItem util = new AsyncDownloadItem(this, f, position);
                util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {

                    @Override
                    public void downloaded(boolean isResult, int callPosition) {
                        updateImageFile(isResult, callPosition);
                    }
                });
                util.executeEx(mEnv.getServerImageURL(photoInfo.fileName));
            }
        }
    }

    /**
     * If the download fails, the bundled notdownload.png from the HTML directory is shown instead.
     * If the chosen file does not exist, the image becomes null and the page shows nothing.
     */
    protected void updateImageFile(boolean result, int position) {
        ImageData photoInfo = mPhotoList.get(position);

        File f;
        if (result) {
            f = new File(mEnv.getImageFilePath(photoInfo.fileName));
        } else {
            f = new File(mEnv.getHtmlDirPath() + "/images/notdownload.png");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        if (f.exists()) {
            photoInfo.image = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        } else {
            photoInfo.image = null;
        }
        // Because getItemPosition returns POSITION_NONE, this notification makes the pager rebuild
        // its pages, so the new bitmap appears.
        pageAdapter.notifyDataSetChanged();
    }

    public void setCurrentPage(int pagePosi){
        // Out-of-range positions are ignored. Otherwise all dots are cleared first, so exactly one
        // dot is selected.
        if(arrayPageIndicatorView.size() > pagePosi) {
            for (View view : arrayPageIndicatorView) {
                view.setSelected(false);
            }
            arrayPageIndicatorView.get(pagePosi).setSelected(true);
        }
    }

    public void onPageSelectedEvent(int pagePosi){
        setCurrentPage(pagePosi);

    }

    public class ContentsGalleryPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return mPhotoList.size();
        }

        /**
         * Reporting every page as gone forces the ViewPager to recreate pages on
         * notifyDataSetChanged, instead of keeping views that hold the old bitmap.
         */
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position){

            ViewPager pager = (ViewPager) container;
            View v = getLayoutInflater().inflate(R.layout.item_contentsgallery, null);
            ImageView img = (ImageView) v.findViewById(R.id.contentsGalleryImageView);

            ImageData photoInfo = mPhotoList.get(position);
            if(photoInfo.mediaUri == null) {
                img.setImageBitmap(photoInfo.image);
            }else{
                img.setImageBitmap(photoInfo.image);
            }

            // The inflated page view is also the key object, which isViewFromObject compares by
            // identity.
            pager.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The image is detached from the view before the view is removed.
            ImageView img = (ImageView)((View)object).findViewById(R.id.contentsGalleryImageView);
            img.setImageDrawable(null);
            ((ViewPager) container).removeView((View) object);
        }
    }

    /**
     * fileName names database or downloaded images; mediaUri and mediaOrientaion describe device
     * images; image holds the decoded bitmap or the shared loading placeholder.
     */
    protected class ImageData {
        public String fileName;
        public Uri mediaUri;
        public int mediaOrientaion;
        public Bitmap image;
    }
}
