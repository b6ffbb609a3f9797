/*
 * Models one publication from a server JSON object, reading each field leniently so that absent
 * keys give defaults, plus the purchase options listed under "elements". getDocument and getPlace
 * resolve those options lazily against the catalog from the app state, taking the document and
 * group from the first option that yields both. Two shared comparators order publications by title
 * or by newest release.
 */
package com.obnomex.p4p.account;

import com.obnomex.base.App;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Publication {
    public static Comparator<Publication> titleComparator = new TitleComparator();
    public static Comparator<Publication> releaseComparator = new ReleaseComparator();

    /**
     * Per-instance formats: coverModified uses the full timestamp pattern, and release_date_full
     * uses day/month with a two-digit year.
     */
    protected final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    protected final SimpleDateFormat dayFormat = new SimpleDateFormat("dd/MM/yy");

    protected int id;
    protected String slug;
    protected String cover;
    protected String coverModified;
    protected Date coverDate;
    protected String description;
    protected String format;
    protected String infoText;
    protected String language;
    protected String languageCode;
    protected int languageId;
    protected String productId;
    protected String publisher;
    protected String redAlertText;
    protected String releaseDateText;
    protected String releaseDateFullText;
    protected Date releaseDate;
    protected String title;
    protected double price;
    protected List<PurchaseOption> elements;
    protected int available;
    protected int categoryId;
    protected String category;

    protected PdfDocument document;
    protected ProductGroup place;

    public Publication(JSONObject json) throws JSONException {
        available = json.optInt("available", 0);
        categoryId = json.optInt("categoryId", -1);
        category = json.optString("category");
        slug = json.optString("slug","");
        cover = json.optString("cover");
        coverModified = json.optString("coverModified");

        // A missing or malformed timestamp leaves coverDate null.
        try {
            coverDate = dateTimeFormat.parse(coverModified);
        }
        catch (Throwable ignore) {
        }

        description = json.optString("description");
        format = json.optString("format");
        id = json.optInt("id", -1);
        infoText = json.optString("infoText");
        languageCode = json.optString("languageCode");
        language = json.optString("language");
        languageId = json.optInt("languageId", -1);
        productId = json.optString("productId");
        publisher = json.optString("publisher");
        redAlertText = json.optString("redAlertText");
        releaseDateText = json.optString("release_date");
        releaseDateFullText = json.optString("release_date_full");

        // Unlike coverDate, a bad release date falls back to the epoch, so releaseComparator
        // always has a date and sorts such entries after dated ones.
        try {
            releaseDate = dayFormat.parse(releaseDateFullText);
        }
        catch(Throwable error) {
            releaseDate = new Date(0);
        }

        title = json.optString("title");
        price = json.optDouble("", -1.0d);

        // Without an "elements" array the list stays null.
        JSONArray purchases = json.optJSONArray("elements");
        if (purchases != null) {
            elements = new ArrayList<>();

            for(int i=0; i<purchases.length(); i++) {
                JSONObject purchase = purchases.getJSONObject(i);

                PurchaseOption element = new PurchaseOption(purchase);

                elements.add(element);
            }
        }
    }

    public final int getId() {
        return id;
    }
    public final String getLanguageCode() {
        return languageCode;
    }
    public final String getProductId() {
        return productId;
    }
    public final Date getReleaseDate() {
        return releaseDate;
    }
    public final String getTitle() {
        return title;
    }

    /**
     * While place is null, each call runs filterElements again; any exception there is swallowed
     * and null is returned.
     */
    public final ProductGroup getPlace() {
        if (place == null) {
            try {
                filterElements(App.getInstance().getAppState().getBundle());
            }
            catch(Throwable error) {
            }
        }

        return place;
    }

    public final PdfDocument getDocument() {
        if (document == null) {
            try {
                filterElements(App.getInstance().getAppState().getBundle());
            }
            catch(Throwable error) {
            }
        }

        return document;
    }

    /**
     * A null catalog returns the raw options and leaves document and place as they were. Otherwise
     * each option is resolved in order and each one that resolves is collected, and the first with
     * both a document and a group sets the fields. For options A (resolves, no group) and B
     * (resolves with both), it returns A and B and takes B's pair.
     */
    private List<PurchaseOption> filterElements(ProductCatalog catalog) {
        if (catalog == null) {
            return elements;
        }

        document = null;

        List<PurchaseOption> tmp = new ArrayList<>();

        for(int i=0; i<elements.size(); i++) {
            PurchaseOption element = elements.get(i);

            if (element.resolve(catalog)) {
                if (document == null || place == null) {
                    if (element.document != null && element.place != null) {
                        document = element.document;

                        place = element.place;
                    }
                }

                tmp.add(element);
            }
        }

        return tmp;
    }
}
