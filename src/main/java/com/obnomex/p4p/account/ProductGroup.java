/*
 * Models a two-level tree of product groups with their products (Bookmark) and PDF documents. A
 * group is built either from JSON (fromJson, with parseSubGroup for children) or from the binary
 * cache through readFrom, and write produces that same layout. Sub groups share their top-level
 * group's properties, products and key map, so only top-level groups (parentId < 0) carry these in
 * the stream. The lookup methods find a document by id, exact date, product id pattern or nearest
 * date. The static comparators give the sort orders used for groups.
 */
package com.obnomex.p4p.account;

import com.obnomex.base.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductGroup implements StreamWritable {
    /**
     * These are shared comparator instances. nameComparator is also the tie-breaker inside the
     * order and recency comparators.
     */
    public static Comparator<ProductGroup> nameComparator = new ProductGroupNameComparator();
    public static Comparator<ProductGroup> fullNameComparator = new GroupFullNameComparator();
    public static Comparator<ProductGroup> orderComparator = new GroupOrderComparator();
    public static Comparator<ProductGroup> recencyComparator = new GroupRecencyComparator();
    protected String name;
    protected String shortName;
    protected String fullName;
    /**
     * A parentId of -1 marks a top-level group. order defaults to Integer.MAX_VALUE, so a group
     * without an order sorts after groups with a non-negative order under orderComparator.
     */
    protected int id, parentId = -1, order = Integer.MAX_VALUE;
    protected Date picUpdateDate;
    protected Date avTemplateModified;
    protected String avTemplateAndroidUrl;
    protected GroupProperties properties;
    protected Vector<Bookmark> products;
    /**
     * Keys are lowercased product ids. For a top-level group the map also holds the main product
     * of each parsed document.
     */
    protected HashMap<String, Bookmark> productsByKey;
    protected Vector<PdfDocument> documents;
    /**
     * The document with the latest release date. Because the check uses a strict after, the first
     * one parsed wins when dates are equal.
     */
    protected PdfDocument latestDocument;
    protected Vector<ProductGroup> subGroups;
    protected JSONObject languages;
    /**
     * Only the value 1 counts as end of life in isEndOfLife.
     */
    protected int eol = 0;
    protected ProductGroup parent = null;
    /**
     * Collects the non-empty sapIds of the group's products.
     */
    protected Set<String> productKeys = new HashSet<String>();
    /**
     * Derived from the "hide" property. It is separate from hiddenFlag, which holds the JSON
     * "hidden" value and is stored and written on its own.
     */
    protected boolean hidden = false;
    protected int hiddenFlag = 0;

    /**
     * Builds a sub group; it shares the top-level group's productsByKey, so key lookups on a sub
     * group resolve against the parent's products.
     */
    private static ProductGroup parseSubGroup(JSONObject jsonObj, ProductGroup topLevelGroup,
                                              ProductCatalog catalog) throws JSONException {
        ProductGroup subGroup = new ProductGroup();
        subGroup.parent = topLevelGroup;
        subGroup.name = jsonObj.getString("groupName");
        subGroup.id = jsonObj.getInt("groupId");
        subGroup.hiddenFlag = jsonObj.optInt("hidden", 0);
        // Assigning the parent's objects (not copies) means products or keys added to the parent
        // are visible through the sub group too.
        subGroup.properties = topLevelGroup.properties;
        subGroup.parentId = topLevelGroup.id;
        subGroup.products = topLevelGroup.products;
        subGroup.productsByKey = topLevelGroup.productsByKey;
        JSONArray jsonDocs = jsonObj.optJSONArray("documents");
        subGroup.documents = new Vector<PdfDocument>();
        // A document entry that fails to parse is skipped silently, so the sub group keeps the
        // rest.
        if (jsonDocs != null) for (int i = 0; i < jsonDocs.length(); i++) try {
            PdfDocument doc = PdfDocument.fromJson(jsonDocs.getJSONObject(i), subGroup, catalog);
            if (subGroup.latestDocument == null || doc.getReleaseDateFull()
                                                      .after(subGroup.latestDocument.getReleaseDateFull()))
                subGroup.latestDocument = doc;
            subGroup.documents.add(doc);
        } catch (JSONException ex) {
        }
        subGroup.order = jsonObj.optInt("order", Integer.MAX_VALUE);
        subGroup.shortName = jsonObj.optString("shortname", null);
        subGroup.fullName = jsonObj.optString("fullname", null);
        subGroup.eol = jsonObj.optInt("eol", 0);
        try {
            // When the key is missing, parsing the empty string throws, and the date falls back to
            // the epoch.
            String gpu = jsonObj.has("groupPicUpdate") ? jsonObj.getString("groupPicUpdate") : "";
            subGroup.picUpdateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(gpu);
        } catch (Exception e) {
            subGroup.picUpdateDate = new Date(0);
        }
        return subGroup;
    }

    public static ProductGroup fromJson(JSONObject jsonObj, ProductCatalog catalog) throws JSONException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ProductGroup group = new ProductGroup();
        group.name = jsonObj.getString("groupName");
        group.id = jsonObj.getInt("groupId");
        group.hiddenFlag = jsonObj.optInt("hidden", 0);
        // groupProperties, groupName, groupId and products are required. A missing one throws
        // JSONException and drops the whole group.
        group.properties = GroupProperties.fromJson(jsonObj.getJSONObject("groupProperties"));
        group.hidden = group.properties.getFlag("hide", false);
        JSONArray jsonBookmarks = jsonObj.getJSONArray("products");
        group.products = new Vector<Bookmark>();
        // The map is sized at twice the number of products to leave room for the document main
        // products added below.
        group.productsByKey = new HashMap<String, Bookmark>(2 * jsonBookmarks.length());
        // Each product is added to the group map, the products list and the catalog index. A
        // malformed entry is skipped.
        for (int i = 0; i < jsonBookmarks.length(); i++) try {
            Bookmark p = Bookmark.fromJson(jsonBookmarks.getJSONObject(i), group);
            group.productsByKey.put(p.getProductId().toLowerCase(), p);
            group.products.add(p);
            catalog.addProduct(p);
            if (p.sapId.length() > 0) group.productKeys.add(p.sapId);
        } catch (JSONException ex) {
        }
        JSONArray jsonDocs = jsonObj.optJSONArray("documents");
        group.documents = new Vector<PdfDocument>();
        if (jsonDocs != null) {
            for (int i = 0; i < jsonDocs.length(); i++) {
                try {
                    PdfDocument doc = PdfDocument.fromJson(jsonDocs.getJSONObject(i), group, catalog);
                    if (group.latestDocument == null || doc.getReleaseDateFull()
                                                           .after(group.latestDocument.getReleaseDateFull()))
                        group.latestDocument = doc;
                    group.documents.add(doc);
                    // A document's main product is also keyed here, and it replaces any product
                    // already stored under the same id.
                    if (doc.getMainProduct() != null)
                        group.productsByKey.put(doc.getMainProduct().getProductId().toLowerCase(),
                                doc.getMainProduct());
                } catch (JSONException ex) {
                }
            }
        }
        group.order = jsonObj.optInt("order", Integer.MAX_VALUE);
        try {
            // A missing or non-object languages value becomes an empty object, so languages is
            // never null after parsing.
            group.languages = jsonObj.getJSONObject("languages");
        } catch (Throwable ex) {
            group.languages = new JSONObject();
        }
        group.shortName = jsonObj.optString("shortname", null);
        group.fullName = jsonObj.optString("fullname", null);
        group.eol = jsonObj.optInt("eol", 0);
        try {
            String gpu = jsonObj.has("groupPicUpdate") ? jsonObj.getString("groupPicUpdate") : "";
            group.picUpdateDate = dateFormat.parse(gpu);
        } catch (Exception e) {
            group.picUpdateDate = new Date(0);
        }
        try {
            // optString returns an empty string when the key is missing, the parse then throws,
            // and the template date stays null.
            group.avTemplateModified = dateFormat.parse(jsonObj.optString("avTemplateZipModified"));
        } catch (Exception e) {
            group.avTemplateModified = null;
        }
        group.avTemplateAndroidUrl = jsonObj.optString("avTemplateZipAndroidUrl", null);
        App.getInstance();
        // The generic template URL is used only when there is no Android-specific one.
        if (group.avTemplateAndroidUrl == null)
            group.avTemplateAndroidUrl = jsonObj.optString("avTemplateZipUrl", null);
        try {
            // If "groups" is missing, subGroups stays null. If a sub group fails partway through,
            // the list keeps the sub groups parsed before it.
            JSONArray jsonSubGroups = jsonObj.getJSONArray("groups");
            group.subGroups = new Vector<ProductGroup>();
            for (int i = 0; i < jsonSubGroups.length(); i++) {
                ProductGroup subGroup = parseSubGroup(jsonSubGroups.getJSONObject(i), group, catalog);
                group.subGroups.add(subGroup);
            }
        } catch (JSONException ex) {
        }
        return group;
    }

    /**
     * A null list gives an empty result, and ids keep the list order.
     */
    public static ArrayList<Integer> getIds(List<ProductGroup> d) {
        ArrayList<Integer> ret = new ArrayList<Integer>();
        if (d != null) for (ProductGroup g : d) ret.add(g.id);
        return ret;
    }

    /**
     * Resolves each id through the app state's bundle. Ids that are unknown, or whose lookup
     * throws, are dropped, and the order of the rest is kept.
     */
    public static ArrayList<ProductGroup> fromIds(List<Integer> d) {
        ArrayList<ProductGroup> ret = new ArrayList<ProductGroup>();
        if (d != null) for (Integer i : d) try {
            if (App.getInstance()
                   .getAppState() != null && App.getInstance()
                                                .getAppState()
                                                .getBundle()
                                                .getGroupById(i) != null) ret.add(App.getInstance()
                                                                                     .getAppState()
                                                                                     .getBundle()
                                                                                     .getGroupById(i));
        } catch (Throwable e) {
        }
        return ret;
    }

    public final PdfDocument findDocumentById(int id) {
        for (int i = 0; i < documents.size(); i++)
            if (documents.get(i).getId() == id) return documents.get(i);
        return null;
    }

    public final PdfDocument findDocumentForProduct(Bookmark b) {
        // A product already linked to an issue returns it without a search.
        if (b.issue != null) return b.issue;
        String url = b.getProductId();
        // The product must belong to this group. Documents are scanned from last to first, and the
        // first one whose release date, formatted with issueDateFormat and used as a regex,
        // matches the whole product id is returned.
        if (url != null && productsByKey.containsKey(url.toLowerCase())) for (int z = documents.size() - 1;
             z >= 0; z--) {
            PdfDocument issue = documents.get(z);
            if (url.matches(PdfDocument.issueDateFormat.format(issue.getReleaseDateFull()))) return issue;
        }
        return null;
    }

    public final PdfDocument findDocumentByDate(Date d) {
        for (int i = 0; i < documents.size(); i++)
            if (documents.get(i).getReleaseDateFull().equals(d)) return documents.get(i);
        return null;
    }

    public final Bookmark getProductByKey(String key) {
        return productsByKey.get(key.toLowerCase());
    }

    /**
     * The group's default product is its first probe (trial) product.
     */
    public final Bookmark getFirstProduct(boolean onlyAvailable) {
        Vector<Bookmark> products = this.products;
        if (products != null && !products.isEmpty()) {
            for (Bookmark b : this.products)
                if (b.getState() == ProductType.PROBE && (b.isAvailable() || !onlyAvailable)) return b;
        }
        return null;
    }

    // product ids may carry the issue date in the form yyyy_MM_dd
    public final PdfDocument findDocumentByProductName(Bookmark b) {
        if (b.issue != null) return b.issue;
        String url = b.getProductId();
        // A product id that is not in this group's key map gives null before any parsing is done.
        if (!productsByKey.containsKey(url.toLowerCase())) return null;
        // The pattern is (.*)(d4_d2_d2)(.*) with each d a digit. The greedy leading group makes
        // group 2 the last date-shaped run in the id.
        Matcher matcher = Pattern.compile("(.*)("
                + "yyyy_MM_dd".replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]") + ")(.*)")
                                 .matcher(url);
        while (matcher.find()) {
            try {
                String dateString = matcher.group(2);
                // The parsed date has a midnight time, so only a document released exactly at
                // midnight on that day matches. Parse errors are ignored.
                PdfDocument doc = findDocumentByDate(new SimpleDateFormat("yyyy_MM_dd").parse(dateString));
                if (doc != null) return doc;
            } catch (Throwable e) {
            }
        }
        return null;
    }

    public final PdfDocument findNearestDocument(Date d) {
        // An empty list gives null. Otherwise the first document is the starting candidate.
        if (documents.isEmpty()) return null;
        PdfDocument ret = documents.firstElement();
        long minDiff = ret.getReleaseDateFull()
                          .getTime() - d.getTime();
        for (int i = 0; i < documents.size(); i++) {
            PdfDocument doc = documents.get(i);
            long diff = doc.getReleaseDateFull()
                           .getTime() - d.getTime();
            // This prefers the earliest document after d, and falls back to the latest one before
            // d. Example: offsets -5, +3, +1 from d pick -5, then +3 (which beats a past date),
            // then +1 (smaller positive), so +1 is returned.
            if (minDiff < 0 && diff > minDiff || diff > 0 && diff < minDiff) {
                ret = doc;
                minDiff = diff;
            }
            // An exact match on d returns at once.
            if (doc.getReleaseDateFull()
                   .equals(d)) return doc;
        }
        return ret;
    }

    public final void readFrom(DataInput input) throws Throwable {
        // Version 3 must match write. Every field below is read in exactly the order write emits
        // it.
        if (input.readInt() != 3) throw ContentCache.cacheVersionError;
        name = input.readUTF();
        shortName = input.readUTF();
        // The string "nUlL" is the stored marker for a null value.
        if (shortName.equals("nUlL")) shortName = null;
        fullName = input.readUTF();
        if (fullName.equals("nUlL")) fullName = null;
        id = input.readInt();
        parentId = input.readInt();
        order = input.readInt();
        picUpdateDate = new Date(input.readLong());
        // The id of the latest document, which is -1 when there was none. It is matched while the
        // documents are read.
        int inid = input.readInt();
        eol = input.readInt();
        hiddenFlag = input.readInt();
        long avTimestamp = input.readLong();
        // Long.MIN_VALUE is the stored marker for a missing template date.
        if (avTimestamp == Long.MIN_VALUE) {
            avTemplateModified = null;
        } else {
            avTemplateModified = new Date(avTimestamp);
        }
        avTemplateAndroidUrl = input.readUTF();
        if (avTemplateAndroidUrl.equals("nUlL")) avTemplateAndroidUrl = null;
        int count = input.readInt();
        documents = new Vector<PdfDocument>();
        for (int i = 0; i < count; i++) {
            PdfDocument doc = new PdfDocument(this);
            doc.readFields(input);
            documents.add(doc);
            if (doc.getId() == inid) latestDocument = doc;
        }
        // Only top-level records carry properties, products and sub groups. A sub group's
        // properties must be set before its readFrom, as the loop below does, because the hidden
        // flag at the end reads them.
        if (parentId < 0) {
            String jsonString = input.readUTF();
            properties = GroupProperties.fromJson(new JSONObject(jsonString));
            count = input.readInt();
            products = new Vector<Bookmark>();
            productsByKey = new HashMap<String, Bookmark>(2 * count);
            for (int i = 0; i < count; i++) {
                Bookmark p = new Bookmark(this, null);
                p.read(input);
                productsByKey.put(p.getProductId().toLowerCase(), p);
                products.add(p);
                if (p.sapId.length() > 0) productKeys.add(p.sapId);
            }
            count = input.readInt();
            // A count of -1 restores a null subGroups, keeping it apart from an empty list.
            if (count < 0) {
                subGroups = null;
            } else {
                subGroups = new Vector<ProductGroup>();
                for (int i = 0; i < count; i++) {
                    ProductGroup subGroup = new ProductGroup();
                    subGroup.parent = this;
                    subGroup.properties = properties;
                    subGroup.products = products;
                    // Sub groups get the parent's shared objects before reading, which matches the
                    // sharing that parseSubGroup sets up.
                    subGroup.productsByKey = productsByKey;
                    subGroup.readFrom(input);
                    subGroups.add(subGroup);
                }
            }
        }
        hidden = properties.getFlag("hide", false);
    }

    @Override
    public final void write(DataOutput output) throws IOException {
        output.writeInt(3);
        output.writeUTF(name);
        output.writeUTF(shortName != null ? shortName : "nUlL");
        output.writeUTF(fullName != null ? fullName : "nUlL");
        output.writeInt(id);
        output.writeInt(parentId);
        output.writeInt(order);
        output.writeLong(picUpdateDate.getTime());
        output.writeInt(latestDocument == null ? -1 : latestDocument.getId());
        output.writeInt(eol);
        output.writeInt(hiddenFlag);
        output.writeLong(avTemplateModified == null ? Long.MIN_VALUE : avTemplateModified.getTime());
        output.writeUTF(avTemplateAndroidUrl != null ? avTemplateAndroidUrl : "nUlL");
        int count = documents.size();
        output.writeInt(count);
        for (int i = 0; i < count; i++)
            documents.get(i).write(output);
        // The top-level-only part here mirrors readFrom, which expects it only when parentId < 0.
        if (parentId < 0) {
            output.writeUTF(properties.toJsonString());
            count = products.size();
            output.writeInt(count);
            for (int i = 0; i < count; i++)
                products.get(i).write(output);
            // -1 records a null sub group list, so readFrom can restore it as null.
            count = subGroups != null ? subGroups.size() : -1;
            output.writeInt(count);
            for (int i = 0; i < count; i++)
                subGroups.get(i).write(output);
        }
    }

    public final String getName() {
        return name;
    }

    public final String getShortName() {
        return shortName;
    }

    public final boolean hasProduct(String ref) {
        return productsByKey.containsKey(ref.toLowerCase());
    }

    public final String getFullName() {
        return fullName;
    }

    public final int getId() {
        return id;
    }

    public final int getParentId() {
        return parentId;
    }

    public final int getCatalogId() {
        // top-level groups have a negative parent id
        return parentId < 0 ? id : parentId;
    }

    public final ProductGroup getParent() {
        return parent;
    }

    public final ProductGroup getParentOrSelf() {
        // Returns this for a top-level group, otherwise its parent.
        return parent == null ? this : parent;
    }

    public final int getOrder() {
        return order;
    }

    public final boolean isEndOfLife() {
        return eol == 1;
    }

    public final GroupProperties getProperties() {
        return properties;
    }

    public final Vector<Bookmark> getProducts() {
        return products;
    }

    public final Date getAvTemplateModified() {
        return avTemplateModified;
    }

    public final String getAvTemplateAndroidUrl() {
        return avTemplateAndroidUrl;
    }

    public final Vector<Bookmark> getVisibleProducts() {
        // Works on a copy, so removing items does not change the group's products. A product is
        // kept only if it is available and App.containsId returns false for its id.
        Vector<Bookmark> ret = new Vector<Bookmark>(products);
        for (Iterator<Bookmark> z = ret.iterator(); z.hasNext();) {
            Bookmark b = z.next();
            if (b.isAvailable() && !App.getInstance()
                                       .containsId(b.getProductId())) continue;
            z.remove();
        }
        return ret;
    }

    public final Vector<PdfDocument> getDocuments() {
        return documents;
    }

    public final PdfDocument getLatestDocument() {
        return latestDocument;
    }

    public final Vector<ProductGroup> getSubGroups() {
        return subGroups;
    }

    public final boolean isHidden() {
        return hidden;
    }
}
