/*
 * Applies a worker's integer result to the updater on the UI thread; depending on kind the integer
 * is an installer session id, a download progress or a check token passed to checkForUpdates.
 */
package app.updates;

import com.dorlatra.updates.FarShoreUpdates;

public final class ProgressTask implements Runnable {
	public final int kind;
	public final FarShoreUpdates updates;
	public final int value;

	public ProgressTask(FarShoreUpdates updates, int value, int kind) {
		this.kind = kind;
		this.updates = updates;
		this.value = value;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				updates.installing = false;
				// The session id is stored before the ready status is emitted and advanceInstall
				// runs, in that order.
				updates.pendingSessionId = value;
				updates.emitStatus(100, "ready");
				updates.advanceInstall();
				break;
			case 1:
				updates.installing = false;
				updates.emitStatus(value, "download_error");
				break;
			case 2:
				// Kinds 2 and 3 differ only in the boolean passed along with the token.
				updates.checkForUpdates(value, true);
				break;
			default:
				updates.checkForUpdates(value, false);
				break;
		}
	}
}
