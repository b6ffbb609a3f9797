/*
 * Stores tile bitmaps as PNG files in a directory under the app's external files dir and indexes
 * them by file name. A name starts with a type char ('.' for plain files, others from
 * typeRegistry). It continues with tileX, tileY, timestamp, index and an optional revision, all in
 * base 36, which CacheFile parses. init must run first to set instance, maxPixels and directory.
 * load scans the directory into allFiles and groups keyed by tileY; loadGroup builds a separate
 * CacheGroup for one name prefix.
 */
package com.obnomex.p4p.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

public class BitmapCache {
	
	protected static BitmapCache instance;
	
	protected int maxPixels;
	
	protected Vector<CacheFile> allFiles;
	
	protected HashMap<Integer, CacheGroup> groups;
	
	protected File directory;
	
	protected BitmapCache() {}
	
	/**
	 * Maps a type char to a CacheFile subclass, which loadFile builds through its (File,
	 * BitmapCache) constructor.
	 */
	protected static Hashtable<Character, Class<? extends CacheFile>> typeRegistry
			= new Hashtable<Character, Class<? extends CacheFile>>();
	
	/**
	 * An unregistered type char, an unparsable name or a failing constructor all give null, and
	 * callers skip the file.
	 */
	private CacheFile loadFile(File f) {
		
		char type = '.';
		
		try {
			
			type = f.getName().charAt(0);
			
			if (type == '.') return new PlainCacheFile(f, this);
			
			@SuppressWarnings("unchecked")
			Constructor<CacheFile> s = (Constructor<CacheFile>) typeRegistry.get(type)
					.getConstructor(File.class, BitmapCache.class);
			
			return s.newInstance(f, this);
			
		} catch (Throwable t) {
			return null;
		}
		
	}
	
	private static char[] typeChars = null;
	
	public static BitmapCache getInstance() {
		return instance;
	}
	
	/**
	 * For tileX 10, tileY 35 and timestamp 36 this gives ".a_z_10_", ending in an underscore,
	 * which is a prefix of the names stored for that tile and time.
	 */
	public static String buildFileName(int tileX, int tileY, long timestamp) {
		
		return String.format(".%1$s_%2$s_%3$s_%4$s",
				Integer.toString(tileX, Character.MAX_RADIX), Integer.toString(tileY, Character.MAX_RADIX),
				Long.toString(timestamp, Character.MAX_RADIX), "");
		
		// "." at the front serves as type indicator; "." is also the default type char
	}
	
	public static boolean init(Context c) {
		
		File extCache = c.getExternalFilesDir(null);
		
		instance = new BitmapCache();
		
		// 80 * 80 * 32 = 204800, which store compares with width * height * 4.
		instance.maxPixels = 80 * 80 * 32;
		
		instance.directory = new File(extCache, ".bookmarks");
		
		// True if the directory already existed or mkdirs created it.
		return instance.directory.exists() ? true : instance.directory.mkdirs();
		
	}
	
	public static boolean deleteFile(CacheFile cf) {
		
		try {
			
			return cf.file.delete();
			
		} catch (Throwable t) {}
		
		return false;
		
	}
	
	/*
	 * File names: <type char>tileX_tileY_timestamp_index[_revision], all numbers in base 36.
	 * The type char "." marks a plain file.
	 */
	
	public static char[] getTypeChars() {
		
		// Built on the first call and then reused: '.' at index 0, then each char registered in
		// typeRegistry at that moment. Later registrations are not picked up.
		if (typeChars == null) {
			
			typeChars = new char[typeRegistry.size() + 1];
			
			typeChars[0] = '.';
			
			Enumeration<Character> enm = typeRegistry.keys();
			
			int i = 1;
			
			while (enm.hasMoreElements())
				typeChars[i++] = enm.nextElement().charValue();
			
		}
		
		return typeChars;
		
	}
	
	/**
	 * Swaps the prefix's first char for each type char, so one prefix matches the group's files of
	 * every type.
	 */
	private static String[] prefixesFor(String prefix) {
		
		String[] retV = new String[getTypeChars().length];
		
		for (int i = 0; i < retV.length; i++)
			retV[i] = getTypeChars()[i] + prefix.substring(1);
		
		return retV;
		
	}
	
	public final CacheFile putRevision(Bitmap b, int tileX, int tileY, long timestamp,
			int index) {
		
		// Current time in units of 1024 ms, cut to an int, used as the fifth name part.
		int revision = (int) (System.currentTimeMillis() >> 10 & 0xFFFFFFFF);
		
		CacheFile retV = store(b, String.format(".%1$s_%2$s_%3$s_%4$s_%5$s",
				Integer.toString(tileX, Character.MAX_RADIX),
				Integer.toString(tileY, Character.MAX_RADIX),
				Long.toString(timestamp, Character.MAX_RADIX),
				Integer.toString(index, Character.MAX_RADIX),
				Integer.toString(revision, Character.MAX_RADIX)));
		
		if (retV != null) retV.revised = true;
		
		return retV;
		
	}
	
