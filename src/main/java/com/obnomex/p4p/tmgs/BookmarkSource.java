/*
 * Bookmark cache backed by CloudBookmarkManager. values rebuilds the entry list from the cloud
 * bookmarks each time it is called. When the bookmarks-updated event arrives, the source either
 * asks the manager to reorganize bookmarks or starts a fresh bookmarks query built from the
 * current entries.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class BookmarkSource extends EntryCache implements EventListener {
    protected BaseTopicSource topicSource;

    BookmarkSource(BaseTopicSource topicSource) {
        super();
        this.topicSource = topicSource;
        // Registers at construction, so each instance receives bookmark update events from then
        // on.
        EventBus.register("evBookmarksUpdated", this);
    }

    @Override
    public final ResultEntry createEntry(BookmarkRecord record) {
        if (record == null) return null;
        ResultEntry entry = new ResultEntry(record);
        CloudBookmarkManager.getInstance().setAvBookmark(entry.getEndPage(), entry.getStartPage(), entry.getName());
        return entry;
    }

    @Override
    public final void clear() {
        // Clearing is done by triggering a cloud sync rather than by emptying local state.
        CloudBookmarkManager.getInstance().sync();
    }

    @Override
    public final boolean put(ResultEntry entry) {
        if (entry != null && entry.getPayload() != null) {
            CloudBookmarkManager.getInstance().deleteBookmark((CloudBookmark) entry.getPayload());
            return true;
        }
        return false;
    }

    @Override
    public final boolean onEvent(String event, Object data) {
        if (event.equals("evBookmarksUpdated") && TmgsManager.getInstance() != null) {
            if (TmgsManager.getInstance().getBookmarksQuery() == null) {
                TmgsManager.getInstance().organizeBookmarks(false);
            } else {
                TmgsQuery query = TmgsManager.getInstance().getBookmarksQuery();
                TMGSFilter builderFilter = new TMGSFilterBuilder()
                        .getFilter();
                SearchRequestBuilder queryBuilder = new SearchRequestBuilder();
                queryBuilder.setSearchType(QueryType.BOOKMARKS);
                queryBuilder.setAppId(topicSource.getPrefKey());
                queryBuilder.setSsoId(topicSource.getCategory());
                queryBuilder.setBookmarks(values());

                // Keeps the filter of the open query when it has one, and falls back to a fresh
                // default filter otherwise.
                TMGSFilter filter = query != null && query.getFilter() != null ?
                        query.getFilter() : builderFilter;
                queryBuilder.setFilter(filter);

                TmgsQuery query2 = queryBuilder.build();
                query2.startLoad("BOOKMARKS_ORGANIZE");
            }

        }
        return true;
    }

    @Override
    public final List<ResultEntry> values() {
        List<ResultEntry> result = new ArrayList<>();

        ResultEntry entry = null;
        List<CloudBookmark> bookmarks = CloudBookmarkManager.getInstance().getAllBookmarks(false);
        HashMap<String, ResultEntry> entries = new HashMap<>();
        for (CloudBookmark bookmark : bookmarks) {
            entry = null;
            if (bookmark.getType().equals("bookmark")) {
                entry = new ResultEntry(
                        ActionType.BOOKMARK,
                        bookmark.getItem(),
                        bookmark.getRawPageNo(),
                        bookmark.getTimestamp(),
                        Uri.fromFile(bookmark.getThumbFile()).toString());
            } else if (bookmark.getType().equals("cut_out")) {
                entry = new ResultEntry(
                        ActionType.CUT_OUT,
                        bookmark.getItem(),
                        bookmark.getRawPageNo(),
                        bookmark.getTimestamp(),
                        Uri.fromFile(bookmark.getThumbFile()).toString());
            } else if (bookmark.getType().equals("av_bookmark")) {
                entry = new ResultEntry(
                        ActionType.AV_BOOKMARK,
                        bookmark.getPdfId(),
                        bookmark.getArticleId(),
                        bookmark.getPdfGroupId(),
                        bookmark.getTimestamp());
                // Only AV bookmarks are indexed by article id. When two share an article id, the
                // later one wins.
                entries.put(bookmark.getArticleId(), entry);
            }
            if (entry != null) {
                entry.setPayload(bookmark);
                result.add(entry);
            }
        }
        // Replaces the inherited index wholesale, so entries from earlier calls do not linger.
        this.entries = entries;
        return result;
    }
}
