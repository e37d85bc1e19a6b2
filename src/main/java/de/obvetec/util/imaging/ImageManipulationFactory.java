package de.obvetec.util.imaging;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.sun.media.jai.codec.FileCacheSeekableStream;
import com.sun.media.jai.codec.FileSeekableStream;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Streams;
import de.obvetec.util.Timer;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.media.jai.BorderExtender;
import javax.media.jai.BorderExtenderConstant;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

import org.imgscalr.Scalr;

/**
 * Factory for manipulating pictures.
 * Provides a wide range of functions:
 * <ul>
 *   <li>resize (max, min size, interpolation method)
 *   <li>rotate
 *   <li>transpose
 *   <li>free rotate
 *   <li>border extension (color)
 *   <li>cropping
 * </ul>
 * 
 * <p>The functionality relies on the JAI image processing library
 * ({@code javax.media.jai}). A single thumbnail action is scaled
 * with {@link Scalr} instead.</p>
 *
 * <p>The transformed picture is written into an output stream.
 * The MIME type of the result is returned if the transformation
 * was successful, otherwise <code>null</code>.</p>
 */
public class ImageManipulationFactory {
	public static final String MIMETYPE_DEFAULT = "image/jpeg";

	/** logger */
	private static final ErrorLogger logger = ErrorLogger
			.getLogger(ImageManipulationFactory.class);

	/**
	 * Names are lowercase; writeImage lowercases the requested codec before matching.
	 */
	private static final List<String> writerFormatNames =  
			Arrays.asList(new String[]{"jpeg", "png"});
			
	
	/** maps the quality values 0, 1 and 2 to a Scalr scaling method */
	private static final Map<Integer, Scalr.Method> quality2scalrMethod = new HashMap<Integer, Scalr.Method>(3);
	
	static {
		// Keys are the quality values accepted by setDefaultQuality; getInterpolationType falls
		// back to key 0.
		quality2scalrMethod.put(0, Scalr.Method.BALANCED);
		quality2scalrMethod.put(1, Scalr.Method.QUALITY);
		quality2scalrMethod.put(2, Scalr.Method.SPEED);
	}
	
	private final DefaultConfiguration defaultConfig;

	
	
	/**
	 * Indicates the quality for creating the thumbnail image.
	 * 
	 * @param grad 0 for balanced scaling, 1 for the highest possible
	 * 		    scaling quality or 2 for really fast scaling (low quality);
	 * 		    other values fall back to 0.
	 */
	public ImageManipulationFactory(int grad) {
		// Sizes of 0 mean no restriction, so thumbnails keep the image size unless an action
		// supplies one.
		this(0, 0, grad);
	}

	/**
	 * Indicates possible maximal sizes which should keep the
	 * aspect ratio.	 
	 * The used quality for creating thumbnail image is 0.
	 *
	 * @param sizex maximum width in px, 0 if no restriction
	 * @param sizey maximum height in px, 0 if no restriction
	 */
	public ImageManipulationFactory(int sizex, int sizey) {
		this(sizex, sizey, 0);
	}

	/**
	 * Indicates possible maximal sizes which should keep the
	 * aspect ratio.	 
	 * 
	 * @param sizex maximum width in px
	 * @param sizey maximum height in px
	 * @param grad 0 for balanced scaling, 1 for the highest possible
	 * 		    scaling quality or 2 for really fast scaling (low quality).
	 */
	public ImageManipulationFactory(int sizex, int sizey, int grad) {
		this(sizex, sizey, grad, Color.black);
	}
	
	/**
	 * Indicates possible maximal sizes which should keep the
	 * aspect ratio.	 
	 * 
	 * @param sizex maximum width in px
	 * @param sizey maximum height in px
	 * @param quality 0 for balanced scaling, 1 for the highest possible
	 * 		    scaling quality or 2 for really fast scaling (low quality).
	 * @param fillColor default color used to fill the border when blowing up an image
	 */
	public ImageManipulationFactory(int sizex, int sizey, int quality, Color fillColor) {
		this(new DefaultConfiguration()
				.setSizeX(sizex)
				.setSizeY(sizey)
				.setFillColor(fillColor)
				.setDefaultQuality(quality));
	}

	public ImageManipulationFactory(final DefaultConfiguration defaultConfig) {
		// The factory keeps its own copy, so later setter calls on the caller's configuration do
		// not affect it.
		this.defaultConfig = new DefaultConfiguration(defaultConfig);
	}
	
	
	/**
	 * Loads within the raw byte array provided raw picture data
	 * into a {@link RenderedImage} object.
	 * 
	 * <p>Note: Use instances of the inner class
	 * {@link FactoryImage} as smart reference (using the
	 * ability of closing used resources) to
	 * get the benefits of this factory class easier.</p>
	 * 
	 * @param data raw picture data
	 * @return the byte array provided raw picture information
	 * 		loaded to a new {@link RenderedImage}.
	 * @throws IOException if the data could not be read
	 */
	private static RenderedImage loadImage(byte[] data) throws IOException {
		ByteArraySeekableStream seekStream =
			new ByteArraySeekableStream(data);
		return JAI.create("stream", seekStream);
	}

