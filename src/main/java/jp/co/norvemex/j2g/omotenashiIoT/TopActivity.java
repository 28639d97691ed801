/*
 * Runs the app's top launcher screen: a view pager whose pages are an optional shortcut map page
 * at index 0, the top menu page, and pages of topic icons the user has arranged, with a footer of
 * buttons, a page-dot row, a badge and a scrolling marquee. Launcher items are loaded from shared
 * preferences into arrayLauncherItem, turned into a parallel list of icon views, and saved back
 * after every add, delete or refresh. An icon tap is routed by the prefix of the item's URL to a
 * Twitter search, another installed app, an in-app screen or a web view. Lifecycle callbacks
 * register two broadcast receivers, refresh the badge, fetch a notice and the marquee, and show a
 * one-time location prompt. The logging hooks inherited from BaseActivity report IDs derived from
 * the current page.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.norvemex.j2g.omotenashiIoT.notice.NoticeHistoryActivity;
import jp.co.norvemex.j2g.omotenashiIoT.notice.NoticeOverlayWebViewerActivity;
import jp.co.norvemex.j2g.omotenashiIoT.notice.NoticeParser;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AssetUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseActivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.BaseTopViewPagerFragment;
import jp.co.norvemex.j2g.omotenashiIoT.util.CameraUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.Connectivity;
import jp.co.norvemex.j2g.omotenashiIoT.util.Const;
import jp.co.norvemex.j2g.omotenashiIoT.util.DataUpdateChecker;
import jp.co.norvemex.j2g.omotenashiIoT.util.DatabaseUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.Enquete;
import jp.co.norvemex.j2g.omotenashiIoT.util.ErrorDialogUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.InAppLocaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.IngressManager;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.NotificationUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.ServiceUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TopActivityPageAdapter;
import jp.co.norvemex.j2g.omotenashiIoT.util.TopItemIconUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.TopViewPagerDragLayer;
import jp.co.norvemex.j2g.omotenashiIoT.util.TouchPagingEnabledControllableViewPager;
import jp.co.norvemex.j2g.omotenashiIoT.util.UpdateDBData;
import jp.co.norvemex.j2g.omotenashiIoT.util.ViewScaleUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.logger.AppLogger;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItemDataUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.LauncherItemIconUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher.MarqueeParser;
import jp.co.norvemex.j2g.omotenashiIoT.util.twitter.TwitterCreator;
import jp.co.norvemex.j2g.omotenashiIoT.util.twitter.TwitterForActivityProcessUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;

/**
 * Overrides BaseActivity's logging hooks, so the function, screen and data-type IDs it logs follow
 * the page the pager is showing and any open location dialog.
 */
public class TopActivity extends BaseActivity {
	/**
	 * One page-dot view per adapter page, rebuilt by setupPageIndicator; it stays null until the
	 * first build, and updatePageIndicator checks for that.
	 */
	ArrayList<View> arrayPageIndicatorView;
	/**
	 * The user's launcher items in display order, read from preferences by setupItemIconViews and
	 * written back after each add, delete or refresh; item i belongs to view i in
	 * arrayViewItemIcon.
	 */
	ArrayList<LauncherItem> arrayLauncherItem;
	/**
	 * Icon views built from arrayLauncherItem in the same order, followed by one add-topic view
	 * while under the cap; the click handlers map a view back to its item through indexOf on this
	 * list, so both lists must be changed together.
	 */
	ArrayList<View> arrayViewItemIcon;
	Button buttonToMapShortcut;
	Button buttonToSlide;
	Button buttonToMenu;
	Button buttonGoogleBlocked;
	Button buttonToLink;
	Button buttonToEmergency;
	Button buttonRefresh;
	Button buttonToSetting;
	Button buttonFinishArrange;
	TextView textViewMarquee;
	TextView textViewUpdateCountBadge;
	LinearLayout linearLayoutViewPagerContainer;
	LinearLayout linearLayoutPageIndicatorContainer;
	LinearLayout linearLayoutMarqueeContainer;
	TopViewPagerDragLayer topDragLayer;
	LinearLayout linearLayoutEditingIconOverlay;
	TouchPagingEnabledControllableViewPager topViewPager;
	ViewGroup viewErrorDialogContainer;
	/**
	 * The single floating icon placed on the editing overlay and handed to the drag layer; it is
	 * not one of the per-item views held in arrayViewItemIcon.
	 */
	View viewItemIcon;
	/**
	 * While true, icon taps and the add-topic button do nothing and close buttons are shown; it is
	 * assigned only inside setEditingMode, which also updates buttons, the drag layer and every
	 * fragment.
	 */
	boolean isEditingMode;
	/**
	 * One shared instance of each handler serves every icon view; each finds the tapped icon's
	 * position with indexOf instead of keeping a per-view index.
	 */
	protected ViewItemIconClickHandler itemIconClickHandler = new ViewItemIconClickHandler();
	protected ViewItemIconCloseButtonClickHandler itemIconCloseButtonClickHandler = new ViewItemIconCloseButtonClickHandler();
	/**
	 * Set by the menu button so that the page-selected listener skips one log entry when the menu
	 * page is reached that way; cleared there or on the next resume.
	 */
	boolean isButtonToMenuPressed;
	AlertDialog alertDialogLocationInfo;

	int lastSelectedItemIndex;

	/**
	 * Set when the location settings screen returns with request code 701, and consumed once by
	 * onStart, which logs the return and clears it.
	 */
	boolean isBackFromSetting;
	/**
	 * Pager height in pixels, fixed in setupViewPager from the background bitmap's aspect ratio
	 * and capped by the space above the footer.
	 */
	public float viewPagerHeight;
	/**
	 * Worked example: a density of 2.625 gives 25 × 2.625 = 65.625, rounded up to 66 pixels.
	 */
	public double StatusBarHeight;
	private UpdatedTopicDataReceiver mUpdatedTopicDataReceiver;
	private DbUpdatedCompletedReceiver mDbUpdatedCompletedReceiver;

	/**
	 * True for the icon animation duration plus 500 ms after a close button is tapped; the
	 * finish-arrange button is ignored during that window.
	 */
	boolean isIconAnimating;
    /**
     * Set when the user chooses to open location settings from the startup dialog and cleared in
     * onStop; while true, getFunctionID and getScreenID report the dialog's IDs.
     */
    boolean isContinueShowingDialog;

	/**
	 * Relation entries from an asset file keyed by their "urlscheme" value, filled once by
	 * getAppRelation and used by the icon dispatcher for schemes with no built-in branch.
	 */
	private HashMap<String, JSONObject> mAppRelationMap;

	/**
	 * Created on the first hashtag-list tap and replaced after a failed or cancelled login;
	 * twitterHashTag keeps the tag so the search can open once login returns.
	 */
	Twitter twitter;
	String twitterHashTag;

	/**
	 * Index of the top menu page: 0, or 1 when the shortcut map feature puts its own page at index
	 * 0. Most page checks and the logging IDs compare against it.
	 */
	private int topMenuPageIndex = 0;

	/**
	 * Opens the URL outside the app, steering the intent to one of two fixed browser packages when
	 * an installed one can handle it.
	 */
	private void openExternalBrowser(String url) {
		markGotoBackgroundLogForExternalIntent();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Indexes the matching activities by package so the preference checks below are plain key
		// lookups.
		List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		HashMap<String, ResolveInfo> resolveInfoMap = new HashMap<String, ResolveInfo>();
		for (ResolveInfo resolveInfo : resolveInfos) {
			resolveInfoMap.put(resolveInfo.activityInfo.packageName, resolveInfo);
		}
		final String defaultBrowserPackageName = "com.android.browser";
		final String chromePackageName = "com.android.chrome";
		// The first package wins over the second; when neither resolves, no package is set and the
		// system chooses the handler.
		if (resolveInfoMap.containsKey(defaultBrowserPackageName)) {
			intent.setPackage(defaultBrowserPackageName);
		} else if (resolveInfoMap.containsKey(chromePackageName)) {
			intent.setPackage(chromePackageName);
		}
		startActivity(intent);
	}

