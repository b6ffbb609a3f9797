/*
 * Callback that receives the audio items parsed from a content broadcast.
 */
package com.obnomex.audio.content;

import java.util.List;

public interface ContentListener
{
    void onItemsLoaded(List<AudioItem> items);
}
