/*
 * Fills a launcher tile view with an item's title, its deleted mark, and an icon that is loaded
 * from a per-item cache file or downloaded into that file. When the file is absent and the item's
 * URL is a feed address, the feed is fetched and its image URL, or the server icon if none is
 * given, is downloaded. An image that is undecodable or smaller than 5 pixels on a side is
 * replaced by a second download of the server icon. For other URLs the server icon is downloaded
 * directly. Successful files are shown through setIconFileToImageView, and failed downloads
 * through setIconResorceToImageView with the cannotfound drawable.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.toplauncher;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import jp.co.norvemex.j2g.omotenashiIoT.R;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;
import jp.co.norvemex.j2g.omotenashiIoT.util.AsyncDownloadItem;
import jp.co.norvemex.j2g.omotenashiIoT.util.BitmapResizeDecodeUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.LogEx;
import jp.co.norvemex.j2g.omotenashiIoT.util.TopItemIconUtil;
import jp.co.norvemex.j2g.omotenashiIoT.util.rss.RSSParser;

public class LauncherItemIconUtil {
	public static void applyLauncherItemToIcon(final Activity activity,final LauncherItem launcherItem,View viewItemIcon) {
		TextView textViewTitle = (TextView)viewItemIcon.findViewById(R.id.textViewTitle);
		textViewTitle.setText( launcherItem.getTopicname() );
		
		final ImageView imageViewIcon = (ImageView) viewItemIcon.findViewById(R.id.imageViewIcon);
		// The loading drawable stays visible until an asynchronous download callback replaces it;
		// on some paths nothing replaces it.
		imageViewIcon.setImageResource(R.drawable.loading);

		final View imageViewDeletedMark = (View) viewItemIcon.findViewById(R.id.imageViewDeletedMark);
		imageViewDeletedMark.setVisibility(launcherItem.isDeleted() ? View.VISIBLE : View.GONE);
		
		final AppEnvironment env = new AppEnvironment(activity);
		// The cache file name is built from the item's numeric id. Once a download creates this
		// file, later calls show it without any network access.
		final File iconFile = new File(env.getTopicsFilePath(Integer.toString(launcherItem.getId())));
		if(iconFile.exists()) {
			setIconFileToImageView(iconFile,imageViewIcon,activity);
		} else {
			if(launcherItem.getRssurl() != null && 
					(!launcherItem.getRssurl().toLowerCase().startsWith("ogapp://") && !launcherItem.getRssurl().toLowerCase().startsWith("url:"))
					) {
				// RSSのフェッチ
				RSSParser rssParser = new RSSParser(activity,launcherItem.getRssurl(),new RSSParser.OnRSSFetchFinishedHandler() {
					@Override
					public void onRSSFetchFinished(Exception exception, RSSParser rssParser) {
						// The fetch completes asynchronously, so the activity may already be
						// closing; returning here skips the download and leaves the tile
						// untouched.
						if(activity.isFinishing()) {
							return;
						}
						
						// OPEN GraphのImageURLを指定
						String imageURL = rssParser.getImageURL();
						
						LogEx.d("ImageURL: " + imageURL);
						
						// Downloads straight into the cache file, so a later call finds it even if
						// this view is gone.
						final AsyncDownloadItem download = new AsyncDownloadItem(activity, iconFile);
						download.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
							@Override
							public void downloaded(boolean result) {
								super.downloaded(result);
								
								if(result && iconFile.exists()) {
									boolean rssIconResult = true;
									
									//opengraphのiconファイルの異常なアイコンのチェック
									Bitmap currentBitmap = BitmapFactory.decodeFile(iconFile.getPath());

									// Treats anything under 5 pixels on a side as unusable; for
									// example, a 1x1 image fails and triggers the server-icon
									// download below.
									if(currentBitmap != null && currentBitmap.getHeight() >= 5 && currentBitmap.getWidth() >= 5) {
										//正常なアイコンだったのでセットする。
										setIconFileToImageView(iconFile,imageViewIcon,activity);
									} else {
										//アイコンのサイズ異常を検出したので本来のアイコンを使用させる
										rssIconResult = false;
									}
									// This bitmap was decoded only for the size check; display
									// uses a separate resized decode, so it is released here.
									if(currentBitmap != null) {
										currentBitmap.recycle();
									}
									
									if(!rssIconResult) {
										// RSS取得OKだが、取得したアイコン画像に問題のある場合。
										final AsyncDownloadItem download = new AsyncDownloadItem(activity, iconFile);
										download.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
											@Override
											public void downloaded(boolean result) {
												super.downloaded(result);
												
												if(result &&  iconFile.exists()) {
													setIconFileToImageView(iconFile,imageViewIcon,activity);
												}
											}
										});
										download.executeEx(env.getServerIconURL(launcherItem.getTopicicon()));
									}
								} else {
									//opengraph、アイコンのダウンロード処理を実施したが、例外。件が発生
									setIconResorceToImageView(activity,R.drawable.cannotfound,imageViewIcon);
								}
							}
						});

						// With no image URL from the feed, the server icon is downloaded into the
						// cache instead.
						if(imageURL == null) {
							download.executeEx(env.getServerIconURL(launcherItem.getTopicicon()));
						} else {
							download.executeEx(imageURL);
						}
					}
					
				});
				
				rssParser.fetchRSS(true);
			} else {
				// アイコンが取得できないので、サーバーから取得を試みる
				if(activity.isFinishing()) {
					return;
				}
					
				// This path has no feed to read, so the icon is requested from the server by its
				// topicicon name.
				final AsyncDownloadItem download = new AsyncDownloadItem(activity, iconFile);
				download.setOnCallBack(new AsyncDownloadItem.CallBackTask() {
					@Override
					public void downloaded(boolean result) {
						super.downloaded(result);

						// On success with no file present nothing changes, so the loading drawable
						// remains.
						if(result) {
							if(iconFile.exists()) {
								setIconFileToImageView(iconFile,imageViewIcon,activity);
							}
						} else {
							//アイコンのダウンロード処理を実施したが、例外。件が発生
							setIconResorceToImageView(activity,R.drawable.cannotfound,imageViewIcon);
						}
					}
				});
				download.executeEx(env.getServerIconURL(launcherItem.getTopicicon()));
			}
		}

	}
	
	/**
	 * サムネイルサイズあたりに調整する。
	 * @param iconFile
	 * @param imageViewIcon
	 * @param activity
	 */
	protected static void setIconFileToImageView(File iconFile,ImageView imageViewIcon,Activity activity) {
		// The file is decoded scaled toward the tile's icon size rather than at full resolution.
		Point iconSize = TopItemIconUtil.getItemIconSize(activity);
		Bitmap iconBitmap = BitmapResizeDecodeUtil.getResizeThumbnailImageFromFile(iconFile.getAbsolutePath(), iconSize);
		
		if(iconBitmap != null) {
			final float iconWidth = iconBitmap.getWidth();
			final float iconHeight = iconBitmap.getHeight();

			// Width/height above 1.25 or below 0.85 uses CENTER_CROP; anything in between uses
			// FIT_CENTER. For example, 200x100 gives 2.0 and is cropped, while 100x110 gives about
			// 0.91 and is fitted.
			if(1.25f < iconWidth/iconHeight) {
				// 横のほうが大きいようなのでTrimmingする
				imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			} else if(0.85f > iconWidth/iconHeight) {
				// 縦のほうが大きいようなのでTrimmingする
				imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			} else {
				imageViewIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			imageViewIcon.setImageBitmap(iconBitmap);
		}
	}
	
	protected static void setIconResorceToImageView(Activity activity,int iconResourceID,ImageView imageViewIcon) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and drops transparency.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		
		options.inJustDecodeBounds = false;
		
		Resources r = activity.getResources();
		// The same aspect-ratio rule as in setIconFileToImageView picks the scale type for the
		// decoded resource.
		Bitmap iconBitmap =  BitmapFactory.decodeResource(r, iconResourceID, options);
		
		if(iconBitmap != null) {
			final float iconWidth = iconBitmap.getWidth();
			final float iconHeight = iconBitmap.getHeight();
			// アイコン画像の縦横でイメージ取得設定を変更。
			if(1.25f < iconWidth/iconHeight) {
				// 横のほうが大きいようなのでTrimmingする
				imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			} else if(0.85f > iconWidth/iconHeight) {
				// 縦のほうが大きいようなのでTrimmingする
				imageViewIcon.setScaleType(ImageView.ScaleType.CENTER_CROP); 
			} else {
				imageViewIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			imageViewIcon.setImageBitmap(iconBitmap);
		}
	}
}
