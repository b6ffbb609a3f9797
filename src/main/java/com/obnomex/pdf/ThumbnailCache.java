/*
 * Stores page thumbnails as PNG files named <index>.thumb in a cache/ directory under the given
 * root, creating that directory when needed. Paths for indices 1 to 1023 are memoized in a
 * 1024-slot array; index 0, negative indices and indices from 1024 up get a new File on every
 * call. Saving, checking and loading all go through pathFor. Failures are swallowed: open and load
 * return null, and a failed save leaves no usable file.
 */
package com.obnomex.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class ThumbnailCache {
	public static final String TAG = ThumbnailCache.class.getSimpleName();
	protected File cacheDir;
	protected File[] pathCache;

	private ThumbnailCache(final File root) {
		this.pathCache = new File[1024];
		this.cacheDir = new File(root, "cache/");
		if (!this.cacheDir.exists()) {
			// mkdir creates only the last directory level, so root must already exist.
			this.cacheDir.mkdir();
		}
	}


	public static ThumbnailCache open(final File root) {
		try {
	        return new ThumbnailCache(root);
        } catch (Throwable ignored) {
        	return null;
        }
	}

	private File pathFor(final int pageIndex) {
		File result;
		if ((pageIndex > 0) && (pageIndex < 1024)) {
			result = this.pathCache[pageIndex];
		} else {
			result = null;
		}
		if (result != null)
			return result;

		final File filesDir = this.cacheDir;
		result = new File(filesDir, Integer.toString(pageIndex) + ".thumb");
		if ((pageIndex > 0) && (pageIndex < 1024))
			this.pathCache[pageIndex] = result;
		return result;
	}

	public final void saveThumbnail(final int pageIndex, final Bitmap bitmap) {
		final File path = pathFor(pageIndex);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			// The quality value 80 has no effect, because PNG is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
			fos.close();
			fos = null;
		} catch (Throwable e) {
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Throwable ignored) {}
		}
	}

	public final boolean hasThumbnail(final int pageIndex) {
		final File path = pathFor(pageIndex);
		return path.exists();
	}

	public final Bitmap loadThumbnail(final int pageIndex) {
		final File path = pathFor(pageIndex);
		final String pathString = path.getAbsolutePath();
		try {
			return BitmapFactory.decodeFile(pathString);
		} catch (Throwable e) {
			return null;
		}
	}
}
