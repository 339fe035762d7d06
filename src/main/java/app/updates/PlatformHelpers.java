/*
 * Static factories for platform objects: a picture-in-picture parameter builder, one-shot
 * vibration effects and a locale-aware numeric key listener.
 */
package app.updates;

import android.app.PictureInPictureParams;
import android.os.VibrationEffect;
import android.text.method.DigitsKeyListener;

import java.util.Locale;

public abstract class PlatformHelpers {
	public static PictureInPictureParams.Builder newPipParamsBuilder() {
		return new PictureInPictureParams.Builder();
	}

	public static VibrationEffect createAmplitudeVibration(int amplitude, long durationMillis) {
		return VibrationEffect.createOneShot(durationMillis, amplitude);
	}

	public static VibrationEffect createVibration(long durationMillis) {
		// Uses the device default amplitude; the other variant takes an explicit amplitude, with
		// the duration in milliseconds in both.
		return VibrationEffect.createOneShot(durationMillis, VibrationEffect.DEFAULT_AMPLITUDE);
	}

	public static DigitsKeyListener createNumericKeyListener(Locale locale) {
		// Both flags are true, so the listener accepts a sign and a decimal separator for the
		// given locale.
		return DigitsKeyListener.getInstance(locale, true, true);
	}
}
