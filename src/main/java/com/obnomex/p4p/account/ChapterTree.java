/*
 * Holds every chapter in input order, plus a second list of the roots among them. parse builds it
 * from a JSON array of chapter objects, and readFrom and write use a stream layout of a version
 * int, a count, and that many Chapter records, each carrying its own version.
 */
package com.obnomex.p4p.account;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChapterTree implements StreamWritable {
	
	private List<Chapter> nodes;
	private List<Chapter> roots;

	public ChapterTree() {
		this.nodes=new ArrayList<Chapter>();
		this.roots=new ArrayList<Chapter>();
	}

	public static ChapterTree parse(String jsonString) throws JSONException {
		ChapterTree		t=new ChapterTree();
		Chapter			c;
		JSONObject		el;
		JSONArray		a;

		a=new JSONArray(jsonString);
		for (int i=0;i<a.length();++i) {
			el=a.getJSONObject(i);
			c=Chapter.parse(el);
			t.nodes.add(c);
			if (c.isRoot()) {
				t.roots.add(c);
			}
		}
		return t;
	}
	
	/**
	 * Only a header version of 1 is accepted; any other value throws
	 * ContentCache.cacheVersionError before any chapter is read. Chapters are appended, so a fresh
	 * tree is expected.
	 */
	public final void readFrom(DataInput in) throws Throwable {
		int		cnt;
		int		fileVersion;
		Chapter	c;
		
		fileVersion=in.readInt();
		if (fileVersion!=1) {
			throw ContentCache.cacheVersionError;
		}
		cnt=in.readInt();
		for (int i=0;i<cnt;++i) {
			c=new Chapter();
			c.readFrom(in);
			nodes.add(c);
			if (c.isRoot()) {
				roots.add(c);
			}
		}
	}
	
	@Override
	public final void write(DataOutput out) throws IOException {
		Chapter	c;
		int		cnt;
		
		out.writeInt(1);
		cnt=nodes.size();
		out.writeInt(cnt);
		for (int i=0;i<cnt;++i) {
			c=nodes.get(i);
			c.write(out);
		}
	}
	
}
