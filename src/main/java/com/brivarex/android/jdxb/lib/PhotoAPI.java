/*
 * Client for a server at a configurable base URL. fetch downloads the server's record list and
 * rebuilds it as an AlbumSet of AlbumInfo and PhotoInfo objects. mark posts an album's root, sub
 * path and name with the current time. The upload overloads send a local file to a URL built from
 * the photo's sub path and name. Each call goes through Http and reads a JSON object from the
 * reply, where a code of 0 means success; JSON errors are printed and turned into false or null
 * rather than thrown.
 */
package com.brivarex.android.jdxb.lib;

import android.app.Activity;
import android.util.Log;

import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PhotoAPI {
	private String host;

	public PhotoAPI(String host){
		this.host=host;
	}

	private String getUploadUrl(PhotoInfo photoInfo){
		StringBuilder url = new StringBuilder();

		url.append(host);
		url.append("/api/v1/upload/");
		if(null!=photoInfo.getSubPath()&&0<photoInfo.getSubPath().length()){
			url.append(photoInfo.getSubPath());
			url.append("/");
		}
		url.append(photoInfo.getName());

		return url.toString();
	}

	public AlbumSet fetch(){
		String result = Http.get(host+"/api/v1/record","");

		Log.d("HTTP","result.size="+result.length());

		try {
			JSONTokener jsonParser = new JSONTokener(result);

			JSONObject info = (JSONObject) jsonParser.nextValue();

			AlbumSet albumSet = new AlbumSet();

			albumSet.setRoot(info.optString("root"));

			JSONArray records = info.getJSONArray("records");

			for(int i=0; i<records.length(); i++){
				JSONObject album = records.getJSONObject(i);

				// Records with the same album name and time share one AlbumInfo, so their file
				// lists are merged; that album's root and sub come from the first such record.
				String key = album.optString("album")+"."+album.optLong("time");

				AlbumInfo albumInfo = albumSet.get(key);

				if(null==albumInfo){
					albumInfo = new AlbumInfo();
					albumInfo.setRootPath(album.optString("root"));
					albumInfo.setSubPath(album.optString("sub"));
					albumInfo.setName(album.optString("album"));
					albumInfo.setTime(album.optLong("time"));
					albumSet.add(key, albumInfo);
				}

				JSONArray files = album.getJSONArray("files");

				for(int j=0;j<files.length(); j++){
					JSONObject file = files.getJSONObject(j);

					PhotoInfo photo = new PhotoInfo();
					// The full path is rebuilt as root/sub/name from the album rather than read
					// from the file entry, and every photo gets the album's time.
					photo.setFullPath(albumInfo.getRootPath()+"/"+albumInfo.getSubPath()+"/"+file.optString("name"));
					photo.setSubPath(albumInfo.getSubPath());
					photo.setName(file.optString("name"));
					photo.setHash(null);
					photo.setTime(albumInfo.getTime());
					photo.setSize(file.optLong("size"));

					albumInfo.add(photo);
				}
			}
			return albumSet;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getHost() {
		return host;
	}

	public boolean mark(AlbumInfo albumInfo){
		StringBuilder url = new StringBuilder();
		url.append(host);
		url.append("/api/v1/mark");

		JSONObject info = new JSONObject();

		Timestamp now = new Timestamp(System.currentTimeMillis());

		try {
			info.put("root",albumInfo.getRootPath());
			info.put("sub",albumInfo.getSubPath());
			info.put("album",albumInfo.getName());
			// The time sent is the moment of marking, not the album's own time.
			info.put("time",now.getTime());

		} catch (JSONException exception) {
			exception.printStackTrace();
		}

		// If a put failed above, the object is still posted with whatever fields were already set.
		String result = Http.post(url.toString(),info.toString());

		Log.d("Mark",result);

		try {
			JSONTokener jsonParser = new JSONTokener(result);

			JSONObject resultJson = (JSONObject) jsonParser.nextValue();

			int code = resultJson.optInt("code");

			// optInt yields 0 when code is absent, so a JSON reply without a code field also
			// counts as success here and in both upload methods.
			if(0==code) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Boolean testHost(){
		String result = Http.get(host+"/api/v1/test","");

		Log.d("HTTP","result.size="+result.length());
		Log.d("HTTP",result);

		try {
			JSONTokener jsonParser = new JSONTokener(result);

			JSONObject info = (JSONObject) jsonParser.nextValue();

			// getInt throws when code is missing, so here such a reply ends in the catch and
			// returns false.
			if(0==info.getInt("code")){
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean upload(PhotoInfo photoInfo){
		String result;

		String url = getUploadUrl(photoInfo);

		result = Http.upload(url, photoInfo.getFullPath());

		Log.d("Upload", url);

		try {
			JSONTokener jsonParser = new JSONTokener(result);

			JSONObject info = (JSONObject) jsonParser.nextValue();

			int code = info.optInt("code");

			if(0==code){
				return true;
			}

		} catch (JSONException exception) {
			exception.printStackTrace();
		}

		return false;
	}

	/**
	 * activity, content, numCount and type are forwarded unchanged to Http.upload; the reply is
	 * handled as in the other overload, except that a non-zero code is logged with the reply body.
	 */
	public boolean upload(PhotoInfo photoInfo, Activity activity, String content, int numCount, int type) {
		String url = getUploadUrl(photoInfo);
		String result = Http.upload(url, photoInfo.getFullPath(), activity, content, numCount, type);

		Log.d("Upload", url);

		try {
			JSONTokener jsonParser = new JSONTokener(result);

			JSONObject info = (JSONObject) jsonParser.nextValue();

			int code = info.optInt("code");

			if(0==code){
				return true;
			} else {
				Log.e("Upload", "Upload failed, result: " + result);
			}
		} catch (JSONException exception) {
			exception.printStackTrace();
		}

		return false;
	}

}