	/**
	 * Creates from the provided input stream a new rendered image.
	 * 
	 * @param dataStream byte source stream, cached to make it seekable
	 * @return new rendered image
	 * @throws IOException if the stream could not be read
	 */
	private static RenderedImage loadImage(InputStream dataStream)
			throws IOException {
		// FileCacheSeekableStream caches the bytes read in a temporary file, so the decoder can
		// seek backwards in a one-way stream.
		return JAI.create("stream",
				new FileCacheSeekableStream(dataStream));
	}

	/**
	 * Returns the JAI interpolation method which fits the given
	 * quality value (0, 1 or 2).
	 * 
	 * @param interpolation number value for the interpolation method
	 * @param defaultQuality quality used if the value is not a known number
	 * @return the interpolation method which fits the quality value
	 */
	private Interpolation getInterpolation(Object interpolation, int defaultQuality) {
		return getInterpolationType(interpolation, defaultQuality, JaiHelper.quality2JaiInterpolation);
	}

	/**
	 * Returns the Scalr scaling method which fits the given
	 * quality value (0, 1 or 2).
	 * 
	 * @param interpolation number value for the scaling method
	 * @param defaultQuality quality used if the value is not a known number
	 * @return the scaling method which fits the quality value
	 */
	private Scalr.Method getScalrMethod(Object interpolation, int defaultQuality) {
		return getInterpolationType(interpolation, defaultQuality, quality2scalrMethod);
	}
	
	/**
	 * Falls back from the requested value to defaultQuality and then to 0. A value that is not an
	 * Integer, such as the string "1", is ignored. Example with the Scalr map: 5 with default 1
	 * gives QUALITY.
	 */
	private <T> T getInterpolationType(Object interp, int defaultQuality, Map<Integer, T> map) {
		int quality = defaultQuality;
		if(interp != null && interp instanceof Integer) {
			quality = (Integer)interp;
		}
		T method = map.get(quality);
		if(method == null) {
			method = map.get(defaultQuality);
			if(method == null) {
				method = map.get(0);
			}
		}
		return method;
	}
	
	
	/**
	 * Version using an byte array for data representation.
	 * 
	 * @param inData byte array with picture data
	 * @param width maximum width in px, 0 if no restriction
	 * @param height maximum height in px, 0 if no restriction
	 * @param enlarge true if a too small original image
	 * 		should be blown up
	 * @return true if size fits exact, false if something differs
	 * 		or the data could not be read
	 * 		(restriction ignored due to a 0-value are not evaluated as
	 * 		difference)
	 */
	public static boolean checkWidthAndHeight(byte[] inData, int width,
			int height, boolean enlarge) {
		ByteArrayInputStream bais = null;
		boolean keepDimensions;
		try {
			bais = new ByteArrayInputStream(inData);
			RenderedImage img = ImageIO.read(bais);
			keepDimensions = img != null && keepDimensions(img.getWidth(), img.getHeight(),
					width, height, enlarge);
		} catch (IOException e) {
			// Read errors count as a mismatch instead of propagating.
			keepDimensions = false;
		} finally {
			if(bais != null) {
				Streams.close(bais);
			}
		}
		return keepDimensions;
	}	
	
	/**
	 * Version using an input stream for data representation.
	 * Be aware that the provided {@link InputStream} object
	 * will be closed by this method.
	 * 
	 * @param inStream input stream with picture data,
	 * 		it will be closed
	 * @param width maximum width in px, 0 if no restriction
	 * @param height maximum height in px, 0 if no restriction
	 * @param enlarge true if a too small original image
	 * 		should be blown up
	 * @return true if size fits exact, false if something differs
	 * 		or the data could not be read
	 * 		(restriction ignored due to a 0-value are not evaluated as
	 * 		difference)
	 */
	public static boolean checkWidthAndHeight(InputStream inStream,
			int width, int height, boolean enlarge) {
		boolean result = false;
		try {
			RenderedImage img =	ImageIO.read(inStream);
			result = img != null && keepDimensions(img.getWidth(), img.getHeight(), width, height, enlarge);
		} catch (IOException e) {
		} finally {
			// The stream is closed even when reading fails; a close failure is only logged and
			// does not change the result.
			try {
				inStream.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}			 
		return result;
	}
	
	public static boolean keepDimensions(Dimension src, Dimension target, boolean enlarge) {
		return keepDimensions(src.getWidth(), src.getHeight(), target.getWidth(), target.getHeight(), enlarge);
	}

	/**
	 * Checks if the width and height fits the original width and height.
	 * It is assumed that the the restriction for width and height keeps the
	 * aspect ratio. Otherwise the result could be true but the picture fits 
	 * neither width nor height restriction. If only one dimension has a dimension
	 * value equal to 0 then this dimension is not used for restriction. If
	 * both dimension values are set to 0 then the result is always true.
	 * For correct scaling at least one dimension value should be set (i.e. value > 0).
	 * 
	 * @param srcWidth original width in px
	 * @param srcHeight original height in px
	 * @param targetWidth maximum width in px, 0 if no restriction
	 * @param targetHeight maximum height in px, 0 if no restriction
	 * @param enlarge  true if a too small original image be blown up
	 * @return true if size fits exact, false if something differs
	 * 		(restriction ignored due to a 0-value are not evaluated as difference)
	 */
	public static boolean keepDimensions(int srcWidth, int srcHeight, 
			int targetWidth, int targetHeight, boolean enlarge) {
		boolean result = true;
		// A narrower target counts as a match only when the width is unrestricted (0). Example:
		// source 800x600 with target 0x600 is true, 400x300 is false, and 0x700 is true only
		// without enlarge.
		if (targetWidth < srcWidth) {
			result = targetWidth == 0 && 
					(targetHeight == srcHeight || targetHeight == 0 || (targetHeight > srcHeight && !enlarge));
		} else {
			// An equal width, or a larger one without enlarge, leaves the width unchanged, so only
			// the height decides: 0 or at least the source height. With enlarge and a wider target
			// the height must match exactly: 800x600 with target 1000x600 and enlarge is true.
			if(targetWidth == srcWidth || !enlarge) {
				result = targetHeight == 0 || targetHeight >= srcHeight;
			} else {
				result = targetHeight == srcHeight;
			}
		}
		return result;
	}

	/**
	 * Interface:
	 * Executes the transformation steps described by the variable
	 * commands on the picture input which in the first place is
	 * represented by raw binary data the provided byte array.
	 * The transformation results will be written into the specified
	 * output stream.
	 *
	 * @param inData original image represented by a byte array
	 * @param output to store the transformation results into
	 * @param actions commands for the picture manipulation
	 * @return mime type of the result, 'null' if something goes wrong
	 */
	public String processImage(byte[] inData,
			OutputStream output,
			ImageManipulationParameter... actions) {
		String mimeType;
		try {
			// Only a lone thumbnail action (301) is read with ImageIO and scaled by Scalr; 301
			// within a longer list, and every other combination, runs through the JAI pipeline and
			// produceThumbnail.
			if(actions != null && 
					actions.length == 1 && 
					actions[0].getAction() == 301) {
				// a single thumbnail action is scaled with ImageIO and Scalr
				BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(inData));
				mimeType = scale(bufferedImage, output, actions[0]);
			} else {
				RenderedImage img = loadImage(inData);
				mimeType = processImage(img, output, actions);
			}
		} catch (IOException | RuntimeException e) {
			mimeType = null;
			logger.error(e.getMessage(), e);
		}
		return mimeType;
	}

