/*
 * Maps page numbers to local ad image URLs using an ads.json file in the given directory, which is
 * read once in the constructor. Each lookup checks a per-page SparseArray cache first and reads
 * the JSON only on a miss, caching every path it builds.
 */
package com.obnomex.munchenmerkur;

import android.util.SparseArray;

import com.obnomex.util.FileUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * Ad image resolver with an in-memory path cache.
 */
final class AdImageResolver {
    final PdfActivity activity;
    protected SparseArray<String> cache;

    protected File directory;
    protected JSONObject adsJson;

    /**
     * Setup ad images for reader.
     */
    protected AdImageResolver(final PdfActivity activity,
                              final File directory) {
        this.activity = activity;
        this.cache = new SparseArray<String>();

        this.directory = directory;
        final File ads = new File(this.directory, "ads.json");
        String adsContent;
        try {
            adsContent = FileUtil.readFile(ads);
            this.adsJson = new JSONObject(adsContent);

        } catch (final Throwable e) {
            // Any read or parse failure leaves an empty object, so every later lookup misses and
            // returns null instead of throwing.
            this.adsJson = new JSONObject();
        }
    }

    /**
     * Get image path for a page.
     */
    public final String getImagePath(final int pageNo) {
        String imagePath = this.cache.get(pageNo);
        if (imagePath != null)
            return imagePath;

        try {
            // Keys are the decimal page number, e.g. page 7 reads key "7". A missing key throws,
            // which is swallowed, so null is returned and nothing is cached for that page.
            final String adData = this.adsJson.getString(Integer.toString(pageNo));
            final File adFile = new File(this.directory, adData);

            imagePath = "file://" + adFile.getAbsolutePath();
            this.cache.put(pageNo, imagePath);

        } catch (Throwable e) {
        }

        return imagePath;
    }
}
