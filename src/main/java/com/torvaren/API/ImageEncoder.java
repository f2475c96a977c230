/*
 * Two independent static helpers: fetchBytes reads a URL to its end in 4 KB chunks and keeps the
 * whole body in memory, and encode turns bytes into Base64 text, with the line breaks
 * Base64.DEFAULT inserts.
 */
package com.torvaren.API;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Pictures to and from the service: fetches an image's bytes, encodes bytes as Base64 text. */
public final class ImageEncoder {
	public static byte[] fetchBytes(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	public static String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}
}
