/*
 * Builds an AlbumSet from the device media store: scan picks the image query, the video query or
 * both, and scanMedia turns each cursor row into a PhotoInfo filed under an AlbumInfo. It keeps
 * only files that exist, have non-zero size and sit at least one folder below Pictures or DCIM on
 * primary external storage. Albums are keyed by the file's parent folder name, so same-named
 * folders in different places share one album. The static path helpers split a path into root, sub
 * path, album name and file name without touching the file system.
 */
package com.brivarex.android.jdxb.lib;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class PhotoScanner {
	public static final int SCAN_TYPE_IMAGE = 1;
	public static final int SCAN_TYPE_NULL = 3;
	public static final int SCAN_TYPE_VIDEO = 2;

	private static final String order = "date_modified desc";
	private static final String order2 = "album desc";
	/**
	 * Image queries are limited to JPEG and PNG through the two selectionArgs; video queries pass
	 * no selection at all.
	 */
	private static final String selection = "mime_type=? or mime_type=?";
	private static final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	private static final Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	private static final Uri imageThumbUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
	private static final Uri videoThumbUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
	private static final String[] imageColumns = new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
			MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE};
	private static final String[] videoColumns = new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE};
	private static final String[] imageThumbColumns = new String[] {MediaStore.Images.Thumbnails.IMAGE_ID,
			MediaStore.Images.Thumbnails.DATA};
	private static final String[] videoThumbColumns = new String[] {MediaStore.Video.Thumbnails.VIDEO_ID,
			MediaStore.Video.Thumbnails.DATA};
	private static final String[] selectionArgs = new String[] {"image/jpeg", "image/png"};
	private static final String[] rootPaths = new String[] {"/storage/emulated/0/Pictures", "/storage/emulated/0/DCIM"};

	/**
	 * 根据文件路径获取相册名称（不进行存在性检查）
	 */
	public static final String getAlbumName(String filePath) {
		String albumName = "";
		// Example: /x/y/a.jpg splits into "", x, y, a.jpg and yields y; a path with fewer than
		// three parts, such as /a.jpg, yields "".
		String child[] = filePath.split("/");

		if(child.length>2){
			albumName = child[child.length-2];
		}

		return albumName;
	}

	/**
	 * 根据文件路径获取文件名（不进行存在性检查）
	 */
	public static final String getFileName(String filePath) {
		String fileName = "";
		String child[] = filePath.split("/");

		if(child==null){
			return fileName;
		}

		// Returns the text after the last slash; for a path ending in a slash it returns the
		// folder before it, since split drops trailing empty parts.
		fileName = child[child.length-1];
		return fileName;
	}

	/**
	 * 根据文件路径获取根目录（不进行存在性检查）
	 */
	public static final String getRootPath(String filePath) {
		for(int i=0; i<rootPaths.length; i++){
			// Requiring a slash right after the root keeps /storage/emulated/0/DCIMX/a.jpg from
			// matching DCIM, and a path equal to a root never matches.
			if(filePath.length()>rootPaths[i].length()){
				String root = filePath.substring(0,rootPaths[i].length());
				if(root.equals(rootPaths[i]) && filePath.charAt(root.length())=='/'){
					return root;
				}
			}
		}
		return null;
	}

	/**
	 * 根据文件路径获取指定的根目录下级目录
	 */
	public static final String getSubPath(String filePath) {
		String root = getRootPath(filePath);
		if(root!=null){
			String sub = filePath.substring(root.length()+1);
			int i;
			int len = sub.length();
			// Walks back to the last slash and cuts there. Example: DCIM/Camera/IMG.jpg leaves
			// Camera/IMG.jpg and returns Camera; DCIM/A/B/x.jpg returns A/B; a file directly
			// inside DCIM returns "", which scanMedia rejects.
			for(i=len; i>0; i--){
				if(sub.charAt(i-1)=='/'){
					i--;
					break;
				}
			}
			return sub.substring(0,i);
		}
		return "";
	}

	/**
	 * 扫描
	 */
	public static final AlbumSet scan(ContentResolver resolver, int type) {
		AlbumSet albumSet = new AlbumSet();

		albumSet.setRoot("");

		if (type == SCAN_TYPE_NULL) {
			scanMedia(albumSet, resolver, imageUri, imageColumns, selection, selectionArgs);
			scanMedia(albumSet, resolver, videoUri, videoColumns, null, null);
		} else if (type == SCAN_TYPE_IMAGE) {
			scanMedia(albumSet, resolver, imageUri, imageColumns, selection, selectionArgs);
		} else {
			scanMedia(albumSet, resolver, videoUri, videoColumns, null, null);
		}

		return albumSet;
	}

	/**
	 * 扫描媒体库
	 */
	public static final AlbumSet scanMedia(AlbumSet albumSet, ContentResolver resolver, Uri uri, String[] columns, String selection, String[] selectionArgs) {
		Cursor cursor = resolver.query(uri, columns, selection, selectionArgs, order);

		while (null != cursor && cursor.moveToNext()) {
			// columns must list id, data, display name, date modified and size in this order, as
			// imageColumns and videoColumns do.
			int colIdID = cursor.getColumnIndex(columns[0]);
			int colIdData = cursor.getColumnIndex(columns[1]);
			int colIdName = cursor.getColumnIndex(columns[2]);
			int colIdTime = cursor.getColumnIndex(columns[3]);
			int colIdSize = cursor.getColumnIndex(columns[4]);

			String path = cursor.getString(colIdData);

			File file = new File(path);
			if (!file.exists() || !file.isFile()) {
				Log.w("PhotoScanner", "无效照片，path="+path);
				continue;
			}

			if (cursor.getLong(colIdSize)==0) {
				Log.w("PhotoScanner", "无效照片，size=0，path="+path);
				continue;
			}

			String rootPath = getRootPath(path);
			String subPath = getSubPath(path);

			if(rootPath==null||subPath==null||subPath.length()<=0) {
				continue;
			}

			String albumName = getAlbumName(path);

			AlbumInfo albumInfo = albumSet.get(albumName);

			if (null == albumInfo) {
				albumInfo = new AlbumInfo();
				albumInfo.setRootPath(rootPath);
				albumInfo.setSubPath(subPath);
				albumInfo.setName(albumName);
				// DATE_MODIFIED is in seconds, hence the scaling to milliseconds; the album keeps
				// the time of the first file seen, which within one query is its newest because
				// rows come sorted by date_modified descending.
				albumInfo.setTime(cursor.getLong(colIdTime)*1000);
				albumSet.add(albumName, albumInfo);
			}

			PhotoInfo photoInfo = new PhotoInfo();
			photoInfo.setFullPath(cursor.getString(colIdData));
			photoInfo.setSubPath(subPath);
			photoInfo.setName(cursor.getString(colIdName));
			photoInfo.setSize(cursor.getLong(colIdSize));
			photoInfo.setTime(cursor.getLong(colIdTime)*1000);
			photoInfo.setMediaId(cursor.getInt(colIdID));
			// Compared by reference, so only the videoUri constant itself marks entries as video.
			photoInfo.setMediaType(uri==videoUri? PhotoInfo.VIDEO_TYPE : PhotoInfo.IMAGE_TYPE);

			albumInfo.add(photoInfo);
		}
		// query may return null, in which case the loop never runs and albumSet is returned
		// unchanged.
		if (cursor != null) {
			cursor.close();
		}
		return albumSet;
	}
}