	private LinkedList<CacheFile> pending = new LinkedList<>();
	
	/*
	 * Writes the image as PNG; if width * height * 4 exceeds maxPixels it is scaled down first.
	 * A null bitmap only creates an empty file.
	 */
	
	public final CacheFile store(Bitmap b, String fileName) {
		
		FileOutputStream fos = null;
		
		try {
			
			File f = new File(directory, fileName);
			
			if (b == null) {
				
				if (!f.exists()) f.createNewFile();
				
				return new PlainCacheFile(f, this);
				
			}
			
			fos = new FileOutputStream(f);
			
			// With maxPixels 204800, a 400 x 300 image needs 480000. scaledW = sqrt(204800 * 400 /
			// 1200) ≈ 261.3, so the image becomes 261 x 196, whose 204624 fits.
			if (b.getWidth() * b.getHeight() * 4 > maxPixels) {
				
				double log = maxPixels, w = b.getWidth(), h = b.getHeight();
				
				// keeps the aspect ratio
				double scaledW = Math.sqrt(log * w / (4 * h));
				
				Point p = new Point((int) Math.round(scaledW), (int) Math.round(h * scaledW / w));
				
				b = Bitmap.createScaledBitmap(b, p.x, p.y, true);
				
			}
			
			b.compress(Bitmap.CompressFormat.PNG, 100, fos);
			
			return new PlainCacheFile(f, this);
			
		} catch (Throwable t) {} finally {
			
			try {
				fos.close();
			} catch (Throwable t) {}
		}
		
		// Reached only after a failure in creating or writing the file.
		return null;
	}
	
	/**
	 * returns null on failure
	 */
	
	public final CacheGroup loadGroup(String filePrefix) {
		
		try {
			
			// The first char is skipped as the type char; tileX, tileY and the timestamp come from
			// the first three base-36 parts.
			String[] parts = filePrefix.substring(1).split("_");
			
			int tX = Integer.parseInt(parts[0], Character.MAX_RADIX),
					tY = Integer.parseInt(parts[1], Character.MAX_RADIX);
			
			Date d = new Date(Long.parseLong(parts[2], Character.MAX_RADIX));
			
			CacheGroup retV = new CacheGroup(this, tX, tY, d);
			
			String[] names = prefixesFor(filePrefix);
			
			File[] fs = directory.listFiles(new PrefixFilter(this, names));
			
			for (int i = 0; i < fs.length; i++) {
				
				CacheFile cf = loadFile(fs[i]);
				
				if (cf != null) {
					
					// Plain files go to items, with their index noted when unrevised; other types
					// go to the list for their char.
					if (cf.getType() == '.') { // plain
						
						retV.items.add(cf);
						
						if (!cf.isRevised()) retV.revisions.add(cf.getIndex());
						
					} else retV.itemsByType.get(cf.getType()).add(cf);
					
				}
				
			}
			
			return retV;
			
		} catch (Throwable t) {}
		
		return null;
	}
	
	/**
	 * Groups are keyed by tileY alone, so this deletes every file of the group with that tileY and
	 * drops the group.
	 */
	public final boolean removeGroup(int tileY) {
		
		CacheGroup g = groups.get(tileY);
		
		if (g == null) return false;
		
		for (CacheFile cf : g.getItems()) {
			
			allFiles.remove(cf);
			
			deleteFile(cf);
			
		}
		
		groups.remove((Integer) tileY);
		
		return true;
		
	}
	
	public final boolean load() {
		
		try {
			
			allFiles = new Vector<CacheFile>();
			groups = new HashMap<>();
			
			File[] fl = directory.listFiles();
			
			// Newest first; since CacheGroup.insert adds at the front, each group's items end up
			// oldest first.
			Arrays.sort(fl, new LastModifiedComparator(this));
			
			for (int i = 0; i < fl.length; i++) {
				
				CacheFile cf = loadFile(fl[i]);
				
				if (cf == null) continue;
				
				allFiles.add(cf);
				
				CacheGroup g = groups.get(cf.getTileY());
				
				// The first file seen for a tileY, which is the newest, sets the group's tileX and
				// timestamp.
				if (g == null) groups.put(cf.getTileY(),
						g = new CacheGroup(this, cf.getTileX(), cf.getTileY(), cf.getTimestamp()));
				
				g.insert(cf);
				
			}
			
			return true;
			
		} catch (Throwable t) {}
		
		// Any failure, for example listFiles returning null, gives false.
		return false;
		
	}
	
}
