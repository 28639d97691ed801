/*
 * Lets the user pick JPEG images from the media store and returns the chosen media ids to the
 * caller as a comma-separated string. The intent selects one of two modes. Without an id list it
 * shows a thumbnail grid, reloads it from external and internal storage on each onResume, and
 * offers an all or checked-only filter. With an id list it builds items from those ids and opens a
 * paging gallery at the given index. mAllItemList holds every loaded item, and mItemList is the
 * list the adapters share; it is refilled from mAllItemList by copy or chooseChecked. Fragment
 * callbacks drive check changes, filter switches and the final cancel or decision result, and each
 * action is logged with screen ids derived from the current fragment and filter.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

public class ActivityImageChooser extends BaseActivity
		implements
			FragmentImageChooserThumbnails.FragmentImageChooserThumbnailsListener,
			FragmentImageChooserGallery.FragmentImageChooserGallaryListener {

	private final static String FRANGENT_TAG_GALLAY = "Gallary";
	private final static String FRANGENT_TAG_THUMBNAILS = "Thumbnails";

	/**
	 * Each gallery mode maps to a gallery screen id in getScreenID, and an unlisted mode keeps the
	 * default 55.
	 */
	public final static int ACTIVITY_IMAGE_CHOOSER_PARAMETER_GALLARY_MODE_NONE = 0;
	public final static int ACTIVITY_IMAGE_CHOOSER_PARAMETER_GALLARY_MODE_TIMELINE_AR = 1;
	public final static int ACTIVITY_IMAGE_CHOOSER_PARAMETER_GALLARY_MODE_TIMELINE_PHOTO = 2;
	public final static int ACTIVITY_IMAGE_CHOOSER_PARAMETER_GALLARY_MODE_MAP_AR = 3;
	public final static int ACTIVITY_IMAGE_CHOOSER_PARAMETER_GALLARY_MODE_MAP_PHOTO = 4;

	public final static String ACTIVITY_IMAGE_CHOOSER_PARAMETER_IMAGE_MEDIA_ID_LIST = "ImageChooserParameterImageMediaIdList";
	public final static String ACTIVITY_IMAGE_CHOOSER_PARAMETER_IMAGE_MEDIA_INDEX = "ImageChooserParameterImageMediaIndex";
	public final static String ACTIVITY_IMAGE_CHOOSER_PARAMETER_GALLARY_MODE = "ImageChooserOarameterGallayMode";
	public final static String ACTIVITY_IMAGE_CHOOSER_PARAMETER_TIMELINE_TIMESTAMP = "ImageChooserParameterTimelineTimestamp";
	public final static String ACTIVITY_IMAGE_CHOOSER_RESULT_IMAGE_MEDIA_ID_LIST = "ImageChooserResultImageMediaIdList";

	public final static int ACTIVITY_IMAGE_CHOOSER_REQUEST_CODE = 1201;

	/**
	 * Thumbnail fragment. It is set on a fresh start in grid mode or looked up after recreation,
	 * and it is used to enable or disable the decision button.
	 */
	private FragmentImageChooserThumbnails mFlagment;
	/**
	 * Accumulates every loaded image, with no duplicate ids.
	 */
	private CheckedImageAddayList mAllItemList;
	/**
	 * The list both adapters display. It is always refilled in place rather than reassigned, so
	 * the adapter references stay valid.
	 */
	private CheckedImageAddayList mItemList;
	private CheckedImageArrayAdapter mAdapter;
	private boolean mIsRadioButtonAll = true; // 全選択が有効か

	/**
	 * A non-null id list switches the activity to gallery mode. Because getStringExtra returns
	 * null for an absent extra, mTimeStamp can end up null despite its empty initial value.
	 */
	private String mImageViewerIdList = null;
	private int mImageViewerIndex = 0;
	private int mGallaryMode = 0;
	private String mTimeStamp = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_chooser);

		Intent intent = getIntent();

		mImageViewerIdList = intent
				.getStringExtra(ACTIVITY_IMAGE_CHOOSER_PARAMETER_IMAGE_MEDIA_ID_LIST);
		mImageViewerIndex = intent.getIntExtra(
				ACTIVITY_IMAGE_CHOOSER_PARAMETER_IMAGE_MEDIA_INDEX, 0);

		mGallaryMode = intent.getIntExtra(
				ACTIVITY_IMAGE_CHOOSER_PARAMETER_GALLARY_MODE, 0);
		mTimeStamp = intent
				.getStringExtra(ACTIVITY_IMAGE_CHOOSER_PARAMETER_TIMELINE_TIMESTAMP);

		// The thumbnail fragment is only added on a fresh start with no id list. On recreation the
		// fragment manager restores it and mFlagment is looked up by tag. In id-list mode the
		// gallery from onStart is shown instead, so mFlagment stays null.
		if (savedInstanceState == null && mImageViewerIdList == null) {
			mFlagment = new FragmentImageChooserThumbnails();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.ImageChooserFragmentContainer, mFlagment, FRANGENT_TAG_THUMBNAILS)
					.commit();
		} else if (savedInstanceState != null) {
			mFlagment = (FragmentImageChooserThumbnails) getSupportFragmentManager()
					.findFragmentByTag(FRANGENT_TAG_THUMBNAILS);
		}

		mAllItemList = new CheckedImageAddayList();
		mItemList = new CheckedImageAddayList();
		// The adapter is bound to mItemList once. Later filter changes mutate that same list and
		// then call notifyDataSetChanged.
		mAdapter = new CheckedImageArrayAdapter(getApplicationContext(),
				mItemList);
		mAdapter.setThumbnailClickListener(new CheckedImageArrayAdapter.ThumbnailClickListener() {

			@Override
			public void onThumbnailClick(int index) {
				addFragmentToStack(index);
			}

			@Override
			public void onCheckChanged(boolean mCheckChengedCallBack,
					boolean isChecked) {
				thumnailCheckChenged(mCheckChengedCallBack, isChecked);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This runs on every onStart, not only the first one. The gallery fragment is added only
		// when none exists under the tag, and build() runs again, which isIncluded
		// keeps from duplicating items.
		if (mImageViewerIdList != null) {
			build(mImageViewerIdList);

			CheckedImagePagerAdapter gallaryAdapter = new CheckedImagePagerAdapter(
					this, getLayoutInflater(), mItemList, mTimeStamp);

			FragmentImageChooserGallery newFragment = new FragmentImageChooserGallery(
					gallaryAdapter, mImageViewerIndex, false, true);
			if (getSupportFragmentManager().findFragmentByTag(FRANGENT_TAG_GALLAY) == null) {
				getSupportFragmentManager().beginTransaction()
						.add(R.id.ImageChooserFragmentContainer, newFragment, FRANGENT_TAG_GALLAY)
						.commit();
			}
		}
	}

	/**
	 * Enables the decision button when at least one item is checked. A change is logged only when
	 * the callback flag is true and the item was unchecked, and the action id depends on the
	 * current filter.
	 */
	protected void thumnailCheckChenged(boolean mCheckChengedCallBack,
			boolean isChecked) {
		List<CheckedImage> items = mAdapter.getCheckedItem();
		if (items.size() != 0) {
			mFlagment.setButtonDecisionEnabled(true);
		} else {
			mFlagment.setButtonDecisionEnabled(false);
		}

		if (mCheckChengedCallBack == true) {
			if (isChecked == false)// チェックアウト
			{
				if (mIsRadioButtonAll)// 全選択 からのチェックアウト
				{
					AppLogger.getInstance(this).log(getFunctionID(),
							getScreenID(), 116, 1, getDataType(),
							getScreenID(), null, null);
				} else// 選択 からのチェックアウト
				{
					AppLogger.getInstance(this).log(getFunctionID(),
							getScreenID(), 177, 1, getDataType(),
							getScreenID(), null, null);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mImageViewerIdList == null) {
			getThumbnails();
		}
	}

	/**
	 * ArrayList of images with an id lookup and helpers that overwrite a destination list.
	 * isIncluded is a linear scan, so each dedupe check in build and getThumbnails costs time
	 * proportional to the list length.
	 */
	public class CheckedImageAddayList extends ArrayList<CheckedImage> {
		private static final long serialVersionUID = 3953422117717232008L;

		public boolean isIncluded(long id) {
			boolean result = false;
			for (CheckedImage item : this) {
				if (item.getBitmapId() == id) {
					result = true;
					break;
				}
			}
			return result;
		}

		/**
		 * Clears dist and adds the same item references, so both lists share CheckedImage objects
		 * and a check made through one list shows in the other.
		 */
		public CheckedImageAddayList copy(CheckedImageAddayList dist) {
			dist.clear();
			for (CheckedImage item : this) {
				dist.add(item);
			}
			return dist;
		}

		/**
		 * Keeps only items whose check flag is set, in source order, again sharing the same
		 * objects.
		 */
		public CheckedImageAddayList chooseChecked(CheckedImageAddayList dist) {
			dist.clear();
			for (CheckedImage item : this) {
				if (item.getChecked()) {
					dist.add(item);
				}
			}
			return dist;
		}
	}

	/**
	 * Parses comma-separated media ids, skipping ids already held. For example, "12,40,12" adds 12
	 * and 40 once each, then mirrors the full list into mItemList. A blank or non-numeric entry
	 * makes Long.valueOf throw NumberFormatException.
	 */
	public void build(String list) {
		String[] itemlist = list.split(",");
		for (int i = 0; i < itemlist.length; i++) {
			long id = Long.valueOf(itemlist[i]);
			if (!mAllItemList.isIncluded(id)) {
				CheckedImage item = new CheckedImage(this, id);
				mAllItemList.add(item);
			}
		}
		mAllItemList.copy(mItemList);
	}

	/**
	 * Queries the external and then the internal image store for JPEG rows. A row is added only if
	 * its micro thumbnail loads and its id is not already held; ids are compared regardless of
	 * which store they came from. The list is then sorted by date taken and mItemList is refilled
	 * according to the filter. Items are only ever appended, so rerunning this on each resume
	 * keeps existing check states and picks up new images.
	 */
	private void getThumbnails() {
		// SDカードから読み込む
		String work = "mime_type=?";
		String[] work2 = new String[]{"image/jpeg"};
		Uri uriSD = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Cursor cursorSD = getContentResolver().query(uriSD, null,
				work, work2, null);
		// The cursor is positioned at the first row, the loop runs getCount times and moveToNext
		// comes last in each pass, so an empty cursor skips the body.
		cursorSD.moveToFirst();

		for (int i = 0; i < cursorSD.getCount(); i++) {
			long id = cursorSD.getLong(cursorSD
					.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
			long take = cursorSD.getLong(cursorSD
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));

			Uri uri = ContentUris
					.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

			int orientation = cursorSD.getInt(cursorSD
					.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));

			// The bitmap serves only as an existence check; rows whose micro thumbnail cannot be
			// obtained are left out.
			Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
					getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND,
					null);
			if (bitmap != null && !mAllItemList.isIncluded(id)) {
				CheckedImage item = new CheckedImage(false, id, take, uri,
						orientation);
				mAllItemList.add(item);
			}
			cursorSD.moveToNext();
		}
		cursorSD.close();

		// 内蔵メモリから読み込む
		Uri uriInternal = MediaStore.Images.Media.INTERNAL_CONTENT_URI;

		Cursor cursor = getContentResolver().query(uriInternal, null,
				work, work2, null);
		cursor.moveToFirst();

		for (int i = 0; i < cursor.getCount(); i++) {
			long id = cursor.getLong(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
			long take = cursor.getLong(cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));

			Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.INTERNAL_CONTENT_URI, id);

			int orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
			Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			if (bitmap != null && !mAllItemList.isIncluded(id)) {
				CheckedImage item = new CheckedImage(false, id, take, uri, orientation);
				mAllItemList.add(item);
			}
			cursor.moveToNext();
		}
		cursor.close();

		// Sorting runs after both stores are merged, so the order does not depend on which store
		// an image came from.
		Collections.sort(mAllItemList, new CheckedImage.CheckedImageDateTakeComparator());

		// Reapplies the current filter so the displayed list reflects any newly added images.
		if (mIsRadioButtonAll) {
			mAllItemList.copy(mItemList);
		} else {
			mAllItemList.chooseChecked(mItemList);
		}
		mAdapter.notifyDataSetChanged();
	}

	public CheckedImageArrayAdapter getAdapter() {
		return mAdapter;
	}

	/**
	 * Opens the gallery at the tapped index over the current mItemList. replace with
	 * addToBackStack swaps out the grid and lets Back restore it. previousScreenID is captured
	 * before the transaction, so the last log records the grid screen as the origin even once the
	 * gallery tag can be found.
	 */
	public void addFragmentToStack(int index) {
		if (mIsRadioButtonAll) // 全選択
		{
			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(),
					115, 1, getDataType(), getScreenID(), null, null);
		} else {
			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(),
					121, 1, getDataType(), getScreenID(), null, null);
		}
		AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 2, 2,
				getDataType(), getScreenID(), null, null);

		CheckedImagePagerAdapter gallaryAdapter = new CheckedImagePagerAdapter(
				this, getLayoutInflater(), mItemList, mTimeStamp);

		FragmentImageChooserGallery newFragment = new FragmentImageChooserGallery(
				gallaryAdapter, index);

		FragmentManager fm = getSupportFragmentManager();
		int previousScreenID = getScreenID();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.ImageChooserFragmentContainer, newFragment, FRANGENT_TAG_GALLAY);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.addToBackStack(null);
		ft.commit();

		AppLogger.getInstance(this).log(getFunctionID(), 55, 1, 2, getDataType(), previousScreenID, null, null);
	}

	@Override
	public void onClickImageChooserThumbnailsButtonCancel() {
		if (mIsRadioButtonAll) {
			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(),
					110, 1, getDataType(), getScreenID(), null, null);
		} else {
			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(),
					174, 1, getDataType(), getScreenID(), null, null);
		}

		// Cancel always returns RESULT_CANCELED with an empty id string under the result key.
		String result = "";
		Intent data = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(ACTIVITY_IMAGE_CHOOSER_RESULT_IMAGE_MEDIA_ID_LIST,
				result);
		data.putExtras(bundle);
		setResult(RESULT_CANCELED, data);
		finish();
	}

	@Override
	public void onClickImageChooserThumbnailsButtonDecision() {
		if (mIsRadioButtonAll) {
			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(),
					111, 1, getDataType(), getScreenID(), null, null);
		} else {
			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(),
					175, 1, getDataType(), getScreenID(), null, null);
		}

		// Joins the ids of checked items in display order. For example, checked ids 5 and 9 give
		// "5,9". With none checked the result is the empty string, yet RESULT_OK is still
		// returned.
		String result = "";
		for (CheckedImage image : mItemList) {
			if (image.getChecked()) {
				if (result.length() == 0) {
					result += image.getBitmapId();
				} else {
					result += "," + image.getBitmapId();
				}
			}
		}

		Intent data = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(ACTIVITY_IMAGE_CHOOSER_RESULT_IMAGE_MEDIA_ID_LIST,
				result);
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onChangeImageChooserThumbnailsRadioButtonAll() {
		// Shows every item. The flag is flipped and the switch logged only when leaving the
		// checked-only filter, so selecting All again logs nothing.
		mAllItemList.copy(mItemList);
		mAdapter.notifyDataSetChanged();

		if (!mIsRadioButtonAll) {
			// Read before the flag flips, because getScreenID returns 54 or 56 depending on it.
			int previousScreenID = getScreenID();

			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(),
					113, 1, getDataType(), getScreenID(), null, null);
			mIsRadioButtonAll = true;
			AppLogger.getInstance(this).log(getFunctionID(), previousScreenID,
					2, 2, getDataType(), previousScreenID, getScreenIDForGalary(), null);
			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1, 2,
					getDataType(), getScreenIDForGalary(), null, null);
		}
	}

	@Override
	public void onChangeImageChooserThumbnailsRadioButtonSelected() {
		// Shows only checked items, and logs and flips the flag only when leaving the All filter.
		// previousScreenID is read before the flip for the same reason.
		mAllItemList.chooseChecked(mItemList);
		mAdapter.notifyDataSetChanged();

		if (mIsRadioButtonAll) {
			int previousScreenID = getScreenID();

			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 114, 1, getDataType(), getScreenID(), null, null);
			mIsRadioButtonAll = false;
			AppLogger.getInstance(this).log(getFunctionID(), previousScreenID, 2, 2, getDataType(), previousScreenID, getScreenIDForGalary(), null);
			AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), 1, 2, getDataType(), getScreenIDForGalary(), null, null);
		}
	}

	@Override
	public void onClickImageChooserGallaryCheckChenge(boolean isChecked) {
		// Gallery check toggles update the decision button the same way the grid does. Action 118
		// is logged when an item is checked and 119 otherwise.
		List<CheckedImage> items = mAdapter.getCheckedItem();
		if (items.size() != 0) {
			mFlagment.setButtonDecisionEnabled(true);
		} else {
			mFlagment.setButtonDecisionEnabled(false);
		}
		
		int actionId;
		if(isChecked){
			actionId = 118;
		}else{
			actionId = 119;
		}
		AppLogger.getInstance(this).log(getFunctionID(), getScreenID(), actionId, 1, getDataType(), getScreenID(), null, null);
	}

	@Override
	public int getActionIDForBackButtonPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// The back action id differs only when the gallery fragment is present and a non-zero
		// gallery mode was supplied.
		if (fm.findFragmentByTag(FRANGENT_TAG_GALLAY) != null && mGallaryMode != 0) {
			return 165;// B詳細画面から戻り遷移
		} else {
			return 18;
		}
	}

	@Override
	public int getFunctionID() {
		return 4;
	}

	@Override
	public int getScreenID() {

		// The screen id depends on whether a gallery fragment exists under its tag. If so,
		// mGallaryMode decides it; for example, mode 2 gives 71. Otherwise the filter gives 54 for
		// all or 56 for checked-only.
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag(FRANGENT_TAG_GALLAY) != null) {// Fragmentが積まれている場合、
			int galaryScreenID = 55;
			switch (mGallaryMode) {
				case ACTIVITY_IMAGE_CHOOSER_PARAMETER_GALLARY_MODE_NONE :
					galaryScreenID = 55;
					break;
				case ACTIVITY_IMAGE_CHOOSER_PARAMETER_GALLARY_MODE_TIMELINE_AR :
					galaryScreenID = 74;
					break;
				case ACTIVITY_IMAGE_CHOOSER_PARAMETER_GALLARY_MODE_TIMELINE_PHOTO :
					galaryScreenID = 71;
					break;
				case ACTIVITY_IMAGE_CHOOSER_PARAMETER_GALLARY_MODE_MAP_AR :
					galaryScreenID = 70;
					break;
				case ACTIVITY_IMAGE_CHOOSER_PARAMETER_GALLARY_MODE_MAP_PHOTO :
					galaryScreenID = 67;
					break;
			}

			return galaryScreenID;
		} else {
			if (mIsRadioButtonAll) {
				return 54;
			} else {
				return 56;
			}
		}
	}

	/**
	 * The grid screen id from the filter alone, ignoring any gallery fragment. It is passed as an
	 * extra value in the filter-switch logs.
	 */
	public int getScreenIDForGalary() {

		if (mIsRadioButtonAll) {
			return 54;
		} else {
			return 56;
		}
	}

	@Override
	public int getDataType() {
		return 2;
	}
}
