/*
 * Holds one filesHTML entry's key, URL and modified date, parsed with the owning config's
 * formatter. A missing or malformed stamp makes the constructor throw.
 */
package com.obnomex.p4p.account;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public final class FileEntry {
    public final String key;
    public final String url;
    public final Date modified;

	final AppConfig owner;
    
    public FileEntry(AppConfig owner,String key,JSONObject json) throws ParseException {
    	this.owner=owner;
        this.key=key;
        this.url=json.optString("url",null);
        this.modified=owner.dateFormat.parse(json.optString("modified",null));
    }
}
