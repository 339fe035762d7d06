/* Stand-in for AndroidX's fragment host: invalidateMenu invalidates its activity's options menu. */
package androidx.fragment.app;

import android.app.Activity;

public class E_2 {
	public final Activity activity;

	public E_2(Activity activity) {
		this.activity = activity;
	}

	public void invalidateMenu() {
		activity.invalidateOptionsMenu();
	}
}
