/*
 * Fills a caller's list with area points read from an XML file in the map directory. If the file
 * is missing it is downloaded first and parsed in the download callback, so the list is filled
 * later rather than on return. Each point element becomes one JTBMapData, added when its end tag
 * is read.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import jp.co.norvemex.j2g.omotenashiIoT.R;

import org.xmlpull.v1.XmlPullParser;

public class MapAreaUtil {
	public static class JTBMapData{
		public String name;
		public String tag;
		public double centerlat;
		public double centerlon;
		public double radius;
		public double distcos;
		public String photoURLString;
		public String photoName;
	}
	public static void getJTBMap(Context mContext, List<JTBMapData> listArea) {

		AppEnvironment mEnv = new AppEnvironment(mContext);
		XmlPullParser xmlPullParser;

		xmlPullParser = Xml.newPullParser();

		String jtbfile = mContext.getResources().getString(R.string.map_area_file_name);

		try {
			File file = new File(mEnv.getJTBmapDirPath() + jtbfile);
			// In the download case this returns at once with the list unchanged.
			if(!file.exists()){
				downloadJTBMapFile(mContext, file,listArea);
			}else{
				InputStream is = new FileInputStream(file);
				xmlPullParser.setInput(is, null);

				JTBMapData data = new JTBMapData();

				// イベントタイプを取得
				int eventType = xmlPullParser.getEventType();

				// ドキュメントの終わりまでループ
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String val;
					String tag;
					switch (eventType) {
						// 開始タグの場合
						case XmlPullParser.START_TAG:
							// タグ名を取得
							tag = xmlPullParser.getName();

							if (tag.equals("map")) {
								// do nothing

							} else if (tag.equals("point")) {
								// A point start begins a fresh object; tags before any point go
								// into one that is never added.
								data = new JTBMapData();

							} else {
								// nextText consumes the element's end tag, so leaf tags never
								// reach the END_TAG case; an element with child elements makes it
								// throw and ends parsing.
								val = xmlPullParser.nextText();

								if (tag.equals("name")) {
									data.name = val;
								} else if (tag.equals("tag")) {
									data.tag = val;
								} else if (tag.equals("centerlat")) {
									data.centerlat = Double.parseDouble(val);
								} else if (tag.equals("centerlon")) {
									data.centerlon = Double.parseDouble(val);
								} else if (tag.equals("radius")) {
									// The stored value is half the file's: 200 becomes 100.
									data.radius = Double.parseDouble(val) / 2.0;
								} else if (tag.equals("photoURLString")) {
									data.photoURLString = val;
								} else if (tag.equals("photoName")) {
									data.photoName = val;
								}
							}
							break;

						// 終了タグの場合
						case XmlPullParser.END_TAG:
							tag = xmlPullParser.getName();
							if (tag.equals("point")) {
								listArea.add(data);
							}
							break;
					}

					// 次のイベントを取得
					eventType = xmlPullParser.next();
				}
				is.close();
			}
		} catch (Exception e) {
			// Any parse or I/O error stops reading and keeps the points added so far; LogEx.d
			// discards the message.
			LogEx.d(e.getMessage());
		}
	}
	private static void downloadJTBMapFile(Context mContext,final File file,final List<JTBMapData> listArea){
		//URLの設定.
		String url=ServerURLUtil.getServerResorceUrl(mContext)+"resources/"+ ServerURLUtil.getAreaId(mContext)+"/doc/jtbmap/"+mContext.getResources().getString(R.string.map_area_file_name);
		//ダウンロードアクションの設定.
		AsyncDownloadItem temp=new AsyncDownloadItem(mContext,file);
		temp.setOnCallBack(new AsyncDownloadItem.CallBackTask(){
			@Override
			public void downloaded(boolean isResult){
				super.downloaded(isResult);
				//ダウンロードが完了したら実行されるコールバック.
				//isResultはダウンロードの結果がtrue or false.
				if(isResult) {
					// Success parses the now present file into the same list; failure leaves it
					// untouched.
					getJTBMap(mContext, listArea);
				}
			}
		});
		temp.executeEx(url);
	}
}
