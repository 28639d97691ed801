/*
 * Shows a swipeable Wi-Fi guidance slideshow with a dot indicator underneath. onCreateView looks
 * up drawables by name, feeds their IDs to a ViewPager adapter and places a
 * WifiGuidanceSliderIndicator sized to the same count. The adapter keeps the indicator in step by
 * reporting the current page from setPrimaryItem.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class WifiGuidanceSliderFragment extends WifiPortalBaseFragment {	

	/**
	 * Sets both how many drawables are loaded and how many indicator dots appear, so the two stay
	 * equal.
	 */
	private static int SLIDE_COUNT = 5;
	WifiGuidanceSliderIndicator mIndicator;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(
						R.layout.fragment_wifi_guidance_slider, container, false);
		// ViewPagerにアダプタをセット
		ViewPagerAdapter adapter = new ViewPagerAdapter(getActivity());		
		int resId;
		for (int i = 1; i <= SLIDE_COUNT; i++) {
			// Looks up wifi_guidance_1 through wifi_guidance_5 by name. getIdentifier returns 0
			// for a name that does not exist, and that 0 is still added.
			resId = getResources().getIdentifier("wifi_guidance_" + i, "drawable", getActivity().getPackageName());
			adapter.add(resId);
		}
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		viewPager.setAdapter(adapter);
		// インジケータをセット
		LinearLayout viewPageContainer = (LinearLayout) view.findViewById(R.id.viewpager_container);
		mIndicator = new WifiGuidanceSliderIndicator(getActivity());
		mIndicator.setCount(SLIDE_COUNT);
		mIndicator.setCurrentPosition(0);
		android.view.ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		viewPageContainer.addView(mIndicator, layoutParams);
		// Inside WifiPortalReGuidanceFragment the slider container loses its bottom margin. The
		// change is made before the view is attached, so the first layout already uses it.
		if (getParentFragment() instanceof WifiPortalReGuidanceFragment == true) {		
			ViewGroup sliderContainer = (ViewGroup)view.findViewById(R.id.slider_container);
			LinearLayout.LayoutParams sliderContainerLayoutParams = (LinearLayout.LayoutParams)sliderContainer.getLayoutParams();
			sliderContainerLayoutParams.bottomMargin = 0;
		}
		return view;
	}
	
	/**
	 * Holds drawable resource IDs and builds one ImageView per page on demand. destroyItem removes
	 * that page again. Because instantiateItem returns the view itself, isViewFromObject can
	 * compare by identity. The class is an inner class because it reaches the fragment's
	 * mIndicator.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		private Context mContext;
		private ArrayList<Integer> mList;

		public ViewPagerAdapter(Context context) {
			mContext = context;
			mList = new ArrayList<Integer>();
		}

		public void add(Integer item) {
			mList.add(item);
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// ViewPager calls this on its updates with the current page. The indicator ignores a
			// position it already shows, so repeated calls cause no redraw.
			super.setPrimaryItem(container, position, object);
			// 選択ページの同期
			mIndicator.setCurrentPosition(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Integer item = mList.get(position);
			ImageView imageview = new ImageView(mContext);
			imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageview.setImageResource(item);
			container.addView(imageview); //コンテナにアイテムを追加する
			return imageview;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return (view == object);
		}
	}
}
