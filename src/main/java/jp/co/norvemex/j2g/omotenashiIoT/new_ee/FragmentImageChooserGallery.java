/*
 * Shows the adapter's images in a ViewPager, with a checkbox and an "n/total" title that follow
 * the current page. The checkbox both shows and sets the checked flag of the image on the current
 * page. It reports user changes to the host activity through FragmentImageChooserGallaryListener,
 * while mCheckChengedCallBack keeps changes made from code from being reported. Page selections
 * after the first are logged through AppLogger, and pausing logs two more events unless gallery
 * mode is on.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class FragmentImageChooserGallery extends BaseFragment {

	private TextView			mTitleText;//タイトルテキスト
	private CheckBox			mCheckBox;
	private ViewPager		mViewPager;//画像スクロールビュー
	private CheckedImagePagerAdapter mAdapter;//画像アダプター
	private FragmentImageChooserGallaryListener mListener;
	/**
	 * Set only by the constructors; false makes the checkbox INVISIBLE, so it still takes its
	 * place in the layout.
	 */
	private boolean			mCheckBoxVisibility = true; // チェックボックスの表示非表示
	/**
	 * False while the checkbox is set from code, so those changes update the image but are not
	 * reported; it first becomes true after a settling scroll.
	 */
	private boolean			mCheckChengedCallBack = false; // チェックの変更通知フラグ
	/**
	 * True until the first onPageSelected call, which is not logged.
	 */
	private boolean	isFastPageSelected = true;
	private boolean	isGallaryMode = false;
	
	private int				mStartIndex;

	public FragmentImageChooserGallery(CheckedImagePagerAdapter adapter, int startIndex) {
		mAdapter = adapter;
		mStartIndex = startIndex;
	}

	public FragmentImageChooserGallery(CheckedImagePagerAdapter adapter, int startIndex, boolean cehckBoxVisibility) {
		mAdapter = adapter;
		mStartIndex = startIndex;
		mCheckBoxVisibility = cehckBoxVisibility;
	}

	public FragmentImageChooserGallery(CheckedImagePagerAdapter adapter, int startIndex, boolean cehckBoxVisibility, boolean galleryMode ) {
		mAdapter = adapter;
		mStartIndex = startIndex;
		mCheckBoxVisibility = cehckBoxVisibility;
		isGallaryMode = galleryMode;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_image_chooser_gallery, container, false);

	    mTitleText = (TextView)view.findViewById(R.id.GallaryTitle);
	    mCheckBox  = (CheckBox)view.findViewById(R.id.checkBox1);
	    
	    if ( false == mCheckBoxVisibility )
	    	mCheckBox.setVisibility( View.INVISIBLE );
	    
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The new state is written into the current page's image before any report to the
				// host.
				mAdapter.getCheckedImage(mViewPager.getCurrentItem()).setChecked(isChecked);
				if ( mCheckChengedCallBack )
					mListener.onClickImageChooserGallaryCheckChenge(isChecked);
			}
		});
	    
	    mViewPager = (ViewPager)view.findViewById(R.id.GalleryView);
	    mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// Syncing on SETTLING updates the checkbox and title as the page snaps into place,
				// before the scroll goes idle.
				if (state == ViewPager.SCROLL_STATE_SETTLING) {//スクロールが最終位置へ向かうときに数値変更
					mCheckChengedCallBack = false;
					mCheckBox.setChecked(mAdapter.getCheckedImage(mViewPager.getCurrentItem()).getChecked());
					mCheckChengedCallBack = true;
					mTitleText.setText(String.format("%d/%d", mViewPager.getCurrentItem()+1, mAdapter.getCount()));
					
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageSelected(int arg0) {
				if(!isFastPageSelected){
					AppLogger.getInstance(getBaseActivity()).log(getBaseActivity().getFunctionID(),getBaseActivity().getScreenID(), 120, 2, getBaseActivity().getDataType(), 55, null, null);
				}
				isFastPageSelected = false;
			}
		});
		
		// The pager is on the start page before the checkbox is set, so the check listener writes to
		// that page's image. mCheckChengedCallBack is still false here, so this is not reported.
		mViewPager.setCurrentItem(mStartIndex);
		mCheckBox.setChecked(mAdapter.getCheckedImage(mStartIndex).getChecked());
		// The title is 1-based: start index 0 with 5 images shows 1/5.
		mTitleText.setText(String.format("%d/%d", mStartIndex+1, mAdapter.getCount()));
	
	    return view;
	}

	@Override
	public void adjustViewScale(View view) {
		// setViewChildScalableFalse is applied to the pager before the base class scales the view.
		ViewScaleUtil.getInstance(getActivity()).setViewChildScalableFalse( mViewPager );
	    super.adjustViewScale(view);
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);

	    try {
			// The host activity must implement the listener; otherwise attaching fails with
			// IllegalStateException.
			mListener = (FragmentImageChooserGallaryListener) activity;
	    } catch (ClassCastException e) {
	        e.printStackTrace();
	        throw new IllegalStateException();
	    }
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Refreshes the pages and resyncs the checkbox and title; mCheckChengedCallBack is not
		// cleared here, so once a scroll has set it, a resync that flips the box is reported to
		// the listener.
		mAdapter.notifyDataSetChanged();
		mCheckBox.setChecked(mAdapter.getCheckedImage(mViewPager.getCurrentItem()).getChecked());
		mTitleText.setText(String.format("%d/%d", mViewPager.getCurrentItem()+1, mAdapter.getCount()));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Outside gallery mode the host must be an ActivityImageChooser, because both log calls
		// cast it to that type.
		if(!isGallaryMode){			
			AppLogger.getInstance(getBaseActivity()).log(getBaseActivity().getFunctionID(), getBaseActivity().getScreenID(), 2, 2, getBaseActivity().getDataType(), getBaseActivity().getScreenID(), ((ActivityImageChooser)getBaseActivity()).getScreenIDForGalary(), null);
			AppLogger.getInstance(getBaseActivity()).log(getBaseActivity().getFunctionID(), ((ActivityImageChooser)getBaseActivity()).getScreenIDForGalary(), 1, 2, getBaseActivity().getDataType(), ((ActivityImageChooser)getBaseActivity()).getScreenIDForGalary(), null, null);			
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public interface FragmentImageChooserGallaryListener {
		void onClickImageChooserGallaryCheckChenge(boolean checkChenge);
	}
}
