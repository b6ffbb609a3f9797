/*
 * Holds a JSON array of strings together with a sorted copy of its values, and stores the array
 * text in stream format version 1.
 */
package com.obnomex.p4p.account;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import com.obnomex.util.FileUtil;
import org.json.JSONArray;

public final class SortedStrings implements StreamWritable {

	private JSONArray json;
	private String[] values;

	public SortedStrings() {
		values = new String[0];
		json = new JSONArray();
	}

	public SortedStrings(String str) {
		json = new JSONArray();
		parse(str);
	}

	/**
	 * Sorts with the FileUtil string comparator. If parsing fails, values becomes empty and json
	 * keeps its earlier array.
	 */
	private void parse(String str) {
		try {
			json = new JSONArray(str);
			values = new String[json.length()];
			for (int i=0; i<json.length(); i++) {
				values[i] = json.getString(i);
			}

			Arrays.sort(values, FileUtil.stringComparator());
		}
		catch (Throwable t) {
			values = new String[0];
		}
	}

	public final void read(DataInput i) throws Throwable {
		int version = i.readInt();
		if (version == 1) {
			parse(i.readUTF());
		}
		else throw ContentCache.cacheVersionError;
	}

	@Override
	public final void write(DataOutput i) throws IOException {
		i.writeInt(1);
		// Writes the JSON text in its original order, so the sorted order is rebuilt by parse on
		// every read.
		i.writeUTF(json.toString());
	}
}
