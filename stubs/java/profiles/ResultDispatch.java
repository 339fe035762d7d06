/* Stand-in for the profile installer's result dispatcher: callback receives each result. */
package profiles;

import java.io.Serializable;

public class ResultDispatch {
	public interface Callback {
		void onResult(int code, Serializable data);
	}

	public final Callback callback;

	public ResultDispatch(Callback callback) {
		this.callback = callback;
	}
}
