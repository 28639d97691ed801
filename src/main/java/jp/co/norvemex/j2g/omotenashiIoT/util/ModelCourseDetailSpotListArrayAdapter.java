/*
 * Binds model course spot rows to a list cell, filling each row's thumbnail, stamp mark, start and
 * goal markers and up to four tag icons. For thumbnails, getView looks in the in-memory bitmap
 * map, then in the file on disk. If neither has it, the row shows a loading drawable and the item
 * is queued through getThumbnailImage and downloadImage. downloadImageFromList starts queued items
 * using a shared index and a set of in-flight names, with at most ten running. Each finish caches
 * the file, calls notifyDataSetChanged so getView rebinds the rows, and then starts the next
 * queued item.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.StampRally;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ModelCourseDetailSpotListData;

/**
 * Each list item is one spot of a model course; rows are shown in course order, from start to
 * goal.
 */
public class ModelCourseDetailSpotListArrayAdapter extends ArrayAdapter<ModelCourseDetailSpotListData>{

    private LayoutInflater mInflater;

    private Context mContext;

    /**
     * Decoded thumbnails keyed by photo1. A key mapped to null still counts as present, so that
     * row gets a null image instead of the loading drawable.
     */
    private HashMap<String, Bitmap>     mBitmapHash;

    private AppEnvironment          mEnv  = null;

    /**
     * photo1 names whose download is running; both download methods compare its size against 10.
     */
    private HashSet<String>             mDownloadingFiles;
    /**
     * Download queue in request order; entries are not removed as they finish, only when
     * stopAsyncDownload clears the whole list.
     */
    private List<ModelCourseDetailSpotListData>  mDownLoadList;
    /**
     * Index of the next queue entry to start; every entry before it has been started or found
     * already on disk.
     */
    private int                         mDownloadIndex = 0;
    /** The fixed web tag image, kept once it has arrived. */
    private Bitmap                      mWebTagImage = null;
    /**
     * Set when the web tag fetch starts and cleared only if that fetch returned null, so one fetch
     * runs at a time and a failure is tried again on a later bind.
     */
    private boolean                     mWebTagRequested = false;
    int     mVisibleTopPosition;
    int     mVisibleBottomPosition;
    
