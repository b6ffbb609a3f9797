/*
 * Keeps categories in their source order, with lookups by id and by name, built from a server JSON
 * array or read back from the versioned binary form that write produces. Both loaders fill all
 * three collections together, so a category with a repeated id or name stays in the list while the
 * later one wins the lookup.
 */
package com.obnomex.p4p.account;

import android.util.SparseArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CategoryList implements StreamWritable {
    private List<Category> categories = new ArrayList<>();

    private SparseArray<Category> categoriesById = new SparseArray<Category>();
    private HashMap<String, Category> categoriesByName = new HashMap<String, Category>();

    public static CategoryList parse(String json) throws JSONException {
        CategoryList list = new CategoryList();

        JSONArray arr = new JSONArray(json);
        for(int i=0; i<arr.length(); i++) {
            JSONObject data = arr.getJSONObject(i);

            Category category = new Category(data);

            list.categories.add(category);
            list.categoriesById.put(category.id, category);
            list.categoriesByName.put(category.name,category);
        }

        return list;
    }

    /**
     * Expects the layout from write, and any header other than 1 throws the shared
     * cacheVersionError, which ContentCache.getCategoryList catches. Entries are appended to
     * whatever the collections already hold, so calling this on a filled list adds duplicates.
     */
    public final void readFrom(DataInput in) throws Throwable {
        int version = in.readInt();
        if (version != 1) {
            throw ContentCache.cacheVersionError;
        }

        int count = in.readInt();

        for(int i=0; i<count; i++) {
            Category category = new Category();
            category.readFrom(in);

            categories.add(category);
            categoriesById.put(category.getId(), category);
            categoriesByName.put(category.name, category);
        }
    }

    @Override
    public final void write(DataOutput out) throws IOException {
        // Version header checked by readFrom; changing the layout needs a new number here and
        // there.
        out.writeInt(1);

        out.writeInt(categories.size());

        for(int i=0; i<categories.size(); i++) {
            Category category = categories.get(i);

            category.write(out);
        }
    }
}
