/*
 * Tests the image factory end to end: pictures are built in memory and encoded with ImageIO,
 * passed through processImage with one or more numbered actions, and the result is decoded again
 * to check its size, its MIME type and where the marker pixels end up. Further tests cover zero
 * thumbnail sizes, input that no writer can encode, the static size check, and the FactoryImage
 * wrapper for files, streams and arrays.
 */
package de.obvetec.util.imaging;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageManipulationFactoryTest {

	/** a w x h picture, red in the upper left pixel, blue in the upper right one, grey elsewhere */
	private static byte[] picture(int w, int h, String format) throws IOException {
		// PNG pictures are grey-scale and get no colour markers; other formats use RGB so the red
		// and blue markers survive.
		BufferedImage img = new BufferedImage(w, h, format.equals("png") ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, 0x808080);
			}
		}
		if (!format.equals("png")) {
			img.setRGB(0, 0, 0xff0000);
			img.setRGB(w - 1, 0, 0x0000ff);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when it has no writer for the format, which would leave the
		// array empty.
		assertTrue(ImageIO.write(img, format, out));
		return out.toByteArray();
	}

	private static BufferedImage run(ImageManipulationFactory factory, byte[] in, String mime,
			ImageManipulationParameter... actions) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// processImage returns the MIME type of what it wrote, or null when it fails, so this one
		// assert checks both.
		assertEquals(mime, factory.processImage(in, out, actions));
		return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
	}

	private static void assertSize(int w, int h, BufferedImage img) {
		// Width and height are compared as a single string, so a failure shows both.
		assertEquals(w + "x" + h, img.getWidth() + "x" + img.getHeight());
	}

	private static ImageManipulationParameter action(int action) {
		return new ImageManipulationParameter(action);
	}

	@Test
	public void everyActionGivesItsSizeAndMimeType() throws IOException {
		ImageManipulationFactory factory = new ImageManipulationFactory(0);
		byte[] png = picture(80, 40, "png");
		// flips and right-angle rotations, written as PNG so the pixels stay exact
		BufferedImage img = run(factory, png, "image/png", action(102).set("output_format", "png"));
		assertSize(80, 40, img);
		byte[] rgb = picture(8, 4, "bmp");
		ImageManipulationFactory pngFactory = new ImageManipulationFactory(new ImageManipulationFactory.DefaultConfiguration().setOutputCodec("png"));
		img = run(pngFactory, rgb, "image/png", action(102));
		// In the 8x4 picture red starts at (0,0) and blue at (7,0). Action 102 moves red to (7,0),
		// a left-right mirror, and 103 moves it to (0,3), a top-bottom mirror.
		assertEquals(0xff0000, img.getRGB(7, 0) & 0xffffff);
		img = run(pngFactory, rgb, "image/png", action(103));
		assertEquals(0xff0000, img.getRGB(0, 3) & 0xffffff);
		// Action 101 turns the picture into 4x8 and moves blue from (7,0) to (0,7), so x and y
		// trade places; 100 sends red to (3,7), which mirrors it across the other diagonal.
		img = run(pngFactory, rgb, "image/png", action(101));
		assertSize(4, 8, img);
		assertEquals(0x0000ff, img.getRGB(0, 7) & 0xffffff);
		img = run(pngFactory, rgb, "image/png", action(100));
		assertEquals(0xff0000, img.getRGB(3, 7) & 0xffffff);
		// Action 202 moves red to (3,0), where a clockwise quarter turn puts it. 201 puts red at
		// (0,7), the spot for a counter-clockwise quarter turn, and 200 at (7,3), the spot for a
		// half turn.
		img = run(pngFactory, rgb, "image/png", action(202));
		assertSize(4, 8, img);
		assertEquals(0xff0000, img.getRGB(3, 0) & 0xffffff);
		img = run(pngFactory, rgb, "image/png", action(201));
		assertEquals(0xff0000, img.getRGB(0, 7) & 0xffffff);
		img = run(pngFactory, rgb, "image/png", action(200));
		assertEquals(0xff0000, img.getRGB(7, 3) & 0xffffff);
		// Action 203 with an angle of 90 also swaps width and height.
		assertSize(4, 8, run(pngFactory, rgb, "image/png", action(203).set("angle", 90)));

		// the default codec is JPEG; a grey picture gets a coloured border up to the size
		byte[] jpeg = picture(80, 40, "jpeg");
		// Action 300 pads the 80x40 picture to 100x60 with red, and the test expects the pixel at
		// (1,1) to keep a red channel above 200 despite JPEG loss.
		img = run(factory, png, "image/JPEG", action(300).set("size_x", 100).set("size_y", 60).set("color", Color.red));
		assertSize(100, 60, img);
		assertTrue((img.getRGB(1, 1) >> 16 & 0xff) > 200);
		// A target width smaller than the picture leaves its size unchanged at 80x40.
		assertSize(80, 40, run(factory, jpeg, "image/JPEG", action(300).set("size_x", 50)));
		// thumbnails keep the aspect ratio, alone (Scalr) or after other actions (JAI)
		assertSize(40, 20, run(factory, jpeg, "image/JPEG", action(301).set("size_x", 40).set("size_y", 40)));
		// After the quarter turn the picture is 40x80, so the same 40x40 bound gives 20x40, and
		// output_format PNG yields image/PNG.
		assertSize(20, 40, run(factory, jpeg, "image/PNG",
				action(202), action(301).set("size_x", 40).set("size_y", 40).set("output_format", "PNG")));
		// With only a width of 160 given, the picture grows to 160x80.
		assertSize(160, 80, run(factory, jpeg, "image/JPEG", action(102), action(301).set("size_x", 160)));
		// A 10x10 bound on 80x40 gives 10x5.
		assertSize(10, 5, run(factory, png, "image/JPEG", action(103), action(301).set("size_x", 10).set("size_y", 10)));
		// crops, with out-of-range values normalised
		assertSize(30, 20, run(factory, jpeg, "image/JPEG", action(302).set("left", 10).set("top", 5).set("size_x", 30).set("size_y", 20)));
		// From left 60, a width of 500 is cut to the 20 pixels left of 80, and the height, which
		// is not given, takes the full 40.
		assertSize(20, 40, run(factory, jpeg, "image/JPEG", action(302).set("left", 60).set("size_x", 500)));
		// Cropping the 2x2 block at (6,0) keeps the blue pixel from (7,0), which then sits at
		// (1,0).
		img = run(pngFactory, rgb, "image/png", action(302).set("left", 6).set("top", 0).set("size_x", 2).set("size_y", 2));
		assertEquals(0x0000ff, img.getRGB(1, 0) & 0xffffff);
		// unreadable input gives no MIME type
		assertNull(factory.processImage(new byte[] {1, 2, 3}, new ByteArrayOutputStream(), action(301)));
	}

	@Test
	public void thumbnailSizesOfZeroAndWritersThatDoNotFit() throws IOException {
		ImageManipulationFactory factory = new ImageManipulationFactory(0);
		byte[] jpeg = picture(80, 40, "jpeg");
		// Zero for both sizes keeps the original 80x40; a zero for one side lets the other set the
		// scale, so width 40 gives 40x20.
		assertSize(80, 40, run(factory, jpeg, "image/JPEG", action(301).set("size_x", 0).set("size_y", 0)));
		assertSize(40, 20, run(factory, jpeg, "image/JPEG", action(301).set("size_x", 40).set("size_y", 0)));
		// JPEG has no transparency, so a transparent picture gets no writer
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		assertTrue(ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_ARGB), "png", png));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The factory returns null and writes nothing to the output.
		assertNull(factory.processImage(png.toByteArray(), out, action(301).set("size_x", 4)));
		assertEquals(0, out.size());
	}

	@Test
	public void checkWidthAndHeightAndFactoryImage() throws IOException {
		byte[] jpeg = picture(800, 600, "jpeg");
		// For the 800x600 picture: with false it passes when it fits within the limits, so
		// 1000x700 passes and 400x300 fails; with true it must match them, so 1000x700 fails and a
		// height of exactly 600 passes. A zero limit leaves that side unchecked.
		assertTrue(ImageManipulationFactory.checkWidthAndHeight(jpeg, 800, 0, false));
		assertTrue(ImageManipulationFactory.checkWidthAndHeight(new ByteArrayInputStream(jpeg), 0, 600, true));
		assertFalse(ImageManipulationFactory.checkWidthAndHeight(jpeg, 400, 300, false));
		assertTrue(ImageManipulationFactory.checkWidthAndHeight(jpeg, 1000, 700, false));
		assertFalse(ImageManipulationFactory.checkWidthAndHeight(jpeg, 1000, 700, true));
		assertTrue(ImageManipulationFactory.keepDimensions(new Dimension(800, 600), new Dimension(1000, 600), true));
		// A single byte is not a readable image, and the check gives false instead of throwing.
		assertFalse(ImageManipulationFactory.checkWidthAndHeight(new byte[] {1}, 800, 600, false));

		File file = File.createTempFile("factory", ".jpg");
		try {
			Files.write(file.toPath(), jpeg);
			ImageManipulationFactory.FactoryImage fromFile = new ImageManipulationFactory.FactoryImage(file);
			assertEquals("800x600", fromFile.getDimension().toString());
			// For a file, the byte count is the file's length.
			assertEquals(jpeg.length, fromFile.getNumberOfBytes());
			fromFile.dispose();
		} finally {
			file.delete();
		}
		// For a stream, the byte count is the number passed in, 7, not the stream's real length.
		ImageManipulationFactory.FactoryImage fromStream = new ImageManipulationFactory.FactoryImage(new ByteArrayInputStream(jpeg), 7);
		assertEquals(800, fromStream.getWidth());
		assertEquals(7, fromStream.getNumberOfBytes());
		assertEquals(600, new ImageManipulationFactory.FactoryImage(jpeg).getHeight());
	}
}