	/**
	 * Interface:
	 * Executes the transformation steps described by the variable
	 * commands on the picture input which in the first place is
	 * represented by raw binary data provided by an input stream.
	 * The transformation results will be written into the specified
	 * output stream. The input stream is closed afterwards.
	 *
	 * @param inStream original image represented by an input stream
	 * @param output to store the transformation results into
	 * @param actions commands for the picture manipulation
	 * @return mime type of the result, 'null' if something goes wrong
	 */
	public String processImage(InputStream inStream,
			OutputStream output,
			ImageManipulationParameter... actions) {
		try {
			// Same dispatch as the byte array version; the finally block closes the stream on
			// every path.
			if(actions != null && 
					actions.length == 1 && 
					actions[0].getAction() == 301) {
				// a single thumbnail action is scaled with ImageIO and Scalr
				BufferedImage bufferedImage = ImageIO.read(inStream);
				return scale(bufferedImage, output, actions[0]);
			} else {
				// The cache stream is closed here, as closing inStream leaves its temporary file.
				FileCacheSeekableStream cacheStream = new FileCacheSeekableStream(inStream);
				try {
					return processImage(JAI.create("stream", cacheStream), output, actions);
				} finally {
					Streams.close(cacheStream);
				}
			}
		} catch (IOException | RuntimeException e) {
			logger.error(e.getMessage(), e);
			return null;
		} finally {
			Streams.close(inStream);
		}
	}

	
	/**
	 * Scales the given image and writes the result into the
	 * specified output stream.
	 *
	 * @param originalImage original image represented by a BufferedImage
	 * @param output to store the transformation results into
	 * @param parameter the command for the picture manipulation
	 * @return mime type of the result, 'null' if something goes wrong
	 */
	private String scale(BufferedImage originalImage, OutputStream output,  
			ImageManipulationParameter parameter) {
		long start = Timer.currentMillis();

		// Size resolution order: the Integer parameter, then the configured default if above 0,
		// then the original size.
		Object paramSizeX = parameter.get("size_x");
		int targetWidth;
		if(paramSizeX == null) {
			if(defaultConfig.sizex_default > 0) {
				targetWidth = defaultConfig.sizex_default;
			} else {
				targetWidth = originalImage.getWidth();
			}
		} else {
			targetWidth = (Integer)paramSizeX;
		}
		Object paramSizeY = parameter.get("size_y");
		int targetHeight;
		if(paramSizeY == null) {
			if(defaultConfig.sizey_default > 0) {
				targetHeight = defaultConfig.sizey_default;
			} else {
				targetHeight = originalImage.getHeight();
			}
		} else {
			targetHeight = (Integer)paramSizeY;
		}	 
		
		BufferedImage scaledImage;
		if((targetWidth == 0 || targetWidth == originalImage.getWidth()) 
				&& (targetHeight == 0 || targetHeight == originalImage.getHeight())) {
			scaledImage = originalImage;
		} else {
			Object paramInterpolation = parameter.get("interpolation");

			// getNewDimension keeps the aspect ratio, so the result can be smaller than the target
			// in one dimension. A size of 0 sets no restriction, like a missing one.
			Dimension dimension = getNewDimension(originalImage.getWidth(), originalImage.getHeight(),
					targetWidth == 0 ? originalImage.getWidth() : targetWidth,
					targetHeight == 0 ? originalImage.getHeight() : targetHeight);
			
			scaledImage = Scalr.resize(originalImage, 
					getScalrMethod(paramInterpolation, defaultConfig.defaultQuality), 
					Scalr.Mode.AUTOMATIC,
					dimension.getWidth(),
					dimension.getHeight());
		}

		String mimeType;
		try {
			String outputCodec = (String)parameter.get("output_format");
			mimeType = writeImage(scaledImage, output, outputCodec);
		} catch (IOException err) {
			logger.error(err.getMessage(), err);
			return null;
		}
		long end = Timer.currentMillis();
		if(logger.isDebugEnabled()) {
			logger.debug("Scaling: "+(end-start)+" ms");
		}
		return mimeType;
	}

