/* Stand-in for the profile installer's diagnostics callback of one write. */
package profiles;

public class WriteCallback {
}