    /**
     * Passes 0 as the layout resource because getView inflates its own cell layout.
     */
    public ModelCourseDetailSpotListArrayAdapter(Context context, AppEnvironment env, List<ModelCourseDetailSpotListData> objects) {
        super(context, 0, objects);
        mInflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEnv       = env;
        mBitmapHash = new HashMap<String, Bitmap>();
        mContext = context;
        mDownloadingFiles = new HashSet<String>();
        mDownLoadList  = new ArrayList<ModelCourseDetailSpotListData>();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        // Views are inflated and looked up only for a new cell; a recycled cell reuses the holder
        // kept in its tag, so every field below must be reset on each bind.
        if (convertView == null){
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.item_modelcourse_detail_spot_list_cell, null);

            holder.imgIcon         = (ImageView)convertView.findViewById(R.id.modelCourseDetailSpotListItemImageIcon);
            holder.txtTitle        = (TextView) convertView.findViewById(R.id.modelCourseDetailSpotListItemTextTitle);
            holder.txtDetail       = (TextView) convertView.findViewById(R.id.modelCourseDetailSpotListItemTextViewDetail);
            holder.startImg        = (ImageView) convertView.findViewById(R.id.modelCourseDetailSpotListItemStartImg);
            holder.goalImg         = (ImageView) convertView.findViewById(R.id.modelCourseDetailSpotListItemGoalImg);
            holder.arrowImg        = (ImageView) convertView.findViewById(R.id.modelCourseDetailSpotListItemArrowImg);
            holder.imgStmap        = (ImageView) convertView.findViewById(R.id.modelCourseDatailStampRallyStamp);
            holder.imageViewIcon1  = (ImageView)convertView.findViewById(R.id.contentsModelItemImageTag1);
            holder.imageViewIcon2  = (ImageView)convertView.findViewById(R.id.contentsModelItemImageTag2);
            holder.imageViewIcon3  = (ImageView)convertView.findViewById(R.id.contentsModelItemImageTag3);
            holder.imageViewIcon4  = (ImageView)convertView.findViewById(R.id.contentsModelItemImageTag4);

            // ViewにViewHolderを保持させておく
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder)convertView.getTag();

        }
       
        
        final ModelCourseDetailSpotListData data = getItem(position);
        holder.txtTitle.setText(data.title);
        holder.txtTitle.setSingleLine(true);
        holder.txtTitle.setEllipsize(TextUtils.TruncateAt.END);
        
        holder.txtDetail.setText(data.detail);
        holder.txtDetail.setSingleLine(false);
        // The detail line count comes from an integer resource, so it can differ by device
        // configuration.
        holder.txtDetail.setLines(mContext.getResources().getInteger(R.integer.modelcourse_detail_spotlist_detail_lines));
        
        // The stamp overlay shows only for a stamp rally spot whose stamped value is non-zero;
        // INVISIBLE rather than GONE keeps the cell layout the same either way.
        if ( StampRally.isStampRallySpot(mEnv, data.itemId) && StampRally.getStampRallyStampedSpot(mEnv, data.itemId) != 0){
            holder.imgStmap.setVisibility(ImageView.VISIBLE);
        }
        else{
            holder.imgStmap.setVisibility(ImageView.INVISIBLE);
        }

        // An uncached row first tries the file on disk. Only if the file is missing does it show
        // the loading image and queue a download, which isDownload limits to once per item.
        if ( !data.isLoaded ){
            boolean isCreateCash = createCashImage(position); 
            if ( !isCreateCash ){
                holder.imgIcon.setImageResource(R.drawable.loading);
                if ( !data.isDownload ){
                    // The returned bitmap is dropped; the call is made for its side effect of
                    // queueing the download, since the file was just found missing.
                    getThumbnailImage(data);
                }
                data.isDownload = true;
            }

        }
        // Runs after the block above so a bitmap that createCashImage cached just now is shown in
        // this same bind.
        if ( mBitmapHash.containsKey(data.photo1)){
            Bitmap image = mBitmapHash.get(data.photo1);
            holder.imgIcon.setImageBitmap(image);
        }

        // Local tag icons are decoded again every time a row is bound. The result is not
        // cached.
        Bitmap[] image = getTagImage(data);
        if ( image[0] != null ){
            holder.imageViewIcon1.setImageBitmap(image[0]);
            holder.imageViewIcon1.setVisibility(ImageView.VISIBLE);
        }
        else {
            holder.imageViewIcon1.setVisibility(ImageView.GONE);
        }
        if ( image[1] != null ){
            holder.imageViewIcon2.setImageBitmap(image[1]);
            holder.imageViewIcon2.setVisibility(ImageView.VISIBLE);
        }
        else {
            holder.imageViewIcon2.setVisibility(ImageView.GONE);
        }
        if ( image[2] != null ){
            holder.imageViewIcon3.setImageBitmap(image[2]);
            holder.imageViewIcon3.setVisibility(ImageView.VISIBLE);
        }
        else {
            holder.imageViewIcon3.setVisibility(ImageView.GONE);
        }
        if ( image[3] != null ){
            holder.imageViewIcon4.setImageBitmap(image[3]);
            holder.imageViewIcon4.setVisibility(ImageView.VISIBLE);
        }
        else {
            holder.imageViewIcon4.setVisibility(ImageView.GONE);
        }
        
        // The first row gets the start marker and the last row gets the goal marker in place of
        // the arrow; with a single row, both markers show and no arrow does.
        if ( position == 0 ){
            holder.startImg.setVisibility(ImageView.VISIBLE);
        }
        else {
            holder.startImg.setVisibility(ImageView.GONE);
        }

        if ( position == getCount() - 1){
            holder.goalImg.setVisibility(ImageView.VISIBLE);
            holder.arrowImg.setVisibility(ImageView.GONE);
        }
        else {
            holder.goalImg.setVisibility(ImageView.GONE);
            holder.arrowImg.setVisibility(ImageView.VISIBLE);
        }

        LinearLayout itemContainer = (LinearLayout)convertView.findViewById(R.id.modelCourseDetailSpotListItemBaseContentsContainer);

        // The listener is set again on every bind so the captured position matches the row now
        // shown. It forwards the click to the ListView as an item click with id -1, and the cast
        // needs parent to be a ListView.
        itemContainer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((ListView)parent).performItemClick(v, position, -1);
            }
        });

        return convertView;
    }

    /**
     * Decodes the thumbnail from disk if it is present. Otherwise it returns the bundled loading
     * image and queues a download; getView uses only that queueing.
     */
    protected Bitmap getThumbnailImage(final ModelCourseDetailSpotListData data){
        Bitmap image = null;
        File thumbnail = new File(mEnv.getThumbnailFilePath(data.photo1));
        if ( thumbnail.exists() ){
            image = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
        }
        else {
            image = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.loading);
            downloadImage(data);
        }
        return image;
    }

    /**
     * The item is queued once, going by the data's equals, and a download starts only while fewer
     * than ten are running.
     */
    protected void downloadImage(final ModelCourseDetailSpotListData data ){
        if ( !mDownLoadList.contains(data)){
            mDownLoadList.add(data);
        }
        
        if ( mDownloadingFiles.size() < 10 ){
            downloadImageFromList();
        }
    }
    
    /**
     * Starts at most one queued item per call. A file already on disk goes straight to the finish
     * path, which calls this method again, so a run of files already present is walked through by
     * recursion.
     */
    protected void downloadImageFromList(){

        LogEx.d("[DownloadImageFromList]Num" + mDownloadingFiles.size() + " ListNum: " + mDownloadIndex + " / " + mDownLoadList.size());
        if ( mDownloadingFiles.size() >= 10 ){
            LogEx.d("[DownloadImageFromList] download limit");
            return ;
        }
        if ( mDownLoadList.size() <= mDownloadIndex ){
            return ;
        }
        // The post-increment moves past this entry whether or not its download later succeeds, so
        // the entry is not started again until the queue is cleared.
        ModelCourseDetailSpotListData data = mDownLoadList.get(mDownloadIndex++);

        File f = new File( mEnv.getThumbnailFilePath(data.photo1));
        if ( !f.exists() ){
            AsyncDownloadItem    util = new AsyncDownloadItem(mContext, f, data);

            util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {

                @Override
                public void downloaded(boolean isResult, Object callObject) {
                    ModelCourseDetailSpotListArrayAdapter.this.downloadImageFinished(isResult, (ModelCourseDetailSpotListData)callObject);
                }

            });
            util.executeEx(mEnv.getServerThumbnailURL(data.photo1));
            // Added after the download is launched; the finish callback removes the name, which
            // frees the slot for the next item.
            mDownloadingFiles.add(data.photo1);
        }
        else {
            downloadImageFinished(true, data);
        }
    }
    
    
    
    /**
     * Runs when a download finishes or a file was already present: it frees the slot, refreshes
     * the item's row and pulls the next queued item. isResult is not read, so a failed download
     * shows up only as a missing file in createCashImage.
     */
    public void downloadImageFinished(boolean isResult, ModelCourseDetailSpotListData callObject) {
        mDownloadingFiles.remove(callObject.photo1);
        // getPosition gives -1 for an item no longer in the adapter. createCashImage returns false
        // for it, and the int overload then only redraws.
        int position = getPosition(callObject);
        
        downloadImageFinished(position);
        downloadImageFromList();
    }
    
    /**
     * Clears the pending list and resets mDownloadIndex, so items added later start from the
     * beginning.
     */
    public void stopAsyncDownload(){
        mDownLoadList.clear();
        mDownloadIndex = 0;
    }

    /**
     * Decodes the row's thumbnail file into mBitmapHash and marks the item loaded. Returns true
     * whenever the file exists, even when decoding gives null; that null is stored, so the row
     * shows no image and is not tried again. Returns false for a negative position or a missing
     * file.
     */
    protected boolean createCashImage(int position ){
        if ( position < 0 )
            return false;
        boolean isRet = false;
        ModelCourseDetailSpotListData data = getItem(position);
        File f = new File( mEnv.getThumbnailFilePath(data.photo1));
        if ( f.exists() ){
            Bitmap image = BitmapFactory.decodeFile(f.getAbsolutePath());
            mBitmapHash.put(data.photo1, image);
            data.isLoaded = true;
            if (image == null ){
            	LogEx.d(StringUtil.format("Image NULL(%s):%s",data.title, data.photo1));
            }

            isRet = true;

        }
        return isRet;
    }


    /**
     * Stores the visible range as a top index and an exclusive bottom, for example top 5 with 8
     * visible gives 5 and 13.
     */
    public void setPosition(int visibleTopPosition, int visibleItemCount) {
        mVisibleTopPosition = visibleTopPosition;
        mVisibleBottomPosition = visibleTopPosition + visibleItemCount;
    }
    
    /**
     * Caches the file for the row and redraws the list. For positions above 0, a file still
     * missing makes photo1 map to null and marks the item loaded, so later binds stop showing the
     * loading image and do not queue it again.
     */
    public void downloadImageFinished(int position){
        boolean isRetCash = createCashImage(position); 
        if ( position > 0 ){
            ModelCourseDetailSpotListData data = getItem(position);
            if ( !isRetCash ){
                mBitmapHash.put(data.photo1, null);
                data.isLoaded = true;
                
            }
        }
        notifyDataSetChanged();

    }
    
    /**
     * Returns four slots, each a tag icon scaled to 60 pixels high, or null. Local icons are
     * decoded as RGB_565 from the paths looked up for the tag string. The one special tag value
     * uses the web image kept in mWebTagImage, or starts its fetch. Paths beyond the first four
     * are ignored.
     */
    protected Bitmap[] getTagImage(ModelCourseDetailSpotListData data){
        Bitmap[] rtnImage = {null,null,null,null};
        String tags = data.tagid;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;

        // An empty tag string returns four nulls, so getView hides every tag view.
        if ( tags.isEmpty() == true ){
            return rtnImage;
        }
        
        List<String> iconPath = new ArrayList<String>();
        if ( !tags.isEmpty() ){
            // This one tag uses a single fixed web image, which is fetched in the background and
            // kept. The list is redrawn once it arrives; until then the icon is hidden.
            if(tags.equals("gurunavi")){
                iconPath.add("http://api.gnavi.co.jp/api/img/credit/api_180_60.gif");
            }
            else{
                // The lookup may return null, which leaves every slot empty.
                iconPath = DatabaseUtil.getTagIconPath(mEnv, tags);
            }

            if ( iconPath == null ){
                return rtnImage;
            }
            float rsz_ratio_h = 60.0f;
            Matrix matrix = new Matrix();
            // At most four icons are made, matching the four tag views in the holder.
            for ( int tagCnt=0; tagCnt<iconPath.size() && tagCnt<4 ;tagCnt++) {

                Bitmap tagImage = null;
                if ( !tags.equals("gurunavi")){
                    tagImage = BitmapFactory.decodeFile(iconPath.get(tagCnt), options);
                }else if ( mWebTagImage != null ){
                    tagImage = mWebTagImage;
                }else if ( !mWebTagRequested ){
                    mWebTagRequested = true;
                    // onPostExecute runs on the main thread, so the shared fields and
                    // notifyDataSetChanged are only touched there.
                    GetWebImageAsyncTask task = new GetWebImageAsyncTask(options){
                        @Override
                        protected void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);
                            mWebTagImage = result;
                            if ( result != null ){
                                notifyDataSetChanged();
                            }
                            else {
                                mWebTagRequested = false;
                            }
                        }
                    };
                    // From Honeycomb on, execute runs tasks one at a time, so the thread pool
                    // executor lets this fetch run beside other tasks.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,iconPath.get(0));
                    }else{
                        task.execute(iconPath.get(0));
                    }
                }

                // 読み込めなかったタグは表示しない
                if ( tagImage == null ){
                    continue;
                }

                matrix.reset();
                // Scales width and height by the same factor so the aspect ratio is kept, for
                // example a 120x40 icon gives 60/40 = 1.5 and becomes 180x60.
                float rsz_ratio = rsz_ratio_h / tagImage.getHeight();
                matrix.postScale(rsz_ratio, rsz_ratio);
                rtnImage[tagCnt] = Bitmap.createBitmap(tagImage, 0, 0, tagImage.getWidth(), tagImage.getHeight(), matrix, true);
            }
        }
        return rtnImage;
    }


    
    /**
     * Views looked up once per inflated cell and reused through the cell's tag.
     */
    class ViewHolder {
        ImageView imgIcon;
        TextView  txtTitle;
        TextView  txtDetail;
        ImageView startImg;
        ImageView goalImg;
        ImageView arrowImg;
        ImageView imgStmap;
        ImageView imageViewIcon1;
        ImageView imageViewIcon2;
        ImageView imageViewIcon3;
        ImageView imageViewIcon4;
    }
}
