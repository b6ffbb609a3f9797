/*
 * One way to buy a publication, holding catalog ids that resolve turns into the matching group and
 * PDF document.
 */
package com.obnomex.p4p.account;

import org.json.JSONObject;

public final class PurchaseOption {
    protected int latestIssueId;
    protected int documentId;
    protected int placeId;
    protected int subscriptionPeriod;
    protected double webPrice;
    protected String productId;

    protected PdfDocument document;
    protected ProductGroup place;

    public PurchaseOption(JSONObject json) {
        latestIssueId = json.optInt("latestSingleIssue", -1);
        documentId = json.optInt("pdfDocumentId", -1);
        placeId = json.optInt("pdfPlaceId", -1);
        subscriptionPeriod = json.optInt("subscriptionPeriod", -1);
        webPrice = json.optDouble("webPrice", -1);
        productId = json.optString("productId", null);
    }

    /**
     * Negative ids are skipped, so an option with neither id resolves to true with no document or
     * group. A group yields its latest document, and a latestIssueId above 0 requires one; a
     * documentId of 0 or more then replaces it. For example, placeId 4 found but documentId 9
     * missing returns false.
     */
    public final boolean resolve(ProductCatalog catalog) {
        if (placeId >= 0) {
            place = catalog.getGroupById(placeId);
            if (place == null) {
                return false;
            }

            document = place.getLatestDocument();
            if (latestIssueId > 0 && document == null) {
                // document not found
                return false;
            }
        }

        if (documentId >= 0) {
            document = catalog.getDocumentById(documentId);
            if (document == null) {
                return false;
            }
        }

        return true;
    }
}
