/* Stand-in for AndroidX's fragment transition operation: o is true when it pops. */
package androidx.fragment.app;

public class m_2 {
	public boolean o;
}
