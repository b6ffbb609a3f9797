/*
 * Holds one synced key-value entry with sync and deleted flags and a lazily parsed numeric form of
 * its value. Bookmark code reads the key for ids and the value as a timestamp, and marks malformed
 * entries deleted. Entries are stored inside bookmark JSON through toJson and fromJson.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONObject;

public final class CloudKeyValue {

    protected CloudStore manager;

    protected final String key;
    protected String value;
    protected Long numericValue;
    protected boolean sync;
    protected boolean deleted;

    public CloudKeyValue(CloudStore manager, String key, String value) {
        // Entries made with this constructor start unsynced, so needsSync is true.
        this(manager, key, value, false);
    }

    public CloudKeyValue(CloudStore manager, String key, String value, boolean sync) {
        super();

        this.key = key;
        this.value = value;
        this.manager = manager;
        this.sync = sync;
    }

    public static CloudKeyValue fromJson(JSONObject obj) {
        if (obj == null)
            return null;

        try {
            CloudKeyValue file = new CloudKeyValue(
                    CloudStore.getInstance(),
                    obj.getString("key"),
                    obj.getString("val"),
                    obj.getBoolean("isSync")
            );
            if (obj.getBoolean("isDeleted"))
                file.markDeleted();
            return file;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * A parsed number is cached. A failed parse is not cached, so a value of "abc" is parsed again
     * on each call and returns def each time.
     */
    public final long getLongValue(long def) {
        if (this.numericValue != null)
            return this.numericValue;
        try {
            return this.numericValue = Long.parseLong(getValue());
        } catch (Throwable t) {
        }
        return def;
    }

    public final void setSync(boolean sync) {
        this.sync = sync;
    }

    public final boolean needsSync() {
        return !sync;
    }

    public final boolean isSync() {
        return sync;
    }

    public final String getKey() {
        return key;
    }

    public synchronized final String getValue() {
        return value;
    }

    public synchronized final void markDeleted() {
        deleted = true;
        // Clearing sync makes needsSync true, so the deletion is reported as pending.
        sync = false;
    }

    public final boolean isDeleted() {
        return deleted;
    }

    public final JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("key", key);
            // Android's JSONObject.put removes the mapping for a null value. An entry with a null
            // value therefore cannot be read back by fromJson, which requires val.
            obj.put("val", value);
            obj.put("isSync", sync);
            obj.put("isDeleted", deleted);

            return obj;
        } catch (Throwable t) {
            t.printStackTrace();
            // Returns null on failure, whereas CloudFile.toJson returns an empty object.
            return null;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        CloudKeyValue entry = (CloudKeyValue) o;

        // Only key and value count; sync, deleted and manager are ignored, matching hashCode.
        return key.equals(entry.key) && (value != null ? value.equals(entry.value) : (entry.value == null));

    }

    @Override
    public final int hashCode() {
        int result = key.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
