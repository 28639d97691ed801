/*
 * Maps tour records onto the tour table, renaming the tags in mTagToColumns to their columns. It
 * also removes a tour's files when its row is deleted or updated. An update only deletes the old
 * photos, the first photo's thumbnail and the video; no file is downloaded here.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;

public class RecordDataTour extends AbstractRecordData {
	public RecordDataTour(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] {"appid", "id", "language", "category", "title", "photo1", "photo2"
										, "photo3", "photo4", "photo5", "tourexplain", "videoname", "servicemenu"
										, "note", "company_name", "telno", "tel_reserve", "mailaddress", "hp_url"
										, "url_reserve", "label1", "label2", "label3", "site1", "site2", "site3"
										, "snsurl", "tagid", "hashtag", "seqid", "subcolumn5", "lastmodified" };

		mTagToColumns = new String[][] {
				{"company_name", "companyname"}, {"tel_reserve", "telreserve"}
				, {"hp_url", "hpurl"}, {"url_reserve", "urlreserve"}
		};

		mTableName = "tour";
		// deleteContentsFile reads these by position: photo1 to photo5 at 1 to 5 and videoname at
		// 6.
		mGetCulumn = ",photo1,photo2,photo3,photo4,photo5,videoname";
	}

	@Override
	protected void updateContentsFile(Cursor c) {
		this.deleteContentsFile(c);
	}

	@Override
	protected void deleteContentsFile(Cursor c) {
		c.moveToFirst();

		for(int i = 1; i < 6; i++){
			String photoFileName = c.getString(i);

			if (photoFileName.length() > 0) {
				// 写真ファイル
				File oldPhotoFile = new File(mEnv.getImageFilePath(photoFileName));
				oldPhotoFile.delete();
				// The folder is removed only once it is empty, since File.delete fails on a
				// non-empty directory.
				oldPhotoFile.getParentFile().delete();

				if(i == 1){
					// サムネイルファイル
					File oldThumbnail = new File(mEnv.getThumbnailFilePath(photoFileName));
					oldThumbnail.delete();
					oldThumbnail.getParentFile().delete();
				}
			}
		}

		// 映像ファイル
		String videoFileName =c.getString(6);


		// An empty name is skipped, so no path is built from it.
		if (videoFileName.length() > 0){
			File oldVideoFile = new File(mEnv.getVideoFilePath(videoFileName));
			oldVideoFile.delete();
			oldVideoFile.getParentFile().delete();
		}
	}

}
