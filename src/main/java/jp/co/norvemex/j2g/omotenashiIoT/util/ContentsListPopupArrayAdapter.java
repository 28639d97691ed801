/*
 * Adapts a list of ContentsListPopupData into one-line popup rows. Each row shows the item's name,
 * with a plural count suffix when counts are on, and a check mark when the item matches the
 * selected name or id. The setters only store flags, so they affect rows bound after the call. The
 * minimum text size starts at -1 and goes back to -1 on every clear, so a caller must set it again
 * after refilling.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.ContentsListPopupData;

public class ContentsListPopupArrayAdapter extends ArrayAdapter<ContentsListPopupData> {

	/**
	 * Caches the two child views of an inflated row, so a recycled row is bound without calling
	 * findViewById again.
	 */
	class ViewHolder {
		FontFitTextView txtName;
		ImageView checkImage;
	}

	private LayoutInflater mInflater;
	private Context mContext;
	private boolean mCountVisible = false;
	private int mMinTextSize;
	/**
	 * Defaults to true, so check marks are laid out unless setShowCheck(false) is called.
	 */
	private boolean mIsSnowCheck = true;
	private String mSelectedItemId;
	private String mSelectedItemName;
	
	/** デフォルトテキストサイズ */
	private static int DEFAULT_TEXT_SIZE = 12;
	
	
	public ContentsListPopupArrayAdapter(Context context, List<ContentsListPopupData> objects) {
		super(context, 0, objects);
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContext = context;
		// -1 is the value passed on to setMinTextSizeDp until setMinTextSize is called.
		mMinTextSize = -1;
	}

	
	@Override
	public void clear() {
		super.clear();
		// Resets the minimum size along with the items, so an earlier setMinTextSize does not
		// carry over to the next contents.
		mMinTextSize = -1;
	}

	/**
	 * カウント表示メソッド
	 * @param countVisible true：表示/ false：非表示
	 */
	public void setCountVisible(boolean countVisible) {
		mCountVisible = countVisible;
	}

	/**
	 * 選択項目IDセットメソッド
	 * @param selectedItemId id
	 */
	public void setSelectedItemId(String selectedItemId) {
		mSelectedItemId = selectedItemId;
	}

	/**
	 * 選択項目名セットメソッド
	 * @param selectedItemName name
	 */
	public void setSelectedItemName(String selectedItemName) {
		mSelectedItemName = selectedItemName;
	}
	
	/**
	 * チェックマークの表示/非表示をセットするメソッド
	 * @param show true:チェックマーク表示 false:チェックマーク非表示
	 */
	public void setShowCheck(boolean show)
	{
		mIsSnowCheck=show;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_contentslist_popup_list_cell, null);
			holder.txtName = (FontFitTextView)convertView.findViewById(R.id.contentsListPopupItemTextName);
			holder.txtName.setEllipsize(TextUtils.TruncateAt.END);
			holder.txtName.setHorizontallyScrolling(true);
			holder.txtName.setLines(1);
			ViewScaleUtil.getInstance(mContext).alignViewRecursive(holder.txtName);
			
			holder.checkImage = (ImageView)convertView.findViewById(R.id.contentsListPopupItemCheckMark);
			// Visibility is computed per position when the row is created, and again on reuse,
			// because a recycled row may have shown another item.
			holder.checkImage.setVisibility(getCheckImageVisibility(position));
			ViewScaleUtil.getInstance(mContext).alignViewRecursive(holder.checkImage);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
			holder.checkImage.setVisibility(getCheckImageVisibility(position));
			convertView.setTag(holder);
		}

		ContentsListPopupData data = getItem(position);
		String name;
		// A count of -1 means no count, so only the name is shown; e.g. count 3 appends the plural
		// string chosen for 3 and formatted with 3.
		if (mCountVisible && data.count != -1) {
			name = data.name + mContext.getResources().getQuantityString(R.plurals.contents_category_units_of_count, data.count, data.count);
		} else {
			name = data.name;
		}
		// Resets the size to 12 dip on each bind, so a recycled row does not keep the size it had
		// for its earlier text.
		holder.txtName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TEXT_SIZE);
		// Passes -1 unless setMinTextSize was called since construction or the last clear.
		holder.txtName.setMinTextSizeDp(mContext, mMinTextSize);
		holder.txtName.setText(name);
		ViewScaleUtil.getInstance(mContext).changeFontSize(holder.txtName);
		holder.txtName.requestLayout();

		return convertView;
	}
	
	/**
	 * チェックマークの表示非表示を決めるメソッド
	 * @param position 行数
	 * @return View.VISIBLE or View.INVISIBLE or View.GONE
	 */
	private int getCheckImageVisibility(int position)
	{
		// GONE takes no space when check marks are off. INVISIBLE keeps the mark's space, so
		// unselected names line up with the selected one.
		int ret = View.GONE;
		if(mIsSnowCheck)
		{
			// A name match is tried first. The id is compared only when it is non-null and
			// non-empty, so an empty id never marks a row.
			if (mSelectedItemName != null && mSelectedItemName.equals(getItem(position).name)) {
				ret = View.VISIBLE;
			} else if (mSelectedItemId != null && !mSelectedItemId.equals("") && mSelectedItemId.equals(getItem(position).itemid)) {
				ret = View.VISIBLE;
			} else {
				ret = View.INVISIBLE;
			}
		}
		return ret;
	}
	
	/**
	 * テキストの最小サイズを指定します.
	 * テキストが、テキストボックスサイズに合わせて自動的に縮小される際の最小サイズを設定します.
	 * 
	 * @param minTextSize 最小サイズ(DIP)
	 */
	public void setMinTextSize(int minTextSize) {
		mMinTextSize = minTextSize;
	}
	
}
