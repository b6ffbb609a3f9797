/*
 * Parses a JSON array of publications, keeping the raw text for ContentCache to store again and
 * grouping the parsed entries by language code.
 */
package com.obnomex.p4p.account;

import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PublicationList implements StreamWritable {
    protected final List<Publication> initialPublications = new ArrayList<>(1);
    protected List<Publication> publications = new ArrayList<>();
    protected Map<String, List<Publication>> publicationsByLanguage = new HashMap<>();

    protected String json;

    private PublicationList(String json) {
        this.json = json;
    }

    /**
     * Returns null when the text is not a JSON array; an element that fails to build is skipped on
     * its own. Publications without a language code share the group under the empty string, which
     * is optString's default.
     */
    public static PublicationList parse(String json) {
        try {
            JSONArray arr = new JSONArray(json);

            PublicationList list = new PublicationList(json);

            for(int i=0; i<arr.length(); i++) {
                try {
                    JSONObject data = arr.getJSONObject(i);

                    Publication pub = new Publication(data);

                    list.publications.add(pub);

                    List<Publication> cat = list.publicationsByLanguage.get(pub.getLanguageCode());
                    if (cat == null) {
                        cat = new ArrayList<Publication>();

                        list.publicationsByLanguage.put(pub.getLanguageCode(), cat);
                    }

                    cat.add(pub);
                }
                catch(Throwable error) {
                    // ignore
                }
            }

            return list;
        }
        catch(Throwable error) {
        }

        return null;
    }

    /**
     * A linear scan that returns the first match; ids missing from the JSON are -1 and so match a
     * lookup of -1.
     */
    public final Publication getPublicationById(int id) {
        for(int i=0; i<publications.size(); i++) {
            if (publications.get(i).getId() == id) {
                return publications.get(i);
            }
        }

        return null;
    }

    @Override
    public final void write(DataOutput out) {

    }

    public final String getJson() {
        return json;
    }
}
