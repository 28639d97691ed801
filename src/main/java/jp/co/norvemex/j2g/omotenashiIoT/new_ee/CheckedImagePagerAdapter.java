/*
 * Feeds a ViewPager with one page per CheckedImage in the given list. Each page shows the
 * full-size photo and the same date string for every page. instantiateItem inflates the page,
 * decodes the photo synchronously and adds the page to the pager. destroyItem detaches the image
 * before removing the view.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;

/**
 * コンテンツギャラリー用PagerAdapter
 */
public class CheckedImagePagerAdapter extends PagerAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<CheckedImage> mImageList;
	private String mTimeLineDate = "";
	private static final int LAYOUT_ID = R.layout.item_contentsgallery;

	/**
	 * コンストラクタ
	 * 
	 * @param context コンテキスト
	 * @param inflater インフレータ
	 * @param imageList CheckedImageのリスト 
	 * @param strDate 表示対象の時間軸帯
	 */
	CheckedImagePagerAdapter(Context context, LayoutInflater inflater,
			List<CheckedImage> imageList, String strDate) {
		this.mContext = context;
		this.mInflater = inflater;
		// The list is kept by reference, so getCount and the pages follow later changes to it once
		// notifyDataSetChanged is called.
		this.mImageList = imageList;
		this.mTimeLineDate = strDate;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		ViewPager viewPager = (ViewPager) container;

		// LAYOUT_IDのXMLレイアウトファイルからViewを作成する
		View root = mInflater.inflate(LAYOUT_ID, null);
		ImageView img = (ImageView) root.findViewById(R.id.contentsGalleryImageView);

		// ページごとに指定された写真をViewに設定する
		CheckedImage photoInfo = mImageList.get(position);
		if (photoInfo.getMediaUri() != null) {
			// Decoding happens on the calling thread each time a page is created; pages whose Uri
			// is null keep the layout's default image.
			img.setImageBitmap(photoInfo.getPhotoBitmap(mContext));
		}
		
		// 時間帯日付設定
		TextView pathText = (TextView)root.findViewById(R.id.pathText);
		pathText.setVisibility(View.VISIBLE);
		pathText.setText(mTimeLineDate);

		// ViewPagerにViewを追加する
		ViewScaleUtil.getInstance(this.mContext).alignViewRecursive(root);
		viewPager.addView(root);
		
		// The page's root view is the key object, which is why isViewFromObject compares by
		// identity.
		return root;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		
		// Viewからソースを剥がす
		View root = (View) object;
		ImageView img = (ImageView) root.findViewById(R.id.contentsGalleryImageView);
		// The image is cleared first so the page view no longer holds the decoded bitmap after
		// removal.
		img.setImageDrawable(null);
		
		ViewPager viewPager = (ViewPager) container;
		viewPager.removeView((View) object);
		
	}

	@Override
	public int getCount() {
		return mImageList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager discard and recreate every page on notifyDataSetChanged.
		return POSITION_NONE;
	}

	/**
	 * PagerAdapterより指定ページのCheckedImageを取得する
	 * @param idx ページ番号
	 * @return 該当ページのCheckedImage
	 */
	public CheckedImage getCheckedImage(int idx) {
		// Indexes the list directly; idx must lie in 0..getCount()−1.
		CheckedImage checked = mImageList.get(idx);
		return checked;
	}

}
