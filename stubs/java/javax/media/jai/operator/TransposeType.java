/*
 * Stand-in for JAI's javax.media.jai.operator.TransposeType (Java Advanced Imaging is on no
 * registry): the kind of flip or right-angle rotation of the "Transpose" operation.
 */
package javax.media.jai.operator;

public final class TransposeType {

	private final String name;
	private final int value;

	TransposeType(String name, int value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