	private Dimension getNewDimension(int width, int height, int maxWidth, int maxHeight) {
		Dimension dimension;
		if(width == maxWidth && height == maxHeight) {
			dimension = new Dimension(width, height);
		} else {
			// Casting before dividing matters: integer division would turn 800/600 into 1.
			double oriRatio = width / (double) height;
			double targetRatio = maxWidth / (double) maxHeight;

			int targetWidth = maxWidth;
			int targetHeight = maxHeight;
			// The relatively tighter side is kept and the other derived from the ratio. Example:
			// 800x600 into 400x400 has ratio 1.33 above 1, so the height becomes round(400/1.33) =
			// 300 and the result is 400x300.
			if (targetRatio < oriRatio) {
				targetHeight = (int) Math.round(targetWidth / oriRatio);
			} else {
				targetWidth = (int) Math.round(targetHeight * oriRatio);
			}
			dimension = new Dimension(targetWidth, targetHeight);
		}
		return dimension;
	}

	/**
	 * Interface:
	 * Executes the transformation steps described by the variable
	 * commands on the picture input.
	 * The transformation results will be written into the specified
	 * output stream.
	 *
	 * @param img original image (rendered)
	 * @param output to store the transformation results into
	 * @param actions commands for the picture manipulation
	 * @return mime type of the result, 'null' if something goes wrong
	 */
	private String processImage(RenderedImage img, OutputStream output,
			ImageManipulationParameter... actions) {
		String mimeType;
		String outputCodec = null;
		// Actions run in the given order and each sees the result of the one before, so size
		// defaults taken from img refer to the already transformed image.
		for (ImageManipulationParameter parameter : actions) {
			switch (parameter.getAction()) {
				// flip 
				case 100 : // flip at the diagonal running from upper right to lower left 
					img = transpose(img, TransposeDescriptor.FLIP_ANTIDIAGONAL);
					break;
				case 101 : // flip at the diagonal running from upper left to lower right 
					img = transpose(img, TransposeDescriptor.FLIP_DIAGONAL);
					break;
				case 102 : // flip at the verticale axis
					img = transpose(img, TransposeDescriptor.FLIP_HORIZONTAL);
					break;
				case 103 : // flip at the horizontal axis
					img = transpose(img, TransposeDescriptor.FLIP_VERTICAL);
					break;

				// rotate . 90 degree steps
				case 200 : // upside down.
					img = transpose(img, TransposeDescriptor.ROTATE_180);
					break;
				case 201 : // rotate clockwise 270 degrees
					img = transpose(img, TransposeDescriptor.ROTATE_270);
					break;
				case 202 : // rotate clockwise 90 degrees
					img = transpose(img, TransposeDescriptor.ROTATE_90);
					break;
				case 203 : // additionally free rotation
					Object paramAngle = parameter.get("angle");
					// The angle must be an Integer; any other type leaves the image unrotated.
					if(paramAngle != null && paramAngle instanceof Integer) {
						img = freeRotate(img, (Integer)paramAngle);
					}
					break;

				// blow up if picture is too small or demanded if the size should be wider
				case 300 :
					// color must be a Color when present. size_x and size_y must be Integer;
					// without them the configured default applies when above 0, otherwise the
					// current size, which adds no border.
					Object paramColor = parameter.get("color");
					if(paramColor == null) {
						paramColor = defaultConfig.fillColor;
					}
					Object paramSizeX = parameter.get("size_x");
					int sx;
					if(paramSizeX == null) {
						if(defaultConfig.sizex_default > 0) {
							sx = defaultConfig.sizex_default;
						} else {
							sx = img.getWidth();
						}
					} else {
						sx = (Integer)paramSizeX;
					}
					Object paramSizeY = parameter.get("size_y");
					int sy;
					if(paramSizeY == null) {
						if(defaultConfig.sizey_default > 0) {
							sy = defaultConfig.sizey_default;
						} else {
							sy = img.getHeight();
						}
					} else {
						sy = (Integer)paramSizeY;
					}
					
					img = blowImage(img, (Color)paramColor, sx, sy);

					break;
					
				// produce thumbnail
				case 301 :
					// noSizeX and noSizeY are set only when neither the parameter nor a positive
					// configured default supplies a size; they make getScaledSizesMax follow the
					// given dimension.
					boolean noSizeX = false;
					boolean noSizeY = false;
					Object paramSizeX1 = parameter.get("size_x");
					int sx1;
					if(paramSizeX1 == null) {
						if(defaultConfig.sizex_default > 0) {
							sx1 = defaultConfig.sizex_default;
						} else {
							noSizeX = true;
							sx1 = img.getWidth();
						}
					} else {
						sx1 = (Integer)paramSizeX1;
					}	 
					Object paramSizeY1 = parameter.get("size_y");
					int sy1;
					if(paramSizeY1 == null) {
						if(defaultConfig.sizey_default > 0) {
							sy1 = defaultConfig.sizey_default;
						} else {
							noSizeY = true;
							sy1 = img.getHeight();
						}
					} else {
						sy1 = (Integer)paramSizeY1;
					}	 
					Object paramInterpolation = parameter.get("interpolation");
					img = produceThumbnail(img, sx1, sy1, getInterpolation(paramInterpolation, defaultConfig.defaultQuality), noSizeX, noSizeY);
					break;
					
				// crop image
				case 302 :
					// Missing crop values select the whole image; cropImage normalizes
					// out-of-range values.
					Integer paramLeft = (Integer)parameter.get("left");
					Integer paramTop = (Integer)parameter.get("top");
					Integer paramSizeX2 = (Integer)parameter.get("size_x");
					Integer paramSizeY2 = (Integer)parameter.get("size_y");
					img = cropImage(img,
							paramLeft != null ? paramLeft : 0,
							paramTop != null ? paramTop : 0,
							paramSizeX2 != null ? paramSizeX2 : img.getWidth(),
							paramSizeY2 != null ? paramSizeY2 : img.getHeight());
					break;
			}
			// output_format may sit on any action, including unknown action codes; the last
			// non-null value wins and the image is written once after all actions.
			String currentOutputCodec = (String)parameter.get("output_format");
			if(currentOutputCodec != null) {
				outputCodec = currentOutputCodec;
			}
		}

		try {
			mimeType = writeImage(img, output, outputCodec);
		} catch (IOException err) {
			mimeType = null;
			logger.error(err.getMessage(), err);
		}
		return mimeType;
	}

