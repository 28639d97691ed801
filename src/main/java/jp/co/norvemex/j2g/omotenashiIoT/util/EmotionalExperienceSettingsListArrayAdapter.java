/*
 * Supplies the rows of a ListView from EmotionalExperienceSettingsListData items, picking one of
 * four row layouts by each item's kind: year, month, date or today, as the case comments say. Only
 * date and today rows can be tapped, and they carry a check mark and a delete button. The list
 * mode decides which of those two is visible, and rows pick up a mode change only when getView
 * runs for them again. A delete tap walks up from the button to the row view, reads the Calendar
 * stored in its ViewHolder and passes it to the ClickHandler given at construction.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.data.EmotionalExperienceSettingsListData;

public class EmotionalExperienceSettingsListArrayAdapter extends ArrayAdapter<EmotionalExperienceSettingsListData> {

	// リスト表示モード 通常タップ
	public static final int LISTMODE_SELECT = 0;
	// リスト表示モード 編集
	public static final int LISTMODE_EDITABLE = 1;

	// 親Activityから伝播されたイベントを受け取るためのクラス。
	public static abstract class ClickHandler {
		public abstract void onClickDeleteButton(Calendar calendar);
	}

	/**
	 * Called without a null check, so it must be set whenever a delete button can be tapped.
	 */
	ClickHandler mClickHandler;

	LayoutInflater mInflater;

	// 削除「X」ボタンの表示モード
	int mListMode;

	/**
	 * Stored as each row's tag; kind records which layout the row was inflated from so recycling
	 * can tell whether the row fits, and calendar is the date reported on delete.
	 */
	class ViewHolder {
		int kind;
		Calendar calendar;
		TextView txtDate;
		ImageButton btnDelete;
		ImageView imgChecked;
	}

	/**
	 * コンストラクタ。
	 * @param context 親Activityのこと。
	 */
	public EmotionalExperienceSettingsListArrayAdapter(
            Context context,
            List<EmotionalExperienceSettingsListData> objects,
            ClickHandler clickHandler) {

		// Resource id 0 is passed because getView inflates its own layout per kind rather than
		// using ArrayAdapter's default row.
		super(context, 0, objects);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 親Activityから継承されたイベントリスナをセットする。
		mClickHandler = clickHandler;
		// デフォルト値 タップ有効
		mListMode = LISTMODE_SELECT;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		EmotionalExperienceSettingsListData itemData = getItem(position);
		ViewHolder holder;

		//ViewGroupのViewが生成済みかとsectionに変化があるかを確認。
		int sectionNo = -1;
		if(convertView != null){
			sectionNo = ((ViewHolder)convertView.getTag()).kind;
		}

		// A recycled view is reused only when its holder kind equals the item's; with no recycled
		// view, sectionNo stays -1 and a fresh row is inflated. For example, a month row (kind 1)
		// offered for a date item (kind 2) is not reused.
		if(itemData.kind != sectionNo){

			holder = new ViewHolder();

			//行数やセル内容が異なれば生成
            switch(itemData.kind){
            case 0 : {
            	// 年
            	convertView = mInflater.inflate(R.layout.item_emotional_experience_settings_list_year_cell, null);
            	//アスペクト比整形
        		ViewScaleUtil.getInstance(getContext()).alignViewRecursive((ViewGroup) convertView);
            	break;
            }
            case 1 : {
            	// 月
            	convertView = mInflater.inflate(R.layout.item_emotional_experience_settings_list_month_cell, null);
            	//アスペクト比整形
        		ViewScaleUtil.getInstance(getContext()).alignViewRecursive((ViewGroup) convertView);
            	break;
            }
            case 2 : {
            	// 日付
            	convertView = mInflater.inflate(R.layout.item_emotional_experience_settings_list_date_cell, null);
            	//アスペクト比整形
                ViewScaleUtil.getInstance(getContext()).alignViewRecursive((ViewGroup) convertView);
                break;
            }
            case 3 : {
            	// 当日
            	convertView = mInflater.inflate(R.layout.item_emotional_experience_settings_list_today_cell, null);
            	//アスペクト比整形
        		ViewScaleUtil.getInstance(getContext()).alignViewRecursive((ViewGroup) convertView);
            	break;
            }
            }

            holder.txtDate = (TextView)convertView.findViewById(R.id.emotional_list_date);
            holder.btnDelete = (ImageButton)convertView.findViewById(R.id.emotional_list_delbtn);
            // Only date and today rows get a delete listener and a check image; year and month
            // rows leave imgChecked unset, and the visibility code below never touches it because
            // it runs only for kinds 2 and 3.
            if (itemData.kind == 2 || itemData.kind == 3) {
            	holder.btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EmotionalExperienceSettingsListArrayAdapter.this.onClickEventDeleteButton(v);
					}
				});
            	holder.imgChecked = (ImageView)convertView.findViewById(R.id.emotional_list_checked);
            }

            convertView.setTag(holder);

		} else {
			//既存のViewを取得
			holder = (ViewHolder) convertView.getTag();
		}

		//各種パラメーターを設定
		holder.txtDate.setText(itemData.emotionalDate.replace("-", "/"));

		// XXX:HACK:このViewに保持しているデータをここで更新する
		holder.kind = itemData.kind;
		// Refreshed on every bind, reused rows included, so a delete reports this item's date
		// rather than the one the row was first built for; the clone keeps later changes to the
		// item's Calendar out of the holder.
		holder.calendar = (Calendar) itemData.calendar.clone();

		// 当日と日付の要素の表示 ListMode
		if (holder.kind == 2 ||
			holder.kind == 3) {
			if (mListMode == LISTMODE_SELECT) {
				// The check mark mirrors the ListView's own checked state for this position, so
				// the adapter keeps no selection of its own.
				ListView listview = (ListView)parent;
				if (listview.isItemChecked(position)) {
					holder.imgChecked.setVisibility(View.VISIBLE);
				} else {
					holder.imgChecked.setVisibility(View.INVISIBLE);
				}
				holder.btnDelete.setVisibility(View.GONE);
			} else {
				holder.imgChecked.setVisibility(View.GONE);
				holder.btnDelete.setVisibility(View.VISIBLE);

			}
		}

		return convertView;
	}

	/**
	 * 項目がアイテムをクリックできるかどうかを返す。
	 *
	 * @param position 対象のアイテムの位置 position of the item to check.
	 * @return trueクリックできる
	 */
	@Override
	public boolean isEnabled(int position) {

		EmotionalExperienceSettingsListData item = getItem(position);
		// Year and month rows act as headers and cannot be tapped.
		final boolean enable = item.kind == 2 ||
				   			   item.kind == 3;
		return enable;
	}


	/**
	 * リストモードを変更する。（Xボタンを出すか、タップ可能にするかの変更時に呼び出す。）
	 * @param mode {@link: LISTMODE_SELECT} {@link: LISTMODE_EDITABLE}
	 */
	public void setMode(int mode) {
		mListMode = mode;
    }

	public int getMode(){
		return mListMode;
	}

	public void onClickEventDeleteButton(View v) {

		// Assumes the delete button sits exactly two levels below the row root that carries the
		// ViewHolder tag; a layout that nests the button differently breaks this lookup.
		View convertView = (View)v.getParent().getParent();
		ViewHolder holder = (ViewHolder) convertView.getTag();
		mClickHandler.onClickDeleteButton(holder.calendar);
	}
}
