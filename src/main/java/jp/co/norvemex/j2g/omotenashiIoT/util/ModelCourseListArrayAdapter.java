/*
 * Binds model course or stamp rally list rows, chosen by the mode given to the constructor, and
 * loads each row's thumbnail from memory, disk or the server. The two modes inflate different cell
 * layouts; stamp rally rows that have stamps show their period and stamp counts in place of the
 * detail text. Thumbnails go through the bitmap map, then the file, and otherwise through a
 * loading image and a queued download, with at most ten running. Each finish caches the file,
 * redraws the list and starts the next entry.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ModelCourseListData;

public class ModelCourseListArrayAdapter extends ArrayAdapter<ModelCourseListData>{

    private LayoutInflater mInflater;

    private Context mContext;
    /**
     * 0 selects the model course cell and 1 the stamp rally cell; getView has branches for these
     * two values only.
     */
    private int mMode = 0;

    /**
     * Decoded thumbnails keyed by photo1; a key mapped to null still counts as present, so the row
     * shows no image rather than the loading drawable.
     */
    private HashMap<String, Bitmap>     mBitmapHash;

    private AppEnvironment          mEnv  = null;

    private HashSet<String>             mDownloadingFiles;
    private List<ModelCourseListData>  mDownLoadList;
    /**
     * Next queue entry to start; it moves only forward until stopAsyncDownload resets it.
     */
    private int                         mDownloadIndex = 0;
    int     mVisibleTopPosition;
    int     mVisibleBottomPosition;
    
    public ModelCourseListArrayAdapter(Context context, AppEnvironment env, List<ModelCourseListData> objects, int mode) {
        super(context, 0, objects);
        mMode = mode;
        mInflater  = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEnv       = env;
        mBitmapHash = new HashMap<String, Bitmap>();
        mContext = context;
        mDownloadingFiles = new HashSet<String>();
        mDownLoadList  = new ArrayList<ModelCourseListData>();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null){
            holder = new ViewHolder();

            if ( mMode == 0 ){
                convertView = mInflater.inflate(R.layout.item_modelcourse_list_cell, null);
                holder.imgIcon         = (ImageView)convertView.findViewById(R.id.modelCourseListItemImageIcon);
                holder.txtTitle        = (TextView) convertView.findViewById(R.id.modelCourseListItemTextTitle);
                holder.txtDetail       = (TextView) convertView.findViewById(R.id.modelCourseListItemTextViewDetail);

                // ViewにViewHolderを保持させておく
                convertView.setTag(holder);
            }
            else if ( mMode == 1 ){
                convertView = mInflater.inflate(R.layout.item_stamprally_list_cell, null);
                holder.imgIcon         = (ImageView)convertView.findViewById(R.id.modelCourseListItemImageIcon);
                holder.txtTitle        = (TextView) convertView.findViewById(R.id.modelCourseListItemTextTitle);
                holder.txtDetail       = (TextView) convertView.findViewById(R.id.modelCourseListItemTextViewDetail);

                // ViewにViewHolderを保持させておく
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder)convertView.getTag();

        }
       
        
        ModelCourseListData data = getItem(position);

        if (mMode == 0 ){
            holder.txtDetail.setText(data.detail);
            holder.txtDetail.setSingleLine(false);
            holder.txtDetail.setLines(mContext.getResources().getInteger(R.integer.modelcourse_list_detail_lines));
        }
        else if ( mMode == 1 ){
            // A stamp rally with no stamps shows its plain detail. Otherwise each '-' in the two
            // dates becomes '/', and the period line is followed by a line holding the total and
            // checked stamp counts.
            if ( data.totalStamp == 0 ){
                holder.txtDetail.setText(data.detail );
            }
            else{
                String periodText = StringUtil.format(mContext.getResources().getString(R.string.stamp_rally_list_period), data.fromDate.replace("-", "/"), data.toDate.replace("-", "/") );
                String totalSpotText = StringUtil.format(mContext.getResources().getString(R.string.stamp_rally_list_total_spot), data.totalStamp);
                String checkedSpotText = StringUtil.format(mContext.getResources().getString(R.string.stamp_rally_list_checked_spot), data.checkedStamp );
                holder.txtDetail.setText(periodText + "\n" + totalSpotText + checkedSpotText );
            }
            holder.txtDetail.setSingleLine(false);
            holder.txtDetail.setLines(mContext.getResources().getInteger(R.integer.modelcourse_list_detail_lines));
        }
        holder.txtTitle.setText(data.title);
        // Horizontal scrolling keeps the title on one unwrapped line.
        holder.txtTitle.setHorizontallyScrolling(true);

        // An uncached row tries the file on disk first. If the file is missing, the row shows the
        // loading image and queues a download, once per item via isDownload.
        if ( !data.isLoaded ){
            boolean isCreateCash = createCashImage(position); 
            if ( !isCreateCash ){
                holder.imgIcon.setImageResource(R.drawable.loading);
                if ( !data.isDownload ){
                    getThumbnailImage(data);
                }
                data.isDownload = true;
            }

        }
        // Runs after the block above so a bitmap cached in this bind is shown at once.
        if ( mBitmapHash.containsKey(data.photo1)){
            Bitmap image = mBitmapHash.get(data.photo1);
            holder.imgIcon.setImageBitmap(image);
        }

        return convertView;
    }

    /**
     * Decodes the file if it is present, else queues a download and returns the loading image;
     * getView uses only the queueing.
     */
    protected Bitmap getThumbnailImage(final ModelCourseListData data){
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
     * The item is queued once, going by the data's equals, and a download is started while fewer
     * than ten are running.
     */
    protected void downloadImage(final ModelCourseListData data ){
        if ( !mDownLoadList.contains(data)){
            mDownLoadList.add(data);
        }
        
        if ( mDownloadingFiles.size() < 10 ){
        
            downloadImageFromList();
        }
    }
    
    /**
     * Starts at most one queued item per call, and each finish calls this again. mDownloadIndex
     * only moves forward until the queue is cleared, so queued items are never retried.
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
        // The index passes this entry even if its download later fails, so the entry is not
        // retried until the queue is cleared.
        ModelCourseListData data = mDownLoadList.get(mDownloadIndex++);

        File f = new File( mEnv.getThumbnailFilePath(data.photo1));
        if ( !f.exists() ){
            AsyncDownloadItem    util = new AsyncDownloadItem(mContext, f, data);

            util.setOnCallBack(new AsyncDownloadItem.CallBackTask() {

                @Override
                public void downloaded(boolean isResult, Object callObject) {
                    ModelCourseListArrayAdapter.this.downloadImageFinished(isResult, (ModelCourseListData)callObject);
                }

            });
            util.executeEx(mEnv.getServerThumbnailURL(data.photo1));
            // The finish callback removes this name, which frees the slot.
            mDownloadingFiles.add(data.photo1);
        }
        else {
            // A file already on disk finishes at once, and that finish pulls the next entry in
            // turn.
            downloadImageFinished(true, data);
        }
    }
    
    
    
    /**
     * Frees the slot, refreshes the item's row only if the item is still in the adapter, then
     * starts the next queued item. isResult is not read.
     */
    public void downloadImageFinished(boolean isResult, ModelCourseListData callObject) {
        mDownloadingFiles.remove(callObject.photo1);
        int position = getPosition(callObject);
        if ( -1 != position ){
            downloadImageFinished(position);
        }
        downloadImageFromList();
    }
    
    /**
     * The index is reset with the queue, so items added afterwards start from the beginning.
     */
    public void stopAsyncDownload(){
        mDownLoadList.clear();
        mDownloadIndex = 0;
    }

    /**
     * Decodes the file into mBitmapHash and marks the item loaded, returning true whenever the
     * file exists, even if decoding gave null. There is no position check, so callers pass only
     * found positions.
     */
    protected boolean createCashImage(int position ){
        boolean isRet = false;
        ModelCourseListData data = getItem(position);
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
     * Stores a top index and an exclusive bottom, for example top 2 with 6 visible gives 2 and 8.
     */
    public void setPosition(int visibleTopPosition, int visibleItemCount) {
        mVisibleTopPosition = visibleTopPosition;
        mVisibleBottomPosition = visibleTopPosition + visibleItemCount;
    }
    
    /**
     * If the file is still missing after the download, photo1 maps to null and the item is marked
     * loaded, so it shows no image and is not queued again.
     */
    public void downloadImageFinished(int position){
        boolean isRetCash = createCashImage(position); 
         ModelCourseListData data = getItem(position);
        if ( !isRetCash ){
            mBitmapHash.put(data.photo1, null);
            data.isLoaded = true;
            
        }
        notifyDataSetChanged();

    }

    
    /**
     * Views looked up once per inflated cell and reused through the cell's tag.
     */
    class ViewHolder {
        ImageView imgIcon;
        TextView  txtTitle;
        TextView  txtDetail;
    }
}
