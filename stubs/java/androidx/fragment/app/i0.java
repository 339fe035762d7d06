/* Stand-in for AndroidX's fragment transition helper: a is the platform implementation. */
package androidx.fragment.app;

public final class i0 {
	public static final n0 a = new n0();
}