	/**
	 * Writes the image into the output stream using the given codec.
	 * If the codec is unknown or not supported, the default output
	 * codec is used.
	 *
	 * @param img image to write
	 * @param output stream to write the image into
	 * @param outputCodec name of the output codec, may be null
	 * @return the mime type of the written image, null if no writer fits the image and codec
	 * @throws IOException if writing fails
	 */
	private String writeImage(RenderedImage img,
			OutputStream output, String outputCodec) throws IOException {
		// The codec name is matched case-insensitively against jpeg and png; any other or missing
		// name falls back to the configured codec, which is not checked against that list.
		if(outputCodec == null || !writerFormatNames.contains(outputCodec.toLowerCase())) {
			outputCodec = defaultConfig.outputCodec;
		}
		if (!ImageIO.write(img, outputCodec, output)) {
			return null;
		}
		// The MIME type keeps the case of the codec name: the default "JPEG" yields "image/JPEG",
		// "png" yields "image/png".
		return "image/"+outputCodec;
	}

	/**
	 * The given original image will be transformed by the 
	 * transformation function 'howtoflip'.
	 *
	 * @param img original image (rendered)
	 * @param howtoflip transformation operation
	 * @return the transformed image
	 */
	private RenderedImage transpose(RenderedImage img, 
			TransposeType howtoflip) {
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(img);
		pb.add(howtoflip);
		return JAI.create("Transpose", pb, null);
	}

	/**
	 * The given image will be rotated by the given number of degrees
	 * around the origin.
	 *
	 * @param img original image (rendered)
	 * @param value number of degrees
	 * @return the rotated image
	 */
	private RenderedImage freeRotate(RenderedImage img, int value) {
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(img);
		pb.add(0.0F);
		pb.add(0.0F);
		// Converts degrees to radians (pi/180): 90 becomes about 1.5708. The two zeros added
		// before it put the rotation centre at the image origin, the upper left corner.
		float angle = (float)(value*0.017453292519943295D);
		pb.add(angle);
		return JAI.create("Rotate", pb, null);
	}

	/**
	 * Extends the image with a border of the given color so that it
	 * reaches the size maxX*maxY.
	 *
	 * @param imgScale original image (rendered)
	 * @param fillitColor color for the border
	 * @param maxX target width
	 * @param maxY target height
	 * @return a new rendered image
	 */
	private RenderedImage blowImage(RenderedImage imgScale,
			Color fillitColor, int maxX, int maxY) {
		// transform greyscale image to rgb image
		if(imgScale.getColorModel().getNumColorComponents() == 1) {
			// Each row builds one output band as 1.0 times the grey band plus a constant 0, giving
			// three equal bands, because the border below fills with three colour values.
			double[][] matrix = {
					{1.0, 0.0}, // red
					{1.0, 0.0}, // green
					{1.0, 0.0}, // blue
			};
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(imgScale);
			pb.add(matrix);
			imgScale = JAI.create("bandcombine", pb, null);
		}
		
		// calculate border size
		int toX = maxX-imgScale.getWidth();
		int toY = maxY-imgScale.getHeight();

		ParameterBlock pb = new ParameterBlock();
		pb.addSource(imgScale);
		// The border is split evenly and only ever added: a 100 px wide image with target 105 gets
		// 2 px on the left and 3 px on the right; a target smaller than the image adds nothing and
		// does not shrink it.
		int xborder = toX > 0 ? toX / 2 : 0;
		int yborder = toY > 0 ? toY / 2 : 0;
		pb.add(xborder);
		pb.add(toX > 0 ? toX - xborder : 0);
		pb.add(yborder);
		pb.add(toY > 0 ? toY - yborder : 0);
		pb.add(new BorderExtenderConstant (new double[] {fillitColor.getRed(), fillitColor.getGreen(), fillitColor.getBlue()}));
		// Without any border the image is returned as is, including any band conversion done
		// above.
		return (toX > 0 || toY > 0) ? JAI.create("border", pb) : imgScale;
	}

