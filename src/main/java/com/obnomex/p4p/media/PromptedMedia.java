/*
 * open receives a Context and the chooser title and returns a boolean result.
 */
package com.obnomex.p4p.media;

import android.content.Context;

/**
 * Media opened by another app, which the user picks from a chooser titled with the prompt.
 */
public interface PromptedMedia {
    boolean open(Context context, CharSequence prompt);
}
