/*
 * Stand-in for JAI's javax.media.jai.BorderExtenderConstant (Java Advanced Imaging is on no
 * registry): fills the border with one constant per band; with fewer constants than bands the
 * first one fills every band, as in JAI.
 */
package javax.media.jai;

public class BorderExtenderConstant extends BorderExtender {

	private final double[] constants;

	public BorderExtenderConstant(double[] constants) {
		super(BORDER_CONST);
		this.constants = constants.clone();
	}

	public double[] getConstants() {
		return constants.clone();
	}

	/** the fill value of the given band */
	double getConstant(int band, int numBands) {
		return constants.length < numBands ? constants[0] : constants[band];
	}
}
