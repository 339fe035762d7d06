/*
 * Reports a finished update check on the UI thread: kind 0 when no newer release exists, any other
 * kind when the check failed.
 */
package app.updates;

import com.dorlatra.updates.FarShoreUpdates;

public final class StatusTask implements Runnable {
	public final int kind;
	public final FarShoreUpdates updates;

	public StatusTask(FarShoreUpdates updates, int kind) {
		this.kind = kind;
		this.updates = updates;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				updates.installing = false;
				// The stored release is cleared; an approved update still calls
				// approveAndDownload, otherwise current is emitted.
				updates.setAvailableRelease(null);
				if (updates.approved) {
					updates.approveAndDownload();
				} else {
					updates.emitStatus(0, "current");
				}
				break;
			default:
				updates.installing = false;
				updates.emitStatus(0, "error");
				break;
		}
	}
}
