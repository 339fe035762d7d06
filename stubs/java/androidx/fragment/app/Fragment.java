/* Stand-in for AndroidX's Fragment: its enter transition callback, of which this host sets none. */
package androidx.fragment.app;

public class Fragment {
	public Object getEnterTransitionCallback() {
		return null;
	}
}
