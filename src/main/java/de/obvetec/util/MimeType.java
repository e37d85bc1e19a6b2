package de.obvetec.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class MimeType {

	/**
	 * @return the MIME type found from the first bytes of the file, or null if unknown or unreadable
	 */
	public static String getMagicMime(File file) {
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				return URLConnection.guessContentTypeFromStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
