/*
 * Shows one day's activity timeline from DatabaseUtilNewEE as a vertical list of inflated cells,
 * and lets the user add or edit memos, photos, spots, weather and AR entries through child
 * activities and start or stop recording. setupView wires every button and sets both mToday and
 * mTimeLineDate to the start of today; onResume uses those fields, so setupView must have run
 * first. Child activities report back through onActivityResult, which writes to the database
 * together with the current location. onResume, which runs after the result is delivered, or
 * timeLineRefresh then calls buildTimeLine, which rebuilds every cell from scratch. mTimeLineDate,
 * mToday, mIsMenuShowing and mBuildingTimeLine are shared by the UI callbacks and the AsyncTask
 * callbacks.
 */
package jp.co.norvemex.j2g.omotenashiIoT.new_ee;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.norvemex.j2g.omotenashiIoT.ARActivity;
import jp.co.norvemex.j2g.omotenashiIoT.ApplicationShare;
import jp.co.norvemex.j2g.omotenashiIoT.LowBatteryDialogActivity;
import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.WebViewerActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppSettingUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.CameraUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.FileUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LocationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServiceUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.StringUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TintableImageButton;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;

/**
 * The activity is the touch and click listener for timeline cell panels and the weather buttons
 * inside cells. It reads the TimeLineItem stored under the time_line_cell_tag1 tag to decide which
 * editor to open. onLongClick only closes the popup menu and consumes the event.
 */
