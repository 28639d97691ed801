/*
 * Adapts GoogleDirectionsOption entries into route-history rows that show an origin title and a
 * destination title. TextViewUtil sizes the text to fit the width given by setViewTitleWidth. The
 * size stays between the title size and the minimum size from dimension resources. The adapter
 * also keeps a visible range and a scroll state, and when a pending flag is set it refreshes the
 * list once scrolling returns to idle.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;

public class ContentsRouteHistoryListAdapter extends ArrayAdapter<GoogleDirectionsOption> {
	protected AppEnvironment mEnv = null;
	protected LayoutInflater mInflater;
	protected int mViewTitleWidth;
	protected Context mContext;

	public ContentsRouteHistoryListAdapter(Context context, AppEnvironment env, List<GoogleDirectionsOption> objects) {
		super(context, 0, objects);
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEnv = env;
		// Rows bound before setViewTitleWidth is called are sized for a width of 0.
		mViewTitleWidth = 0;
		mContext = context;
	}

	/**
	 * Only txtOrigin and txtDest are filled in when a row is inflated.
	 */
	class ViewHolder {
		TextView txtOriginTitle;
		TextView txtOrigin;
		TextView txtDestTitel;
		TextView txtDest;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_contents_route_history_cell, null);
			holder.txtOrigin = (TextView)convertView.findViewById(R.id.contentsRouteHistoryOrigin);
			holder.txtDest = (TextView)convertView.findViewById(R.id.contentsRouteHistoryDestination);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		GoogleDirectionsOption data = getItem(position);
		// getDimension returns pixels, so both sizes are passed in pixels. The same width and size
		// limits apply to the origin and the destination.
		TextViewUtil.setTextToTextViewWithResize(holder.txtOrigin, data.getOriginTitle(), mViewTitleWidth, mContext.getResources().getDimension(R.dimen.contents_map_title_text_size), mContext.getResources().getDimension(R.dimen.contents_text_min_size));
		TextViewUtil.setTextToTextViewWithResize(holder.txtDest, data.getDestinationTitle(), mViewTitleWidth, mContext.getResources().getDimension(R.dimen.contents_map_title_text_size), mContext.getResources().getDimension(R.dimen.contents_text_min_size));

		return convertView;
	}

	public void setViewTitleWidth(int width) {
		mViewTitleWidth = width;
		LogEx.d("setViewTitleWidth:" + width);
	}

	int mVisibleTopPosition;
	int mVisibleBottomPosition;


	public void setPosition(int visibleTopPosition, int visibleItemCount) {
		mVisibleTopPosition = visibleTopPosition;
		// The end is top plus count; e.g. top 3 and count 5 give 8.
		mVisibleBottomPosition = visibleTopPosition + visibleItemCount;
	}

	int mScrollState;
	boolean isNeedNotifyDataChanged;

	public void setScrollState(int scrollState) {
		// A flag still set while the list was idle is cleared, not replayed.
		if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			isNeedNotifyDataChanged = false;
		}
		// Leaving a scroll for IDLE with the flag set refreshes the list once and then clears the
		// flag.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && isNeedNotifyDataChanged) {
			notifyDataSetChanged();
			isNeedNotifyDataChanged = false;
		}
		mScrollState = scrollState;
		LogEx.d("ScrollState:" + scrollState);
	}
}
