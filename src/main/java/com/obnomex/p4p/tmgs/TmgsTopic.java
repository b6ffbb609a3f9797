/*
 * Holds one topic read from a JSON object with Gson's streaming JsonReader. Known keys fill the
 * fields, unknown keys are skipped, and explicit JSON nulls are consumed so the reader stays on
 * the next name. idHash caches id's String hash. equals and hashCode cover the same eight fields.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.util.EqualityUtil;

import java.io.IOException;
import java.util.Arrays;

public final class TmgsTopic
{
    protected String phrase;
    protected String cleanPhrase;
    protected String appId;
    protected String ssoId;
    protected String id;
    protected long idHash;
    protected long created;
    protected boolean active;

    public TmgsTopic(JsonReader reader) throws IOException {
        readFields(reader);
    }

    private void readFields(JsonReader reader) throws IOException {
        String name;
        reader.beginObject();
        while (reader.hasNext()) {
            name = reader.nextName();
            // Peeked before dispatch: each known-key branch either reads the value or leaves the
            // null token for nextNull below.
            boolean isNull = reader.peek() == JsonToken.NULL;

            if (name.equals("id")) {
                // A null token is not read here; the shared nextNull below consumes it.
                id = (reader.peek() == JsonToken.NULL) ? null : reader.nextString();
                // A null "id" leaves id null and idHash 0.
                idHash = (id == null) ? 0 : id.hashCode();
            }
            else if (name.equals("appId")) {
                appId = isNull ? null : reader.nextString();
            }
            else if (name.equals("ssoId")) {
                ssoId = isNull ? null : reader.nextString();
            }
            else if (name.equals("phrase")) {
                phrase = isNull ? null : reader.nextString();
            }
            else if (name.equals("cleanPhrase")) {
                cleanPhrase = isNull ? null : reader.nextString();
            }
            else if (name.equals("active")) {
                // An explicit null counts as active, while a missing "active" key leaves the
                // default false.
                active = isNull ? true : reader.nextBoolean();
            }
            else if (name.equals("created")) {
                // A null "created" stores 0.
                created = isNull ? 0 : reader.nextLong();
            }
            else {
                // skipValue() also consumes a null value
                reader.skipValue();
                // continue skips the nextNull below, since skipValue already consumed the value.
                continue;
            }
            if (isNull) {
                reader.nextNull();
            }
        }
        reader.endObject();
    }

    public String getCleanPhrase() {
        return cleanPhrase;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getIdHash() {
        return idHash;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Returns the same field as getCleanPhrase.
     */
    public String getCleanPhraseText() {
        return cleanPhrase;
    }

    public String getId()
    {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TmgsTopic that = (TmgsTopic) o;

        if (active != that.active) return false;
        if (idHash != that.idHash) return false;
        if (created != that.created) return false;
        // phrase and cleanPhrase are compared without null checks, so two topics parsed with
        // either of them null make this throw.
        if (!phrase.equals(that.phrase)) return false;
        if (!cleanPhrase.equals(that.cleanPhrase)) return false;
        if (!EqualityUtil.objectsEqual(appId, that.appId)) return false;
        if (!EqualityUtil.objectsEqual(ssoId, that.ssoId)) return false;
        return EqualityUtil.objectsEqual(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal topics get equal hashes.
        return Arrays.hashCode(new Object[]{active, phrase, cleanPhrase, appId, ssoId, id, idHash, created});
    }
}
