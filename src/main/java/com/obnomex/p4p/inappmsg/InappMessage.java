/*
 * Represents one in-app message: its id, text, format, type, confirmed and synced flags, and the
 * JSON it came from. It is rebuilt from a DataInput or a Parcel and written back to both in the
 * same field order, storing the whole JSON in place of the text when the JSON is present. Equality
 * and hash use only the id.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class InappMessage implements Parcelable {

	private int mId;
	private String mMessgeText;
	private String mFormat;
	private String mType;
	private boolean mConfirmed;
	private boolean mSync;
    private JSONObject json;

    private File indexFile;
	
	
	/**
	 * Reads fields in the order writeTo writes them. If the text slot does not parse as JSON, json
	 * stays null and the slot is the text. If it parses and has msg, the text becomes that field.
	 * If it parses without msg, json is kept and the text stays the raw string.
	 */
	InappMessage(DataInput in) throws IOException {
		mId = in.readInt();
		mMessgeText = in.readUTF();
        try{
            json = new JSONObject(mMessgeText);
            mMessgeText = json.getString("msg");
        }catch (Throwable ex){}
		mFormat = in.readUTF();
		mType = in.readUTF();
		mConfirmed = in.readBoolean();
		mSync = in.readBoolean();
	}
	
	/**
	 * Mirrors the DataInput constructor for a Parcel, reading in writeToParcel's order; each flag
	 * is a byte of 1 or 0.
	 */
	InappMessage(Parcel in){
		mId = in.readInt();
		mMessgeText = in.readString();
        try{
            json = new JSONObject(mMessgeText);
            mMessgeText = json.getString("msg");
        }catch (Throwable ex){}
		mFormat = in.readString();
		mType = in.readString();
		mConfirmed = in.readByte() == 1;
		mSync = in.readByte() == 1;
	}
	
	InappMessage(int id, String messageText, String format, String type, JSONObject json) {
		super();
		mId = id;
		mMessgeText = messageText;
		mFormat = format;
		mType = type;
		mConfirmed = false;
		mSync = false;
        this.json = json;
	}
    public final Integer getMessageId(){
        return mId;
    }
    public final String getJsonString(String name, String defValue){
        if(json == null) return null;
        return json.optString(name,null);
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {	
		dest.writeInt(mId);
		// Writing the JSON instead of the text keeps the extra fields; the reading constructors
		// recover the text from its msg field.
		dest.writeString(json != null ? json.toString(): mMessgeText);
		dest.writeString(mFormat);
		dest.writeString(mType);
		dest.writeByte((byte)(mConfirmed ? 1 : 0));
		dest.writeByte((byte)(mSync ? 1 : 0));
	}
	
	final void writeTo(DataOutput out) throws IOException {
		out.writeInt(mId);
		out.writeUTF(json != null ? json.toString(): mMessgeText);
		out.writeUTF(mFormat);
		out.writeUTF(mType);
		out.writeBoolean(mConfirmed);
		out.writeBoolean(mSync);
	}

	public static final Parcelable.Creator<InappMessage> CREATOR = new InappMessageCreator();


	final void setType(String type) {
		mType = type;
	}
	
	final void setConfirmed(boolean confirmed) {
		mConfirmed = true;
	}

	public final String getMessageText() {
		return mMessgeText;
	}

	final void setSynced(boolean synced) {
		mSync = synced;
	}

	public final String getType() {
		return mType;
	}
	public final void setResend(boolean resend) {
        try {
            json.put("resend", resend);
        }catch(Throwable ex){}
	}

	public final boolean isConfirmed() {
		return mConfirmed;
	}

	public final boolean isSynced() {
		return mSync;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InappMessage other = (InappMessage) obj;
		if (mId != other.mId)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mId;
		return result;
	}

	@Override
	public String toString() {
		return "InappMessage [mId=" + mId + ", mMessgeText=" + mMessgeText
				+ ", mFormat=" + mFormat + ", mType=" + mType + ", mConfirmed="
				+ mConfirmed + ", mSync=" + mSync + "]";
	}

    public final File getMessageDir() {
        // The directory is the service cache directory plus the id, for example .inappmsgs/42/ for
        // id 42, so InappMessageService.initialize must have set the cache directory first.
        File out = new File(InappMessageService.getInstance().getCacheDir().getAbsolutePath()+"/"+mId+"/");
        return out;
    }

    public final boolean isResend(){
        if(json == null) return false;
        return json.optBoolean("resend", false);
    }
    public final int getResendAfterHours(){
        if(json == null) return -1;
        return json.optInt("resendAfterHours",-1);
    }

    /**
     * Returns a file URL only once index.html exists. Otherwise an HTML-type message starts a
     * background download and null is returned, so a later call can succeed. The File is built
     * once and kept in indexFile.
     */
    public final String getHtmlUrl() {
        if(indexFile == null){
            indexFile = new File(InappMessageService.getInstance().getCacheDir().getAbsolutePath()+"/"+mId+"/index.html");
        }
        if(indexFile.exists()){
            return "file://"+ indexFile.getAbsolutePath();
        }
        if(this.mType.equals("HTML")){
            HtmlDownloadThread dl = new HtmlDownloadThread(this);
            dl.download(true);
        }
        return null;
    }
}
