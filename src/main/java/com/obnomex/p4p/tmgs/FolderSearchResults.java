/*
 * Parses a body that is a bare folder array, filling the inherited folder list and its name and id
 * maps.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

final class FolderSearchResults extends SearchResults{

	final TmgsQuery params;

	FolderSearchResults(TmgsQuery request){
		super(request);
		this.params = request;
	}

	@Override
	public final void parseBody(JsonReader r) throws IOException{
		parseFolderList(r);
	}
}
