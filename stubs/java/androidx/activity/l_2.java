/* Stand-in for AndroidX's holder of a pending Runnable, b. */
package androidx.activity;

public class l_2 {
	public Runnable b;
}