	/**
	 * Crops the image to the given region. Values outside the image
	 * are normalized to the image bounds.
	 *
	 * @param imgCrop original image (rendered)
	 * @param left x-offset for the upper left of the cropping region
	 * @param top y-offset for the upper left of the cropping region
	 * @param width maximum width for the cropping region
	 * @param height maximum height for the cropping region
	 * @return the cropped image
	 */
	private RenderedImage cropImage(RenderedImage imgCrop, int left, int top,
			int width, int height) {
		ParameterBlock pb = new ParameterBlock();
		pb.addSource(imgCrop);
		int imgWidth = imgCrop.getWidth();
		int imgHeight = imgCrop.getHeight();

		// parameter normalization
		if (top < 0 || top > imgHeight) {
			top = 0;
		}
		if (left < 0 || left > imgWidth) {
			left = 0;
		}
		if (width < 0 || width > (imgWidth - left)) {
			width = imgWidth - left;
		}
		if (height < 0 || height > (imgHeight - top)) {
			height = imgHeight - top;
		}

		// Width can equal imgWidth only when left is 0, and the same holds for height, so skipping
		// the crop never drops a requested offset.
		if ((width != imgWidth) || (height != imgHeight)) {
			pb.add((float) left);
			pb.add((float) top);
			pb.add((float) width);
			pb.add((float) height);
			imgCrop = JAI.create("crop", pb);
		}
		return imgCrop;
	}

	/**
	 * Gets the new picture size so that it fits into the wanted size
	 * while keeping the aspect ratio.
	 *
	 * @param actualSizeX actual picture width (in px)
	 * @param actualSizeY actual picture height (in px)
	 * @param wantedSizeX wanted picture width
	 * @param wantedSizeY wanted picture height
	 * @return new computed width and height
	 */
	private int[] getScaledSizesMin(int actualSizeX, int actualSizeY,
			int wantedSizeX, int wantedSizeY) {
		// Fits the width first and switches to the height if that overshoots. Example: 800x600
		// into 200x200 gives 200x150; 600x800 into 200x200 first gives a height of 266, so the
		// height is fixed at 200 and the width becomes 150. Results are truncated, not rounded.
		int shrunkx = wantedSizeX;
		double scale = ((double) actualSizeX) / ((double) wantedSizeX);
		double invScale = (1.0D / scale);
		int shrunky = (int) (actualSizeY * invScale);
		if (shrunky > wantedSizeY) {
			shrunky = wantedSizeY;
			scale = ((double) actualSizeY) / ((double) wantedSizeY);
			invScale = (1.0D / scale);
			shrunkx = (int) (actualSizeX * invScale);
		}
		return new int[]{shrunkx, shrunky};
	}

	/**
	 * Gets the new picture size due to any maximum restriction.
	 * If a size is not given, the larger scale is used,
	 * otherwise the smaller one.
	 *
	 * @param actualSizeX actual picture width (in px)
	 * @param actualSizeY actual picture height (in px)
	 * @param wantedSizeX maximum picture width
	 * @param wantedSizeY maximum picture height
	 * @param noSizeX true if no width was given
	 * @param noSizeY true if no height was given
	 * @return new computed width and height
	 */
	private int[] getScaledSizesMax(int actualSizeX, int actualSizeY,
			int wantedSizeX, int wantedSizeY, boolean noSizeX, boolean noSizeY) {
		double scaleX = (double) wantedSizeX / (double) actualSizeX;
		double scaleY = (double) wantedSizeY / (double) actualSizeY;
		double scale;
		// A missing size was filled with the current size, giving a factor of 1, so taking the
		// larger factor lets the given size govern. Example: 400x300 with width 800 and no height
		// gives scaleX 2, scaleY 1 and 800x600. With both sizes given the smaller factor keeps
		// both within bounds: 400x300 into 800x800 also gives 800x600.
		if(noSizeX || noSizeY) {
			if(scaleX > scaleY) {
				scale = scaleX;
			} else {
				scale = scaleY;
			}
		} else {
			if(scaleX < scaleY) {
				scale = scaleX;
			} else {
				scale = scaleY;
			}
		}
		// The cast truncates, so 333x250 at factor 1.5 becomes 499x375.
		int shrunkx = (int) (actualSizeX * scale);
		int shrunky = (int) (actualSizeY * scale);
		return new int[]{shrunkx, shrunky};
	}


