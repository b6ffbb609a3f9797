package com.obnomex.resource;

import de.wr.epaper.android.R;

/**
 * View ids of the topic monitor.
 */
public final class ViewIds {
    /** The container the search screen is shown in. */
    public static final int searchContainer = R.id.main_full_screen_container;
    public static final int topicFolderTitle = R.id.topicFolderTitle;

    private ViewIds() {
    }
}
