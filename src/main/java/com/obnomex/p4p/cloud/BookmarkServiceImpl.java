/*
 * Service-side binder stub in which each remote method forwards its arguments to a manager method
 * on CloudBookmarkManager.getInstance() and returns that method's result. A call from a
 * BookmarkServiceClient therefore lands on the manager singleton.
 */
package com.obnomex.p4p.cloud;

import java.io.File;
import java.util.Date;

final class BookmarkServiceImpl extends BookmarkServiceStub {

    final CloudBookmarksService service;

    BookmarkServiceImpl(CloudBookmarksService service) {
        this.service = service;
    }

    @Override
    public final int getCount(int pdfId) {
        return CloudBookmarkManager.getInstance().getLastReadPage(pdfId);
    }

    @Override
    public final String exportBookmarkFile(String bookmark) {
        // The JSON string is the one BookmarkServiceClient.saveBookmark builds with toJson. The
        // path is taken before saveBookmark runs and is returned so the client can write the
        // bookmark content to that file.
        CloudBookmark b = CloudBookmarkManager.getBookmarkStore().fromJsonString(bookmark);

        File bookmarkFile = b.getCloudFile().getFile();

        CloudBookmarkManager.getInstance().saveBookmark(b);

        return bookmarkFile.getAbsolutePath();
    }

    @Override
    public final void clearBookmarks() {
        CloudBookmarkManager.getInstance().sync();
    }

    @Override
    public final void addBookmark(int issueId, int pageNo) {
        CloudBookmarkManager.getInstance().clearBookmark(issueId, pageNo);
    }

    @Override
    public final void addBookmarkAt(int issueId, int pageNo, long sortOrder, int version) {
        // sortOrder carries the epoch milliseconds from the client's releaseDate.getTime() and is
        // turned back into a Date. version arrives as the client's rank.
        CloudBookmarkManager.getInstance().setBookmark(issueId, pageNo, new Date(sortOrder), version);
    }

    @Override
    public final void addNamedBookmark(int issueId, int pageNo, String name) {
        CloudBookmarkManager.getInstance().setAvBookmark(issueId, pageNo, name);
    }

    @Override
    public final void updateBookmark(int issueId, int pageNo, String name) {
        CloudBookmarkManager.getInstance().clearAvBookmark(issueId, pageNo, name);
    }

    @Override
    public final boolean removeBookmark(int issueId, int pageNo) {
        return CloudBookmarkManager.getInstance().hasBookmark(issueId, pageNo);
    }

    @Override
    public final void setDeleted(int issueId, int pageNo) {
        CloudBookmarkManager.getInstance().setLastReadPage(issueId, pageNo);
    }

    @Override
    public final boolean hasBookmark(int issueId, int pageNo, String name) {
        return CloudBookmarkManager.getInstance().hasAvBookmark(issueId, pageNo, name);
    }
}