	/**
	 * Scales the image to the size, where the size has an hard limit, considering
	 * up and down scale. If up scale is needed then JAI built-in scale is used.
	 * For down scale the image is halved until it is less than twice the
	 * requested size. Then JAI built-in scale is used.
	 *
	 * @param img original image (rendered)
	 * @param sizex maximum width
	 * @param sizey maximum height
	 * @param interp interpolation method
	 * @param noSizeX true if no width was given
	 * @param noSizeY true if no height was given
	 * @return a new rendered image
	 */
	private RenderedOp produceThumbnail(RenderedImage img, int sizex, int sizey,
			Interpolation interp, final boolean noSizeX, final boolean noSizeY) {
		int oldx, oldy;
		oldx = img.getWidth();
		oldy = img.getHeight();
		int[] scaledSizes;
		// Only a request at least as large as the image in both dimensions goes through
		// getScaledSizesMax; if any dimension of the image exceeds the request it is fitted by
		// getScaledSizesMin.
		if(sizex >= oldx && sizey >= oldy) {
			if (sizex <= oldx && sizey <= oldy) {
				scaledSizes = getScaledSizesMax(oldx, oldy, sizex, sizey, noSizeX, noSizeY);
			} else {
				// image can be blown up
				scaledSizes = getScaledSizesMax(oldx, oldy, sizex, sizey, noSizeX, noSizeY);
			}
		} else {
			// image is too large; fit it into the requested size
			scaledSizes = getScaledSizesMin(oldx, oldy, sizex, sizey);
		}
		
		float resizeFactorX = scaledSizes[0] / (float) oldx;
		float resizeFactorY = scaledSizes[1] / (float) oldy;
		ParameterBlock pb;
		// Every scale pass gets the reflecting border extender as rendering hint, which supplies
		// the pixels the interpolation kernel reads beyond the image edge.
		RenderingHints rh = new RenderingHints(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance (BorderExtender.BORDER_REFLECT));
		// factorX and factorY track the nominal size after each halving step, so the loop
		// condition needs no query of the pending operator.
		float factorX = oldx;
		float factorY = oldy;
		RenderedOp rop = null;
		int actualSizeX, actualSizeY;
		// The width factor alone selects the halving path; otherwise one scale pass applies both
		// factors directly.
		if (resizeFactorX < 1) {
			// The new x-size is smaller than the old one.
			// Halve the image step by step while it is more than
			// twice as large as the requested size.
			while ((factorX*0.5 > sizex) || (factorY*0.5 > sizey)) {
				pb = new ParameterBlock();
				if (rop == null) {
					pb.addSource(img); // first step uses the original image
				}
				else {
					pb.addSource(rop); // reuse only the last operator
				}
				pb.add(0.5F);
				pb.add(0.5F);
				pb.add(0F);
				pb.add(0F);
				pb.add(interp);
				rop = JAI.create("scale", pb, rh);

				factorX *= 0.5;
				factorY *= 0.5;
			}

			if (rop != null) {
				actualSizeX = rop.getWidth();
				actualSizeY = rop.getHeight();
			}
			else {
				actualSizeX = img.getWidth();
				actualSizeY = img.getHeight();
			}
			if (actualSizeX <= sizex && actualSizeY <= sizey) {
				// the halving steps already produced a fitting size
				return rop;
			}
			if (rop != null) {
				oldx = rop.getWidth();
				oldy = rop.getHeight();
			}
			else {
				oldx = img.getWidth();
				oldy = img.getHeight();
			}
			// scale the remaining way to fit the requested dimensions
			scaledSizes = getScaledSizesMin(oldx, oldy, sizex, sizey);
			resizeFactorX = scaledSizes[0] / (float) oldx;
			resizeFactorY = scaledSizes[1] / (float) oldy;

			pb = new ParameterBlock();
			if (rop == null) {
				pb.addSource(img);
			}
			else {
				pb.addSource(rop);
			}
			pb.add(resizeFactorX);
			pb.add(resizeFactorY);
			pb.add(0F);
			pb.add(0F);
			pb.add(interp);
			rop = JAI.create("scale", pb, rh);
			return rop;
		} else {
			pb = new ParameterBlock();
			pb.addSource(img);
			pb.add(resizeFactorX);
			pb.add(resizeFactorY);
			pb.add(0F);
			pb.add(0F);
			pb.add(interp);
			rop = JAI.create("scale", pb, rh);
			return rop;
		}
	}	

	
	/**
	 * Default configuration object for an image manipulation factory.<br>
	 * Provides the following default parameter:
	 * <ul>
	 *   <li>default X size: 0
	 *   <li>default Y size: 0
	 *   <li>default fill color: black
	 *   <li>default image quality: 0
	 *   <li>default output codec: "JPEG"
	 * </ul>
	 * 
	 */
	public static class DefaultConfiguration {
		private int sizex_default = 0;
		private int sizey_default = 0;
		private Color fillColor = Color.black;
		private int defaultQuality = 0;
		private String outputCodec = "JPEG";
		
		/**
		 * Instantiates a new default configuration for an image manipulation factory.
		 */
		public DefaultConfiguration() {
		}

		/**
		 * Copies every field; a field added to the class must be copied here too, or copies will
		 * carry its default.
		 */
		DefaultConfiguration(final DefaultConfiguration src) {
			this.sizex_default = src.sizex_default;
			this.sizey_default = src.sizey_default;
			this.fillColor = src.fillColor;
			this.defaultQuality = src.defaultQuality;
			this.outputCodec = src.outputCodec;
		}
		
