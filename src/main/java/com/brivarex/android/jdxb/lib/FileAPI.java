/*
 * Talks to a backup server under host. test checks the server and records its API version, and
 * getRecords fetches what is already stored. filter and getJsData compare those records with local
 * albums, and the upload methods mark each album and then send its photos one by one. Uploading
 * runs set, then album, then photo, and shares the index, retry and stop fields across those
 * calls; a non-zero stop set from elsewhere halts the loops between photos and albums. Replies
 * from HttpAPI are read as JSON objects whose code is 0 on success.
 */
package com.brivarex.android.jdxb.lib;

import android.content.Context;
import android.util.Log;

import java.sql.Timestamp;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FileAPI {
	public static final int UPLOAD_API_V1 = 0;
	public static final int UPLOAD_API_V2 = 1;
	public static final int UPLOAD_RETRY_TIMES = 3;
	public String host;
	public int stop;
	public int apiVersion;
	public String localPid;
	public String remotePid;
	protected Context context;
	private int index = 0;
	private int retry;
	private int count;
	private String lastHost;
	private boolean tested = false;

	public FileAPI(String host, String localPid, String remotePid, Context context) {
		this.host = host;
		this.lastHost = host;
		this.stop = 0;
		this.retry = UPLOAD_RETRY_TIMES;
		this.count = 0;
		this.apiVersion = UPLOAD_API_V1; //默认为V1
		this.context = context;
		this.remotePid = remotePid;
		this.localPid = localPid;
	}

	public AlbumSet filter(AlbumSet localAlbumSet, IProgress progress) {
		// When records can't be fetched or parsed, the local set itself comes back unfiltered, not
		// a copy.
		AlbumSet filterAlbumSet = localAlbumSet;

		//获取已备份的相片列表
		AlbumSet recordAlbumSet = getRecords(progress);
		if (recordAlbumSet != null) {
			//过滤重复的相册，用本地相册对比云端相册，只备份云端缺失文件
			filterAlbumSet = localAlbumSet.diff(recordAlbumSet);
			filterAlbumSet.setRoot(recordAlbumSet.getRoot());
			Log.d("FileAPI.diff", "[V1] 查询到的历史记录数:" + String.valueOf(recordAlbumSet.size()));
			Log.d("FileAPI.diff", "[V1] 未备份的相片数:" + String.valueOf(filterAlbumSet.size()));
		} else {
			Log.d("FileAPI.diff", "[V1] 查询到的历史记录数:" + 0);
			Log.d("FileAPI.diff", "[V1] 未备份的相片数:" + 0);
		}

		return filterAlbumSet;
	}

	public String getFolder(IProgress progress) {
		return null;
	}

	/**
	 * Each local album's notBackupCount and notBackupSize start at 0. They are replaced by the
	 * size and byte total of the second set's album stored under that album's name: a local Camera
	 * of 10 photos with a matching entry of 3 photos totalling 300 bytes gives count 10,
	 * notBackupCount 3 and notBackupSize 300. root, dir and version are added only when the second
	 * set is present.
	 */
	public String getJsData(AlbumSet localAlbumSet, AlbumSet recordAlbumSet) {
		AlbumInfo recordVO;
		JSONObject root = new JSONObject();
		JSONArray albums = new JSONArray();

		try {
			//记录据存储结构
			root.put("albums", albums);
			//扫描结果：本地相册集合、本地记录对应的云端相册集合
			if (recordAlbumSet != null) {
				root.put("root", recordAlbumSet.getRoot());
				root.put("dir", recordAlbumSet.getDir());
				root.put("version", recordAlbumSet.getVersion());
			}
		} catch (JSONException e) {
			Log.i("JSONException", e.getMessage());
		}

		Log.d("Scan", "扫描到本地 " + localAlbumSet.size() + " 个相册，共 " + localAlbumSet.photoSize() + " 张照片");
		for (AlbumInfo vo : localAlbumSet.get().values()) {
			if (recordAlbumSet != null) {
				recordVO = recordAlbumSet.get(vo.getName());
			} else {
				recordVO = null;
			}
			JSONObject file = new JSONObject();
			try {
				file.put("path", vo.getRootPath() + "/" + vo.getSubPath());
				file.put("name", vo.getName());
				file.put("utime", vo.getFormatTime() + "");
				file.put("count", vo.size());
				file.put("thumbnail", vo.getThumbnailPath());
				file.put("size", vo.getPhotoSize());
				file.put("notBackupCount", 0);
				file.put("notBackupSize", 0);

				if (recordVO != null) {
					file.put("notBackupCount", recordVO.size());
					file.put("notBackupSize", recordVO.getPhotoSize());
				}
			} catch (JSONException e) {
				Log.i("JSONException", e.getMessage());
			}
			albums.put(file);
		}

		return root.toString();
	}

	/**
	 * Records with the same album name and time share one AlbumInfo under the key album.time; for
	 * example, album Camera with time 1700 is stored as Camera.1700 and its files are merged. Each
	 * file becomes a PhotoInfo with full path root/sub/name, the album's time and no hash. A
	 * JSONException anywhere returns null and drops the albums parsed so far.
	 */
	public AlbumSet getRecords(IProgress progress) {
		String records = getServerRecords(progress);
		try {
			AlbumSet root = null;

			JSONObject rootJson = (JSONObject) new JSONTokener(records).nextValue();
			root = new AlbumSet();
			root.setRoot(rootJson.optString("root"));

			JSONArray albums = rootJson.optJSONArray("records");
			for (int i = 0; albums != null && i < albums.length(); i++) {
				JSONObject album = albums.getJSONObject(i);
				StringBuilder albumKey = new StringBuilder();
				albumKey.append(album.optString("album"));
				albumKey.append(".");
				albumKey.append(album.optLong("time"));
				AlbumInfo albumInfo = root.get(albumKey.toString());
				if (albumInfo == null) {
					albumInfo = new AlbumInfo();
					albumInfo.setRootPath(album.optString("root"));
					albumInfo.setSubPath(album.optString("sub"));
					albumInfo.setName(album.optString("album"));
					albumInfo.setTime(album.optLong("time"));

					root.add(albumKey.toString(), albumInfo);
				}

				JSONArray files = album.optJSONArray("files");
				for (int j = 0; files != null && j < files.length(); j++) {
					JSONObject file = files.getJSONObject(j);

					PhotoInfo photoInfo = new PhotoInfo();
					photoInfo.setFullPath(albumInfo.getRootPath() + "/" + albumInfo.getSubPath() + "/" + file.optString("name"));
					photoInfo.setSubPath(albumInfo.getSubPath());
					photoInfo.setName(file.optString("name"));
					photoInfo.setHash(null);
					photoInfo.setTime(albumInfo.getTime());
					photoInfo.setSize(file.optLong("size"));

					albumInfo.add(photoInfo);
				}
			}

			return root;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getRootDir(IProgress progress) {
		return null;
	}

	public String getServerRecords(IProgress progress) {
		String url = host + "/api/v1/record";
		return HttpAPI.get(url, null, null, progress);
	}

	/**
	 * The posted time is the current clock, not the album's time. optInt yields 0 when code is
	 * absent, so such a reply also counts as success.
	 */
	public boolean mark(AlbumInfo albumInfo, IProgress progress) {
		String url = host + "/api/v1/mark";
		JSONObject data = new JSONObject();

		//获取当前时间
		Timestamp ts = new Timestamp(System.currentTimeMillis());

		try {
			data.put("root", albumInfo.getRootPath());
			data.put("sub", albumInfo.getSubPath());
			data.put("album", albumInfo.getName());
			data.put("time", ts.getTime());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json;charset=UTF-8");

		String result = HttpAPI.post(url, headers, data.toString(), progress);
		Log.d("Mark", result);
		try {
			JSONObject root = (JSONObject) new JSONTokener(result).nextValue();
			if (root.optInt("code") == 0) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean setFolder(String sub, IProgress progress) {
		return false;
	}

	public boolean setRootDir(String dir, IProgress progress) {
		return false;
	}

	public boolean test(IProgress progress) {
		String url = host + "/api/v1/test";
		String result = HttpAPI.get(url, null, null, progress);
		// Cleared first so that a failed request or parse leaves it false.
		tested = false;
		try {
			JSONObject root = (JSONObject) new JSONTokener(result).nextValue();
			// apiVersion is taken even when code is non-zero, and becomes 0 (UPLOAD_API_V1) when
			// version is missing. getInt throws if code is absent, which also ends with false.
			int version = root.optInt("version");
			this.apiVersion = version;
			if (root.getInt("code") == 0) {
				tested = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return tested;
	}

	public boolean tested() {
		return tested;
	}

	public int upload(AlbumSet localAlbumSet, String[] today, IReporter reporter) {
		return -1;
	}

	/**
	 * The URL is host/api/v1/upload/[sub/]name: sub DCIM and name a.jpg give
	 * host/api/v1/upload/DCIM/a.jpg. Returns 0 on success, the server's code otherwise, or -100
	 * when the reply lacks a code or isn't JSON.
	 */
	public int upload(PhotoInfo photoInfo, long offset, long limit, final IProgress progress) {
		StringBuilder url = new StringBuilder();
		url.append(host);
		url.append("/api/v1/upload/");
		if (photoInfo.getSubPath() != null && photoInfo.getSubPath().length() > 0) {
			url.append(photoInfo.getSubPath());
			url.append("/");
		}
		url.append(photoInfo.getName());

		// The wrapper attaches this photo to the two-argument progress callback before forwarding
		// it.
		String result = HttpAPI.upload(url.toString(), null, photoInfo.getFullPath(), offset, limit, new IProgress() {
			@Override
			public boolean sendFail() {
				return progress.sendFail();
			}

			@Override
			public void sent(PhotoInfo photoInfo, long sent, long total) {
				progress.sent(photoInfo, sent, total);
			}

			@Override
			public void sent(long sent, long total) {
				progress.sent(photoInfo, sent, total);
			}
		});
		Log.d("upload", url.toString());

		int code = 0;
		try {
			JSONObject root = (JSONObject) new JSONTokener(result).nextValue();
			code = root.optInt("code", -100);
		} catch (JSONException e) {
			e.printStackTrace();
			return -100;
		}
		if (code == 0) {
			return 0;
		}

		return code;
	}

	public int upload(AlbumInfo albumInfo, IProgress progress) {
		// mark runs first with no progress; if it fails, nothing is sent and -1 is returned.
		if (mark(albumInfo, null)) {
			PhotoInfo photo;
			for (int i = 0; stop == 0 && i < albumInfo.size(); i++) {
				photo = albumInfo.get(i);
				photo.setIndex(index++);
				if (upload(photo, 0, -1, progress) == 0) {
					count++;
					retry = UPLOAD_RETRY_TIMES;
				} else {
					// A failed photo isn't resent; the loop moves on, and retry counts consecutive
					// failures. From 3, three failures in a row reach 0 and return 20016, while
					// any success resets it. retry isn't reset per album, so a streak carries over
					// between albums.
					retry--;
					if (retry < 1) {
						Log.e("upload", "备份失败，上传终止");
						return 20016;
					} else {
						Log.w("upload", "上传失败，重试" + retry + "次");
					}
				}
			}
		} else {
			return -1;
		}

		return 0;
	}

	public int upload(AlbumSet localAlbumSet, String[] day, IProgress progress) {
		// Only index and stop restart per call; retry and count keep their values.
		index = 0;
		stop = 0;
		AlbumInfo albumInfo;
		for (int i = 0; stop == 0 && i < day.length; i++) {
			// Albums are looked up with the day strings as map keys, in array order, and missing
			// keys are skipped. Only 20016 stops the run; a -1 from a failed mark moves on to the
			// next album.
			albumInfo = localAlbumSet.get().get(day[i]);
			if (albumInfo != null) {
				int ret = upload(albumInfo, progress);
				if (ret == 0) {
					Log.d("upload", "相册备份成功，开始备份下一个相册");
				} else if (ret == 20016) {
					Log.d("upload", "相册备份终止");
					return 20016;//备份失败，上传终止
				} else {
					Log.d("upload", "标记失败，尝试备份下一个相册");
				}
			}
		}

		return 0;
	}
}
