/*
 * Models one chapter of a publication, built from a JSON object by parse or from a binary stream
 * by readFrom, and written back by write in the layout readFrom expects. A parentId of -1 marks a
 * root, which ChapterTree uses to collect top-level chapters.
 */
package com.obnomex.p4p.account;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Chapter implements StreamWritable {

	private int				chapterId;
	private int				parentId;
	/**
	 * Defaults to 0 when the JSON lacks "bundle" or when the stream record has version 1.
	 */
	private int				bundle;
	private String			title;
	private List<Integer>	pdfPlaces;
	/**
	 * Maps each key of the JSON "names" object to its string value.
	 */
	private HashMap<String, String>	localizedNames;

	public Chapter() {
		super();
		this.bundle = 0;
		this.pdfPlaces=new ArrayList<Integer>();
		this.localizedNames=new HashMap<String, String>();
	}

	/**
	 * "id" and "name" are required and throw JSONException when absent, while "bundle",
	 * "parentId", "names" and "pdfPlaces" are optional, so a chapter without "parentId" becomes a
	 * root.
	 */
	public static Chapter parse(JSONObject el) throws JSONException {
		Chapter	c;
		JSONArray pdfs;
		JSONObject names;
		String key;
		String value;

		Iterator<String> it;

		c=new Chapter();
		c.chapterId=el.getInt("id");
		c.bundle = el.optInt("bundle", 0);
		c.parentId=el.optInt("parentId", -1);
		c.title=el.getString("name");

		names = el.optJSONObject("names");
		if(names != null){

			it = names.keys();

			while(it.hasNext()){

				key = it.next();
				value = names.getString(key);

				c.localizedNames.put(key, value);
			}
		}

		pdfs=el.optJSONArray("pdfPlaces");
		if (pdfs!=null) {
			for (int i=0;i<pdfs.length();++i) {
				c.pdfPlaces.add(Integer.valueOf(pdfs.getInt(i)));
			}
		}
		
		return c;
	}
	
	/**
	 * Appends to the existing lists, so call it on a fresh Chapter. A record version of 1 has no
	 * trailing bundle field, and any version above 1 reads one more int.
	 */
	public final void readFrom(DataInput in) throws IOException {
		int cnt;
		int fileVersion;
		
		fileVersion=in.readInt();
		this.chapterId=in.readInt();
		this.parentId=in.readInt();
		this.title=in.readUTF();
		cnt=in.readInt();
		for (int i=0;i<cnt;++i) {
			this.pdfPlaces.add(Integer.valueOf(in.readInt()));
		}

		String key;
		String value;

		cnt=in.readInt();
		for (int i=0;i<cnt;++i) {
			key = in.readUTF();
			value = in.readUTF();

			this.localizedNames.put(key, value);

		}

		if(fileVersion > 1) this.bundle = in.readInt();

	}
	
	@Override
	public final void write(DataOutput out) throws IOException {
		int		cnt;
		
		// Record version 2; the field order below must stay in step with readFrom, which reads the
		// bundle int only for versions above 1.
		out.writeInt(2);
		out.writeInt(this.chapterId);
		out.writeInt(this.parentId);
		out.writeUTF(this.title);
		cnt=this.pdfPlaces.size();
		out.writeInt(cnt);
		for (int i=0;i<cnt;++i) {
			out.writeInt(this.pdfPlaces.get(i).intValue());
		}

		cnt = this.localizedNames.size();
		out.writeInt(cnt);
		for (Map.Entry<String, String> entry : this.localizedNames.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();

			out.writeUTF(key);
			out.writeUTF(value);

		}

		out.writeInt(this.bundle);
	}

	public final boolean isRoot() {
		return parentId==-1;
	}
	
}
