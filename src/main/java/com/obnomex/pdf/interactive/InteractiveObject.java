/*
 * Base for a rectangle found on a page. It keeps the rectangle in source page coordinates and maps
 * it to display coordinates on demand. Bounds come from a subclass through setBounds or from JSON
 * through the second constructor. The scaled bounds start at zero, so scaleTo must run before the
 * scaled getters, the centre getters or contains give useful values. toJson writes type, page
 * size, source bounds, hash and optional subclass data, in the same layout the JSON constructor
 * reads.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InteractiveObject {
	
	protected int pageWidth;
	protected int pageHeight;
	public double scaleX=1.0,scaleY=1.0;
	
	protected int srcLeft,srcTop,srcRight,srcBottom;

	protected int left,top,right,bottom;
	protected int scaledWidth,scaledHeight;
	protected String hash;
	protected ObjectType type;
	protected Object tag;
	
	protected boolean highlighted=false;
	
	public InteractiveObject(ObjectType type){
		this.type=type;
	}

	/**
	 * Reads type, page {w, h} and b as [left, top, right, bottom]; a missing key throws
	 * JSONException. Unlike setBounds, it validates nothing.
	 */
	public InteractiveObject(JSONObject data) throws JSONException {
		JSONObject pg = data.getJSONObject("page");
		
		type = typeFromString(data.getString("type"));
		
		pageWidth 	= pg.getInt("w");
		pageHeight 	= pg.getInt("h");
		
		JSONArray bounds = data.getJSONArray("b");
		
		srcLeft = bounds.getInt(0);
	    srcTop = bounds.getInt(1);
	    srcRight = bounds.getInt(2);
	    srcBottom = bounds.getInt(3);
	}
	
	/**
	 * Only the exact string CROSSWORD matches; anything else, including an empty string, falls
	 * back to BOX. A null argument throws NullPointerException.
	 */
	public static ObjectType typeFromString(String s){
		if (s.equals("CROSSWORD"))
			return ObjectType.CROSSWORD;
		else
			return ObjectType.BOX;
	}
	
	public static String typeToString(ObjectType otype){
		switch (otype){
			case CROSSWORD: 
				return "CROSSWORD";
			default:
				return "BOX";
		}
	}
	
	/**
	 * Example: pageWidth 600, srcLeft 150, width 300 gives scaleX 0.5 and left 75. The scaled
	 * width and height equal the target size up to rounding.
	 */
	public final void scaleTo(int width, int height){
		scaleX = width/(double)pageWidth;
		scaleY = height/(double)pageHeight;
		
		left	= (int)Math.round(scaleX * (double)srcLeft);
		top		= (int)Math.round(scaleY * (double)srcTop);
		right	= (int)Math.round(scaleX * (double)srcRight);
		bottom	= (int)Math.round(scaleY * (double)srcBottom);
		
		scaledWidth		= (int)Math.round(scaleX * (double)pageWidth);
		scaledHeight	= (int)Math.round(scaleY * (double)pageHeight);
	}
	
	/**
	 * Fields are assigned before the check, so after an IllegalArgumentException the object still
	 * holds the rejected values. Zero-size boxes such as srcLeft equal to srcRight pass.
	 */
	protected final void setBounds(int pageWidth,int pageHeight, int srcLeft, int srcTop, int srcRight, int srcBottom){
		this.pageWidth=pageWidth;
		this.pageHeight=pageHeight;
		
		this.srcLeft=srcLeft;
		this.srcTop=srcTop;
		this.srcRight=srcRight;
		this.srcBottom=srcBottom;
		
		if (
				srcLeft<=srcRight &&
				srcTop<=srcBottom &&
				pageHeight>0 &&
				pageWidth>0){
			//ok
		}else
			throw new java.lang.IllegalArgumentException();			
	}

	public abstract String computeHash();
	
	/*
	 * for reloading, the original source bounds are required
	 */
	public final JSONObject toJson(){
		// Returns null instead of throwing if any step fails, including computeHash or
		// createSpecData. The hash is recomputed here, not taken from the value cached by getHash.
		try{
			JSONObject data=new JSONObject();
			data.put("type", InteractiveObject.typeToString(type));
			
			JSONObject o=new JSONObject();
			o.put("w", Integer.valueOf(pageWidth));
			o.put("h", Integer.valueOf(pageHeight));
			
			data.put("page", o);
			
			JSONArray sourceBounds=new JSONArray();
			sourceBounds.put(Integer.valueOf(srcLeft));
			sourceBounds.put(Integer.valueOf(srcTop));
			sourceBounds.put(Integer.valueOf(srcRight));
			sourceBounds.put(Integer.valueOf(srcBottom));
			
			data.put("b", sourceBounds);
			
			data.put("hash", computeHash());
			
			JSONObject specData=createSpecData();
			if (specData!=null)
				data.put("specData", specData);
			
			return data;
		}catch(Throwable t){
			return null;
		}
	} 
	
	protected abstract JSONObject createSpecData() throws JSONException;

	/**
	 * Null means there is nothing to export.
	 */
	public JSONObject toExportJson() throws JSONException{
		return null;
	}
	
	/**
	 * default behavior is that objects have no special requirements
	 */
	public boolean validateSpec(JSONObject spec){
		return true;
	}

	public final ObjectType getType() {
		return type;
	}

	public final int getSrcLeft() {
		return srcLeft;
	}

	public final int getSrcTop() {
		return srcTop;
	}

	public final int getSrcRight() {
		return srcRight;
	}

	public final int getSrcBottom() {
		return srcBottom;
	}

	public final int getLeft() {
		return left;
	}

	public final int getTop() {
		return top;
	}

	public final int getRight() {
		return right;
	}

	public final int getBottom() {
		return bottom;
	}
	
	public final int getScaledWidth() {
		return scaledWidth;
	}
	
	public final int getCenterX() {
		// The shift halves the sum and rounds toward negative infinity, so a sum of -3 gives -2.
		return (left+right)>>1;
	}

	public final int getCenterY() {
		return (top+bottom)>>1;
	}

	public final Object getTag() {
		return tag;
	}

	public final void setTag(Object tag) {
		this.tag = tag;
	}
	
	public final void setHighlighted(){
		highlighted=true;
	}
	
	public final void clearHighlighted(){
		highlighted=false;
	}

	public final boolean isHighlighted() {
		return highlighted;
	}

	public final boolean contains(float x,float y, boolean offset){
		// With offset, x is moved left by one scaled page width before the test, so x 700 with
		// scaledWidth 600 is tested as 100. All edges are inclusive.
		if (offset)
			x-=(float)scaledWidth;
		return (x>=left && x<=right && y>=top && y<=bottom);
	}

	public final String getHash() {
		// computeHash runs only once. Later calls reuse the cached value even if the bounds
		// change.
		if (hash==null)
			hash=computeHash();
		return hash;
	}

}
