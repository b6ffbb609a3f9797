/*
 * Indexes a catalog of product groups, their sub groups, documents and products for lookup by id,
 * key or date. It is built either from a JSON array of top-level groups or from the binary cache
 * stream that write produces. Groups register their products through addProduct while they parse,
 * and cached documents are fed through addDocument, which also keeps track of the newest release
 * date. Sub groups can be found by id but are kept out of the top-level groups list.
 */
package com.obnomex.p4p.account;

import android.util.SparseArray;

import com.obnomex.base.DeviceSettings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public final class ProductCatalog implements StreamWritable {
    private Vector<ProductGroup> groups; // contains only top level-groups
    private SparseArray<ProductGroup> groupsById; // contains both top-level and sub groups
    private SparseArray<ProductGroup> topGroupsById;
    private SparseArray<PdfDocument> documentsById;
    private Map<String, Bookmark> productsByKey;
    /**
     * Keyed by the exact release timestamp, so documents share a bucket only if their dates are
     * equal to the millisecond.
     */
    private HashMap<Date, List<PdfDocument>> documentsByDate;
    /**
     * Points at one bucket in documentsByDate, the one for the latest release date seen so far, so
     * documents added later for that date also appear in it.
     */
    private List<PdfDocument> newestDocuments;
    private List<PdfDocument> allDocuments;
    private SparseArray<ProductGroup> eolGroupsById; // top level or sub group
    /**
     * Holds the default language until fromJson or readFrom replaces it with the value that was
     * passed in or read.
     */
    private String catalogVersion = DeviceSettings.defaultLanguage;

    /**
     * Throws JSONException if the text is not a JSON array or an element is not an object.
     * Products are registered during ProductGroup.fromJson through addProduct, which is why
     * productsByKey is created before the loop.
     */
    public static ProductCatalog fromJson(String json, String catalogVersion) throws JSONException {
        ProductCatalog c = new ProductCatalog();
        JSONArray arr = new JSONArray(json);
        c.groups = new Vector<ProductGroup>();
        c.groupsById = new SparseArray<ProductGroup>();
        c.topGroupsById = new SparseArray<ProductGroup>();
        c.eolGroupsById = new SparseArray<ProductGroup>();
        c.documentsById = new SparseArray<PdfDocument>();
        c.documentsByDate = new HashMap<Date, List<PdfDocument>>();
        c.allDocuments = new ArrayList<PdfDocument>();
        c.newestDocuments = new ArrayList<PdfDocument>();
        c.productsByKey = new HashMap<String, Bookmark>();
        c.catalogVersion = catalogVersion;
        for (int i = 0; i < arr.length(); i++) {
            ProductGroup g = ProductGroup.fromJson(arr.getJSONObject(i), c);
            c.groups.add(g);
            c.groupsById.put(g.getId(), g);
            c.topGroupsById.put(g.getId(), g);
            if (g.isEndOfLife()) c.eolGroupsById.put(g.getId(), g);
            Vector<ProductGroup> subGroups = g.getSubGroups();
            // Sub groups go into the id and end-of-life maps but not into groups, so getGroups
            // returns only top-level groups.
            if (subGroups != null) for (ProductGroup sub : subGroups) {
                c.groupsById.put(sub.getId(), sub);
                if (sub.isEndOfLife()) c.eolGroupsById.put(sub.getId(), sub);
            }
        }
        return c;
    }

    public ProductGroup getGroupById(int id) {
        return groupsById.get(id);
    }

    public Bookmark getProductByKey(String key) {
        // Keys are lowercased both here and in addProduct, so lookups ignore case.
        return productsByKey.get(key.toLowerCase());
    }

    public List<PdfDocument> getDocumentsByDate(Date date) {
        // Returns null when no document has exactly this release date.
        return documentsByDate.get(date);
    }

    public Vector<ProductGroup> getGroups() {
        return groups;
    }

    public void addDocument(PdfDocument d) {
        documentsById.put(d.getId(), d);
        allDocuments.add(d);
        addProduct(d.getMainProduct());
        // The first document with a new release date creates its bucket. That bucket becomes
        // newestDocuments if it is the first one, or if its date is strictly after the date of the
        // current newest bucket.
        List<PdfDocument> list = documentsByDate.get(d.getReleaseDateFull());
        if (list == null) {
            list = new ArrayList<PdfDocument>();
            documentsByDate.put(d.getReleaseDateFull(), list);
            // Example: adding documents dated T2, then T1 earlier, then T3 later leaves
            // newestDocuments as the T3 bucket, because T1 is not after T2.
            if (newestDocuments == null || newestDocuments.isEmpty()) newestDocuments = list;
            else if (d.getReleaseDateFull()
                      .after(newestDocuments.get(0)
                                            .getReleaseDateFull())) newestDocuments = list;
        }
        list.add(d);
    }

    public void addProduct(Bookmark p) {
        // Null products are ignored. A later product with the same lowercased id replaces the
        // earlier one.
        if (p == null) return;
        productsByKey.put(p.getProductId()
                           .toLowerCase(), p);
    }

    /**
     * Clears and rebuilds every index from the stream, so it must read exactly what write
     * produced. Bad data throws.
     */
    public void readFrom(DataInput input) throws Throwable {
        groups = new Vector<ProductGroup>();
        groupsById = new SparseArray<ProductGroup>();
        topGroupsById = new SparseArray<ProductGroup>();
        eolGroupsById = new SparseArray<ProductGroup>();
        documentsById = new SparseArray<PdfDocument>();
        documentsByDate = new HashMap<Date, List<PdfDocument>>();
        allDocuments = new ArrayList<PdfDocument>();
        productsByKey = new HashMap<String, Bookmark>();
        // Format version 1 must match the value written by write; any other value rejects the
        // cache.
        if (input.readInt() != 1) throw ContentCache.cacheVersionError;
        catalogVersion = input.readUTF();
        int count = input.readInt();
        for (int i = 0; i < count; i++) {
            ProductGroup g = new ProductGroup();
            g.readFrom(input);
            groups.add(g);
            // Only top-level groups carry products in the stream, and sub groups share their
            // parent's list, so registering them once here covers both.
            for (Bookmark product : g.getProducts())
                addProduct(product);
            groupsById.put(g.getId(), g);
            topGroupsById.put(g.getId(), g);
            if (g.isEndOfLife()) eolGroupsById.put(g.getId(), g);
            // Documents of both top-level and sub groups pass through addDocument, which fills the
            // id, date and newest indexes.
            for (PdfDocument doc : g.getDocuments())
                addDocument(doc);
            Vector<ProductGroup> subGroups = g.getSubGroups();
            if (subGroups != null) for (ProductGroup sub : subGroups) {
                groupsById.put(sub.getId(), sub);
                if (sub.isEndOfLife()) eolGroupsById.put(sub.getId(), sub);
                for (PdfDocument doc : sub.getDocuments())
                    addDocument(doc);
            }
        }
    }

    @Override
    public void write(DataOutput output) throws IOException {
        // The layout is version, catalog version, group count, then each top-level group. Sub
        // groups are written inside their parent's record.
        output.writeInt(1);
        output.writeUTF(catalogVersion);
        int count = groups.size();
        output.writeInt(count);
        for (int i = 0; i < count; i++)
            groups.get(i)
                  .write(output);
    }

    public ProductGroup getEolGroup(int id) {
        return eolGroupsById.get(id);
    }

    public List<PdfDocument> getAllDocuments() {
        // Returns the live internal list, which is not a copy.
        return allDocuments;
    }

    public PdfDocument getDocumentById(int id) {
        return documentsById.get(id);
    }
}