	/**
	 * Loads the relation table on first use; later calls return at once because the map is already
	 * filled.
	 */
	private void getAppRelation() {
		if ((mAppRelationMap != null) && (mAppRelationMap.size() > 0)) {
			return;
		}
		try {
			JSONArray appRelationArray = new JSONArray(AssetUtil.readAssetFile(getApplicationContext(), "appDefinitions/appRelation/appRelation.json"));

			// An empty array leaves the map null, so the asset file is read again on the next
			// call.
			if ((appRelationArray == null) || (appRelationArray.length() == 0)) {
				return;
			}

			mAppRelationMap = new HashMap<String, JSONObject>();
			for (int i = 0; i < appRelationArray.length(); i++) {
				JSONObject appRelationObj = appRelationArray.getJSONObject(i);
				// Each entry is keyed by its "urlscheme" string; with duplicate schemes the later
				// entry replaces the earlier one. Any exception returns silently, keeping whatever
				// entries were already stored.
				mAppRelationMap.put(appRelationObj.getString("urlscheme"), appRelationObj);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Launches the given intent when the package is installed, otherwise opens the store URL;
	 * failures in either start are printed and not passed on.
	 */
	private void startOtherAppFromTopic(String packageName, Intent startAppIntent, String storeUrl) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        boolean installed = AppEnvironment.chkInstallApp(getPackageManager(), intent, packageName);

        if(!installed) {
        	try {
	        	Uri uri = Uri.parse(storeUrl);
	        	Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);
	        	startActivity(intent1);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        } else {
        	try {
        		startActivity(startAppIntent);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}

	/**
	 * Shows the newest notice as an overlay, but only on the menu page and only when more than the
	 * configured interval has passed since the last check.
	 */
	protected void fetchNoticeIfNeeded() {

		if (!isDisplayingTopMenu()) {
			return;
		}

		long noticeLastCheckTime = getPrefs().getLong("keyNoticeLastCheckTime", 0);
		// The stored check time defaults to 0, so the first call always fetches; with an interval
		// of 3,600,000 ms, a check made 30 minutes earlier is skipped.
		if (new Date().getTime() - noticeLastCheckTime > getResources().getInteger(R.integer.notice_check_time_interval)) {

			new NoticeParser(TopActivity.this, new NoticeParser.OnNoticeFetchFinishedListener() {

				@Override
				public void onNoticeFetchFinished(Exception exception, NoticeParser noticeParser) {

					// The check time is written after every finished fetch, failed or not, so a
					// failure also waits a full interval before retrying.
					SharedPreferences.Editor editor = getPrefs().edit();
					editor.putLong("keyNoticeLastCheckTime", new Date().getTime());

					if (exception == null && noticeParser.getNoticeCount() > 0 && isDisplayingTopMenu()) {

						// Only the first notice is considered; its start date falls back to 0 when
						// it has none.
						String noticeID = noticeParser.getNoticeElem(0).get("id");
						Date noticeLimitFrom = noticeParser.getLimitFr(0);
						long noticeLimitFromTime = 0;

						if (noticeLimitFrom != null) {
							noticeLimitFromTime = noticeLimitFrom.getTime();
						}

						Locale curLocale = InAppLocaleUtil.getLocaleFromPreference(TopActivity.this);
						// The last shown notice is stored per in-app locale, so changing language
						// can show a notice again for the new locale.
						String lastNoticeID = getPrefs().getString("keyNoticeLastHitID_" + curLocale.toString(), "");
						long lastNoticeLimitFromTime = getPrefs().getLong("keyNoticeLastHitLimitFrom_" + curLocale.toString(), 0);

						// Both conditions must hold: a different ID and a later start date. For
						// example, last shown ID "a" from time 100 and a new ID "b" from time 200
						// shows "b"; ID "b" from time 50 does not.
						if (!lastNoticeID.equals(noticeID) && noticeLimitFromTime > lastNoticeLimitFromTime && !isFinishing()) {

							editor.putString("keyNoticeLastHitID_" + curLocale.toString(), noticeID);
							editor.putLong("keyNoticeLastHitLimitFrom_" + curLocale.toString(), noticeLimitFromTime);

							// Screen logging is switched off and the current log info saved before
							// the overlay is started.
							isSuppressScreenDisplayLog = true;
							TopActivity.super.saveThisLogInfoForward();

							Intent intent = new Intent(TopActivity.this, NoticeOverlayWebViewerActivity.class);
							intent.putExtra("extraNoticeInfo", noticeParser.getNoticeElem(0));
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							overridePendingTransition(0, 0);
						}
					}

					editor.commit();
				}
			}).fetchNotice(1);
		}
	}

	protected boolean isDisplayingTopMenu() {
		TopActivityPageAdapter adapter = ((TopActivityPageAdapter) topViewPager.getAdapter());
		return (adapter.getItem(topViewPager.getCurrentItem()) instanceof TopMenuFragment);
	}

	/**
	 * Deletes the icon whose close button was tapped, removes its view, unregisters the item,
	 * saves the list and rebuilds the pages and dots.
	 */
	class ViewItemIconCloseButtonClickHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Marks icons as animating for the animation duration plus 500 ms, so finish-arrange
			// taps during the rearranging animation are ignored.
			isIconAnimating = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					isIconAnimating = false;
				}
			}, getResources().getInteger(R.integer.top_icon_animation_duration) + 500);

			ViewParent parent = v.getParent();
			// The close button sits directly inside its icon view, so the parent's index is the
			// item's index; a -1 result means the view was not found and nothing is changed.
			int iconIndex = arrayViewItemIcon.indexOf(parent);
			if (iconIndex >= 0) {
				LauncherItem launcherItemToBeDeleted = arrayLauncherItem.get(iconIndex);

				// The item and its view are removed at the same index to keep the two lists
				// parallel.
				arrayLauncherItem.remove(iconIndex);
				View viewItemIconToBeDeleted = arrayViewItemIcon.remove(iconIndex);
				viewItemIconToBeDeleted.clearAnimation();
				ViewGroup gridViewParent = (ViewGroup) viewItemIconToBeDeleted.getParent();
				gridViewParent.removeView(viewItemIconToBeDeleted);
				arrayViewItemIcon.remove(viewItemIconToBeDeleted);
				// The deleted item is marked as unregistered before the reduced list is saved to
				// preferences.
				LauncherItemDataUtil.updateRegistered(TopActivity.this, launcherItemToBeDeleted, false);
				LauncherItemDataUtil.saveLauncherItemArrayToPreference(TopActivity.this, arrayLauncherItem);

				// Removing an icon can drop the page count, so the adapter is notified and the
				// dots rebuilt before the remaining icons animate.
				TopActivityPageAdapter adapter = ((TopActivityPageAdapter) topViewPager.getAdapter());
				adapter.notifyDataSetChanged();
				setupPageIndicator(topViewPager.getAdapter().getCount());
				updatePageIndicator(topViewPager.getCurrentItem());
				requestAnimateIcons();
			}
		}
	}

	/**
	 * Handles taps on launcher icons by dispatching on the item's URL, and long presses by
	 * entering editing mode.
	 */
	class ViewItemIconClickHandler implements View.OnLongClickListener, View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A view missing from the list, index -1, is ignored; the trailing add-topic view has
			// its own listener and never reaches this handler.
			int iconIndex = arrayViewItemIcon.indexOf(v);
			if (iconIndex >= 0) {
				final LauncherItem launcherItem = arrayLauncherItem.get(iconIndex);
				// 削除されている or 編集中の場合は無処理で終了
				if (launcherItem.isDeleted()) {
					return;
				}
				if (isEditingMode) {
					return;
				}
				// Items without a URL do nothing; the tap is logged only after this check.
				String rssURL = launcherItem.getRssurl();

				if (rssURL == null) {
					return;
				}

				HashMap<String, String> optionParamMap = new HashMap<String, String>();
				optionParamMap.put("REMARKS_CODE", launcherItem.getItemid());
				optionParamMap.put("REMARKS_INFO", launcherItem.getTopicname());
				optionParamMap.put("REMARKS_URL", launcherItem.getRssurl());
				optionParamMap.put("WEB_SITE_TYPE", Integer.toString(4));
				AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 60, 1, getDataType(),
						getScreenID(), null, optionParamMap);
                // The relation map is loaded before dispatch so that the scheme-lookup branch
                // below can use it.
                getAppRelation();
				if (rssURL.toLowerCase().startsWith("ogapp://tweetlist")) {
					if (twitter == null) {
						twitter = TwitterCreator.createTwitter(TopActivity.this);
					}
					twitterHashTag = rssURL.substring("ogapp://tweetlist".length() + 1);
					if (twitter.getAuthorization().isEnabled()) {
						// 認証済みなら、ハッシュタグ検索画面を表示
						TwitterForActivityProcessUtil.gotoSearchTimeline(TopActivity.this, twitterHashTag, null);

					} else {
						// 未認証なら、認証を行う
						TwitterForActivityProcessUtil.doTwitterAuth(TopActivity.this, twitter);
					}
				} else if (rssURL.toLowerCase().startsWith("livescopar://")) {

					String contentsId = rssURL.substring("livescopar://".length());
					Uri uri = Uri.parse("livescopar://st/" + contentsId);
					Intent startAppIntent = new Intent(Intent.ACTION_VIEW, uri);
					String storeUrl = "market://details?id=com.livescopar.android";
					startOtherAppFromTopic("com.livescopar.android", startAppIntent, storeUrl);

				} else if (-1 != rssURL.toLowerCase().indexOf("nemesis://")) {
					// This branch matches the marker anywhere in the URL, not just at its start,
					// and starts a fixed activity of a fixed package, opening its store page when
					// the package is missing.
					Intent startAppIntent = new Intent(Intent.ACTION_MAIN, null);
					startAppIntent.setAction(Intent.ACTION_MAIN);
					startAppIntent.setClassName("com.nianticproject.ingress", "com.nianticproject.ingress.NemesisActivity");
					String storeUrl = "market://details?id=com.nianticproject.ingress";
					startOtherAppFromTopic("com.nianticproject.ingress", startAppIntent, storeUrl);
				} else if (rssURL.toLowerCase().startsWith("omotenashiwallet://")){ 
					// The wallet scheme and fallback page come from string resources; when no
					// activity resolves the scheme, the fallback page opens in the in-app viewer
					// instead.
					Uri uri = Uri.parse(getResources().getString(R.string.digital_wallet_urlscheme));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					PackageManager packageManager = getPackageManager();
					boolean installed = packageManager.queryIntentActivities(intent,PackageManager.PERMISSION_GRANTED).size() > 0? true : false;
					if (!installed) {
						try {
							uri = Uri.parse(getResources().getString(R.string.digital_wallet_jumpurl));
							Intent intent1 = new Intent(TopActivity.this, FirstTierWebViewerActivity.class);
							intent1.setData(uri);
							startActivity(intent1);
						} catch (Exception e) {
							e.printStackTrace();
						}
						} else {
							try {
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				} else if (rssURL.toLowerCase().startsWith("ogapp://contents")) {
					// 説明コンテンツ詳細
					String contentsId = rssURL.substring("ogapp://contents".length() + 1);
					Intent intent = new Intent(TopActivity.this, ContentsDetailActivity.class);

					StringBuilder sb = new StringBuilder();
					sb.append("SELECT searchable_type FROM searchable ");
					sb.append("WHERE itemid=? ");
					String sql = sb.toString();

					SQLiteDatabase db = DatabaseUtil.getDataBase(new AppEnvironment(TopActivity.this));
					Cursor cr = db.rawQuery(sql, new String[] { contentsId });
					cr.moveToFirst();
					if (cr.getCount() > 0) {
						intent.putExtra("extraContentsItemId", contentsId);
						intent.putExtra("extraContentsSearchType", cr.getInt(0));
						startActivity(intent);
					}
				} else if (rssURL.toLowerCase().startsWith("ogapp://qrcodereader")) {
					// Devices without a back camera get a toast instead of the QR screen.
					if (!CameraUtil.isBackCameraAvailable()) {
						Toast.makeText(TopActivity.this, getString(R.string.ar_message_not_supported), Toast.LENGTH_SHORT).show();
					} else {
						Intent intent = new Intent(TopActivity.this, QRActivity.class);
						intent.setData(Uri.parse(launcherItem.getRssurl()));
						startActivity(intent);
					}
				} else if (rssURL.toLowerCase().startsWith("ogapp://noticehistory")) {
					// お知らせ履歴参照
					Intent intent = new Intent(TopActivity.this, NoticeHistoryActivity.class);
					startActivity(intent);
				} else if (rssURL.toLowerCase().startsWith("ogapp://")) {
					Intent intent = new Intent(TopActivity.this, ContentsListActivity.class);
					intent.setData(Uri.parse(launcherItem.getRssurl()));
					startActivity(intent);
				} else if (rssURL.toLowerCase().startsWith("url:")) {
					String url = rssURL.substring("url:".length());
					// When the URL has no "?", indexOf returns -1 and the search for "nb=y" starts
					// at 0, so the marker is found anywhere; a fixed host substring also forces
					// the external browser.
					if (url.indexOf("nb=y", url.indexOf("?")) >= 0 || url.indexOf("catapoke.com") >= 0) {
						openExternalBrowser(url);
					} else {
						Intent intent = new Intent(TopActivity.this, FirstTierWebViewerActivity.class);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					}
				} else if (rssURL.toLowerCase().startsWith("ogmap://category/freewifipassport")) {
					// WiFi一時表示対応
					Intent intent = new Intent(TopActivity.this, ContentsMapActivity.class);
					intent.setData(Uri.parse(launcherItem.getRssurl()));
					startActivity(intent);
				} else if (rssURL.toLowerCase().startsWith("enq:")) {
					Intent intent = new Intent(TopActivity.this, FirstTierWebViewerActivity.class);
					String url = rssURL.substring("enq:".length());
					StringBuilder sb = new StringBuilder();
					sb.append(url);
					if (url.indexOf("?") == -1) {
						sb.append("?");
					} else {
						sb.append("&");
					}
					Enquete enquete = Enquete.getInstance(getApplicationContext());
					sb.append(String.format("id=%s", enquete.getUniqueID()));
					sb.append(String.format("&lang=%s", enquete.getLanguage()));
					sb.append(String.format("&sex=%s", enquete.getGender()));
					sb.append(String.format("&age=%s", enquete.getGeneration()));
					sb.append(String.format("&country=%s", enquete.getCountry()));
					sb.append(String.format("&prefecture=%s", enquete.getPrefecture()));

					intent.setData(Uri.parse(sb.toString()));
					startActivity(intent);
				} else if (mAppRelationMap != null && mAppRelationMap.size() > 0 && mAppRelationMap.containsKey(rssURL.substring(0, rssURL.indexOf("://")))) {
					JSONObject jObj = mAppRelationMap.get(rssURL.substring(0, rssURL.indexOf("://")));
					try {
						String packageName = jObj.getString("packageName");
						Intent startAppIntent = getPackageManager().getLaunchIntentForPackage(packageName);
						String storeUrl = jObj.getString("jumpurl");
						startOtherAppFromTopic(packageName, startAppIntent, storeUrl);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (rssURL.endsWith(".pdf")) {
                    Intent intent = new Intent(TopActivity.this, WebViewerActivity.class);
                    intent.setData(Uri.parse(rssURL));
                    startActivity(intent);
				} else {
                    // Any other URL is treated as a feed and opened with the item's name and ID.
                    Intent intent = new Intent(TopActivity.this, RSSListActivity.class);
                    intent.setData(Uri.parse(launcherItem.getRssurl()));
                    intent.putExtra("extraTopicName", launcherItem.getTopicname());
                    intent.putExtra("extraTopicID", launcherItem.getItemid());
                    startActivity(intent);
                }
			}
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so the click handler does not run as well.
			if (!isEditingMode) {
				setEditingMode(true);
			}
			return true;
		}
	}

	/**
	 * Reloads launcher icons when the icon-reload broadcast arrives, but only when the refresh
	 * flag is set, the activity is not finishing and the device is online.
	 */
	private class UpdatedTopicDataReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(context.getPackageName() + ".UPDATE_TOPIC_ICON_RELOAD")) {
				SharedPreferences sp = getPrefs();
				boolean isRefresh = sp.getBoolean("keyTopLauncherRefreshFlag", false);
				if (isRefresh) {
					if (!isFinishing()) {
						if (Connectivity.isOnline(context)) {
							// The flag is removed before the delayed refresh runs; when offline,
							// it stays set so onResume can try again later.
							SharedPreferences.Editor editor = getPrefs().edit();
							editor.remove("keyTopLauncherRefreshFlag");
							editor.commit();
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									refreshLauncherIcons(false);
								}
							}, 1000L);
						}
					}
				}
			}
		}
	}

	// notify DB update completed
	private class DbUpdatedCompletedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Recomputes the new-content count after a data update and shows or hides the badge,
			// widening it for counts over 99.
			if (action.equals(context.getPackageName() + ".UPDATE_DATA_UPDATE_COMPLETED")) {
				int newly = 0;
				newly = DatabaseUtil.getNewestNum(new AppEnvironment(context));

				if (getResources().getBoolean(R.bool.app_function_new_badge) && (newly > 0)) {
					// badge is visible
					textViewUpdateCountBadge.setText(Integer.toString(newly));
					float density = getResources().getDisplayMetrics().density;
					View badgeImageView = findViewById(R.id.imageViewUpdateCountBadge);
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) badgeImageView.getLayoutParams();
					// Three-digit counts get a larger badge: a count of 120 uses 22 scaled dp, a
					// count of 7 uses 18. This receiver always uses scaled sizes, unlike onResume.
					if (newly > 99) {
						lp.width = ViewScaleUtil.getInstance(context).getScaledValue(22.0f * density);
						lp.height = ViewScaleUtil.getInstance(context).getScaledValue(22.0f * density);
					} else {
						lp.width = ViewScaleUtil.getInstance(context).getScaledValue(18.0f * density);
						lp.height = ViewScaleUtil.getInstance(context).getScaledValue(18.0f * density);
					}

					((View) textViewUpdateCountBadge.getParent()).setVisibility(View.VISIBLE);
				} else {
					// badge is invisible
					((View) textViewUpdateCountBadge.getParent()).setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The status bar height is estimated as 25 dp converted to pixels.
		StatusBarHeight = Math.ceil(25 * getResources().getDisplayMetrics().density);

		SharedPreferences sp = getPrefs();
		// On the first launch, screen-display logging is turned off when either location provider
		// is off; onResume reads the same key before removing it.
		if (sp.getBoolean("keyIsAppBooting", false)) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// TOP画面の各画面停止-各画面起動時に画面表示ログを記録しない
				isSuppressScreenDisplayLog = true;
			}
		}
		// Back-button logging is turned off here because onBackPressed below writes its own log
		// entry.
		isSuppressBackButtonPressedLog = true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Locale locale = InAppLocaleUtil.getLocaleFromPreference(this);
		// prevLocale comes from BaseActivity; on a change of in-app language, the launcher config
		// and icons are rebuilt and the activity restarts with the same extras.
		if (!locale.equals(prevLocale)) {
			applyTopLauncherItemConfig();
			setupItemIconViews();
			TopActivityPageAdapter adapter = ((TopActivityPageAdapter) topViewPager.getAdapter());
			adapter.notifyDataSetChanged();
			// 言語変更時は画面表示ログを抑制して再起動する
			isSuppressScreenDisplayLog = true;
			Intent restartIntent = new Intent(this, TopActivity.class);
			restartIntent.putExtras(getIntent());
			startActivity(restartIntent);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		((ApplicationShare) getApplicationContext()).setTopActivity(null);

		// These receivers are created and registered in onResume, so each pause unregisters the
		// pair registered by the preceding resume.
		unregisterReceiver(mUpdatedTopicDataReceiver);
		unregisterReceiver(mDbUpdatedCompletedReceiver);

		// エラーダイアログの表示を止める
		ErrorDialogUtil.cancel();
	}

	@Override
	protected void onStart() {
		Intent userSettingIntent = null;
		// The initial-settings screen is shown only once; the flag is stored before it starts, and
		// logging is suppressed before super.onStart() runs.
		if (!getPrefs().getBoolean("keyIsStartupUserSettingAlreadyDisplayed", false)) {
			// TOP画面のアプリ起動画面を表示する場合、TOP画面の起動ログは記録しないようにする
			isSuppressScreenDisplayLog = true;
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putBoolean("keyIsStartupUserSettingAlreadyDisplayed", true);
			editor.commit();

			userSettingIntent = new Intent(this, SettingsUserSettingInitialActivity.class);

			// data update
			getDataUpdate(TopActivity.this);
		}

		super.onStart();

		// Notices are fetched only on launches other than the first, when the settings screen is
		// not opened.
		if (userSettingIntent != null) {
			startActivity(userSettingIntent);
		} else {
			// 初回起動時以外にお知らせを取得する
			fetchNoticeIfNeeded();
		}

		// Logs once on returning from location settings, then clears the flag.
		if (isBackFromSetting) {
			isBackFromSetting = false;
			AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 1, 2,
					getDataType(), 5, null, null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// TOP画面常に画面表示ログを記録する
		isSuppressScreenDisplayLog = false;
		((ApplicationShare) getApplicationContext()).setTopActivity(this);

		// New receiver instances are registered on every resume to match the unregistering in
		// onPause.
		IntentFilter filter = new IntentFilter();
		mUpdatedTopicDataReceiver = new UpdatedTopicDataReceiver();
		filter.addAction(getPackageName() + ".UPDATE_TOPIC_ICON_RELOAD");
		registerReceiver(mUpdatedTopicDataReceiver, filter);

		IntentFilter filter2 = new IntentFilter();
		mDbUpdatedCompletedReceiver = new DbUpdatedCompletedReceiver();
		filter2.addAction(getPackageName() + ".UPDATE_DATA_UPDATE_COMPLETED");
		registerReceiver(mDbUpdatedCompletedReceiver, filter2);

		if (isButtonToMenuPressed) {
			isButtonToMenuPressed = false;
		}

		// The badge shows the count of newest items when the badge feature is on and the count is
		// above zero.
		int newly = 0;
		newly = DatabaseUtil.getNewestNum(new AppEnvironment(this));

		if (getResources().getBoolean(R.bool.app_function_new_badge) && (newly > 0)) {
			// badge is visible
			textViewUpdateCountBadge.setText(Integer.toString(newly));

			float density = getResources().getDisplayMetrics().density;

			View badgeImageView = findViewById(R.id.imageViewUpdateCountBadge);
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) badgeImageView.getLayoutParams();
			// Scaled sizes are used only when the badge view carries the already-scaled tag;
			// otherwise raw dp are converted, giving 22 × 2.0 = 44 pixels for a count of 150 at
			// density 2.0.
			if (getString(R.string.view_scalable_true).equals(badgeImageView.getTag(R.id.already_view_scaled))) {
				if (newly > 99) {
					lp.width = ViewScaleUtil.getInstance(this).getScaledValue(22.0f * density);
					lp.height = ViewScaleUtil.getInstance(this).getScaledValue(22.0f * density);
				} else {
					lp.width = ViewScaleUtil.getInstance(this).getScaledValue(18.0f * density);
					lp.height = ViewScaleUtil.getInstance(this).getScaledValue(18.0f * density);
				}
			} else {
				if (newly > 99) {
					lp.width = (int) (22.0f * density);
					lp.height = (int) (22.0f * density);
				} else {
					lp.width = (int) (18.0f * density);
					lp.height = (int) (18.0f * density);
				}
			}

			((View) textViewUpdateCountBadge.getParent()).setVisibility(View.VISIBLE);
		} else {
			// badge is invisible
			((View) textViewUpdateCountBadge.getParent()).setVisibility(View.INVISIBLE);
		}

		// The blocked-state UI update is delayed by 1.5 seconds.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateUIByGoogleBlockedState();
			}
		}, 1500);

		// 初回起動時に位置情報ON/OFFのアラートを表示させる
		SharedPreferences sp = getPrefs();
		// The booting key is removed first so the location prompt can appear only on this first
		// resume.
		if (sp.getBoolean("keyIsAppBooting", false)) {
			// キーを削除する（次回の起動時に位置情報ON/OFFアラートが出ないようにするため）
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.remove("keyIsAppBooting");
			editor.commit();

			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// The prompt appears when either provider is disabled, not only when both are.
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			    // 直前の画面から位置情報確認ダイアログへの遷移ログ
			    Integer prevFunctionID = AppLogger.getInstance(this).getPrevFunctionID();
			    Integer prevScreenID = AppLogger.getInstance(this).getPrevScreenID();
			    Integer prevDataType = AppLogger.getInstance(this).getPrevDataType();
			    AppLogger.getInstance(this).log(prevFunctionID, prevScreenID, 2, 2, prevDataType, prevScreenID, 5, null);
				AppLogger.getInstance(this).log(0, 5, 1, 2, 9, AppLogger.getInstance(this).getPrevScreenID(), null, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
				builder.setMessage(R.string.top_alertdialog_enable_location_message);
				builder.setNegativeButton(R.string.top_alertdialog_enable_location_button_later, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    // 「あとで」選択時のログ（ダイアログからTOP画面へ戻る）
						AppLogger.getInstance(TopActivity.this).log(0, 5, 78, 1, 9, 5, null, null);
						AppLogger.getInstance(TopActivity.this).log(0, 5, 2, 2, 9, 5, 6, null);
						AppLogger.getInstance(TopActivity.this).log(1, 6, 1, 2, 9, 5, null, null);
						isSuppressScreenDisplayLog = false;
					}
				});
				builder.setPositiveButton(R.string.str0_2, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    // 位置情報設定画面へ進む場合のログ
						AppLogger.getInstance(TopActivity.this).log(0, 5, 79, 1, 9, 5, null, null);
						AppLogger.getInstance(TopActivity.this).log(0, 5, 2, 2, 9, 5, 6, null);
						// Marks the dialog state as still active while the settings screen opens;
						// request code 701 is matched in onActivityResult.
						isContinueShowingDialog = true;
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, 701);
						isSuppressScreenDisplayLog = false;
					}
				});
				// The dialog cannot be dismissed with the back button, so one of its two buttons
				// must be chosen.
				builder.setCancelable(false);
				alertDialogLocationInfo = builder.create();
				alertDialogLocationInfo.show();

			}
		}

		// The same pending-refresh handling as the reload receiver: the flag is cleared only when
		// online, and the refresh runs one second later without a loading notification.
		if (sp.getBoolean("keyTopLauncherRefreshFlag", false)) {
			if (!isFinishing()) {
				if (Connectivity.isOnline(this)) {
					SharedPreferences.Editor editor = getPrefs().edit();
					editor.remove("keyTopLauncherRefreshFlag");
					editor.commit();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshLauncherIcons(false);
						}
					}, 1000L);
				}
			}
		}

		(new MarqueeParser(this, new MarqueeParser.OnMarqueeFetchFinishedHandler() {
			public void onMarqueeFetchFinished(Exception exception, MarqueeParser marqueeParser) {
				marqueeParser.applyMarqueeTextToTextView(textViewMarquee);
			}
		})).fetchMarquee();

		// Runs after the receivers and dialogs are set up, so a pending notification intent or
		// message is handled on each resume.
		fromPushMsg(this);

		
		int ing = this.getResources().getInteger(R.integer.contents_ingress_display);
		// A restriction download starts only when this integer resource equals 2.
		if(ing == 2) IngressManager.getInstance(this).downloadIngressRestrict();

	}

	@Override
	protected void onStop() {
		super.onStop();
        // Clears the dialog marker so the logging IDs return to the page-based values.
        isContinueShowingDialog = false;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed() runs first; the background log is then suppressed and a back
		// transition logged with the current IDs.
		super.onBackPressed();
		isSuppressGotoBackgroundLog = true;
		AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 2, 2, getDataType(),
				getScreenID(), 0, null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// 「スワイプで次画面」メッセージの表示判定
			SharedPreferences sp = getPrefs();
			// The swipe guidance is shown the first time the window gains focus and is then
			// recorded so it is not shown again.
			if (!sp.getBoolean("keyDisplayTopScreenGuidance", false)) {
				ErrorDialogUtil.showSwipeToNextScreen(TopActivity.this, viewErrorDialogContainer);
				SharedPreferences.Editor editor = getPrefs().edit();
				editor.putBoolean("keyDisplayTopScreenGuidance", true);
				editor.commit();
			}
		}
	}

	@Override
	protected void setupView() {
		super.setupView();
		// The layout must be set before any findViewById call below.
		setContentView(R.layout.activity_top);

		{
			// to treat top space
			LinearLayout linearLayoutTopRoot = (LinearLayout) findViewById(R.id.linearLayoutTopRoot);
			String contentPositon = getString(R.string.top_content_gravity);
			// Only "top", "center" and "bottom" change the gravity; any other value keeps the
			// layout's default.
			if ("top".equals(contentPositon)) {
				linearLayoutTopRoot.setGravity(Gravity.TOP);
			} else if ("center".equals(contentPositon)) {
				linearLayoutTopRoot.setGravity(Gravity.CENTER);
			} else if ("bottom".equals(contentPositon)) {
				linearLayoutTopRoot.setGravity(Gravity.BOTTOM);
			}
            if(getResources().getBoolean(R.bool.top_is_apply_texture_to_space)){
    			linearLayoutTopRoot.setBackgroundResource(R.drawable.xml_background_top_space_texture);
            }
		}

		linearLayoutViewPagerContainer = (LinearLayout) findViewById(R.id.linearLayoutViewPagerContainer);

		buttonToMapShortcut = (Button) findViewById(R.id.buttonToMapShortcut);
		buttonToSlide = (Button) findViewById(R.id.buttonToSlide);
		buttonToMenu = (Button) findViewById(R.id.buttonToMenu);
		buttonGoogleBlocked = (Button) findViewById(R.id.buttonGoogleBlocked);
		buttonToLink = (Button) findViewById(R.id.buttonToLink);
		buttonToEmergency = (Button) findViewById(R.id.buttonToEmergency);
		buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
		buttonToSetting = (Button) findViewById(R.id.buttonToSetting);
		buttonFinishArrange = (Button) findViewById(R.id.buttonFinishArrange);

		textViewUpdateCountBadge = (TextView) findViewById(R.id.textViewUpdateCountBadge);
		linearLayoutPageIndicatorContainer = (LinearLayout) findViewById(R.id.linearLayoutPageIndicatorContainer);

		viewErrorDialogContainer = (ViewGroup) findViewById(R.id.viewErrorDialogContainer);
		linearLayoutMarqueeContainer = (LinearLayout) findViewById(R.id.linearLayoutMarqueeContainer);
		textViewMarquee = (TextView) findViewById(R.id.textViewMarquee);

		if (getResources().getBoolean(R.bool.app_function_contents_map_shortcut_activity)) {
			buttonToMapShortcut.setVisibility(View.VISIBLE);
		} else {
			buttonToMapShortcut.setVisibility(View.GONE);
		}

		if (getResources().getBoolean(R.bool.app_function_slide_show)) {
			buttonToSlide.setVisibility(View.VISIBLE);
		} else {
			buttonToSlide.setVisibility(View.GONE);
		}

		if (getResources().getBoolean(R.bool.app_function_telop)) {
			linearLayoutMarqueeContainer.setVisibility(View.VISIBLE);
		} else {
			linearLayoutMarqueeContainer.setVisibility(View.GONE);
		}

		// The emergency feature swaps the link button for the emergency button;
		// controlButtonsVisibility later adjusts the link button again by page.
		if (getResources().getBoolean(R.bool.app_function_emergency)) {
			buttonToLink.setVisibility(View.GONE);
			buttonToEmergency.setVisibility(View.VISIBLE);
		} else {
			buttonToLink.setVisibility(View.VISIBLE);
			buttonToEmergency.setVisibility(View.GONE);
		}

		buttonToMapShortcut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonToMapShortcut(v);
			}
		});
		buttonToSlide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonToSlide(v);
			}
		});
		buttonToMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonToMenu(v);
			}
		});
		// With the suspended-button feature off, the button is hidden and gets no listener;
		// updateUIByGoogleBlockedState shows it only when the feature is on.
		if (getResources().getBoolean(R.bool.app_function_google_suspended_button)) {
			buttonGoogleBlocked.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickButtonGoogleBlocked(v);
				}
			});
		} else {
			buttonGoogleBlocked.setVisibility(View.GONE);
		}
		buttonToLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonToLink(v);
			}
		});
		buttonToEmergency.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonToEmergency(v);
			}
		});
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonRefresh(v);
			}
		});
		buttonToSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonToSetting(v);
			}
		});
		buttonFinishArrange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickButtonFinishArrange(v);
			}
		});

		// Order matters: the default launcher config must exist before icons are read, and
		// setupViewPager creates the overlay and pager that setupDraggingIcon, the button logic
		// and the marquee logic use.
		applyTopLauncherItemConfig();
		setupViewPager();
		setupDraggingIcon();
		setupItemIconViews();

		controlButtonsVisibility();
		controlMarqueeVisibility();

		textViewMarquee.setSelected(true);

		ServiceUtil.checkAllService(this);

		// Posted to the main thread so the dots are built on a later message, after setupView
		// returns.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				setupPageIndicator(topViewPager.getAdapter().getCount());
				updatePageIndicator(topViewPager.getCurrentItem());
			}
		});
	}

	@Override
	public void adjustViewScale(View view) {
		// Only the footer and the marquee are scaled; the view argument is not used.
		FrameLayout footer = (FrameLayout) findViewById(R.id.frameLayoutFooterContainer);
		ViewScaleUtil.getInstance(this).alignViewRecursive(footer);
		ViewScaleUtil.getInstance(this).alignViewRecursive(textViewMarquee);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A newly chosen topic is appended, saved and drawn at once; an empty ID adds nothing.
		if (requestCode == Const.ACTIVITY_REQUESTCODE_TOP_NEWENTRY && resultCode == Const.ACTIVITY_RESULTCODE_TOP_ENTRY_ADDED) {
			String launcherItemID = intent.getStringExtra("extraTopResultLauncherItemID");
			if (launcherItemID.length() > 0) {
				LauncherItem newLauncherItem = LauncherItemDataUtil.getLauncherItem(this, launcherItemID);
				arrayLauncherItem.add(newLauncherItem);
				LauncherItemDataUtil.saveLauncherItemArrayToPreference(this, arrayLauncherItem);
				applyArrayLauncherItemDataToView();

				final String rssURL = newLauncherItem.getRssurl();
				if (rssURL != null && !rssURL.toLowerCase().startsWith("ogapp://")) {
					AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							(new UpdateDBData(TopActivity.this, null)).new UpdateDataTask(null, false, false, -1L, null).downloadPersonalPhotoFromLauncherItem(rssURL);
							return null;
						}
					};
					// On HONEYCOMB and later, the thread pool lets this task run alongside other
					// AsyncTasks instead of waiting in the serial queue.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
					} else {
						task.execute((Void) null);
					}
				}
			}
		} else if (requestCode == Const.ACTIVITY_REQUESTCODE_TWITTER_LOGIN) {
			// Twitter認証画面から戻ってきた場合の処理
			if (twitter != null && resultCode == Const.ACTIVITY_RESULTCODE_TWITTER_LOGIN_SUCCESS) {
				// After a successful login, the search for the saved hashtag continues; a failure
				// there, or any other result, replaces the client with a new one.
				TwitterForActivityProcessUtil.afterAuthProcess(TopActivity.this, twitter, twitterHashTag, null, new TwitterForActivityProcessUtil.AfterAuthProcessFailedHandler() {
					@Override
					public void onAfterAuthProcessFailed() {
						twitter = TwitterCreator.createTwitter(TopActivity.this);
					}
				});
			} else {
				twitter = TwitterCreator.createTwitter(TopActivity.this);
			}
		} else if (requestCode == 701) {
			// 位置情報設定画面から戻った
			isBackFromSetting = true;
		}
	}

	/**
	 * Sizes the pager, builds the drag layer, pager and editing overlay, restores the last page
	 * and installs the page-change logging.
	 */
	protected void setupViewPager() {

		ApplicationShare as = (ApplicationShare) getApplication();
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.bg_1);
		float bgWidth = bmp.getWidth();
		float bgHeight = bmp.getHeight();
		// The height keeps the background's aspect ratio: an area width of 1080 with a 720×960
		// bitmap gives 1080 × 960 / 720 = 1440.
		viewPagerHeight = as.getAppAreaWidth() * bgHeight / bgWidth;
		float winodwHeignt = as.getAppAreaHeight();
		float futterHeight = ViewScaleUtil.getInstance(this).getScaledValue(getResources().getDimension(R.dimen.top_footer_height));
		int statusBarHeight = 0;
		// The local status bar height is 0, so only the footer is subtracted; with a height of
		// 1920 and a footer of 200, the cap is 1720 and 1440 is kept.
		float calcViewPagerHeight = winodwHeignt - statusBarHeight - futterHeight;
		if (calcViewPagerHeight < viewPagerHeight)
			viewPagerHeight = calcViewPagerHeight;

		if (getResources().getBoolean(R.bool.app_function_contents_map_shortcut)) {
			// The shortcut map page occupies index 0, so the menu page moves to 1.
			topMenuPageIndex++;
		}


		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) linearLayoutViewPagerContainer.getLayoutParams();
		layoutParams.height = (int) viewPagerHeight;
		viewErrorDialogContainer.getLayoutParams().height = (int) viewPagerHeight;
		linearLayoutMarqueeContainer.getLayoutParams().height = (int) viewPagerHeight;

		topDragLayer = new TopViewPagerDragLayer(this);
		linearLayoutViewPagerContainer.addView(topDragLayer);
		topDragLayer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		topDragLayer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		topViewPager = new TouchPagingEnabledControllableViewPager(this);
		// Keeps up to five pages on each side of the current page alive, so fragments are not
		// rebuilt during nearby swipes.
		topViewPager.setOffscreenPageLimit(5);
		topViewPager.setId(R.id.viewPager);
		topDragLayer.addView(topViewPager);
		topViewPager.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		topViewPager.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		topDragLayer.setViewPager(topViewPager);
		topViewPager.setAdapter(new TopActivityPageAdapter(this, getSupportFragmentManager(), this, topDragLayer));

		SharedPreferences sp = getPrefs();
		// 前回表示していたページを復元（ページ数を超える場合は最終ページに補正）
		int launcherPageIndex = sp.getInt("keyTopLauncherPageIndex", topMenuPageIndex);
		// A saved index past the last page is clamped and saved back: index 5 with 3 pages becomes
		// 2.
		if (launcherPageIndex > topViewPager.getAdapter().getCount() - 1) {
			launcherPageIndex = topViewPager.getAdapter().getCount() - 1;
			SharedPreferences.Editor editor = getPrefs().edit();
			editor.putInt("keyTopLauncherPageIndex", launcherPageIndex);
			editor.commit();
		}
		topViewPager.setCurrentItem(launcherPageIndex);

		// The overlay is added after the pager, so it is drawn above it.
		linearLayoutEditingIconOverlay = new LinearLayout(this);
		topDragLayer.addView(linearLayoutEditingIconOverlay);
		linearLayoutEditingIconOverlay.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		linearLayoutEditingIconOverlay.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

		// The listener is attached after the initial setCurrentItem, so restoring the page does
		// not trigger it.
		topViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
				// The marquee is hidden while the pager moves and restored for the menu page once
				// it is idle.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					controlMarqueeVisibility();
				} else {
					textViewMarquee.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int pageIndex) {
				// Reaching the menu page always ends editing mode.
				if (pageIndex == topMenuPageIndex) {
					setEditingMode(false);
				}

				updatePageIndicator(pageIndex);
				controlButtonsVisibility();
				TopActivityPageAdapter adapter = ((TopActivityPageAdapter) topViewPager.getAdapter());
				topDragLayer.setCurrentFragment((BaseTopViewPagerFragment) adapter.getItem(topViewPager.getCurrentItem()));

				SharedPreferences sp = getPrefs();
				// The previous page is read from preferences before it is overwritten below, so
				// that order lets the logs detect opening or leaving the menu or shortcut page.
				int prevPagePosition = sp.getInt("keyTopLauncherPageIndex", topMenuPageIndex);
				if (prevPagePosition > topMenuPageIndex && pageIndex == topMenuPageIndex) {
					// TOP画面を開いた
					if (isButtonToMenuPressed) {
						isButtonToMenuPressed = false;
					} else {
						AppLogger.getInstance(TopActivity.this).log(10, 34, 88, 1, 6, 34, null, null);
					}
					AppLogger.getInstance(TopActivity.this).log(10, 34, 2, 2, 6, 34, 6, null);
					AppLogger.getInstance(TopActivity.this).log(1, 6, 1, 2, 9, 34, null, null);
				} else if (prevPagePosition == topMenuPageIndex && pageIndex > topMenuPageIndex) {
					// TOP画面を閉じた

					AppLogger.getInstance(TopActivity.this).log(1, 6, 87, 1, 9, 6, null, null);
					AppLogger.getInstance(TopActivity.this).log(1, 6, 2, 2, 9, 6, 34, null);
					AppLogger.getInstance(TopActivity.this).log(10, 34, 1, 2, 6, 6, null, null);
				} else if (getResources().getBoolean(R.bool.app_function_contents_map_shortcut)) {
					if (prevPagePosition < topMenuPageIndex && pageIndex == topMenuPageIndex) {
						// ShortcutMap表示を閉じた

						AppLogger.getInstance(TopActivity.this).log(13, 88, 528, 1, 9, 88, null, null);
						AppLogger.getInstance(TopActivity.this).log(13, 88, 2, 2, 9, 88, 6, null);
						AppLogger.getInstance(TopActivity.this).log(1, 6, 1, 2, 9, 88, null, null);
					} else if (prevPagePosition == topMenuPageIndex && pageIndex == 0) {
						// ShortcutMap表示を開いた

						AppLogger.getInstance(TopActivity.this).log(1, 6, 527, 1, 9, 6, null, null);
						AppLogger.getInstance(TopActivity.this).log(1, 6, 2, 2, 9, 6, 88, null);
						AppLogger.getInstance(TopActivity.this).log(13, 88, 1, 2, 9, 6, null, null);
					}
				}

				fetchNoticeIfNeeded();

				SharedPreferences.Editor editor = getPrefs().edit();
				editor.putInt("keyTopLauncherPageIndex", pageIndex);
				editor.commit();
			}

		});

		// Sets the drag layer's fragment for the restored page, since the listener did not fire
		// for it.
		TopActivityPageAdapter adapter = ((TopActivityPageAdapter) topViewPager.getAdapter());
		topDragLayer.setCurrentFragment((BaseTopViewPagerFragment) adapter.getItem(topViewPager.getCurrentItem()));

	}

	/**
	 * Inflates one floating icon sized by TopItemIconUtil and places it on the overlay for the
	 * drag layer to move.
	 */
	protected void setupDraggingIcon() {
		viewItemIcon = getLayoutInflater().inflate(R.layout.view_top_item_icon, null);
		linearLayoutEditingIconOverlay.addView(viewItemIcon);
		Point iconSize = TopItemIconUtil.getDraggingItemIconSize(this);
		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewItemIcon.getLayoutParams();
		layoutParams.width = iconSize.x;
		layoutParams.height = iconSize.y;
		TextView textViewTitle = (TextView) viewItemIcon.findViewById(R.id.textViewTitle);
		textViewTitle.setEllipsize(TextUtils.TruncateAt.END);
		textViewTitle.setHorizontallyScrolling(true);
		topDragLayer.setViewOverlayItemIcon(viewItemIcon);
	}

	/**
	 * Replaces all dots with indicatorCount new ones, sizing, spacing and scaling each and marking
	 * it scaled.
	 */
	protected void setupPageIndicator(int indicatorCount) {
		linearLayoutPageIndicatorContainer.removeAllViews();
		arrayPageIndicatorView = new ArrayList<View>();
		for (int i = 0; i < indicatorCount; i++) {
			View pageIndicator = getLayoutInflater().inflate(R.layout.view_top_page_indicator, null);
			linearLayoutPageIndicatorContainer.addView(pageIndicator);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) pageIndicator.getLayoutParams();
			layoutParams.width = (int) getResources().getDimension(R.dimen.top_footer_view_page_indicator_size);
			layoutParams.height = (int) getResources().getDimension(R.dimen.top_footer_view_page_indicator_size);
			int margin = (int) getResources().getDimension(R.dimen.top_footer_view_page_indicator_margin);
			layoutParams.setMargins(margin, 0, margin, 0);
			arrayPageIndicatorView.add(pageIndicator);
			ViewScaleUtil.getInstance(this).alignViewRecursive(pageIndicator);
			ViewScaleUtil.getInstance(this).setAlreadyViewScaledRecursive(pageIndicator, true);
		}
	}

	protected void updatePageIndicator(int pageIndex) {
		if (arrayPageIndicatorView == null) {
			return;
		}
		// An index out of range leaves the dots unchanged.
		if (pageIndex < 0 || pageIndex >= arrayPageIndicatorView.size()) {
			return;
		}
		for (View indicatorView : arrayPageIndicatorView) {
			indicatorView.setSelected(false);
		}
		View indicatorView = arrayPageIndicatorView.get(pageIndex);
		indicatorView.setSelected(true);
	}

	/**
	 * Copies the stored list into a new ArrayList so later adds and removes do not touch the list
	 * returned by LauncherItemDataUtil.
	 */
	protected void setupItemIconViews() {
		arrayLauncherItem = new ArrayList<LauncherItem>(LauncherItemDataUtil.toLauncherItemArrayFromPreference(this));
		updateIconViews();
	}

	@SuppressLint("NewApi")
	protected void updateIconViews() {
		// Detaches and clears every old icon view before building new ones in arrayLauncherItem
		// order.
		if (arrayViewItemIcon == null) {
			arrayViewItemIcon = new ArrayList<View>();
		}
		for (View view : arrayViewItemIcon) {
			view.clearAnimation();
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
		}
		arrayViewItemIcon.clear();

		for (int i = 0; i < arrayLauncherItem.size(); i++) {
			LauncherItem launcherItem = arrayLauncherItem.get(i);
			View viewItemIcon = getLayoutInflater().inflate(R.layout.view_top_item_icon, null);
			TextView textViewTitle = (TextView) viewItemIcon.findViewById(R.id.textViewTitle);
			textViewTitle.setEllipsize(TextUtils.TruncateAt.END);
			textViewTitle.setHorizontallyScrolling(true);
			LauncherItemIconUtil.applyLauncherItemToIcon(this, launcherItem, viewItemIcon);
			// Hardware layers are set only where the API exists, from HONEYCOMB onward.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				viewItemIcon.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
			viewItemIcon.setLongClickable(true);
			viewItemIcon.setOnLongClickListener(itemIconClickHandler);
			viewItemIcon.setOnClickListener(itemIconClickHandler);
			Button buttonIconClose = (Button) viewItemIcon.findViewById(R.id.buttonIconClose);
			buttonIconClose.setOnClickListener(itemIconCloseButtonClickHandler);
			arrayViewItemIcon.add(viewItemIcon);
		}

		// 上限に達していなければトピック追加用アイコンを並べる
		if (arrayViewItemIcon.size() < TopItemIconUtil.getItemIconPerPage(this) * 4) {
			// The add-topic view is appended last, only while views number fewer than icons per
			// page times four; with 12 per page, that cap is 48.
			View viewItemIconNew = getLayoutInflater().inflate(R.layout.view_top_item_icon_new, null);
			Button buttonItemIconNew = (Button) viewItemIconNew.findViewById(R.id.buttonItemIconNew);
			buttonItemIconNew.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isEditingMode) {
						// The add button refuses once the list is one short of the cap: with 47 of
						// 48 items, 47 + 1 ≥ 48 shows the limit error. Taps in editing mode are
						// neither acted on nor logged.
						if (arrayLauncherItem.size() + 1 >= TopItemIconUtil.getItemIconPerPage(TopActivity.this) * 4) {
							// topic icon max
							ErrorDialogUtil.showError(TopActivity.this, getString(R.string.error_topic_maxpage), viewErrorDialogContainer, null);
						} else {
							Intent intent = new Intent(TopActivity.this, TopNewEntryActivity.class);
							startActivityForResult(intent, Const.ACTIVITY_REQUESTCODE_TOP_NEWENTRY);
						}
						AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 59, 1,
								getDataType(), getScreenID(), null, null);
					}
				}
			});
			arrayViewItemIcon.add(viewItemIconNew);
		}

		// Close buttons are shown or hidden to match the current mode on the new views.
		setEditingModeToItemIcons(isEditingMode);
	}

	/**
	 * Builds and stores a default launcher list only when no non-empty list is saved yet.
	 */
	protected void applyTopLauncherItemConfig() {
		String confKey = LauncherItemDataUtil.getLauncherItemPrefKey(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.contains(confKey) && prefs.getString(confKey, "").length() != 0) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		List<LauncherItem> listLauncherItem = LauncherItemDataUtil.getLauncherItemList(this, true);
		// Defaults are trimmed to the cap minus one: with 12 per page, at most 47 items are
		// registered.
		if (listLauncherItem.size() > TopItemIconUtil.getItemIconPerPage(this) * 4 - 1) {
			listLauncherItem = listLauncherItem.subList(0, TopItemIconUtil.getItemIconPerPage(this) * 4 - 1);
		}
		for (LauncherItem launcherItem : listLauncherItem) {
			LauncherItemDataUtil.updateRegistered(this, launcherItem, true);
		}
		// The saved JSON comes from a second list query made after registration, not from the
		// trimmed list itself.
		String launcherItemJSONString = LauncherItemDataUtil.toJSONObjectFromLauncherItemArray(LauncherItemDataUtil.getLauncherItemList(this, false, true));
		LogEx.d("JSON: " + launcherItemJSONString);
		editor.putString(confKey, launcherItemJSONString);
		editor.commit();
	}

	protected void controlButtonsVisibility() {
		if (isEditingMode) {
			buttonFinishArrange.setVisibility(View.VISIBLE);
			buttonToLink.setVisibility(View.GONE);
			buttonRefresh.setVisibility(View.GONE);
		} else {
			// Pages up to the menu index show the link button when the link feature is on and the
			// emergency feature is off; later pages show refresh instead.
			if (topViewPager.getCurrentItem() <= topMenuPageIndex) {
				buttonFinishArrange.setVisibility(View.GONE);
				if (getResources().getBoolean(R.bool.app_function_link_collection) && !getResources().getBoolean(R.bool.app_function_emergency)) {
					buttonToLink.setVisibility(View.VISIBLE);
				} else {
					buttonToLink.setVisibility(View.GONE);
				}
				buttonRefresh.setVisibility(View.GONE);
			} else {
				buttonFinishArrange.setVisibility(View.GONE);
				buttonToLink.setVisibility(View.GONE);
				buttonRefresh.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void controlMarqueeVisibility() {
		// The marquee is visible only on the menu page.
		if (topViewPager.getCurrentItem() == topMenuPageIndex) {
			textViewMarquee.setVisibility(View.VISIBLE);
		} else {
			textViewMarquee.setVisibility(View.INVISIBLE);
		}
	}

	protected void onClickButtonToMapShortcut(View view) {
		// Does nothing when the shortcut page is already showing; otherwise it scrolls there and
		// re-enables touch paging.
		if (topViewPager.getCurrentItem() != 0) {
			AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 535, 1,
					getDataType(), getScreenID(), null, null);
			topViewPager.setCurrentItem(0, true);
			topViewPager.setTouchPagingEnabled(true);
		}
	}

	protected void onClickButtonToSlide(View view) {
		// A new slideshow starts, and this activity finishes, only when
		// SlideshowActivity.isDestroy() returns true.
		if (SlideshowActivity.isDestroy()) {
			AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 3, 1, getDataType(), getScreenID(),
					null, null);
			ApplicationShare as = (ApplicationShare) this.getApplication();
			as.setFromTopScreen(true);
			Intent intent = new Intent(TopActivity.this, SlideshowActivity.class);
			startActivity(intent);
			finish();
		}
	}

	protected void onClickButtonToMenu(View v) {
		isButtonToMenuPressed = true;
		int newly = 0;
		newly = DatabaseUtil.getNewestNum(new AppEnvironment(this));
		// With the badge feature on and new items present, the button opens the latest-items list
		// instead of moving to the menu page.
		if (getResources().getBoolean(R.bool.app_function_new_badge) && (newly > 0)) {
			AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 11, 1, getDataType(),
					getScreenID(), null, null);
			Intent intent = new Intent(this, ContentsListActivity.class);
			intent.setData(Uri.parse("ogapp://lastmodified"));
			startActivity(intent);
			AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 4, 1,
					getDataType(), getScreenID(), null, null);
		} else {
			// From another page it scrolls back to the menu page and re-enables swiping; on the
			// menu page it only logs.
			if (topViewPager.getCurrentItem() != topMenuPageIndex) {
				AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 2, 2, getDataType(),
						getScreenID(), 6, null);
				topViewPager.setCurrentItem(topMenuPageIndex, true);
				topViewPager.setTouchPagingEnabled(true);
			} else {
				AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 4, 1,
						getDataType(), getScreenID(), null, null);
			}
		}
	}

	protected void onClickButtonGoogleBlocked(View view) {
		if (getResources().getBoolean(R.bool.app_function_google_suspended_telop)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.google_blocked_message));
			builder.setNegativeButton(getString(R.string.ok), null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		if (getResources().getBoolean(R.bool.app_function_google_suspended_telop)) {
			final String message = getString(R.string.google_blocked_message);
			final String curMessage = textViewMarquee.getText().toString();

			// When the marquee does not already show the message, it is cleared, then after 1 s
			// shows the message for 20 s, then clears for 1 s and restores the earlier text, about
			// 22 s in all.
			if (!curMessage.equals(message)) {
				textViewMarquee.setText("");

				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						textViewMarquee.setText(message);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								textViewMarquee.setText("");
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										textViewMarquee.setText(curMessage);
									}
								}, 1000);
							}
						}, 20000);
					}
				}, 1000);
			}
		}
	}

	protected void onClickButtonToLink(View view) {
		AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 5, 1, getDataType(),
				getScreenID(), null, null);

		Intent intent = new Intent(TopActivity.this, FirstTierWebViewerActivity.class);
		String url = getResources().getString(R.string.manual_url);
		intent.setData(Uri.parse(url));
		intent.putExtra("extraMode", "extraModeLink");
		startActivity(intent);
	}

	protected void onClickButtonToEmergency(View view) {
		AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 710, 1, getDataType(),
				getScreenID(), null, null);

		Intent intent = new Intent(TopActivity.this, EmergencyActivity.class);
		startActivity(intent);
	}

	/**
	 * Offline taps show a connection error; online taps refresh with a loading notification.
	 */
	protected void onClickButtonRefresh(View view) {
		AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 57, 1, 
				getDataType(), getScreenID(), null, null);
		
		if (!Connectivity.isOnline(TopActivity.this)) {
			ErrorDialogUtil.showInternetConnectionError(TopActivity.this, viewErrorDialogContainer, null);
		} else {
			refreshLauncherIcons();
		}
	}

	protected void onClickButtonToSetting(View view) {
		AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 6, 1,
				getDataType(), getScreenID(), null, null);
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	protected void onClickButtonFinishArrange(View view) {
		AppLogger.getInstance(TopActivity.this).log(getFunctionID(), getScreenID(), 58, 1,
				getDataType(), getScreenID(), null, null);
		// Taps during a close-button animation are ignored, so editing mode stays on.
		if (!isIconAnimating) {
			setEditingMode(false);
		}
	}

	protected void setEditingModeToItemIcons(boolean isEditingMode) {
		// Loops over items, not views, so the trailing add-topic view, which has no close button,
		// is skipped.
		for (int i = 0; i < arrayLauncherItem.size(); i++) {
			Button buttonIconClose = (Button) arrayViewItemIcon.get(i).findViewById(R.id.buttonIconClose);
			buttonIconClose.setVisibility(isEditingMode ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The new mode reaches the buttons, the item icons, the drag layer and every page fragment in
	 * the adapter.
	 */
	public void setEditingMode(boolean isEditingMode) {
		this.isEditingMode = isEditingMode;
		controlButtonsVisibility();
		setEditingModeToItemIcons(isEditingMode);
		topDragLayer.setEditingMode(isEditingMode);
		TopActivityPageAdapter adapter = ((TopActivityPageAdapter) topViewPager.getAdapter());
		for (int i = 0; i < adapter.getCount(); i++) {
			BaseTopViewPagerFragment fragment = (BaseTopViewPagerFragment) adapter.getItem(i);
			fragment.setEditingMode(isEditingMode);
		}
	}

	public void requestRefresh(BaseTopViewPagerFragment sourceFragment) {
		TopActivityPageAdapter adapter = ((TopActivityPageAdapter) topViewPager.getAdapter());
		for (int i = 0; i < adapter.getCount(); i++) {
			BaseTopViewPagerFragment fragment = (BaseTopViewPagerFragment) adapter.getItem(i);
			// Every fragment except the source is refreshed; with a null source, no fragment is
			// refreshed.
			if (sourceFragment != null && !sourceFragment.equals(fragment)) {
				fragment.refreshContent();
			}
		}
	}

	public void requestRedrawIcons() {
		TopActivityPageAdapter adapter = ((TopActivityPageAdapter) topViewPager.getAdapter());
		for (int i = 0; i < adapter.getCount(); i++) {
			BaseTopViewPagerFragment fragment = (BaseTopViewPagerFragment) adapter.getItem(i);
			fragment.redrawIcons();
		}
	}

	public void requestAnimateIcons() {
		TopActivityPageAdapter adapter = ((TopActivityPageAdapter) topViewPager.getAdapter());
		for (int i = 0; i < adapter.getCount(); i++) {
			BaseTopViewPagerFragment fragment = (BaseTopViewPagerFragment) adapter.getItem(i);
			fragment.animateIcons();
		}
	}

	protected void refreshLauncherIcons() {
		refreshLauncherIcons(true);
	}

	/**
	 * Deletes all cached topic images, reloads each item from the database, saves the list and
	 * redraws.
	 */
	protected void refreshLauncherIcons(boolean isShowLoadingNotification) {
		if (isShowLoadingNotification) {
			NotificationUtil.showLoadingNotification(TopActivity.this);
		}
		// トピック画像全部一度削除
		AppEnvironment env = new AppEnvironment(TopActivity.this);
		File topicsDir = new File(env.getTopicsDirPath());
		// listFiles returns null when the directory is missing, so nothing is deleted then.
		File[] topicFiles = topicsDir.listFiles();
		if (topicFiles != null) {
			for (File file : topicFiles) {
				file.delete();
			}
		}

		ArrayList<LauncherItem> arrayNewLauncherItem = new ArrayList<LauncherItem>();
		for (LauncherItem launcherItem : arrayLauncherItem) {
			// リロードされた内容がDBにない（配信停止になってる）場合、一旦deleteフラグを立てたまま
			LauncherItem newLauncherItem = LauncherItemDataUtil.getLauncherItem(this, launcherItem.getItemid());
			// An item missing from the database keeps its old object, now marked deleted, so it
			// stays in place but the icon click handler ignores it.
			if (newLauncherItem == null) {
				newLauncherItem = launcherItem;
				newLauncherItem.setDeleted(true);
			}
			arrayNewLauncherItem.add(newLauncherItem);
		}
		// The list is refilled in place rather than replaced, so the handlers reading this same
		// field see the new items.
		arrayLauncherItem.clear();
		arrayLauncherItem.addAll(arrayNewLauncherItem);
		LauncherItemDataUtil.saveLauncherItemArrayToPreference(this, arrayLauncherItem);
		applyArrayLauncherItemDataToView();
		if (isShowLoadingNotification) {
			NotificationUtil.cancelLoadingNotification(TopActivity.this);
		}
	}

	/**
	 * Rebuilds the icon views first, then refreshes the pages and dots for the new count and
	 * redraws icons on every page.
	 */
	protected void applyArrayLauncherItemDataToView() {
		updateIconViews();
		TopActivityPageAdapter adapter = ((TopActivityPageAdapter) topViewPager.getAdapter());
		adapter.notifyDataSetChanged();
		setupPageIndicator(topViewPager.getAdapter().getCount());
		updatePageIndicator(topViewPager.getCurrentItem());
		requestRedrawIcons();
	}

	@Override
	public int getFunctionID() {
		// While the location dialog is showing or its settings screen is pending, logs use
		// function 0 instead of the page-based value.
		if ((alertDialogLocationInfo != null && alertDialogLocationInfo.isShowing()) || isContinueShowingDialog) {
			return 0;
		}
		// The menu page gives 1, the shortcut page at index 0 gives 13, and other pages give 10;
		// with the shortcut on, pages 0, 1 and 2 give 13, 1 and 10.
		return topViewPager.getCurrentItem() == topMenuPageIndex ? 1 : getResources().getBoolean(R.bool.app_function_contents_map_shortcut)
				&& topViewPager.getCurrentItem() == 0 ? 13 : 10;
	}

	@Override
	public int getScreenID() {
		if ((alertDialogLocationInfo != null && alertDialogLocationInfo.isShowing()) || isContinueShowingDialog) {
			return 5;
		}
		// Uses the same page mapping as getFunctionID: the menu page gives 6, the shortcut page
		// 88, and other pages 34.
		return topViewPager.getCurrentItem() == topMenuPageIndex ? 6 : getResources().getBoolean(R.bool.app_function_contents_map_shortcut)
				&& topViewPager.getCurrentItem() == 0 ? 88 : 34;
	}

	@Override
	public int getDataType() {
		// The menu and shortcut pages give 9; the topic icon pages give 6.
		return topViewPager.getCurrentItem() == topMenuPageIndex || (getResources().getBoolean(R.bool.app_function_contents_map_shortcut) && topViewPager.getCurrentItem() == 0) ? 9
				:  6;
	}

	@Override
	public void saveThisLogInfoForward() {
		if (!isSuppressScreenDisplayLog) {
			// On the shortcut page, the previous log's option map is carried forward unchanged;
			// otherwise the base class saves the info. Nothing is saved while logging is
			// suppressed.
			if (getResources().getBoolean(R.bool.app_function_contents_map_shortcut) && getFunctionID() == 13 && getScreenID() == 88
					&& AppLogger.getInstance(TopActivity.this).getPrevLogOptionMap() != null) {
				// ShortcutMap表示時は直前のオプション情報を引き継ぐ
				AppLogger lgr = AppLogger.getInstance(TopActivity.this);
				AppLogger.getInstance(TopActivity.this).setPrevInfo(getFunctionID(), getScreenID(), getDataType(), lgr.getPrevLogOptionMap());
			} else {
				super.saveThisLogInfoForward();
			}
		}
	}

	@Override
	public void saveThisLogInfoBackward() {
		// Skipped while screen-display logging is suppressed, like the forward version.
		if (!isSuppressScreenDisplayLog) {
			super.saveThisLogInfoBackward();
		}
	}

	protected static void getDataUpdate(Context context) {
		// Starts a data update check through DataUpdateChecker with fixed arguments.
		DataUpdateChecker.checkDataUpdate(context, 0, true, null, null, null);
	}

	public void updateUIByGoogleBlockedState() {
		TopActivityPageAdapter adapter = ((TopActivityPageAdapter) topViewPager.getAdapter());

		if (((ApplicationShare) getApplication()).isGoogleBlockedIndeed()) {
			if (getResources().getBoolean(R.bool.app_function_google_suspended_button)) {
				buttonGoogleBlocked.setVisibility(View.VISIBLE);
			}

			if (adapter != null) {
				SharedPreferences sp = getPrefs();
				// When blocked, route search is turned off only if the stored setting is 0; its
				// default is 1, which keeps it on.
				if (sp.getInt("keyAppSettingRouteSearch", 1) == 0) {
					adapter.setRouteSearchButtonEnabled(false);
				} else {
					adapter.setRouteSearchButtonEnabled(true);
				}
			}
		} else {
			buttonGoogleBlocked.setVisibility(View.GONE);
			if (adapter != null) {
				adapter.setRouteSearchButtonEnabled(true);
			}
		}
	}

	// notificationからの起動判定
	private void fromPushMsg(Context context) {

		// Uses state held on the application object: a pending intent and a pending push message.
		ApplicationShare as = (ApplicationShare) context.getApplicationContext();
		String msg = as.getPushMessage();
		Intent intent = as.getIntent();

		if (intent != null) {
			// A pending intent is started only while as.mTopFlg is false; it is then cleared and
			// the message step is skipped for this call.
			if (!as.mTopFlg) {
				startActivity(intent);
				as.setIntent(null);
				return;
			}
		}

		if (msg != null && msg.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// 表示のみで処理不要
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();

			// The message is cleared after its dialog is shown, so each push message is displayed
			// once.
			as.setPushMessage("");
		}
	}

}
