/*
 * Wraps a group's JSON property object. The list of print-abo ids is parsed once in fromJson, and
 * every other setting is read from the stored JSON on each call with a fixed default. toJsonString
 * returns that same JSON so the properties can be written to the cache and parsed again later.
 */
package com.obnomex.p4p.account;

import com.obnomex.base.DeviceSettings;

import org.json.JSONObject;

public final class GroupProperties {
    private JSONObject json;
    private String[] printAboIds;

    public static GroupProperties fromJson(JSONObject props) {
        GroupProperties ret = new GroupProperties();
        ret.json = props;
        String v;
        try {
            // When both keys exist, the multiple-id key wins. Its value is split on ";", so "a;b"
            // gives {"a","b"}, and an empty value gives an empty array.
            if (props.has("printAboMultipleId")) {
                v = props.getString("printAboMultipleId");
                if (v.length() > 0) {
                    ret.printAboIds = v.split(";");
                } else {
                    ret.printAboIds = new String[0];
                }
            } else {
                // getString throws if the single-id key is also missing, and the catch below then
                // leaves an empty list.
                v = props.getString("printAboId");
                if (v.length() > 0) {
                    ret.printAboIds = new String[1];
                    ret.printAboIds[0] = v;
                } else {
                    ret.printAboIds = new String[0];
                }
            }
        } catch (Exception e) {
            ret.printAboIds = new String[0];
        }
        return ret;
    }

    public String getPrintAboCountry() {
        // A missing key and an empty value both fall back to the device's two-letter language.
        String ret = json.optString("printAboCountry", DeviceSettings.getInstance()
                                                                     .getLanguage2());
        if (ret.length() == 0) ret = DeviceSettings.getInstance()
                                                   .getLanguage2();
        return ret;
    }

    public boolean getFlag(String p, boolean defaultValue) {
        return json.optBoolean(p, defaultValue);
    }

    public boolean isLandscape50Zoom() {
        return json.optBoolean("pdfLandscape50zoom", false);
    }

    public boolean isPortrait50Zoom() {
        // Portrait zoom defaults to true, while landscape zoom defaults to false.
        return json.optBoolean("pdfPortrait50zoom", true);
    }

    public boolean isSendPageViaEmail() {
        return json.optBoolean("sendPageViaEmail", false);
    }

    public int getPagesReview() {
        return json.optInt("pagesreview", 0);
    }

    public boolean isPageByPageDownload() {
        return json.optBoolean("pageByPageDownload", false);
    }

    public int getProbeAboDays() {
        return json.optInt("probeaboDays", 0);
    }

    public String[] getPrintAboIdList() {
        // The internal array is returned as is, so changes a caller makes to it show up in later
        // calls.
        return printAboIds;
    }

    public String getUniqueKey() {
        return json.optString("uniqueKey", "");
    }

    public String toJsonString() {
        return json.toString();
    }
}
