/*
 * Holds one category (numeric id, name and the ids of its PDF documents), filled either from a
 * server JSON object or from the binary cache stream, and written back to that stream in the same
 * field order that readFrom expects.
 */
package com.obnomex.p4p.account;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Category implements StreamWritable {
    int id;
    String name;
    private int[] pdfDocumentIds;

    protected Category() {
    }

    protected Category(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("name");

        // A missing "pdfDocuments" array gives an empty id array rather than null, so write can
        // always take its length.
        JSONArray docs = json.optJSONArray("pdfDocuments");
        if (docs != null) {
            pdfDocumentIds = new int[docs.length()];
            for(int i=0; i<docs.length(); i++) {
                pdfDocumentIds[i] = docs.getInt(i);
            }
        }
        else {
            pdfDocumentIds = new int[0];
        }
    }

    public final int getId() {
        return id;
    }

    public final void readFrom(DataInput in) throws IOException {
        id = in.readInt();
        name = in.readUTF();

        int count = in.readInt();
        pdfDocumentIds = new int[count];

        for(int i=0; i<count; i++) {
            pdfDocumentIds[i] = in.readInt();
        }
    }

    /**
     * Layout is the id, the name as length-prefixed modified UTF-8, the id count, then each id;
     * for id 7, name "News" and ids {3, 9} it writes 7, "News", 2, 3, 9.
     */
    @Override
    public final void write(DataOutput out) throws IOException {
        out.writeInt(id);
        out.writeUTF(name);

        out.writeInt(pdfDocumentIds.length);

        for(int i=0; i<pdfDocumentIds.length; i++) {
            out.writeInt(pdfDocumentIds[i]);
        }
    }
}
