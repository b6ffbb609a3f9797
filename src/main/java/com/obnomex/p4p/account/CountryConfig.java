/*
 * Holds the content URLs of one language entry, each read through a getter named for its use
 * rather than for its JSON key. The fields are package-private and have no setters, so only code
 * in this package can fill them, and a getter returns null until its field is set.
 */
package com.obnomex.p4p.account;

/**
 * The content URLs of one language entry of a config's "countryPdfPlaceJSON".
 */
public final class CountryConfig {
    String pubPdfPlacesJSON;
    String pubPdfPlacesJSONZip;
    String categoriesJSON;
    String pdfCategoriesJSON;
    String avCategoriesJSON;
    String advertisementsJSON;

    /**
     * The config this entry belongs to, fixed when the entry is created.
     */
    final AppConfig owner;

    CountryConfig(AppConfig owner) {
        this.owner = owner;
    }

    /**
     * The issue catalog ("pubPdfPlacesJSON").
     */
    public final String getCatalogUrl() {
        return pubPdfPlacesJSON;
    }

    /**
     * The chapter tree ("categoriesJSON").
     */
    public final String getChapterUrl() {
        return categoriesJSON;
    }

    /**
     * The archive categories ("pdfCategoriesJSON").
     */
    public final String getCategoriesUrl() {
        return pdfCategoriesJSON;
    }

    /**
     * The article view categories ("avCategoriesJSON").
     */
    public final String getSortedStringsUrl() {
        return avCategoriesJSON;
    }

    /**
     * The advertisements and issue links ("advertisementsJSON").
     */
    public final String getLinksUrl() {
        return advertisementsJSON;
    }
}
