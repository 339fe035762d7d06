/*
 * Host fix for Robolectric: its SigningInfo shadow answers only what a test set, so an archive's
 * parsed signers were lost; this one falls back to the real signers when nothing was set.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SigningInfo.class)
public class ShadowParsedSigningInfo extends ShadowSigningInfo {
	@RealObject
	private SigningInfo real;

	@Implementation
	@Override
	protected Signature[] getApkContentsSigners() {
		Signature[] set = super.getApkContentsSigners();
		return set != null ? set : reflector(Real.class, real).getApkContentsSigners();
	}

	@ForType(SigningInfo.class)
	interface Real {
		@Direct
		Signature[] getApkContentsSigners();
	}
}
