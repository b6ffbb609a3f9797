/*
 * Reads a JSON object for its match count only, storing "numFound" in the inherited field and
 * skipping every other key.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

final class CountSearchResults extends SearchResults{

	final TmgsQuery params;

	CountSearchResults(TmgsQuery request){
		super(request);
		this.params = request;
	}

	@Override
	public final void parseBody(JsonReader r) throws IOException{

		r.beginObject();
		while (r.hasNext()){
			final String key = r.nextName();

			// If the key is absent, numFound keeps its initial -1.
			if (key.equals("numFound")){
				numFound = r.nextInt();
			} else
				r.skipValue();
		}
		r.endObject();

	}
}
