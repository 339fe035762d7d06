/*
 * One release of one channel, read from the "release" object of the channel's latest.json; json
 * keeps the object's text so that the same constructor can read it back from prefs. A missing key
 * fails with JSONException.
 */
package app.updates;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Release {
	public final String channel;
	public final long versionCode;
	public final String versionName;
	public final long size;
	public final String sha256;
	public final String certificateSha256;
	public final int minSdk;
	public final JSONArray abis;
	public final URI downloadUri;
	public final String json;

	public Release(JSONObject release, String channel) throws JSONException {
		this.channel = channel;
		versionCode = release.getLong("versionCode");
		versionName = release.getString("versionName");
		size = release.getLong("size");
		sha256 = release.getString("sha256");
		certificateSha256 = release.getString("certificateSha256");
		minSdk = release.getInt("minSdk");
		abis = release.getJSONArray("abis");
		downloadUri = URI.create(release.getString("url"));
		json = release.toString();
	}

	/**
	 * Channel, version code and file hash: a release republished with another file is another
	 * release, so an approval or a seen notice never carries over to it.
	 */
	public String releaseId() {
		return channel + ":" + versionCode + ":" + sha256;
	}
}
