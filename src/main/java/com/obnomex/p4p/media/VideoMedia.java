/*
 * A video area opened in an external player chosen by the user. YouTube entries use the media
 * source as the URI. All other types need the file, resolved against the catalog's base directory
 * at construction, to exist locally. The second constructor serves the auto types from
 * MediaCatalog with autoPlay set.
 */
package com.obnomex.p4p.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoMedia extends Media implements PromptedMedia {
    final MediaCatalog owner;
    protected File file;
    private boolean autoPlay;

    protected VideoMedia(MediaCatalog owner, JSONObject json, int index, int pagindex) throws JSONException {
        this(owner, json, index, pagindex, false);
    }

    protected VideoMedia(MediaCatalog owner, JSONObject json, int index, int pagindex, boolean autoPlay) throws JSONException {
        super(owner, json, index, pagindex);
        this.owner = owner;
        this.file = new File(owner.baseDir, this.mediaSource);
        this.autoPlay = autoPlay;
    }

    @Override
    public final boolean open(Context context, CharSequence title) {
        Uri uri = null;
        try {
            // The type check ignores case, and for a local file that does not exist open returns
            // false without starting anything.
            if(this.mediaType.equalsIgnoreCase("youtube_video")) {
                String source = this.mediaSource;
                uri = Uri.parse(source);
            } else if(this.file.exists()) {
                String source = "file://" + this.file.getAbsolutePath();
                uri = Uri.parse(source);
            } else {
                return false;
            }

            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "video/*");
            // Any failure while starting, such as no app that handles the intent, also yields
            // false.
            context.startActivity(Intent.createChooser(intent, title));
            return true;
        } catch (Throwable error) {
            return false;
        }
    }
}
