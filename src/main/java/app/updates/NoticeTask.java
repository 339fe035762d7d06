/*
 * Acts on the updater's available release only if it still belongs to the channel captured when
 * the task was built, so a task left over from a check on another channel does nothing.
 */
package app.updates;

import com.dorlatra.updates.FarShoreUpdates;

public final class NoticeTask implements Runnable {
	public final int kind;
	public final FarShoreUpdates updates;
	public final String channel;

	public NoticeTask(FarShoreUpdates updates, String channel, int kind) {
		this.kind = kind;
		this.updates = updates;
		this.channel = channel;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				Release available = updates.availableRelease;
				if (available != null && available.channel().equals(channel)) {
					updates.approveAndDownload();
				}
				break;
			default:
				Release shown = updates.availableRelease;
				// Records the notice only while the update is not yet approved; the value joins
				// check day and channel with a colon, so day 5 on channel beta gives 5:beta, and
				// commit writes it synchronously.
				if (shown != null && shown.channel().equals(channel) && !updates.approved) {
					updates.prefs.edit().putString("shown_notice", updates.checkDay + ":" + updates.availableRelease.channel()).commit();
				}
				break;
		}
	}
}
