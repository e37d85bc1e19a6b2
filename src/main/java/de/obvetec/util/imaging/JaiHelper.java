package de.obvetec.util.imaging;

import java.util.HashMap;
import java.util.Map;

import javax.media.jai.Interpolation;

class JaiHelper {

	/** maps the quality values 0 (balanced), 1 (quality) and 2 (speed) to a JAI interpolation */
	static final Map<Integer, Interpolation> quality2JaiInterpolation = new HashMap<Integer, Interpolation>(3);

	static {
		quality2JaiInterpolation.put(0, Interpolation.getInstance(Interpolation.INTERP_BILINEAR));
		quality2JaiInterpolation.put(1, Interpolation.getInstance(Interpolation.INTERP_BICUBIC));
		quality2JaiInterpolation.put(2, Interpolation.getInstance(Interpolation.INTERP_NEAREST));
	}
}
