/* Stand-in for AndroidX's map of shared element views. */
package androidx.core.view;

public class T_2 {
}
