/*
 * Stand-in for JAI's javax.media.jai.JAI (Java Advanced Imaging is on no registry). create() runs
 * the operations de.obvetec.util.imaging uses at once with java.awt.image and javax.imageio:
 * "stream" (decode), "Transpose", "Rotate", "bandcombine", "border", "crop" and "scale", with
 * JAI's parameters and result sizes. Results always start at pixel (0, 0).
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.media.jai.operator.TransposeType;

public final class JAI {

	/** rendering hint key for the BorderExtender used by area operations */
	public static final RenderingHints.Key KEY_BORDER_EXTENDER = new RenderingHints.Key(1) {
		@Override
		public boolean isCompatibleValue(Object val) {
			return val instanceof BorderExtender;
		}
	};

	private JAI() {
	}

	/**
	 * @param operationName "stream"
	 * @param param an InputStream (a SeekableStream) holding an encoded image
	 */
	public static RenderedOp create(String operationName, Object param) {
		if (!"stream".equalsIgnoreCase(operationName)) {
			throw new IllegalArgumentException("unsupported operation " + operationName);
		}
		BufferedImage image;
		try {
			image = ImageIO.read((InputStream) param);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (image == null) {
			throw new IllegalArgumentException("no decoder found for the stream");
		}
		return new RenderedOp(operationName, image);
	}

	public static RenderedOp create(String operationName, ParameterBlock pb) {
		return create(operationName, pb, null);
	}

	/**
	 * The hints argument is never read, so KEY_BORDER_EXTENDER and every other rendering hint
	 * passed in have no effect here, unlike JAI, where hints such as the border extender change
	 * how an operation treats pixels near the image edges.
	 */
	public static RenderedOp create(String operationName, ParameterBlock pb, RenderingHints hints) {
		BufferedImage src = toBufferedImage(pb.getRenderedSource(0));
		BufferedImage result;
		switch (operationName.toLowerCase()) {
			case "transpose":
				result = transpose(src, (TransposeType) pb.getObjectParameter(0));
				break;
			case "rotate":
				result = rotate(src, pb.getFloatParameter(0), pb.getFloatParameter(1), pb.getFloatParameter(2),
						pb.getNumParameters() > 3 ? (Interpolation) pb.getObjectParameter(3) : null);
				break;
			case "bandcombine":
				result = bandCombine(src, (double[][]) pb.getObjectParameter(0));
				break;
			case "border":
				result = border(src, pb.getIntParameter(0), pb.getIntParameter(1), pb.getIntParameter(2),
						pb.getIntParameter(3), (BorderExtender) pb.getObjectParameter(4));
				break;
			case "crop":
				result = crop(src, Math.round(pb.getFloatParameter(0)), Math.round(pb.getFloatParameter(1)),
						Math.round(pb.getFloatParameter(2)), Math.round(pb.getFloatParameter(3)));
				break;
			case "scale":
				result = scale(src, pb.getFloatParameter(0), pb.getFloatParameter(1), pb.getFloatParameter(2),
						pb.getFloatParameter(3), pb.getNumParameters() > 4 ? (Interpolation) pb.getObjectParameter(4) : null);
				break;
			default:
				throw new IllegalArgumentException("unsupported operation " + operationName);
		}
		return new RenderedOp(operationName, result);
	}

	private static BufferedImage toBufferedImage(RenderedImage img) {
		if (img instanceof BufferedImage) {
			return (BufferedImage) img;
		}
		if (img instanceof PlanarImage) {
			return ((PlanarImage) img).getAsBufferedImage();
		}
		ColorModel cm = img.getColorModel();
		WritableRaster raster = cm.createCompatibleWritableRaster(img.getWidth(), img.getHeight());
		img.copyData(raster.createWritableTranslatedChild(img.getMinX(), img.getMinY()));
		return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
	}

	/** a new empty image of the given size with the pixel layout of src */
	private static BufferedImage createCompatible(BufferedImage src, int width, int height) {
		ColorModel cm = src.getColorModel();
		return new BufferedImage(cm, cm.createCompatibleWritableRaster(width, height), cm.isAlphaPremultiplied(), null);
	}

	private static BufferedImage transpose(BufferedImage src, TransposeType type) {
		int w = src.getWidth();
		int h = src.getHeight();
		boolean swap = type.getValue() == 2 || type.getValue() == 3 || type.getValue() == 4 || type.getValue() == 6;
		BufferedImage dst = createCompatible(src, swap ? h : w, swap ? w : h);
		Raster in = src.getRaster();
		WritableRaster out = dst.getRaster();
		Object pixel = null;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixel = in.getDataElements(x, y, pixel);
				int dx;
				int dy;
				switch (type.getValue()) {
					case 0: dx = x; dy = h - 1 - y; break;              // FLIP_VERTICAL
					case 1: dx = w - 1 - x; dy = y; break;              // FLIP_HORIZONTAL
					case 2: dx = y; dy = x; break;                      // FLIP_DIAGONAL
					case 3: dx = h - 1 - y; dy = w - 1 - x; break;      // FLIP_ANTIDIAGONAL
					case 4: dx = h - 1 - y; dy = x; break;              // ROTATE_90 (clockwise)
					case 5: dx = w - 1 - x; dy = h - 1 - y; break;      // ROTATE_180
					default: dx = y; dy = w - 1 - x; break;             // ROTATE_270
				}
				out.setDataElements(dx, dy, pixel);
			}
		}
		return dst;
	}

	private static void draw(BufferedImage src, BufferedImage dst, AffineTransform transform, Interpolation interp) {
		Graphics2D g = dst.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interp == null
					? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : interp.getRenderingHint());
			g.drawImage(src, transform, null);
		} finally {
			g.dispose();
		}
	}

	/**
	 * Rotates clockwise by angle (radians) around (x, y); the result holds the whole rotated
	 * image, the uncovered area is 0.
	 */
	private static BufferedImage rotate(BufferedImage src, float x, float y, float angle, Interpolation interp) {
		AffineTransform rotation = AffineTransform.getRotateInstance(angle, x, y);
		Rectangle2D bounds = rotation.createTransformedShape(
				new Rectangle2D.Double(0, 0, src.getWidth(), src.getHeight())).getBounds2D();
		long minX = Math.round(bounds.getMinX());
		long minY = Math.round(bounds.getMinY());
		int width = (int) Math.max(1, Math.round(bounds.getMaxX()) - minX);
		int height = (int) Math.max(1, Math.round(bounds.getMaxY()) - minY);
		BufferedImage dst = createCompatible(src, width, height);
		AffineTransform transform = AffineTransform.getTranslateInstance(-minX, -minY);
		transform.concatenate(rotation);
		draw(src, dst, transform, interp);
		return dst;
	}

	/**
	 * Each row of the matrix makes one band of the result: the sum of the source bands times the
	 * row's factors plus the row's last value.
	 */
	private static BufferedImage bandCombine(BufferedImage src, double[][] matrix) {
		int w = src.getWidth();
		int h = src.getHeight();
		int bands = matrix.length;
		// The result is always 8 bits per band, with each value rounded and clamped to 0..255
		// whatever the source's sample type, unlike JAI's BandCombine, which keeps the source's
		// data type.
		int type = bands == 1 ? BufferedImage.TYPE_BYTE_GRAY
				: bands == 3 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		BufferedImage dst = new BufferedImage(w, h, type);
		Raster in = src.getRaster();
		WritableRaster out = dst.getRaster();
		int[] srcPixel = new int[in.getNumBands()];
		int[] dstPixel = new int[out.getNumBands()];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				in.getPixel(x, y, srcPixel);
				for (int b = 0; b < bands; b++) {
					double value = matrix[b][srcPixel.length];
					for (int i = 0; i < srcPixel.length; i++) {
						value += matrix[b][i] * srcPixel[i];
					}
					dstPixel[b] = (int) Math.max(0, Math.min(255, Math.round(value)));
				}
				out.setPixel(x, y, dstPixel);
			}
		}
		return dst;
	}

	private static BufferedImage border(BufferedImage src, int left, int right, int top, int bottom,
			BorderExtender extender) {
		BufferedImage dst = createCompatible(src, src.getWidth() + left + right, src.getHeight() + top + bottom);
		WritableRaster out = dst.getRaster();
		// Only a BorderExtenderConstant fills the new margin; with BORDER_COPY, BORDER_REFLECT or
		// BORDER_WRAP the margin keeps the zeros of the fresh raster, unlike JAI, where copy
		// repeats the edge pixels, reflect mirrors them and wrap takes them from the opposite
		// side.
		if (extender instanceof BorderExtenderConstant) {
			int bands = out.getNumBands();
			double[] fill = new double[bands];
			for (int b = 0; b < bands; b++) {
				fill[b] = ((BorderExtenderConstant) extender).getConstant(b, bands);
			}
			for (int y = 0; y < dst.getHeight(); y++) {
				for (int x = 0; x < dst.getWidth(); x++) {
					out.setPixel(x, y, fill);
				}
			}
		}
		out.setRect(left, top, src.getRaster());
		return dst;
	}

	private static BufferedImage crop(BufferedImage src, int x, int y, int width, int height) {
		BufferedImage dst = createCompatible(src, width, height);
		dst.getRaster().setRect(src.getRaster().createChild(x, y, width, height, 0, 0, null));
		return dst;
	}

	/**
	 * Scales by the factors and moves by the translations; like JAI each result edge is the
	 * scaled source edge rounded to a whole pixel.
	 */
	private static BufferedImage scale(BufferedImage src, float scaleX, float scaleY, float transX, float transY,
			Interpolation interp) {
		int x0 = (int) Math.ceil(transX - 0.5f);
		int y0 = (int) Math.ceil(transY - 0.5f);
		int x1 = (int) Math.ceil(src.getWidth() * scaleX + transX - 0.5f);
		int y1 = (int) Math.ceil(src.getHeight() * scaleY + transY - 0.5f);
		BufferedImage dst = createCompatible(src, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
		AffineTransform transform = AffineTransform.getTranslateInstance(transX - x0, transY - y0);
		transform.scale(scaleX, scaleY);
		draw(src, dst, transform, interp);
		return dst;
	}
}
