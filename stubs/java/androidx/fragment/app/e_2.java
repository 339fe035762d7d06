/*
 * Stand-in for AndroidX's animation record of a fragment operation: c is its effect, whose
 * controller a is handed the record when the animation ends and keeps it in ended.
 */
package androidx.fragment.app;

public class e_2 {
	public Effect c;

	public static class Effect {
		public Controller a;
	}

	public static class Controller {
		public e_2 ended;

		public void c(e_2 record) {
			ended = record;
		}
	}
}
