package com.obnomex.util.download;

import java.io.File;

// a preview zip that is never cached anywhere
final class PreviewZipEntry extends ZipEntry2 {

	String name;

	PreviewZipEntry(DownloadManager owner, File dir, String name,
			String entryName, String checksum, long modifiedTime) {
		// dir is ignored and the parent passed up is null, so no directory, pack or info file is
		// ever set for this entry.
		super(owner, null, name, entryName, checksum, modifiedTime);

		// save name
		this.name = name;
	}

	PreviewZipEntry(DownloadManager owner, File dir, String name,
			String[] entryNames, String checksum, long modifiedTime) {
		super(owner, null, name, entryNames, checksum, modifiedTime);

		// save name
		this.name = name;
	}

	@Override
	public final synchronized int progressFor(int max) {
		// doesn't make sense...just return nothing
		return 0;
	}

	@Override
	public final synchronized DownloadTask openLoader(boolean process) {
		// Each call returns a fresh no-op job instead of reusing a stored loader.
		return new PreviewZipJob(this);
	}

	@Override
	public final synchronized boolean delete() {
		// Reports success without touching any file, since this entry has no directory.
		return true;
	}

	@Override
	public final File[] listFiles(String prefix, String suffix) {
		// not implemented
		return new File[0];
	}

	@Override
	public final void selectEntry(int index) {
		// not implemented
	}

	@Override
	public final synchronized DownloadTask getLoader() {
		// not implemented
		return null;
	}

	@Override
	final void setState(int state) {
		// not implemented
	}

	@Override
	public final File[] listEntries() {
		// not implemented
		return new File[0];
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final File getCacheDir() {
		return null;
	}

	// this is a preview object
	@Override
	public final boolean isPreview() {
		// Decided by the stored name rather than a directory name, because dir is null here.
		return name.endsWith(".preview.zip");
	}

	@Override
	public final int getVersion() {
		// A purely numeric name such as "42" gives 42.
		try {
			// a plain old number

			return Integer.parseInt(name);
		} catch (Throwable t) {
		}

		try {
			// cropped version, without the ".preview.zip" suffix
			String name2 = name.substring(0, name.length() - 12);
			return Integer.parseInt(name2);
		} catch (Throwable t) {
		}

		return -1;
	}

	@Override
	public final String getEventName() {
		return "pdfZipEvent-" + getVersion();
	}

	@Override
	public final int getState() {
		return 0;
	}
}
