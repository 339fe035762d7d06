/* Stand-in for AndroidX's Fragment, with only its enter transition callback. */
package androidx.fragment.app;

public class Fragment {
	public Object enterTransitionCallback;

	public Object getEnterTransitionCallback() {
		return enterTransitionCallback;
	}
}