public class ActivityTimeLine extends BaseActivity implements
			OnTouchListener,
			OnLongClickListener,
			OnClickListener {

	/**
	 * True while the popup chooser is open. Every click and touch handler in this class checks it
	 * and calls hideMenu, so tapping anywhere closes the menu.
	 */
	private boolean mIsMenuShowing = false;
	/**
	 * Set just before the culling task starts and cleared in its onPostExecute, so timeLineRefresh
	 * never starts a second task while one is still running.
	 */
	private boolean mBuildingTimeLine = false;

	/**
	 * Start of today as returned by getStartUtcOfToday. It is compared with mTimeLineDate using
	 * Calendar.equals, which checks the time zone and other calendar settings as well as the
	 * millisecond value.
	 */
	private Calendar mToday;
	/**
	 * The day currently shown. It starts as a clone of mToday and is replaced by the date returned
	 * from the history or map screen, or by mToday itself when the home button is pressed.
	 */
	private Calendar mTimeLineDate;
	private TextView mTimeLineDateText;
	private ScrollView mScrollView;
	private TopLineLinearLayout mTimeLineCommandPanel;
	/**
	 * Popup menu opened by the menu button. Its item positions are mapped to actions in showMenu.
	 */
	private PopupChooser mChooser;
	/**
	 * A plain Button whose text switches between the start and stop labels to match the recording
	 * setting.
	 */
	private Button mStartStopImageButton;
	private TintableImageButton mHomeImageButton;
	private TintableImageButton mMenuTintableImageButton;
	private TintableImageButton mCameraTintableImageButton;
	private TintableImageButton mMemoTintableImageButton;
	private TintableImageButton mSpotTintableImageButton;
	private TintableImageButton mARTintableImageButton;
	private TintableImageButton mWeatherTintableImageButton;
	/**
	 * The viewErrorDialogContainer view, shown as a busy indicator while background database work
	 * runs.
	 */
	private LinearLayout mProgressBar;

	/**
	 * A new instance is created and registered in every onResume and unregistered in onPause.
	 */
	private GPSServiceStoppedReceiver mGPSServiceStoppedReceiver;

	/**
	 * Reads the current location before any other step, so every insert made here is stamped with
	 * where the device is when the child activity returns. Only RESULT_OK results are handled.
	 * Most branches only write to the database; onResume, which Android calls after this method,
	 * rebuilds the timeline. The history and map branch also rebuilds it here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 現在の位置情報の取得
		Location location = LocationUtil.getMyLocation(this);
		// When there is no location fix, accuracy and speed stay at -1 and latitude and longitude
		// stay at 0. Accuracy and speed also stay at -1 when the fix lacks them.
		float accuracy = -1;
		float speed = -1;
		double latitude = 0;
		double longitude = 0;
		if (location != null) {
			if (location.hasAccuracy()) {
				accuracy = location.getAccuracy();
			}
			if (location.hasSpeed()) {
				speed = location.getSpeed();
			}
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		// A cancelled child activity changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			// Editing a stay cell stores the edited text as that stay's name.
			if (requestCode == ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_STAY_REQUEST_CODE) {
				Bundle extras = data.getExtras();
				String memo = extras.getString("KeyMemoEditText");
				long id = extras.getLong("KeyMemoEditModefyId");
				DatabaseUtilNewEE.updateTimeLineActivityStayName(this, id, memo);
			} else if (requestCode == ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_PLASE_REQUEST_CODE) {
				Bundle extras = data.getExtras();
				String memo = extras.getString("KeyMemoEditText");
				long id = extras.getLong("KeyMemoEditModefyId");
				DatabaseUtilNewEE.updateTimeLineSpot(this, id, memo);
			} else if (requestCode == ActivityImageChooser.ACTIVITY_IMAGE_CHOOSER_REQUEST_CODE) {
				Bundle extras = data.getExtras();
				String ImageArray = extras
						.getString("ImageChooserResultImageMediaIdList");

				// An empty list means no image was picked, so no photo row is inserted.
				if (ImageArray.length() != 0) {
					DatabaseUtilNewEE.insertTimeLinePhoto(this, ImageArray,
							accuracy, latitude, longitude, speed);
				}
			} else if (requestCode == ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_REQUEST_CODE) {
				Bundle extras = data.getExtras();
				String memo = extras.getString("KeyMemoEditText");
				long id = extras.getLong("KeyMemoEditModefyId");
				DatabaseUtilNewEE.updateTimeLineMemo(this, id, memo);
			} else if (requestCode == ActivityMemoEdit.ACTIVITY_MEMO_EDIT_REQUEST_CODE) {
				Bundle extras = data.getExtras();
				String memo = extras.getString("KeyMemoEditText");

				// A new memo keeps the timestamp the editor returns rather than the time of
				// insertion.
				long timestamp = extras
						.getLong("KeyMemoEditTimeStamp");

				DatabaseUtilNewEE.insertTimeLineMemo(this, timestamp, memo,
						accuracy, latitude, longitude, speed);
			} else if (requestCode == ActivitySpotSelector.ACTIVITY_SPOT_SELECTOR_REQUEST_CODE) {
				Bundle extras = data.getExtras();
				String spotname = extras
						.getString("ActivitySpotSelectorResultSpotName");

				DatabaseUtilNewEE.insertTimeLineSpot(this, spotname, accuracy,
						latitude, longitude, speed);
			} else if (requestCode == ActivityWetherSelect.ACTIVITY_WEATHER_SELECT_MODEFY_REQUEST_CODE) {
				Bundle extras = data.getExtras();
				int wether = extras
						.getInt("KeyWeatherSelectResultWether");
				long id = extras
						.getLong("KeyWeatherSelectWaetherModefyId");
				DatabaseUtilNewEE.updateTimeLineWether(this, id, wether);
			} else if (requestCode == ActivityWetherSelect.ACTIVITY_WEATHER_SELECT_REQUEST_CODE) {
				Bundle extras = data.getExtras();
				int wether = extras
						.getInt("KeyWeatherSelectResultWether");
				DatabaseUtilNewEE.insertTimeLineWether(this, wether, accuracy,
						latitude, longitude, speed);
			} else if (requestCode == ARActivity.AR_ACTIVITY_REQUEST_CODE) {

				Bundle extras = data.getExtras();
				String ImageId = extras
						.getString("ArActivityResultImageMediaIdList");
				DatabaseUtilNewEE.insertTimeLineAR(this, ImageId, accuracy,
						latitude, longitude, speed);

			} else if (requestCode == ActivityTimeLineHistory.ACTIVITY_TIME_LINE_HISTORY_REQUEST_CODE
					|| requestCode == ActivityTimeLineMap.ACTIVITY_TIME_LINE_MAP_REQUEST_CODE) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					Calendar c = (Calendar) extras
							.getSerializable("extraEmotionalExperienceDate");
					if (!mTimeLineDate.equals(c)) {
						mTimeLineDate = c;
						// The zone id is appended only for a foreign zone, giving a label such as
						// yyyy/mm/dd(Zone/Id) instead of plain yyyy/mm/dd.
						if (mTimeLineDate.getTimeZone().equals(
								TimeZone.getDefault())) {
							mTimeLineDateText.setText(String.format(
									"%1$tY/%1$tm/%1$td", mTimeLineDate));
						} else {
							mTimeLineDateText
									.setText(String.format("%1$tY/%1$tm/%1$td(%2$s)",
											mTimeLineDate, mTimeLineDate
													.getTimeZone().getID()));
						}
						// Only today shows the command panel and the start/stop button. Any other
						// day shows the home button instead, which returns to today.
						if (mToday.equals(mTimeLineDate)) {
							mTimeLineCommandPanel.setVisibility(View.VISIBLE);
							mStartStopImageButton.setVisibility(View.VISIBLE);
							mHomeImageButton.setVisibility(View.GONE);
						} else {
							mTimeLineCommandPanel
									.setVisibility(View.GONE);
							mStartStopImageButton.setVisibility(View.GONE);
							mHomeImageButton.setVisibility(View.VISIBLE);
						}
					}
				}

				// Rebuilt synchronously without culling, even when the date did not change.
				ArrayList<TimeLineItem> items = DatabaseUtilNewEE.getTimeLines(
						this, mTimeLineDate);
				this.buildTimeLine(items);
			}
		}
	}

	/**
	 * The scroll view and the children of the progress container are marked not scalable before
	 * the base class scales the hierarchy. The flags must be set before the super call, or they
	 * would not apply to this pass.
	 */
	@Override
	public void adjustViewScale(View view) {
		ScrollView scrollView = (ScrollView) findViewById(R.id.TimeLineScrollView);
		ViewScaleUtil.getInstance(this).setViewScalableFalse(scrollView);
		ViewGroup container = (ViewGroup) findViewById(R.id.viewErrorDialogContainer);
		ViewScaleUtil.getInstance(this).setViewChildScalableFalse(container);

		super.adjustViewScale(view);
	}

	/**
	 * Maps a koudo value to its line colour: 0 to the stay colour, 1 to walk, 2 to transport, and
	 * 3, 4 and 9 to the stop colour. Any other value returns 0, which buildTimeLine treats as no
	 * colour yet.
	 */
	private int getActivityLineColor(int koudo) {
		int color = 0;
		switch (koudo) {
		case 0:
			color = getResources().getColor(
					R.color.time_line_activity_line_color_stay);
			break;
		case 1:
			color = getResources().getColor(
					R.color.time_line_activity_line_color_walk);
			break;
		case 2:
			color = getResources().getColor(
					R.color.time_line_activity_line_color_transport);
			break;
		case 3:
		case 4:
		case 9:
			color = getResources().getColor(
					R.color.time_line_activity_line_color_stop);
			break;
		}

		return color;
	}

	/**
	 * Clears the track and rebuilds one wrapped cell per item in list order. Photo items produce
	 * one cell per image, and a time zone header is added where the zone changes.
	 * previousActivityLineColor carries the line colour from cell to cell: each panel draws the
	 * incoming segment in the previous colour and the outgoing segment in its own colour.
	 * Thumbnails are loaded synchronously on the calling thread.
	 */
	@SuppressLint({ "ClickableViewAccessibility", "UseValueOf" })
	private void buildTimeLine(ArrayList<TimeLineItem> items) {
		LinearLayout trackView = (LinearLayout) findViewById(R.id.TimeLineTrackView);
		trackView.removeAllViews();
		addTimeLineView(trackView, R.layout.timeline_cell_top_padding);

		// These variables are reused across iterations. panel is reset for each item so the common
		// tail only wires listeners on a panel created for the current item.
		View cellView = null;
		BalloonLinearLayout panel = null;
		TextView period = null;

		int previousActivityLineColor = 0;

		// Starting from the device zone means a header appears only when an item's zone differs
		// from the device zone or from the last zone shown.
		String previousTimeZone = TimeZone.getDefault().getID();

		for (TimeLineItem tlItem : items) {

			panel = null;

			// Items with koudou 4 or 9 never trigger a header, whatever their recodeType.
			if (!previousTimeZone.equals(tlItem.timezone)
					&& tlItem.koudou != 4
					&& tlItem.koudou != 9) {
				// タイムゾーンの表示
				cellView = addTimeLineView(trackView,
						R.layout.timeline_cell_timezone);
				TextView label = (TextView) cellView.findViewById(R.id.label);
				// The whole zone id is underlined, because the span runs from 0 to the string
				// length.
				Spannable t = Spannable.Factory.getInstance().newSpannable(
						tlItem.timezone);
				UnderlineSpan us = new UnderlineSpan();
				t.setSpan(us, 0, tlItem.timezone.length(), t.getSpanFlags(us));
				label.setText(t, TextView.BufferType.SPANNABLE);

				previousTimeZone = tlItem.timezone;
			}

			switch (tlItem.recodeType) {
			case 0: {
				// 移動状態の表示
				period = null;
				switch (tlItem.koudou) {
				// The stay cell is the only movement cell that gets a tag here, so it is the only
				// one onClickTimelineItem can open. The spot name falls back to name when textMain
				// is empty.
				case 0: {
					cellView = addTimeLineView(trackView,
							R.layout.timeline_cell_stay);
					period = (TextView) cellView.findViewById(R.id.period);
					period.setText(this.duration(tlItem.duration));

					TextView spotName = (TextView) cellView
							.findViewById(R.id.spot_name);
					if (tlItem.textMain.length() == 0) {
						spotName.setText(tlItem.name);
					} else {
						spotName.setText(tlItem.textMain);
					}

					panel = (BalloonLinearLayout) cellView
							.findViewById(R.id.panel);
					// The previous colour must be set before previousActivityLineColor is
					// overwritten. For example, after a walk cell, a stay panel receives the walk
					// colour as previous and the stay colour as now.
					panel.setPreviousActivityLineColor(previousActivityLineColor);
					previousActivityLineColor = this
							.getActivityLineColor(tlItem.koudou);
					panel.setTag(R.string.time_line_cell_tag1, tlItem);

					panel.setNowActivityLineColor(previousActivityLineColor);
					panel.setClickable(true);
				}
					break;

				// The walk panel carries no cell tag, so a click on it reaches onClickTimelineItem
				// with a null tag and returns at once.
				case 1: {
					cellView = addTimeLineView(trackView,
							R.layout.timeline_cell_walk);
					period = (TextView) cellView.findViewById(R.id.period);
					period.setText(this.duration(tlItem.duration));

					panel = (BalloonLinearLayout) cellView
							.findViewById(R.id.panel);
					panel.setPreviousActivityLineColor(previousActivityLineColor);
					previousActivityLineColor = this
							.getActivityLineColor(tlItem.koudou);
					panel.setNowActivityLineColor(previousActivityLineColor);
					panel.setClickable(false);
				}
					break;
				case 2: {
					cellView = addTimeLineView(trackView,
							R.layout.timeline_cell_transport);
					period = (TextView) cellView.findViewById(R.id.period);
					period.setText(this.duration(tlItem.duration));

					panel = (BalloonLinearLayout) cellView
							.findViewById(R.id.panel);
					panel.setPreviousActivityLineColor(previousActivityLineColor);
					previousActivityLineColor = this
							.getActivityLineColor(tlItem.koudou);
					panel.setNowActivityLineColor(previousActivityLineColor);
					panel.setClickable(false);
				}
					break;

				// The stop cell has no balloon and draws its outgoing line dashed, with a solid
				// incoming line.
				case 3:
					cellView = addTimeLineView(trackView,
							R.layout.timeline_cell_stop);
					period = (TextView) cellView.findViewById(R.id.period);
					period.setText(this.duration(tlItem.duration));
					panel = (BalloonLinearLayout) cellView
							.findViewById(R.id.panel);
					panel.setIsBalloon(false);
					panel.setIsPreviousDashLine(false);
					panel.setIsNowDashLine(true);
					panel.setPreviousActivityLineColor(previousActivityLineColor);
					previousActivityLineColor = this
							.getActivityLineColor(tlItem.koudou);
					panel.setNowActivityLineColor(previousActivityLineColor);
					panel.setClickable(false);

					break;
				// Start cells (koudou 4 or 9) draw a dashed incoming line and a solid outgoing
				// line. They show no period.
				case 4:
				case 9:
					cellView = addTimeLineView(trackView,
							R.layout.timeline_cell_start);
					panel = (BalloonLinearLayout) cellView
							.findViewById(R.id.panel);
					panel.setIsBalloon(false);
					panel.setIsPreviousDashLine(true);
					panel.setIsNowDashLine(false);
					panel.setPreviousActivityLineColor(previousActivityLineColor);
					previousActivityLineColor = this
							.getActivityLineColor(tlItem.koudou);
					panel.setNowActivityLineColor(previousActivityLineColor);
					panel.setClickable(false);
					break;
				}

				// isTemporry 0 selects the temporary colour. Any other value selects the permanent
				// colour.
				if (period != null) {
					if (tlItem.isTemporry == 0) {
						period.setTextColor(getResources().getColor(
								R.color.time_line_time_temporry_color));
					} else {
						period.setTextColor(getResources().getColor(
								R.color.time_line_time_permanent_color));
					}
				}
			}
				break;
			// A memo keeps the incoming line colour. Only when no colour has been set yet does it
			// fall back to the stay colour, so the line is never drawn with 0.
			case 1:
				cellView = addTimeLineView(trackView,
						R.layout.timeline_cell_memo);

				TextView memo = (TextView) cellView.findViewById(R.id.memo);
				memo.setText(tlItem.textMain);

				panel = (BalloonLinearLayout) cellView
						.findViewById(R.id.panel);
				panel.setTag(R.string.time_line_cell_tag1, tlItem);

				panel.setPreviousActivityLineColor(previousActivityLineColor);
				if (previousActivityLineColor == 0) {
					previousActivityLineColor = this
							.getActivityLineColor(0);
				}
				panel.setNowActivityLineColor(previousActivityLineColor);
				break;
			case 2:
				if (tlItem.photoArArray.length() == 0) {
					break;
				}
				// Each id gets its own cell. For example, "12,34" gives two cells tagged with
				// index 0 and index 1, so the image chooser opens at the photo that was tapped.
				String[] mediaid = tlItem.photoArArray.split(",");

				for (int i = 0; i < mediaid.length; i++) {
					cellView = addTimeLineView(trackView,
							R.layout.timeline_cell_photo_first);

					panel = (BalloonLinearLayout) cellView
							.findViewById(R.id.panel);

					panel.setPreviousActivityLineColor(previousActivityLineColor);
					if (previousActivityLineColor == 0) {
						previousActivityLineColor = this
								.getActivityLineColor(0);
					}
					panel.setNowActivityLineColor(previousActivityLineColor);
					panel.setTag(R.string.time_line_cell_tag1, tlItem);
					panel.setTag(R.string.time_line_cell_tag2, new Integer(i));
					panel.setOnTouchListener(this);
					panel.setOnClickListener(this);
					TextView time = (TextView) cellView.findViewById(R.id.time);

					if (time != null) {
						String timestamp = String.format("%1$tH:%1$tM",
								tlItem.calendar);
						time.setText(timestamp);
						if (tlItem.isTemporry == 0) {
							time.setTextColor(getResources().getColor(
									R.color.time_line_time_temporry_color));
						} else {
							time.setTextColor(getResources().getColor(
									R.color.time_line_time_permanent_color));
						}
					}

					// Only the first photo of a group shows its time. INVISIBLE rather than GONE
					// keeps the row layout aligned.
					if (i != 0) {
						time.setVisibility(View.INVISIBLE);
					}

					ImageView image = (ImageView) cellView
							.findViewById(R.id.photo_image);
					// MICRO_KIND thumbnails are scaled by screen density. For example, a 96x96
					// thumbnail at density 2.0 becomes 192x192. The source bitmap is recycled once
					// it has been copied (at density 1.0 it is the bitmap shown, and is kept).
					float scale = getResources().getDisplayMetrics().density;
					// Long.valueOf throws NumberFormatException for an id that is not a number. A
					// null thumbnail, for example when the media no longer exists, leaves the
					// layout's default image.
					Bitmap bitmap = MediaStore.Images.Thumbnails
							.getThumbnail(getContentResolver(), Long.valueOf(
									mediaid[i]).longValue(),
									MediaStore.Images.Thumbnails.MICRO_KIND,
									null);
					if (bitmap != null) {
						Bitmap scaled = Bitmap.createScaledBitmap(
								bitmap,
								(int) (bitmap.getWidth() * scale),
								(int) (bitmap.getHeight() * scale), false);
						image.setImageBitmap(scaled);
						// At density 1 the scaled bitmap is the source itself.
						if (scaled != bitmap) {
							bitmap.recycle();
						}
					}
				}
				break;
			// An AR item holds a single media id, so it always produces one cell with index 0.
			case 3:
				cellView = addTimeLineView(trackView,
						R.layout.timeline_cell_photo_first);

				panel = (BalloonLinearLayout) cellView
						.findViewById(R.id.panel);
				panel.setPreviousActivityLineColor(previousActivityLineColor);
				if (previousActivityLineColor == 0) {
					previousActivityLineColor = this
							.getActivityLineColor(0);
				}
				panel.setNowActivityLineColor(previousActivityLineColor);
				panel.setTag(R.string.time_line_cell_tag1, tlItem);
				panel.setTag(R.string.time_line_cell_tag2, new Integer(0));
				ImageView image = (ImageView) cellView
						.findViewById(R.id.photo_image);
				float scale = this.getResources().getDisplayMetrics().density;
				Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
						getContentResolver(),
						Long.valueOf(tlItem.photoArArray).longValue(),
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
				if (bitmap != null) {
					Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
							(int) (bitmap.getWidth() * scale),
							(int) (bitmap.getHeight() * scale), false);
					image.setImageBitmap(scaled);
					if (scaled != bitmap) {
						bitmap.recycle();
					}
				}
				break;
			case 4:
				// Weather numbers 1 to 6 select the sunny, overcast, rain, snow, thunder and fog
				// layouts.
				switch (tlItem.wetherNum) {
				case 1:
					cellView = addTimeLineView(trackView,
							R.layout.timeline_cell_w_sunny);
					break;
				case 2:
					cellView = addTimeLineView(trackView,
							R.layout.timeline_cell_w_overcast);
					break;
				case 3:
					cellView = addTimeLineView(trackView,
							R.layout.timeline_cell_w_rain);
					break;
				case 4:
					cellView = addTimeLineView(trackView,
							R.layout.timeline_cell_w_snow);
					break;
				case 5:
					cellView = addTimeLineView(trackView,
							R.layout.timeline_cell_w_thunder);
					break;
				case 6:
					cellView = addTimeLineView(trackView,
							R.layout.timeline_cell_w_fog);
					break;
				default:
					break;
				}

				panel = (BalloonLinearLayout) cellView
						.findViewById(R.id.panel);
				// Weather panels are not clickable. Their clicks are routed through the inner
				// weather button that is wired below.
				panel.setIsBalloon(false);
				panel.setTag(R.string.time_line_cell_tag1, tlItem);

				panel.setPreviousActivityLineColor(previousActivityLineColor);
				if (previousActivityLineColor == 0) {
					previousActivityLineColor = this
							.getActivityLineColor(0);
				}
				panel.setNowActivityLineColor(previousActivityLineColor);
				panel.setClickable(false);
				break;

			case 5:
				// 地名の表示
				cellView = addTimeLineView(trackView,
						R.layout.timeline_cell_spot);
				TextView spotName = (TextView) cellView
						.findViewById(R.id.spot_name);
				if (tlItem.textMain.length() == 0) {
					spotName.setText(tlItem.name);
				} else {
					spotName.setText(tlItem.textMain);
				}
				panel = (BalloonLinearLayout) cellView
						.findViewById(R.id.panel);
				panel.setTag(R.string.time_line_cell_tag1, tlItem);

				panel.setPreviousActivityLineColor(previousActivityLineColor);
				if (previousActivityLineColor == 0) {
					previousActivityLineColor = this
							.getActivityLineColor(0);
				}
				panel.setNowActivityLineColor(previousActivityLineColor);
				break;
			}

			// Common tail for every item: the cell is tagged and its time view is filled with
			// HH:mm from the item's calendar, for example 9:05 becomes "09:05".
			if (cellView != null) {

				cellView.setTag(tlItem);

				TextView time = (TextView) cellView.findViewById(R.id.time);
				if (time != null) {
					String timestamp = String.format("%1$tH:%1$tM",
							tlItem.calendar);
					time.setText(timestamp);

					if (tlItem.isTemporry == 0) {
						time.setTextColor(getResources().getColor(
								R.color.time_line_time_temporry_color));
					} else {
						time.setTextColor(getResources().getColor(
								R.color.time_line_time_permanent_color));
					}
				}

				// Only cells that created a panel this iteration get listeners. Weather items take
				// clicks on weatherImageButton; every other panel sends touch and click events to
				// this activity.
				if (panel != null) {
					if (4 != tlItem.recodeType) {

						cellView.setTag(R.string.time_line_cell_tag1, tlItem);
						panel.setOnTouchListener(this);
						panel.setOnClickListener(this);
					} else {
						ImageButton weatherbtton = (ImageButton) panel
								.findViewById(R.id.weatherImageButton);
						weatherbtton.setTag(R.string.time_line_cell_tag1,
								tlItem);
						weatherbtton.setOnClickListener(this);
					}
				}

			}
		}

		// タイムラインの再描画
		ViewScaleUtil.getInstance(this).alignViewRecursive(trackView);
	}

	/**
	 * Converts minutes to a label. For example, 45 gives "45min", 135 gives 135/60 = 2 and 135%60
	 * = 15, so "2h15min", and 65 gives "1h05min" because of %02d.
	 */
	private String duration(long duration) {
		String time = null;

		if (duration < 60) {
			time = duration + "min";
		} else {
			time = StringUtil.format("%dh%02dmin", duration / 60, duration % 60);
		}

		return time;
	}

	/**
	 * Wraps each inflated layout in a new full-width, wrap-height RelativeLayout. Inflating with
	 * the wrapper as root attaches the content, and returning the wrapper keeps later findViewById
	 * calls scoped to this one cell.
	 */
	private View addTimeLineView(ViewGroup trackView, int id) {

		RelativeLayout ll = new RelativeLayout(this);
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		getLayoutInflater().inflate(id, ll);
		trackView.addView(ll);
		return ll;
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Recomputed on every resume so that a day change while the screen was paused is detected
		// by the equals checks.
		mToday = Calendar.getInstance();

		// 今日0:00のUTCを検索
		mToday.setTimeInMillis(DatabaseUtilNewEE.getStartUtcOfToday());

		if (mToday.equals(mTimeLineDate)) {

			mTimeLineCommandPanel.setVisibility(View.VISIBLE);
			mStartStopImageButton.setVisibility(View.VISIBLE);
			mHomeImageButton.setVisibility(View.GONE);
		} else {
			mTimeLineCommandPanel.setVisibility(View.GONE);
			mStartStopImageButton.setVisibility(View.GONE);
			mHomeImageButton.setVisibility(View.VISIBLE);
		}

		// While recording, the refresh path is used, which culls data in the background when today
		// is shown. Otherwise the day is built synchronously and the add-entry buttons stay
		// disabled.
		if (AppSettingUtil.isUseServiceEmotionalExperience(this)) {
			this.timeLineRefresh();
		} else {

			// タイムラインを表示
			ArrayList<TimeLineItem> items = DatabaseUtilNewEE.getTimeLines(
					this, mTimeLineDate);

			this.buildTimeLine(items);
			this.commandButtonEnabled(false);
		}

		IntentFilter intentFilter = new IntentFilter();

		mGPSServiceStoppedReceiver = new GPSServiceStoppedReceiver();

		// The action is the package name plus a fixed suffix. It must match the string the
		// receiver compares against.
		intentFilter.addAction(this.getPackageName()
				+ ".LOW_BATTERY_GPS_STOPPED");

		registerReceiver(mGPSServiceStoppedReceiver, intentFilter);

	}

	/**
	 * Reacts to the low-battery stop broadcast by resetting the button label to start, disabling
	 * the add-entry buttons, and opening LowBatteryDialogActivity.
	 */
	private class GPSServiceStoppedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String strAction = intent.getAction();

			if (strAction.equals(context.getPackageName()
					+ ".LOW_BATTERY_GPS_STOPPED")) {

				mStartStopImageButton.setText(getResources().getString(
						R.string.time_line_start));
				commandButtonEnabled(false);

				Intent lowBatteryIntent = new Intent(context,
						LowBatteryDialogActivity.class);

				// Request code 0 and flags 0. send launches the dialog activity, and a cancelled
				// PendingIntent is only printed.
				PendingIntent pIntent = PendingIntent.getActivity(context, 0,
						lowBatteryIntent, 0);

				try {
					pIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Pairs with the registration in onResume, so the receiver is active only while the screen is
	 * in the foreground.
	 */
	@Override
	protected void onPause() {

		super.onPause();

		unregisterReceiver(mGPSServiceStoppedReceiver);
	}

	/**
	 * Adds nothing beyond the base class. View setup is done in setupView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Inflates the layout, creates the popup, and wires every button. Each listener closes the
	 * open menu before doing its own work. The initial state assumes today: mTimeLineDate is a
	 * clone of mToday, the command panel is visible, and the home button is hidden.
	 */
	@Override
	public void setupView() {
		setContentView(R.layout.activity_timeline);

		// ポップアップを準備
		mChooser = new PopupChooser(this);

		mScrollView = (ScrollView) findViewById(R.id.TimeLineScrollView);
		// FrameLayoutにOnClickListenerをセットして、
		// 画面のどこかをタップしたときにもメニューを閉じるようにする
		FrameLayout timeline_container_layout = (FrameLayout) findViewById(R.id.timeline_container_layout);
		timeline_container_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mIsMenuShowing) {
					hideMenu();
				}
			}
		});

		mToday = Calendar.getInstance();

		// 今日0:00のUTCを検索
		mToday.setTimeInMillis(DatabaseUtilNewEE.getStartUtcOfToday());
		// Cloned so that mTimeLineDate is a separate object that still compares equal to mToday.
		mTimeLineDate = (Calendar) mToday.clone();
		mTimeLineDateText = (TextView) findViewById(R.id.TimeLineDateText);
		if (mTimeLineDate.getTimeZone().equals(TimeZone.getDefault())) {
			mTimeLineDateText.setText(String.format("%1$tY/%1$tm/%1$td",
					mTimeLineDate));
		} else {
			mTimeLineDateText.setText(String.format("%1$tY/%1$tm/%1$td(%2$s)",
					mTimeLineDate, mTimeLineDate.getTimeZone().getID()));
		}
		mTimeLineDateText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mIsMenuShowing) {
					hideMenu();
				}
			}
		});

		mTimeLineCommandPanel = (TopLineLinearLayout) findViewById(R.id.time_line_command_panel);
		mTimeLineCommandPanel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mIsMenuShowing) {
					hideMenu();
				}
			}
		});

		mProgressBar = (LinearLayout) findViewById(R.id.viewErrorDialogContainer);

		mHomeImageButton = (TintableImageButton) findViewById(R.id.TimeLineImageButtonHome);
		mHomeImageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mIsMenuShowing) {
					hideMenu();
				}
				// mTimeLineDate now refers to the same Calendar object as mToday, so the equals
				// check in timeLineRefresh takes the today path.
				mTimeLineDate = mToday;

				mTimeLineCommandPanel.setVisibility(View.VISIBLE);

				mStartStopImageButton.setVisibility(View.VISIBLE);
				mHomeImageButton.setVisibility(View.GONE);

				timeLineRefresh();
			}
		});

		mMenuTintableImageButton = (TintableImageButton) findViewById(R.id.TimeLineImageButtonMenu);
		// The menu button toggles the popup: a second tap closes it.
		mMenuTintableImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsMenuShowing) {
					hideMenu();
				} else {
					showMenu(v);
				}
			}
		});

		mCameraTintableImageButton = (TintableImageButton) findViewById(R.id.TimeLineImageButtonModeCamera);
		mCameraTintableImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsMenuShowing) {
					hideMenu();
				}

				cameraButtonClick(v);
			}
		});

		mMemoTintableImageButton = (TintableImageButton) findViewById(R.id.TimeLineImageButtonModeMemo);
		mMemoTintableImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mIsMenuShowing) {
					hideMenu();
				}

				memoButtonClick(v);
			}
		});

		mSpotTintableImageButton = (TintableImageButton) findViewById(R.id.TimeLineImageButtonModeSpot);
		mSpotTintableImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsMenuShowing) {
					hideMenu();
				}
				spotButtonClick(v);
			}
		});

		mARTintableImageButton = (TintableImageButton) findViewById(R.id.TimeLineImageButtonModeAR);
		mARTintableImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsMenuShowing) {
					hideMenu();
				}
				arButtonClick(v);
			}
		});

		mWeatherTintableImageButton = (TintableImageButton) findViewById(R.id.TimeLineImageButtonModeWeather);
		mWeatherTintableImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsMenuShowing) {
					hideMenu();
				}

				weatherButtonClick(v);
			}
		});

		mStartStopImageButton = (Button) findViewById(R.id.TimeLineImageButtonStartStop);
		// The label reflects the recording setting that AppSettingUtil has stored.
		if (AppSettingUtil.isUseServiceEmotionalExperience(this)) {
			mStartStopImageButton.setText(getResources().getString(
					R.string.time_line_stop));
		} else {
			mStartStopImageButton.setText(getResources().getString(
					R.string.time_line_start));
		}

		mStartStopImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsMenuShowing) {
					hideMenu();
				}
				startStopButtonClick(v);
			}
		});

		mTimeLineCommandPanel.setVisibility(View.VISIBLE);

		mStartStopImageButton.setVisibility(View.VISIBLE);
		mHomeImageButton.setVisibility(View.GONE);

		showFirstTimeMessage();
	}

	/**
	 * Every close path goes through here, so the chooser and the flag stay in step.
	 */
	private void hideMenu() {
		mChooser.hide();
		mIsMenuShowing = false;
	}

	/**
	 * The listener is set again on each show. Positions 0 to 3 open the map, history, share and
	 * information actions, and the menu closes after any item.
	 */
	private void showMenu(View v) {
		mChooser.setListener(new PopupChooser.PopupChooserListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					mapButtonClick();
					break;
				case 1:
					historyButtonCheck();
					break;
				case 2:
					shearButtonClick();
					break;
				case 3:
					infomationButtonClick(null);
					break;
				}

				hideMenu();
			}

		});
		mChooser.setup(
				getResources().getStringArray(
						R.array.time_line_menu_track_items), new int[] { 1, 2,
						3, 4 }, 1);
		mChooser.setShowCheck(false);
		mChooser.show(this, v);
		mIsMenuShowing = true;
	}

	/**
	 * Passes the shown date under extraEmotionalExperienceDate. onActivityResult reads the
	 * returned date back under the same key.
	 */
	private void historyButtonCheck() {

		AppLogger.getInstance(this).log(this.getFunctionID(),
				this.getScreenID(), 190, 1, 2,
				this.getScreenID(), null, null);

		Intent intent = new Intent(this, ActivityTimeLineHistory.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("extraEmotionalExperienceDate",
				mTimeLineDate);
		bundle.putBoolean("TimelineHistoryFormTileline", true);
		intent.putExtras(bundle);
		startActivityForResult(intent, ActivityTimeLineHistory.ACTIVITY_TIME_LINE_HISTORY_REQUEST_CODE);
	}

	/**
	 * Uses the same date key as the history screen, so onActivityResult handles both results in
	 * one branch.
	 */
	private void mapButtonClick() {
		AppLogger.getInstance(this).log(this.getFunctionID(),
				this.getScreenID(), 92, 1, 2,
				this.getScreenID(), null, null);

		Intent intent = new Intent(this, ActivityTimeLineMap.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("extraEmotionalExperienceDate",
				mTimeLineDate);
		intent.putExtras(bundle);
		startActivityForResult(intent, ActivityTimeLineMap.ACTIVITY_TIME_LINE_MAP_REQUEST_CODE);
	}

	@SuppressWarnings("unused")
	private void refreshButtonClick(View v) {

		AppLogger.getInstance(this).log(this.getFunctionID(),
				this.getScreenID(), 93, 1, 2,
				this.getScreenID(), null, null);

		this.timeLineRefresh();
	}

	/**
	 * Captures the track view into an ARGB_8888 bitmap of its current size and draws the date
	 * label over it at the canvas origin. It saves the image as media and shares it with
	 * ACTION_SEND. The view must already be laid out, because createBitmap needs a width and
	 * height above zero.
	 */
	private void shearButtonClick() {
		// シェア
		AppLogger.getInstance(this).log(this.getFunctionID(),
				this.getScreenID(), 94, 1, 2,
				this.getScreenID(), null, null);

		View innerlayout = findViewById(R.id.TimeLineTrackView);

		Bitmap bitmap = Bitmap.createBitmap(
				innerlayout.getWidth(),
				innerlayout.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		innerlayout.draw(canvas);
		innerlayout = findViewById(R.id.TimeLineDateText);
		innerlayout.draw(canvas);

		try {
			long mediaId = FileUtil.saveBitmap(this, bitmap, null);
			Intent intent = new Intent(Intent.ACTION_SEND);

			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.setType("image/png");
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			Uri uri = ContentUris.withAppendedId(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);

			intent.putExtra(Intent.EXTRA_STREAM, uri);

			String hashTag = getResources().getString(
					R.string.sns_default_hashtag);
			// The hashtag resource is comma-separated. For example, "a,b" becomes "#a #b". An
			// empty resource adds no text.
			if (hashTag.length() != 0) {
				hashTag = "#" + hashTag.replace(",", " #");
				intent.putExtra(Intent.EXTRA_TEXT, hashTag);
			}
			startActivity(intent);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Flips the stored recording flag first and then reads it back to choose a branch. When
	 * turning on, a battery level at or below the threshold is refused: with a threshold of 20,
	 * level 20 is refused and level 21 starts. A refusal restores the flag and shows a dialog.
	 */
	private void startStopButtonClick(View v) {

		AppSettingUtil.setUseServiceEmotionalExperience(this,
				!AppSettingUtil.isUseServiceEmotionalExperience(this));

		if (AppSettingUtil.isUseServiceEmotionalExperience(this)) {
			// 開始

			ApplicationShare appShare = (ApplicationShare) getApplicationContext();

			int batteryLevel = appShare.getBatteryLevel();

			if (getResources().getInteger(
					R.integer.low_battery_GPS_Disabled_Threshold) >= batteryLevel) {

				AppSettingUtil.setUseServiceEmotionalExperience(this, false);

				AlertDialog.Builder ad = new AlertDialog.Builder(this);

				// The message resource takes the threshold as its format argument.
				ad.setMessage(String.format(
						getString(R.string.low_battery_GPS_Disabled_message),
						getResources().getInteger(
								R.integer.low_battery_GPS_Disabled_Threshold)));

				ad.setTitle(getResources().getString(
						R.string.setting_app_emotion));

				ad.setNegativeButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alert = ad.create();

				alert.setCanceledOnTouchOutside(false);

				alert.show();

				mStartStopImageButton.setText(getResources().getString(
						R.string.time_line_start));

				commandButtonEnabled(false);
			} else {
				this.timelineStartAsync();
			}

		} else {
			// 終了
			this.timelineStopAsync();

			this.commandButtonEnabled(false);
		}
	}

	/**
	 * Opens the information page resource in WebViewerActivity. Browser navigation buttons and
	 * browser-operation logging are turned off for it.
	 */
	private void infomationButtonClick(View v) {

		AppLogger.getInstance(this).log(this.getFunctionID(),
				this.getScreenID(), 99, 1, 2,
				this.getScreenID(), null, null);

		// WebView起動
		Intent intent = new Intent(
				this,
				WebViewerActivity.class);
		String url = getResources().getString(
				R.string.emotional_view_info_page);
		intent.setData(Uri.parse(url));
		intent.putExtra("extraFunctionID", 4);
		intent.putExtra("extraScreenID", 53);
		intent.putExtra("extraDataType", 2);
		intent.putExtra("extraIsBrowserNavigationButton",
				false);
		intent.putExtra("extraIsLogBrowserOperation", false);
		startActivity(intent);
	}

	@SuppressWarnings("unused")
	private void cameraButtonClick(View v) {

		AppLogger.getInstance(this).log(this.getFunctionID(),
				this.getScreenID(), 100, 1, 2,
				this.getScreenID(), null, null);

		// Opened with no parameters, so the chooser's result is inserted as new photos in
		// onActivityResult.
		Intent intent = new Intent(this, ActivityImageChooser.class);
		startActivityForResult(intent, ActivityImageChooser.ACTIVITY_IMAGE_CHOOSER_REQUEST_CODE);
	}

	@SuppressWarnings("unused")
	private void memoButtonClick(View v) {

		AppLogger.getInstance(this).log(this.getFunctionID(),
				this.getScreenID(), 101, 1, 2,
				this.getScreenID(), null, null);

		// Mode 0 with a maximum length of 80. The editor returns the text and a timestamp, which
		// onActivityResult inserts as a new memo.
		Intent intent = new Intent(this, ActivityMemoEdit.class);
		Bundle bundle = new Bundle();
		bundle.putInt("KeyMemoEditRequestCodeIntent", ActivityMemoEdit.ACTIVITY_MEMO_EDIT_REQUEST_CODE);
		bundle.putInt("KeyMemoEditMaxLength", 80);
		bundle.putInt("KeyMemoEditModeMemo", 0);
		intent.putExtras(bundle);
		startActivityForResult(intent, ActivityMemoEdit.ACTIVITY_MEMO_EDIT_REQUEST_CODE);
	}

	@SuppressWarnings("unused")
	private void spotButtonClick(View v) {

		AppLogger.getInstance(this).log(this.getFunctionID(),
				this.getScreenID(), 102, 1, 2,
				this.getScreenID(), null, null);

		Intent intent = new Intent(this, ActivitySpotSelector.class);
		startActivityForResult(intent, ActivitySpotSelector.ACTIVITY_SPOT_SELECTOR_REQUEST_CODE);
	}

	@SuppressWarnings("unused")
	private void arButtonClick(View v) {
		AppLogger.getInstance(this).log(this.getFunctionID(),
				this.getScreenID(), 103, 1, 2,
				this.getScreenID(), null, null);

		// AR needs a back camera. Without one, only a toast is shown.
		if (!CameraUtil.isBackCameraAvailable()) {
			Toast.makeText(this, getString(R.string.ar_message_not_supported),
					Toast.LENGTH_SHORT).show();
		} else {

			Intent intent = new Intent(this, ARActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBoolean("ArActitvityReqestFormTimeLine", true);
			intent.putExtras(bundle);
			startActivityForResult(intent, ARActivity.AR_ACTIVITY_REQUEST_CODE);
		}
	}

	@SuppressWarnings("unused")
	private void weatherButtonClick(View v) {
		AppLogger.getInstance(this).log(this.getFunctionID(),
				this.getScreenID(), 104, 1, 2,
				this.getScreenID(), null, null);

		Intent intent = new Intent(this, ActivityWetherSelect.class);
		Bundle bundle = new Bundle();
		// The same From value of 0 is sent when editing an existing weather entry.
		bundle.putInt("KeyWeatherSelectWaetherFrom", 0);
		intent.putExtras(bundle);
		startActivityForResult(intent, ActivityWetherSelect.ACTIVITY_WEATHER_SELECT_REQUEST_CODE);
	}

	/**
	 * Updates the date label, shows the progress view and disables the add-entry buttons. If a
	 * culling task is already running, it returns and leaves both for that task to restore. For
	 * today, it culls data on a pool thread and then builds the day. For any other day, it builds
	 * synchronously and keeps the buttons disabled.
	 */
	@SuppressLint("NewApi")
	private void timeLineRefresh() {

		if (mTimeLineDate.getTimeZone().equals(TimeZone.getDefault())) {
			mTimeLineDateText.setText(String.format("%1$tY/%1$tm/%1$td",
					mTimeLineDate));
		} else {
			mTimeLineDateText.setText(String.format("%1$tY/%1$tm/%1$td(%2$s)",
					mTimeLineDate, mTimeLineDate.getTimeZone().getID()));
		}

		mProgressBar.setVisibility(View.VISIBLE);
		this.commandButtonEnabled(false);

		if (!mBuildingTimeLine) {

			if (mToday.equals(mTimeLineDate)) {

				// Navigation and start/stop are locked while culling runs, so neither the date nor
				// the recording state can change under the task.
				mHomeImageButton.setEnabled(false);
				mMenuTintableImageButton.setEnabled(false);
				mStartStopImageButton.setEnabled(false);

				mBuildingTimeLine = true;

				// バックグランドでデータ削り込み
				AsyncTask<Context, Void, Context> dataCulling = new AsyncTask<Context, Void, Context>() {
					@Override
					protected Context doInBackground(Context... params) {

						DatabaseUtilNewEE
								.ActivityDataCulling(params[0], false);

						return params[0];
					}

					@Override
					protected void onPostExecute(Context result) {
						// Runs on the UI thread after culling, so it reads the culled data.
						ArrayList<TimeLineItem> items = DatabaseUtilNewEE
								.getTimeLines(result, mTimeLineDate);
						buildTimeLine(items);

						timeLineLast();

						mBuildingTimeLine = false;
						mProgressBar.setVisibility(View.GONE);
						// The add-entry buttons are enabled only if recording is still on when the
						// task finishes.
						if (AppSettingUtil
								.isUseServiceEmotionalExperience(result)) {
							commandButtonEnabled(true);
						}

						mHomeImageButton.setEnabled(true);
						mMenuTintableImageButton.setEnabled(true);
						mStartStopImageButton.setEnabled(true);
					}
				};
				// From Honeycomb on, plain execute runs tasks one after another, so the thread
				// pool is requested explicitly. Older platforms already use a pool.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					dataCulling.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, this);
				} else {
					dataCulling.execute(this);
				}
			} else {
				ArrayList<TimeLineItem> items = DatabaseUtilNewEE.getTimeLines(
						this, mTimeLineDate);
				this.buildTimeLine(items);

				mProgressBar.setVisibility(View.GONE);
				this.commandButtonEnabled(false);

				mBuildingTimeLine = false;
			}
		}
	}

	/**
	 * Posted so the scroll runs after the next layout pass; scrolling right after adding cells
	 * would use the old content height.
	 */
	private void timeLineLast() {
		// 最下部まで自動スクロール
		mScrollView.post(new Runnable() {
			@Override
			public void run() {
				mScrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Writes the start row off the UI thread with the navigation buttons locked. It then sets the
	 * label to stop, enables the add-entry buttons, checks the services, rebuilds and scrolls to
	 * the end.
	 */
	private void timelineStartAsync() {
		mProgressBar.setVisibility(View.VISIBLE);

		mHomeImageButton.setEnabled(false);
		mMenuTintableImageButton.setEnabled(false);
		mStartStopImageButton.setEnabled(false);

		AsyncTask<Context, Void, Context> startAsync = new AsyncTask<Context, Void, Context>() {
			@Override
			protected Context doInBackground(Context... context) {

				// 開始データを登録する
				DatabaseUtilNewEE.insertTimeLineStart(ActivityTimeLine.this);

				return context[0];
			}

			@Override
			protected void onPostExecute(Context context) {

				mProgressBar.setVisibility(View.GONE);

				mHomeImageButton.setEnabled(true);
				mMenuTintableImageButton.setEnabled(true);
				mStartStopImageButton.setEnabled(true);

				AppLogger.getInstance(ActivityTimeLine.this).log(
						getFunctionID(),
						getScreenID(),
						98,
						1,
						2,
						getScreenID(), null, null);

				mStartStopImageButton.setText(getResources().getString(
						R.string.time_line_stop));
				commandButtonEnabled(true);

				// サービスの起動を確認
				ServiceUtil.checkAllService(ActivityTimeLine.this);

				ArrayList<TimeLineItem> items = DatabaseUtilNewEE
						.getTimeLines(ActivityTimeLine.this, mTimeLineDate);
				buildTimeLine(items);

				timeLineLast();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			startAsync
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		} else {
			startAsync.execute(this);
		}
	}

	/**
	 * Mirrors the start task but leaves the add-entry buttons disabled, as startStopButtonClick
	 * already disabled them.
	 */
	private void timelineStopAsync() {
		mProgressBar.setVisibility(View.VISIBLE);

		mHomeImageButton.setEnabled(false);
		mMenuTintableImageButton.setEnabled(false);
		mStartStopImageButton.setEnabled(false);

		AsyncTask<Context, Void, Context> stopAsync = new AsyncTask<Context, Void, Context>() {
			@Override
			protected Context doInBackground(Context... context) {

				// 終了データを登録する
				DatabaseUtilNewEE.insertTimeLineStop(ActivityTimeLine.this);

				return context[0];
			}

			@Override
			protected void onPostExecute(Context context) {

				mProgressBar.setVisibility(View.GONE);

				mHomeImageButton.setEnabled(true);
				mMenuTintableImageButton.setEnabled(true);
				mStartStopImageButton.setEnabled(true);

				AppLogger.getInstance(ActivityTimeLine.this).log(
						getFunctionID(),
						getScreenID(),
						97,
						1,
						2,
						getScreenID(), null, null);

				mStartStopImageButton.setText(getResources().getString(
						R.string.time_line_start));

				// サービスの終了を確認
				ServiceUtil.checkAllService(ActivityTimeLine.this);

				ArrayList<TimeLineItem> items = DatabaseUtilNewEE
						.getTimeLines(ActivityTimeLine.this, mTimeLineDate);
				buildTimeLine(items);

				timeLineLast();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			stopAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		} else {
			stopAsync.execute(this);
		}
	}

	/**
	 * The panel is visible whenever the buttons are enabled or today is shown. For example, a past
	 * day with false hides the panel, and today with false keeps it visible with the buttons
	 * disabled.
	 */
	private void commandButtonEnabled(boolean isEnabledCommand) {
		if (isEnabledCommand || mToday.equals(mTimeLineDate)) {
			mTimeLineCommandPanel.setVisibility(View.VISIBLE);
		} else {

			mTimeLineCommandPanel.setVisibility(View.GONE);

		}
		mCameraTintableImageButton.setEnabled(isEnabledCommand);
		mMemoTintableImageButton.setEnabled(isEnabledCommand);
		mSpotTintableImageButton.setEnabled(isEnabledCommand);
		mARTintableImageButton.setEnabled(isEnabledCommand);
		mWeatherTintableImageButton.setEnabled(isEnabledCommand);
	}

	/**
	 * Receives clicks from cell panels and weather buttons and forwards them to the item
	 * dispatcher. Its return value is not used.
	 */
	@Override
	public void onClick(View v) {
		if (mIsMenuShowing) {
			hideMenu();
		}
		this.onClickTimelineItem(v);
	}

	@Override
	public boolean onLongClick(View v) {
		if (mIsMenuShowing) {
			hideMenu();
		}

		return true;
	}

	/**
	 * Picks the editor from the clicked view's cell tag. A view without a tag returns true and
	 * does nothing. Each branch logs the action and passes the item's id and current values so the
	 * result can update the row in onActivityResult.
	 */
	private boolean onClickTimelineItem(View v) {
		if (mIsMenuShowing) {
			hideMenu();
		}

		boolean result = false;

		TimeLineItem tlItem = (TimeLineItem) v
				.getTag(R.string.time_line_cell_tag1);
		Bundle bundle = null;

		if (tlItem == null) {
			return true;
		}

		bundle = new Bundle();

		switch (tlItem.recodeType) {
		case 0:

			// Among movement items, only stays (koudou 0) can be renamed.
			if (tlItem.koudou == 0) {

				AppLogger.getInstance(this).log(
						this.getFunctionID(),
						this.getScreenID(),
						183,
						1,
						2, this.getScreenID(), null, null);

				Intent intent = new Intent(this, ActivityMemoEdit.class);
				bundle.putLong("KeyMemoEditModefyId", tlItem.id);
				bundle.putInt("KeyMemoEditMaxLength", 80);
				bundle.putInt("KeyMemoEditModeMemo", 2);
				if (tlItem.textMain.length() == 0) {
					bundle.putString("KeyMemoEditText", tlItem.name);
				} else {
					bundle.putString("KeyMemoEditText",
							tlItem.textMain);
				}
				bundle.putLong("KeyMemoEditTimeStamp",
						tlItem.timestamp.getTime());
				// The editor is told its request code, which matches the code used to start it.
				bundle.putInt("KeyMemoEditRequestCodeIntent", ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_STAY_REQUEST_CODE);
				intent.putExtras(bundle);
				startActivityForResult(intent, ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_STAY_REQUEST_CODE);
			}
			break;
		case 1: {

			AppLogger.getInstance(this).log(
					this.getFunctionID(),
					this.getScreenID(), 185,
					1,
					2, this.getScreenID(), null, null);

			Intent intent = new Intent(this, ActivityMemoEdit.class);
			bundle.putLong("KeyMemoEditModefyId", tlItem.id);
			bundle.putInt("KeyMemoEditMaxLength", 80);
			bundle.putString("KeyMemoEditText", tlItem.textMain);
			bundle.putInt("KeyMemoEditModeMemo", 0);
			bundle.putLong("KeyMemoEditTimeStamp",
					tlItem.timestamp.getTime());
			bundle.putInt("KeyMemoEditRequestCodeIntent", ActivityMemoEdit.ACTIVITY_MEMO_EDIT_REQUEST_CODE);
			intent.putExtras(bundle);
			startActivityForResult(intent, ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_REQUEST_CODE);
		}
			break;
		case 2: {

			AppLogger.getInstance(this).log(
					this.getFunctionID(),
					this.getScreenID(), 184,
					1,
					2, this.getScreenID(), null, null);

			Intent intent = new Intent(this, ActivityImageChooser.class);
			bundle.putString(
					"ImageChooserParameterImageMediaIdList",
					tlItem.photoArArray);
			// The photo index comes from tag2, which every photo and AR cell sets.
			bundle.putInt(
					"ImageChooserParameterImageMediaIndex",
					(Integer) v.getTag(R.string.time_line_cell_tag2));
			bundle.putInt("ImageChooserOarameterGallayMode", 2);
			// The timestamp is formatted with a fixed pattern and the Japanese locale, so the text
			// does not depend on the device locale.
			SimpleDateFormat sf = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
			bundle.putString(
					"ImageChooserParameterTimelineTimestamp",
					sf.format(tlItem.timestamp));
			intent.putExtras(bundle);
			startActivityForResult(intent, ActivityImageChooser.ACTIVITY_IMAGE_CHOOSER_REQUEST_CODE);
		}
			break;
		case 3: {

			AppLogger.getInstance(this).log(
					this.getFunctionID(),
					this.getScreenID(), 187,
					1,
					2, this.getScreenID(), null, null);

			Intent intent = new Intent(this, ActivityImageChooser.class);
			bundle.putString(
					"ImageChooserParameterImageMediaIdList",
					tlItem.photoArArray);
			bundle.putInt(
					"ImageChooserParameterImageMediaIndex",
					(Integer) v.getTag(R.string.time_line_cell_tag2));
			// AR photos use gallery mode 1 and send no timestamp.
			bundle.putInt("ImageChooserOarameterGallayMode", 1);
			intent.putExtras(bundle);
			startActivityForResult(intent, ActivityImageChooser.ACTIVITY_IMAGE_CHOOSER_REQUEST_CODE);
		}
			break;
		case 4: {

			AppLogger.getInstance(this).log(
					this.getFunctionID(),
					this.getScreenID(), 192,
					1,
					2, this.getScreenID(), null, null);

			Intent intent = new Intent(this, ActivityWetherSelect.class);
			// Passes the row id and its current weather number so that the selector's result
			// updates the same row.
			bundle.putLong("KeyWeatherSelectWaetherModefyId",
					tlItem.id);
			bundle.putInt("KeyWeatherSelectResultWether",
					tlItem.wetherNum);
			bundle.putInt("KeyWeatherSelectWaetherFrom", 0);
			intent.putExtras(bundle);
			startActivityForResult(intent, ActivityWetherSelect.ACTIVITY_WEATHER_SELECT_MODEFY_REQUEST_CODE);
		}
			break;
		case 5: {

			AppLogger.getInstance(this).log(
					this.getFunctionID(),
					this.getScreenID(), 186,
					1,
					2, this.getScreenID(), null, null);

			Intent intent = new Intent(this, ActivityMemoEdit.class);
			bundle.putLong("KeyMemoEditModefyId", tlItem.id);
			bundle.putInt("KeyMemoEditMaxLength", 80);
			// Mode 1 is used for spots. Like stays, the text falls back to name when textMain is
			// empty.
			bundle.putInt("KeyMemoEditModeMemo", 1);
			if (tlItem.textMain.length() == 0) {
				bundle.putString("KeyMemoEditText", tlItem.name);
			} else {
				bundle.putString("KeyMemoEditText", tlItem.textMain);
			}
			bundle.putLong("KeyMemoEditTimeStamp",
					tlItem.timestamp.getTime());
			bundle.putInt("KeyMemoEditRequestCodeIntent", ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_PLASE_REQUEST_CODE);
			intent.putExtras(bundle);
			startActivityForResult(intent, ActivityMemoEdit.ACTIVITY_MEMO_EDIT_MODEFY_PLASE_REQUEST_CODE);
		}
			break;
		}

		return result;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mIsMenuShowing) {
			hideMenu();
		}
		BalloonLinearLayout panel = (BalloonLinearLayout) v;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			panel.setIsTouch(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			panel.setIsTouch(false);
			break;
		}
		return false;
	}

	/**
	 * An empty protected hook, called at the end of setupView.
	 */
	protected void showFirstTimeMessage() {
		// 任意の処理
	}

	@Override
	public int getActionIDForBackButtonPressed() {
		return 90;
	}

	/**
	 * These ids are passed to every AppLogger.log call in this class.
	 */
	@Override
	public int getFunctionID() {
		return 4;
	}

	@Override
	public int getScreenID() {
		return 50;
	}

	@Override
	public int getDataType() {
		return 2;
	}
}
