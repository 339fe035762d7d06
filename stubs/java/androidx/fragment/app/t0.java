/* Stand-in for AndroidX's fragment state holder: c is its fragment. */
package androidx.fragment.app;

public class t0 {
	public Fragment c;
}
