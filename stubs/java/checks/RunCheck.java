/* Stand-in for the engine's run check interface. */
package checks;

public interface RunCheck {
	boolean isStopped();
}
