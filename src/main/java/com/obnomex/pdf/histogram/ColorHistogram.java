/*
 * Builds a histogram of the values in one rectangle of a 2D map and selects the frequent values
 * plus every value within minColorDistance of them. coverage then measures what fraction of
 * another rectangle uses selected values. Values index the 256-entry selected array, so they must
 * lie in 0..255.
 */
package com.obnomex.pdf.histogram;

import java.util.Arrays;

final class ColorHistogram {

	final int maxColors = 256;
	double minFrequency, coverageRatio;
	int [][] histogram;
	int colorCount = 0, chosenColors[], chosenCount;
	int minColorDistance;
	boolean[] selected;
	float[] frequencies;
	float score;
	
	public ColorHistogram( int[][] map, int left, int top, int width, int height, double minFrequency, double coverageRatio, int minColorDistance ) throws Exception {
		if( left < 0 ) left = 0;
		if( top < 0 ) top = 0;

		// Shifts an overhanging rectangle back inside the map. Example: map width 100, left 90 and
		// width 20 give left 80.
		int diff = left + width - map[0].length;
		if( diff > 0 ) left -= diff;
		diff = top + height - map.length;
		if( diff > 0 ) top -= diff;

		this.minFrequency = minFrequency;
		this.coverageRatio = coverageRatio;
		this.minColorDistance = minColorDistance;

		histogram = new int[maxColors][2];

		for( int y = top; y < top+height; y++ )
			for( int x = left; x < left+width; x++ )
				addColor( map[y][x] );

		// most frequent colors first
		Arrays.sort( histogram, new HistogramComparator( this ) );
		frequencies = new float[colorCount];
		selected = new boolean[maxColors];
		chosenColors = new int[maxColors];

		// select by frequency
		float total = width * height;
		// Because the rows are sorted by count, the first value is always chosen even below
		// minFrequency, and once one value falls below it, every later value does too.
		for( int i = 0; i < colorCount; i++ ){
			frequencies[i] = histogram[i][1] / total;
			if( frequencies[i] < minFrequency && chosenCount > 0 ) continue;
			score += frequencies[i];
			int col = histogram[i][0];
			selected[col] = true;
			chosenColors[chosenCount++] = col;
		}
		// select by color
		for( int i = 0; i < colorCount; i++ ){
			int col = histogram[i][0];
			if( isNearChosen( col ) ) {
				score += frequencies[i];
				selected[col] = true;
			}
		}
		// select every value near a chosen color
		for( int i = 0; i < 256; i++)
			if( isNearChosen( i ) )
				selected[i] = true;

		// never select the 100 lowest values
		for( int i = 0; i < 100; i++ )
			selected[i] = false;
	}
	private void addColor( int color ) throws Exception {
		for( int i = 0; i < colorCount; i++ )
			if( histogram[i][0] == color ){
				histogram[i][1]++;
				return;
			}
		// A 257th distinct value throws, since the table holds 256 rows.
		if( colorCount >= maxColors )
			throw new Exception( "Too many colors for reasonable crossword histogram" );
		histogram[colorCount][0] = color;
		histogram[colorCount][1] = 1;
		colorCount++;
	}
	private boolean isNearChosen( int color ){
		for( int i = 0; i < chosenCount; i++ )
			if( Math.abs(chosenColors[i] - color) < minColorDistance )
				return true;
		return false;
	}
	public final float coverage( int[][] map, int left, int top, int width, int height ){
		int chosenPixels = 0;
		int mapWidth = map[0].length, mapHeight = map.length;
		// The rectangle must end strictly inside the map, otherwise NaN is returned. Example: map
		// width 100, left 80 and width 20 is rejected.
		if( left < 0 || top < 0 || left >= mapWidth || top >= mapHeight ||
				left + width >= mapWidth || top + height >= mapHeight ) return Float.NaN;

		float total = width * height;
		for( int y = top; y < top+height; y++ )
			for( int x = left; x < left+width; x++ )
				if( selected[map[y][x]] )
					chosenPixels++;

		return chosenPixels / total;
	}
}
