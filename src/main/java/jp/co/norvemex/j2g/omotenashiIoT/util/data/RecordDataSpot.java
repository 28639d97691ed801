/*
 * Maps spot records onto the spot table and cleans up the files a spot owns. mCheckTagNames lists
 * the accepted tags, mTagToColumns renames tags whose column differs (gps_latitude becomes
 * latitude), and mGetCulumn picks the columns that deleteContentsFile reads by position. An update
 * only removes the old photos, the thumbnail, the video and the linked stamp; no file is fetched
 * here.
 */
package jp.co.norvemex.j2g.omotenashiIoT.util.data;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import jp.co.norvemex.j2g.omotenashiIoT.StampRally;
import jp.co.norvemex.j2g.omotenashiIoT.util.AppEnvironment;

public class RecordDataSpot extends AbstractRecordData {
	public RecordDataSpot(Context context, AppEnvironment env) {
		super(context, env);

		mCheckTagNames = new String[] {"appid", "id", "language", "category1", "category2", "spotname"
										, "gps_latitude", "gps_longitude", "photo1", "photo2", "photo3", "photo4"
										, "photo5", "spotexplain", "videoname", "servicemenu", "postalcode"
										, "CountryName", "AdministrativeAreaName", "SubAdministrativeAreaName"
										, "LocalityName", "DependentLocalityName", "ThoroughfareName", "BuildingName"
										, "telno", "label1", "label2", "label3", "site1", "site2", "site3", "searchkeyword"
										, "business_hour", "access", "cards", "parking", "note", "mailaddress"
										, "tel_reserve", "url_reserve", "publishing_begin", "publishing_complete"
										, "snsurl", "tagid", "hashtag", "subcolumn5", "seqid", "course"
										, "gpsnotice", "radius", "accuracy", "gpsmessage", "lastmodified" };
		mTagToColumns = new String[][] {
								{"gps_latitude", "latitude"}, {"gps_longitude", "longitude"}
								, {"CountryName", "country_name"}, {"AdministrativeAreaName", "administrative_area_name"}
								, {"SubAdministrativeAreaName", "sub_administrative_area_name"}, {"LocalityName", "locality_name"}
								, {"DependentLocalityName", "dependent_locality_name"}, {"ThoroughfareName", "thoroughfare_name"}
								, {"BuildingName", "building_name"}, {"business_hour", "businesshour"}, {"tel_reserve", "telreserve"}
								, {"url_reserve", "urlreserve"}, {"publishing_begin", "publishingbegin"}, {"publishing_complete", "publishingcomplete"}
						};

		mTableName = "spot";

		// Order matters: deleteContentsFile reads photo1 to photo5 at indices 1 to 5, videoname at
		// 6 and itemid at 7.
		mGetCulumn = ",photo1,photo2,photo3,photo4,photo5,videoname,itemid";
	}

	@Override
	protected void updateContentsFile(Cursor c) {
		this.deleteContentsFile(c);
	}

	@Override
	protected void deleteContentsFile(Cursor c) {
		c.moveToFirst();

		// Indices 1 to 5 are photo1 to photo5. Empty names are skipped, so no path is built from
		// them.
		for(int i = 1; i < 6; i++){
			String photoFileName = c.getString(i);

			if (photoFileName.length() > 0) {
				// 写真ファイル
				File oldPhotoFile = new File(mEnv.getImageFilePath(photoFileName));
				oldPhotoFile.delete();
				// The folder goes only if it is now empty, since File.delete will not remove a
				// non-empty directory.
				oldPhotoFile.getParentFile().delete();

				// Only photo1 has a thumbnail, so only that one is removed.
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

		if (videoFileName.length() > 0){
			File oldVideoFile = new File(mEnv.getVideoFilePath(videoFileName));
			oldVideoFile.delete();
			oldVideoFile.getParentFile().delete();

		}

		// スタンプ画像ファイル(スポット紐づけ)
		String itemId = c.getString(7);
		// Also clears the stamp rally stamp linked to this spot's itemid.
		StampRally.deleteStampRallyStamp(mEnv, itemId);
	}

}
