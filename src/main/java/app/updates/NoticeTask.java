/*
 * Acts on the updater's available release only if it is still the release whose id was captured
 * when the task was built, so a task left over from another release does nothing.
 */
package app.updates;

import com.dorlatra.updates.FarShoreUpdates;

public final class NoticeTask implements Runnable {
	public final int kind;
	public final FarShoreUpdates updates;
	public final String releaseId;

	public NoticeTask(FarShoreUpdates updates, String releaseId, int kind) {
		this.kind = kind;
		this.updates = updates;
		this.releaseId = releaseId;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				Release available = updates.availableRelease;
				if (available != null && available.releaseId().equals(releaseId)) {
					updates.approveAndDownload();
				}
				break;
			default:
				Release shown = updates.availableRelease;
				// Records the notice only while the update is not yet approved; the value joins
				// check day and release id with a colon, so day 5 and release r give 5:r, and
				// commit writes it synchronously.
				if (shown != null && shown.releaseId().equals(releaseId) && !updates.approved) {
					updates.prefs.edit().putString("shown_notice", updates.checkDay + ":" + updates.availableRelease.releaseId()).commit();
				}
				break;
		}
	}
}
