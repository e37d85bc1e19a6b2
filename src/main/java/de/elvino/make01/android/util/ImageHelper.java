package de.elvino.make01.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.obvetec.util.Streams;

import java.io.IOException;
import java.io.InputStream;

public class ImageHelper {

	/**
	 * Opens a new stream on the same image each time it is called, so an image can be read twice
	 * (once for its size, once for its pixels).
	 */
	public interface StreamProvider {
		InputStream openStream() throws IOException;
	}

	/**
	 * Loads the image scaled to fit into width x height, keeping its aspect ratio. Large images
	 * are subsampled while decoding so that no full size bitmap is held in memory.
	 */
	public static Bitmap loadBitmap(StreamProvider provider, int width, int height) throws IOException {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		decode(provider, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("Not a decodable image");
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (bounds.outWidth / (options.inSampleSize * 2) >= width && bounds.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = decode(provider, options);
		if (bitmap == null) {
			throw new IOException("Not a decodable image");
		}

		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
		if (scaledWidth != bitmap.getWidth() || scaledHeight != bitmap.getHeight()) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}

	private static Bitmap decode(StreamProvider provider, BitmapFactory.Options options) throws IOException {
		InputStream in = provider.openStream();
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			Streams.close(in);
		}
	}
}
