/*
 * A downloaded and verified APK: the release it was checked against and its file in the update
 * cache.
 */
package app.updates;

import java.io.File;

public final class DownloadedApk {
	public final Release release;
	public final File file;

	public DownloadedApk(Release release, File file) {
		this.release = release;
		this.file = file;
	}
}
