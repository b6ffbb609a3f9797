package com.obnomex.p4p.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.base.App;
import com.obnomex.base.AppConfig;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class UrlMedia extends Media implements ExternalMedia {
    final MediaCatalog owner;

    protected UrlMedia(MediaCatalog owner, JSONObject json, int index, int pageIndex) throws JSONException {
        super(owner, json, index, pageIndex);
        this.owner = owner;
    }

    public final String getUrl() {
        return this.mediaSource;
    }

    /**
     * Opens the url unless the link is outside its urlValidFrom/urlValidTo dates.
     */
    @Override
    public final boolean open(Context context) {
        App.getInstance();
        Date now = App.getCurrentDate();
        if(this.json != null) {
            JSONObject valid = this.json;
            String validFromString = null;
            String validToString = null;

            validFromString = valid.optString("urlValidFrom", (String)null);
            validToString = this.json.optString("urlValidTo", (String)null);
            Date validFrom = null;

            Date validTo = null;
            // An empty or unparsable bound is ignored, which leaves that side of the window open.
            if(validFromString != null && validFromString.length() > 0) {
                try {
                    validFrom = AppConfig.Intervals.dateFormat.parse(validFromString);
                } catch (Throwable ignored) {
                    ;
                }
            }

            if(validToString != null && validToString.length() > 0) {
                try {
                    validTo = AppConfig.Intervals.dateFormat.parse(validToString);
                } catch (Throwable ignored) {
                    ;
                }
            }

            // Both bounds are inclusive, so a date equal to validFrom or validTo still opens.
            if(validFrom != null && now.before(validFrom)) {
                return false;
            }

            if(validTo != null && now.after(validTo)) {
                return false;
            }
        }

        try {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse(this.mediaSource));
            context.startActivity(intent);
            return true;
        } catch (Throwable error) {
            // retry with an explicit scheme
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse("http://" + this.mediaSource));
                context.startActivity(intent);
                return true;
            } catch (Throwable retryError) {
                return false;
            }
        }
    }
}
