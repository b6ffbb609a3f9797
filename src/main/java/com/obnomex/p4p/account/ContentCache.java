/*
 * Keeps the account's downloaded content in one file-backed key-value store, one integer slot per
 * part, behind a shared instance set up by create. Getters decode a slot on first use and keep the
 * object in the entries map, while put methods change only that map; nothing reaches the store
 * until save writes each held object back to its slot. Each part also has a sync timestamp in its
 * own slot, where the epoch stands for a value that is missing or unreadable. When a slot fails to
 * decode it is removed, and for several parts a timestamp is reset with it.
 */
package com.obnomex.p4p.account;

import android.util.SparseArray;

import com.obnomex.base.App;
import com.obnomex.base.AppContext;
import com.obnomex.base.DeviceSettings;
import com.obnomex.util.KeyValueStore;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ContentCache extends KeyValueStore {
    public static final String TAG = ContentCache.class.getSimpleName();

    /**
     * Both create and changeKey replace this reference, so code holding an earlier instance keeps
     * using the old one.
     */
    private static ContentCache instance = null;

    private String namespace;
    private String key;
    private byte[] data;

    /**
     * Decoded objects by slot: 2 catalog, 3 issue links, 4 chapter tree, 5 item list, 10
     * subscriptions, 12 categories, 14 app config, 15 publication list.
     */
    private SparseArray<StreamWritable> entries = new SparseArray<StreamWritable>();

    /**
     * Stored as text in slots 6 catalog, 8 prices, 13 archive, 11 products, 7 categories, 9
     * bookmarks and 16 settings.
     */
    private Date catalogDate;
    private Date pricesDate;
    private Date archiveDate;
    private Date productsDate;
    private Date categoriesDate;
    private Date bookmarksDate;
    private Date settingsDate;

    /**
     * One shared exception object, thrown by CategoryList.readFrom when the stored header is not
     * version 1.
     */
    public static final Throwable cacheVersionError = new IllegalArgumentException("cached data in older version");

    /**
     * Replaces any previous instance with one loaded from its file; getInstance returns null until
     * this has run once.
     */
    public static void create(String namespace, String key, byte[] data) {
        instance = new ContentCache(namespace, key, data);
        instance.load();
    }

    public static ContentCache getInstance() {
        return instance;
    }

    /**
     * The store name is derived from namespace and key joined by a dot, so a different key opens a
     * different store; data is kept so that changeKey can pass it on.
     */
    private ContentCache(String namespace, String key, byte[] data) {
        super(App.getInstance().getApplicationContext(),
                DeviceSettings.md5Hex(namespace + "." + key),
                data);
        this.namespace = namespace;
        this.data = data;
        this.key = key;
    }

    private boolean loaded = false;

    /**
     * A different non-null key swaps the shared instance for one bound to that key and returns
     * false; that instance has not run load, so its dates stay null until load is called. A null
     * or equal key keeps the instance and reports whether it has loaded.
     */
    public final boolean changeKey(String newKey){
        if(newKey!=null && !newKey.equals(key)) {
            instance = new ContentCache(namespace, newKey, data);
            return false;
        }
        else {
            return loaded;
        }
    }

    /**
     * Pattern shared by load and every date setter.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public synchronized final boolean load() {
        long time = System.currentTimeMillis();

        // When the file cannot be loaded, the cache an older version kept under the same key is
        // taken over; the result tells whether either loaded.
        boolean wasEmpty = super.load();

        if (!wasEmpty) {
            wasEmpty = copyRecords(AppContext.getInstance().loadCache(this.key));
        }

        // Each timestamp is parsed on its own (parsing a null string throws), so one missing or
        // malformed slot resets only that field to the epoch.
        try {
            catalogDate = dateFormat.parse(getString(6));
        }
        catch(Throwable error) {
            catalogDate = new Date(0);
        }
        try {
            pricesDate = dateFormat.parse(getString(8));
        }
        catch(Throwable error) {
            pricesDate = new Date(0);
        }
        try {
            archiveDate = dateFormat.parse(getString(13));
        }
        catch(Throwable error) {
            archiveDate = new Date(0);
        }
        try {
            productsDate = dateFormat.parse(getString(11));
        }
        catch(Throwable error) {
            productsDate = new Date(0);
        }
        try {
            categoriesDate = dateFormat.parse(getString(7));
        }
        catch(Throwable error) {
            categoriesDate = new Date(0);
        }
        try {
            bookmarksDate = dateFormat.parse(getString(9));
        }
        catch(Throwable error) {
            bookmarksDate = new Date(0);
        }
        try{
            settingsDate = dateFormat.parse(getString(16));
        }catch(Throwable error) {
            settingsDate = new Date(0);
        }

        // Set even when neither store loaded, so changeKey then returns true for this key.
        loaded = true;

        return wasEmpty;
    }

    /**
     * Objects of the four JSON-backed types go back as JSON text under fixed slots 3, 5, 14 and
     * 15, whatever map key they sit at; every other entry is serialized with write into bytes
     * under its own map key. Any exception, from encoding or from the parent save, makes the
     * result false.
     */
    @Override
    public synchronized final boolean save() {
        try {
            long time = System.currentTimeMillis();

            for (int i = 0; i < entries.size(); i++) {
                StreamWritable obj = entries.valueAt(i);

                if (obj instanceof IssueLinks) {
                    IssueLinks value = (IssueLinks) obj;
                    putString(3, value.getJson());
                }
                else if (obj instanceof ItemList) {
                    ItemList value = (ItemList) obj;
                    putString(5, value.getJson());
                }
                else if (obj instanceof AppConfig) {
                    AppConfig session= (AppConfig) obj;

                    putString(14, session.getRawJson());
                }
                else if (obj instanceof PublicationList) {
                    PublicationList list = (PublicationList) obj;
                    putString(15, list.getJson());
                }
                else {
                    int cacheId = entries.keyAt(i);
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    obj.write(new DataOutputStream(bout));
                    putBytes(cacheId, bout.toByteArray());
                }
            }

            return super.save();
        }
        catch(Throwable error) {
            return false;
        }
    }

    /**
     * A disabled config is ignored, and any earlier entry stays in place.
     */
    public final void put(AppConfig session) {
        if (session.isEnabled()) {
            entries.put(14, session);
        }
    }

    /**
     * Returns the held config, or else parses slot 14 and holds the result; a null parse result is
     * returned but not held, so the next call parses again. A parse failure deletes the slot.
     */
    public final AppConfig getSession() {
        AppConfig entry = (AppConfig) entries.get(14);
        if (entry != null) {
            return entry;
        }

        long time = System.currentTimeMillis();

        try {
            String json = getString(14);
            if (json == null) {
                return null;
            }

            entry = AppConfig.fromJson(json);

            if (entry != null) {
                entries.put(14, entry);
            }

            return entry;
        }
        catch(Throwable error) {
            removeString(14);

            return null;
        }
    }

    /**
     * Decodes the catalog from byte slot 2 on first use. With no stored bytes it returns null and
     * leaves the store unchanged; a read failure removes the bytes and resets the catalog date.
     */
    public final ProductCatalog getLibrary() {
        ProductCatalog library = (ProductCatalog) entries.get(2);
        if (library != null) {
            return library;
        }

        long time = System.currentTimeMillis();

        try {
            DataInputStream in = getStream(2);

            if (in != null) {
                library = new ProductCatalog();
                library.readFrom(in);

                entries.put(2, library);
            }

            return library;
        }
        catch(Throwable error) {
            removeBytes(2);

            setCatalogDate(null);

            return null;
        }
    }

    public final void put(ProductCatalog catalog) {
        entries.put(2, catalog);
    }

    public final Date getCatalogDate() {
        return catalogDate;
    }

    /**
     * A string that parses is kept as is in slot 6; null or a malformed string such as "yesterday"
     * sets the epoch and deletes the slot, which is how the getters reset a date.
     */
    public final void setCatalogDate(String catalogDate) {
        try {
            this.catalogDate = dateFormat.parse(catalogDate);
            putString(6, catalogDate);
        }
        catch(Exception error) {
            this.catalogDate = new Date(0);
            removeString(6);
        }
    }

    public final Date getPricesDate() {
        return pricesDate;
    }

    public final void setPricesDate(String pricesDate) {
        try {
            this.pricesDate = dateFormat.parse(pricesDate);
            putString(8, pricesDate);
        }
        catch(Exception error) {
            this.pricesDate = new Date(0);
            removeString(8);
        }

    }

    public final Date getArchiveDate() {
        return archiveDate;
    }

    public final void setArchiveDate(String archiveDate) {
        try {
            this.archiveDate = dateFormat.parse(archiveDate);
            putString(13, archiveDate);
        }
        catch(Exception error) {
            this.archiveDate = new Date(0);
            removeString(13);
        }
    }

    public final Date getCategoriesDate() {
        return categoriesDate;
    }

    public final void setCategoriesDate(String categoriesDate) {
        try {
            this.categoriesDate = dateFormat.parse(categoriesDate);
            putString(7, categoriesDate);
        }
        catch(Exception error) {
            this.categoriesDate = new Date(0);
            removeString(7);
        }
    }

    public final Date getBookmarksDate() {
        return bookmarksDate;
    }

    public final void setBookmarksDate(String bookmarksDate) {
        try {
            this.bookmarksDate = dateFormat.parse(bookmarksDate);
            putString(9, bookmarksDate);
        }
        catch(Exception error) {
            this.bookmarksDate = new Date(0);
            removeString(9);
        }
    }

    /**
     * Subscriptions come from byte slot 10 through SortedStrings.read; a failure removes them and
     * resets the products date.
     */
    public final SortedStrings getSubscriptions() {
        SortedStrings sorted = (SortedStrings) entries.get(10);
        if (sorted != null) {
            return sorted;
        }

        long time = System.currentTimeMillis();

        try {
            DataInputStream in = getStream(10);

            if (in != null) {
                sorted = new SortedStrings();
                sorted.read(in);

                entries.put(10, sorted);
            }

            return sorted;
        }
        catch(Throwable error) {
            removeBytes(10);

            setProductsDate(null);

            return null;
        }
    }

    public final void put(SortedStrings sorted) {
        entries.put(10, sorted);
    }

    public final Date getProductsDate() {
        return productsDate;
    }

    public final void setProductsDate(String productsDate) {
        try {
            this.productsDate = dateFormat.parse(productsDate);
            putString(11, productsDate);
        }
        catch(Exception error) {
            this.productsDate = new Date(0);
            removeString(11);
        }
    }

    /**
     * This getter does not check entries first: every call parses slot 3 again and holds the new
     * object.
     */
    public final IssueLinks getProductList() {
        long time = System.currentTimeMillis();

        try {
            String json = getString(3);
            if (json == null) {
                return null;
            }

            IssueLinks list = IssueLinks.fromJson(json);

            entries.put(3, list);

            return list;
        }
        catch(Throwable error) {
            removeString(3);

            return null;
        }
    }

    public final void put(IssueLinks list) {
        entries.put(3, list);
    }

    /**
     * Also parses slot 15 on every call. PublicationList.parse returns null instead of throwing on
     * bad JSON, so that case returns null and keeps the slot; only an exception here removes it
     * and resets the settings date.
     */
    public final PublicationList getPublicationList() {
        long time = System.currentTimeMillis();

        try {
            String json = getString(15);
            if (json == null) {
                return null;
            }

            PublicationList list = PublicationList.parse(json);

            if (list != null) {
                entries.put(15, list);
            }

            return list;
        }
        catch(Throwable error) {
            removeString(15);

            setSettingsDate(null);

            return null;
        }
    }

    public final void put(PublicationList list) {
        entries.put(15, list);
    }

    /**
     * Chapter tree from byte slot 4; a read failure removes it and resets the prices date.
     */
    public final ChapterTree getPreferences() {
        ChapterTree preferences = (ChapterTree) entries.get(4);
        if (preferences != null) {
            return preferences;
        }

        long time = System.currentTimeMillis();

        try {
            DataInputStream in = getStream(4);

            if (in != null) {
                preferences = new ChapterTree();
                preferences.readFrom(in);

                entries.put(4, preferences);
            }

            return preferences;
        }
        catch(Throwable error) {
            removeBytes(4);

            setPricesDate(null);

            return null;
        }
    }

    public final void put(ChapterTree preferences) {
        entries.put(4, preferences);
    }

    /**
     * A wrong version header from CategoryList.readFrom lands in the catch, which removes the
     * bytes of slot 12 and resets the archive date.
     */
    public final CategoryList getCategoryList() {
        CategoryList categories = (CategoryList) entries.get(12);
        if (categories != null) {
            return categories;
        }

        long time = System.currentTimeMillis();

        try {
            DataInputStream in = getStream(12);

            if (in != null) {
                categories = new CategoryList();
                categories.readFrom(in);

                entries.put(12, categories);
            }

            return categories;
        }
        catch(Throwable error) {
            removeBytes(12);

            setArchiveDate(null);

            return null;
        }
    }

    public final void put(CategoryList categories) {
        entries.put(12, categories);
    }

    public final Date getSettingsDate() {
        return settingsDate;
    }

    public final void setSettingsDate(String settingsDate) {
        try {
            this.settingsDate = dateFormat.parse(settingsDate);
            putString(16, settingsDate);
        } catch (Exception error) {
            this.settingsDate = new Date(0);
            removeString(16);
        }
    }

    /**
     * Parses slot 5 with the given catalog passed to ItemList.parse, again on every call; a
     * failure deletes the slot.
     */
    public final ItemList loadCached(ProductCatalog library) {
        long time = System.currentTimeMillis();
        try {
            String json = getString(5);
            if (json == null) {
                return null;
            }

            ItemList  favorites = ItemList.parse(json, library);

            entries.put(5, favorites);

            return favorites;
        }
        catch(Throwable error) {
            removeString(5);

            return null;
        }
    }

    public final void put(ItemList list) {
        entries.put(5, list);
    }

    /**
     * Memory is emptied first, then every date is reset to the epoch, so the next sync fetches
     * each part again.
     */
    @Override
    public final void clear() {
        entries.clear();

        setCatalogDate(null);
        setPricesDate(null);
        setArchiveDate(null);
        setCategoriesDate(null);
        setBookmarksDate(null);
        setSettingsDate(null);
        setProductsDate(null);

        super.clear();
    }
}
