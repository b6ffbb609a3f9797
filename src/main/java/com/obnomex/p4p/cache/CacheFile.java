/*
 * Parses a cache file name into tile coordinates, index, optional revision and a timestamp, split
 * into calendar fields by the default Calendar. Four underscore-separated parts after the type
 * char mark an unrevised file and five a revised one. Any other count throws
 * IllegalArgumentException, which BitmapCache.loadFile turns into null.
 */
package com.obnomex.p4p.cache;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public abstract class CacheFile {
	
	protected int tileX, tileY, index;
	protected File file;
	protected Date timestamp;
	protected int revision = 0, year, month, weekday, day;
	protected char type = '.';
	protected BitmapCache cache;
	protected boolean revised = false;
	
	/**
	 * Leaves every field at its default; only the File constructor parses a name.
	 */
	public CacheFile() {}
	
	protected CacheFile(File file, BitmapCache cache) {
		
		this.file = file;
		
		type = file.getName().charAt(0);
		
		this.cache = cache;
		
		String[] components = file.getName().substring(1).split("_");
		
		if (components.length == 4) { // tile_x, tile_y, date, index
			
			revised = false;
			
		} else if (components.length == 5) { // tile_x, tile_y, date, index, revision
			
			// For five parts, revision takes the fifth value; index is set from the fourth part
			// further down in both cases.
			revised = true;
			
			index = Integer.parseInt(components[4], Character.MAX_RADIX);
			
			revision = index;
			
		} else throw new IllegalArgumentException();
		
		tileX = Integer.parseInt(components[0], Character.MAX_RADIX);
		tileY = Integer.parseInt(components[1], Character.MAX_RADIX);
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(components[2], Character.MAX_RADIX));
		
		timestamp = cal.getTime();
		year = cal.get(Calendar.YEAR);
		month = cal.get(Calendar.MONTH);
		weekday = cal.get(Calendar.DAY_OF_WEEK);
		day = cal.get(Calendar.DAY_OF_MONTH);
		
		index = Integer.parseInt(components[3], Character.MAX_RADIX);
		
	}
	
	public char getType() {
		return type;
	}
	
	public final File getFile() {
		return file;
	}
	
	public final int getTileX() {
		return tileX;
	}
	
	public final int getTileY() {
		return tileY;
	}
	
	public final int getIndex() {
		return index;
	}
	
	public final Date getTimestamp() {
		return timestamp;
	}
	
	public final boolean isRevised() {
		return revised;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
