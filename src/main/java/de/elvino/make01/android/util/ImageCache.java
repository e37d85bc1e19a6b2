package de.elvino.make01.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import de.obvetec.util.Streams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * File-backed bitmap cache. Images are created on the calling thread and written to disk on a
 * single background thread.
 */
public class ImageCache {

	private static final String LOG_TAG = ImageCache.class.getName();

	public interface DrawableCreator {
		BitmapDrawable createDrawable() throws IOException;
	};
	
	/**
	 * A single thread runs the writes one after another, so two saves never write at once.
	 */
	public static ExecutorService cacheThread = Executors.newSingleThreadExecutor();
	
	/**
	 * Lädt das Bild aus dem Cache, falls vorhanden, sonst wird das Bild erzeugt und in den Cache geschrieben
	 * @param cacheFile
	 * @param creator
	 * @return das erzeugte/geladene Bild
	 * @throws IOException 
	 */
	public static Drawable getOrCreateCachedImage(final File cacheFile, DrawableCreator creator) throws IOException {
		if (!cacheFile.getParentFile().exists())
			cacheFile.getParentFile().mkdirs();
		final BitmapDrawable drawable;
		if (cacheFile.exists()) {
			drawable = new BitmapDrawable(BitmapFactory.decodeFile(cacheFile.getAbsolutePath()));
		} else {
			drawable = creator.createDrawable();
			// The new drawable is returned at once and the file is written later. A lookup before
			// the write finishes creates the image again.
			saveDrawableToCacheAsync(cacheFile, drawable);
		}
		return drawable;
	}
	
	public static void saveDrawableToCacheAsync(final File cacheFile, final BitmapDrawable drawable) {
		cacheThread.submit(new Runnable() {						
			@Override
			public void run() {
				saveDrawableToCache(drawable, cacheFile);
			}
		});
	}

	public static void saveDrawableToCache(final BitmapDrawable drawable, final File cacheFile) {
		final FileOutputStream outStream;
		
		// The image is written to a ".tmp" sibling and then renamed, so the cache file never holds
		// a half-written image.
		String tmpCacheFileName = cacheFile.getAbsolutePath()+".tmp";
		boolean written = false;
		try {
			outStream = new FileOutputStream(tmpCacheFileName);
			try {
				// PNG is lossless, so the quality value 100 has no effect.
				written = drawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, outStream);
			} finally {
				Streams.close(outStream);
			}
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		// Any old entry is removed before the rename. If writing or the rename fails, the temp file
		// is deleted and no entry remains, so the next lookup recreates the image.
		cacheFile.delete();
		File tmpCacheFile = new File(tmpCacheFileName);
		if (!written || !tmpCacheFile.renameTo(cacheFile)) {
			tmpCacheFile.delete();
		}
	}
	
}
