/*
 * Adapter that binds a list of CheckedImage items to grid cells, each a thumbnail with a check
 * box. The box's state is read from the item and written back to it. Thumbnail taps and check
 * changes go to one ThumbnailClickListener, and getCheckedItem collects the items now checked.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;

/**
 * Grid adapter of the image chooser: one thumbnail with a check box per item of the given list.
 */
public class CheckedImageArrayAdapter extends ArrayAdapter<CheckedImage> {

    public interface ThumbnailClickListener {
        void onThumbnailClick(int index);

        /**
         * This adapter always passes true as the first argument.
         */
        void onCheckChanged(boolean mCheckChengedCallBack, boolean isChecked);
    }

    private LayoutInflater mInflater;
    /**
     * Both click handlers call it without a null check, so it must be set before the grid can be
     * tapped.
     */
    private ThumbnailClickListener mThumbnailClickListener;

    public CheckedImageArrayAdapter(Context context, List<CheckedImage> items) {
        super(context, R.layout.thumbnail_grid_item, items);
        mInflater = LayoutInflater.from(context);
    }

    public void setThumbnailClickListener(ThumbnailClickListener listener) {
        mThumbnailClickListener = listener;
    }

    /**
     * Returns the checked items in adapter order, or an empty list when none is checked.
     */
    public List<CheckedImage> getCheckedItem() {
        List<CheckedImage> checkedItems = new ArrayList<CheckedImage>();
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getChecked()) {
                checkedItems.add(getItem(i));
            }
        }
        return checkedItems;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is; only its image, listeners and check state are bound
        // again below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.thumbnail_grid_item, parent, false);
        }
        final CheckedImage item = getItem(position);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
        imageView.setImageBitmap(item.getThumbnailBitmap(getContext()));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time, so a recycled cell reports the index of the
                // item it now shows.
                mThumbnailClickListener.onThumbnailClick(position);
            }
        });

        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
        // The old listener is removed first, so setting the recycled box to this item's state does
        // not write into the previously bound item or notify the listener.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(item.getChecked());
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The check state lives in the item, so it survives scrolling and view recycling.
                item.setChecked(isChecked);
                mThumbnailClickListener.onCheckChanged(true, isChecked);
            }
        });
        return convertView;
    }
}
