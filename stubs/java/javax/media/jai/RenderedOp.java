/*
 * Stand-in for JAI's javax.media.jai.RenderedOp (Java Advanced Imaging is on no registry): the
 * result of a JAI.create operation, computed at once.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

public class RenderedOp extends PlanarImage {

	private final String operationName;

	RenderedOp(String operationName, BufferedImage image) {
		super(image);
		this.operationName = operationName;
	}

	public String getOperationName() {
		return operationName;
	}
}
