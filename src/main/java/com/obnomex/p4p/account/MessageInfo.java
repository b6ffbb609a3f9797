package com.obnomex.p4p.account;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

final class MessageInfo {
	/** URL der Messagedatei, falls vorhanden*/
	public String messageUrl = null;
	/** Veränderungsdatum, Format: yyyy-MM-dd HH:mm:ss*/
	public Date modifiedDate = null;
	/** Mindestversion der App*/
	public String minVersion = null;
	    
	
	private MessageInfo() { }
	
    /** Liest einen Message-Eintrag aus JSON (messageUrl, messageModified, minVersion).<br>
     * Liefert null, falls kein Eintrag vorhanden ist.
     */
	public static MessageInfo fromJson(JSONObject msg) {
		if (msg == null) return null;
		MessageInfo result = new MessageInfo();
		// A missing messageUrl stays null so callers skip fetching.
		result.messageUrl = msg.optString("messageUrl", null);
		try { 
			// An absent messageModified parses the empty string, which throws and leaves
			// modifiedDate null.
			result.modifiedDate = MessageManager.dateFormat.parse(msg.optString("messageModified", ""));
		} catch (ParseException pex) {
			result.modifiedDate = null;
		} 
		result.minVersion = msg.optString("minVersion", null);
		return result;
	}
	
}
