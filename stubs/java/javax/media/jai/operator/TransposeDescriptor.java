/*
 * Stand-in for JAI's javax.media.jai.operator.TransposeDescriptor (Java Advanced Imaging is on no
 * registry): only the transpose kinds, with JAI's values.
 */
package javax.media.jai.operator;

public class TransposeDescriptor {

	/** flip at the horizontal axis: top and bottom change places */
	public static final TransposeType FLIP_VERTICAL = new TransposeType("FLIP_VERTICAL", 0);
	/** flip at the vertical axis: left and right change places */
	public static final TransposeType FLIP_HORIZONTAL = new TransposeType("FLIP_HORIZONTAL", 1);
	/** flip at the diagonal from upper left to lower right */
	public static final TransposeType FLIP_DIAGONAL = new TransposeType("FLIP_DIAGONAL", 2);
	/** flip at the diagonal from upper right to lower left */
	public static final TransposeType FLIP_ANTIDIAGONAL = new TransposeType("FLIP_ANTIDIAGONAL", 3);
	/** rotate 90 degrees clockwise */
	public static final TransposeType ROTATE_90 = new TransposeType("ROTATE_90", 4);
	public static final TransposeType ROTATE_180 = new TransposeType("ROTATE_180", 5);
	/** rotate 270 degrees clockwise */
	public static final TransposeType ROTATE_270 = new TransposeType("ROTATE_270", 6);
}
