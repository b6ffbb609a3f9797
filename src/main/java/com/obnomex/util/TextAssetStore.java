/*
 * Keeps updatable text documents in the SharedPreferences file UpdateableTextAssetsStore, each key
 * holding up to three entries named TEXT_, DATE_ and LANG_ plus the key. A key with no text yet is
 * seeded on first use from the asset of the same name, with an epoch date and no language, so any
 * later release date reports it stale. Callers check isStale or isStaleOrLangChanged, save newer
 * text with its date and optional language, and read it back with getText.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public final class TextAssetStore {
    /**
     * Date zero marks seeded asset text as older than any release.
     */
    private static final Date EPOCH = new Date(0);
    private Context context;
    private SharedPreferences preferences;

    public TextAssetStore(Context context2) {
        this.context = context2;
        this.preferences = context2.getSharedPreferences("UpdateableTextAssetsStore", 0);
    }

    /**
     * Returns the asset with each line ending normalized to a newline, including one after the
     * last line, or null if the asset cannot be read.
     */
    private String readAsset(String fileName) {
        InputStream is = null;
        try {
            is = this.context.getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            StringBuilder textSb = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                textSb.append(line);
                textSb.append('\n');
            }
            String string = textSb.toString();
            try {
                is.close();
                return string;
            } catch (Throwable e) {
                return string;
            }
        } catch (Throwable e2) {
            try {
                is.close();
                return null;
            } catch (Throwable e3) {
                return null;
            }
        } finally {
            try {
                is.close();
            } catch (Throwable e4) {
            }
        }
    }

    public final void refreshFromAsset(String key) {
        String textKey = "TEXT_" + key;
        String dateKey = "DATE_" + key;
        String langKey = "LANG_" + key;
        String assetText = readAsset(key);
        SharedPreferences.Editor edt = this.preferences.edit();
        // Overwrites any saved text and resets the date to the epoch; removing the language lets
        // the next language check pass.
        edt.putString(textKey, assetText);
        edt.putLong(dateKey, EPOCH.getTime());
        edt.remove(langKey);
        // commit writes synchronously, so the seeded values are in place for the read that
        // follows.
        edt.commit();
    }

    public final void saveText(String key, String text, Date textDate) {
        String textKey = "TEXT_" + key;
        String dateKey = "DATE_" + key;
        SharedPreferences.Editor edt = this.preferences.edit();
        edt.putString(textKey, text);
        // The language entry is left untouched, so an earlier language stays recorded alongside
        // the new text.
        edt.putLong(dateKey, textDate.getTime());
        edt.commit();
    }

    public final void saveTextWithLang(String key, String text, Date textDate, String lang) {
        String textKey = "TEXT_" + key;
        String dateKey = "DATE_" + key;
        String langKey = "LANG_" + key;
        SharedPreferences.Editor edt = this.preferences.edit();
        edt.putString(textKey, text);
        edt.putLong(dateKey, textDate.getTime());
        edt.putString(langKey, lang);
        edt.commit();
    }

    public final boolean isStale(String key, Date releaseDate) {
        String textKey = "TEXT_" + key;
        String dateKey = "DATE_" + key;
        if (!this.preferences.contains(textKey)) {
            refreshFromAsset(key);
        }
        // Stale only when the release date is strictly later than the stored date, so equal dates
        // count as current; seeded text has date 0, so any release after 1970 is stale.
        return releaseDate.after(new Date(this.preferences.getLong(dateKey, EPOCH.getTime())));
    }

    public final boolean isStaleOrLangChanged(String key, Date releaseDate, String language) {
        String textKey = "TEXT_" + key;
        String dateKey = "DATE_" + key;
        String langKey = "LANG_" + key;
        if (!this.preferences.contains(textKey)) {
            refreshFromAsset(key);
        }
        Date textDate = new Date(this.preferences.getLong(dateKey, EPOCH.getTime()));
        // A missing language entry defaults to the requested language and so never counts as a
        // change; a stored language that differs does.
        return releaseDate.after(textDate) || !this.preferences.getString(langKey, language).equals(language);
    }

    /**
     * Drops text, date and language of the key; the next read seeds it from the asset again.
     */
    public final void clearEntry(String key) {
        SharedPreferences.Editor edt = this.preferences.edit();
        edt.remove("TEXT_" + key);
        edt.remove("DATE_" + key);
        edt.remove("LANG_" + key);
        edt.commit();
    }

    public final String getText(String key) {
        String textKey = "TEXT_" + key;
        if (!this.preferences.contains(textKey)) {
            refreshFromAsset(key);
        }
        // Null when neither the preferences nor the asset supplied text.
        return this.preferences.getString(textKey, null);
    }
}
