/*
 * Stand-in for JAI's javax.media.jai.BorderExtender (Java Advanced Imaging is on no registry): how
 * pixels beyond an image's edge are filled, with JAI's type numbers.
 */
package javax.media.jai;

public class BorderExtender {

	public static final int BORDER_ZERO = 0;
	public static final int BORDER_CONST = 1;
	public static final int BORDER_COPY = 2;
	public static final int BORDER_REFLECT = 3;
	public static final int BORDER_WRAP = 4;

	private final int type;

	BorderExtender(int type) {
		this.type = type;
	}

	public static BorderExtender createInstance(int type) {
		if (type < BORDER_ZERO || type > BORDER_WRAP || type == BORDER_CONST) {
			throw new IllegalArgumentException("unknown border extender type " + type);
		}
		return new BorderExtender(type);
	}

	int getType() {
		return type;
	}
}