		/**
		 * Sets the default X size.
		 * If no X size was selected explicit via the corresponding
		 * image transformation {@link ImageManipulationParameter},
		 * then this default value is used; 
		 * <code>0</code> means ignored size (i.e. keep the size of the original picture);
		 * default value is <code>0</code>.
		 * 
		 * @param sizex_default X side length
		 * @return the default configuration
		 */
		public DefaultConfiguration setSizeX(int sizex_default) {
			this.sizex_default = sizex_default;
			return this;
		}
		
		/**
		 * Sets the default Y size.
		 * If no Y size was selected explicit via the corresponding
		 * image transformation {@link ImageManipulationParameter},
		 * then this default value is used; 
		 * <code>0</code> means ignored size (i.e. keep the size of the original picture);
		 * default value is <code>0</code>.
		 * 
		 * @param sizey_default Y side length
		 * @return the default configuration
		 */
		public DefaultConfiguration setSizeY(int sizey_default) {
			this.sizey_default = sizey_default;
			return this;
		}
		
		/**
		 * Sets the default fill color.<br>
		 * When blowing up a picture the border is filled with this
		 * color to fit exactly the size parameter.
		 * Default color is black.
		 *   
		 * @param fillColor fill color for blow up transformation
		 * @return the default configuration
		 */
		public DefaultConfiguration setFillColor(Color fillColor) {
			this.fillColor = fillColor;
			return this;
		}
		
		/**
		 * Sets the default image transformation quality.
		 * <ul>
		 *   <li>0 balanced (default)
		 *   <li>1 highest quality
		 *   <li>2 fastest
		 * </ul>
		 * Other values are replaced by 0.
		 * 
		 * @param quality quality value
		 * @return the default configuration
		 */
		public DefaultConfiguration setDefaultQuality(int quality) {
			// Values outside 0 to 2 become 0, so every stored quality has an entry in
			// quality2scalrMethod.
			switch(quality) {
				case 0:
				case 1:
				case 2:
					break;
				default:
					quality = 0;
			}
			defaultQuality = quality;
			return this;
		}
		
		/**
		 * Default output codec. Set value can be that one known from 
		 * the ImageIO library (i.e. "PNG" or "JPEG").<br>
		 * Default is "JPEG".
		 * 
		 * @param outputCodec name of the output codec
		 * @return the default configuration
		 */
		public DefaultConfiguration setOutputCodec(String outputCodec) {
			// Stored unchecked; writeImage uses it as given for both the ImageIO format name and
			// the MIME suffix.
			this.outputCodec = outputCodec;
			return this;
		}
	}
	
	/**
	 * Holds a loaded image with its byte count; the image and any input stream stay held until
	 * dispose is called.
	 */
	public static class FactoryImage {
		private boolean disposed;
		
		/** rendered image representation */
		private final RenderedImage img;
		/** number of bytes loaded at creation of this image object*/
		private final int numberOfBytes;
		/** stream to be disposed */
		private final InputStream inStream;
		
		/**
		 * Creates from a byte array a FactoryImage object.
		 * @param inData source data, not null
		 */
		public FactoryImage(byte[] inData) throws IOException {
			this.img = loadImage(inData);
			this.numberOfBytes = inData.length;
			this.inStream = null;
		}
		
		/**
		 * Creates from a file a FactoryImage object.
		 * @param inFile source file, not null
		 */
		public FactoryImage(File inFile) throws IOException {
			FileSeekableStream fileStream = new FileSeekableStream(inFile);
			this.img = JAI.create("stream", fileStream);
			// File lengths above Integer.MAX_VALUE wrap on the int cast.
			this.numberOfBytes = (int)inFile.length();
			this.inStream = fileStream;
		}

		/**
		 * Creates from a data stream a FactoryImage object.
		 * @param inStream source input stream, not null
		 * @param size source size, should not be negative
		 */
		public FactoryImage(InputStream inStream, int size) throws IOException {
			this.img = loadImage(inStream);
			// size is taken from the caller as given, not counted from the stream. The stream is
			// kept so dispose can close it, as is the file variant's; the byte array variant keeps
			// none.
			this.numberOfBytes = size;
			this.inStream = inStream;
		}
		
		/**
		 * Gets the picture width.
		 * @return the width in px
		 */
		public int getWidth() {
			return img.getWidth();
		}
		
		/**
		 * Gets the picture height.
		 * @return the height in px
		 */
		public int getHeight() {
			return img.getHeight();
		}
		
		/**
		 * Gets the picture dimension.
		 * @return the picture dimension
		 */
		public Dimension getDimension() {
			return new Dimension(img.getWidth(), img.getHeight());
		}
		
		public int getNumberOfBytes() {
			return numberOfBytes;
		}
		
		/**
		 * Disposes this factory image object and releases resources
		 */
		public void dispose() {
			// The flag is set before releasing anything, so finalize skips this object even if
			// disposing throws. Failures here are swallowed, and repeated calls are not guarded.
			this.disposed = true;
			try {
				if(img instanceof PlanarImage) {
					((PlanarImage)img).dispose();
				}
				if(inStream != null) {
					Streams.close(inStream);
				}
			} catch(Throwable e) {
			}
		}
		
		@Override
		protected void finalize() throws Throwable {
			// Releases the resources of images that were never disposed explicitly.
			if(!this.disposed) {
				dispose();
			}
			super.finalize();
		}
	}
}
