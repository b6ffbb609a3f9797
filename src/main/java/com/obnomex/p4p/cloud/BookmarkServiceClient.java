/*
 * Acts as a CloudBookmarkManager whose calls are forwarded to a CloudRemoteService obtained
 * through a binder connection. BookmarkServiceConnection fills and clears the service field. Every
 * method except onReset first reads that field into a local and, when it is null, returns without
 * effect or with false or 0. clearBookmark, setAvBookmark, setBookmark and clearAvBookmark post
 * evBookmarksUpdated only after the remote call returns. A RemoteException is printed and turned
 * into the same default result.
 */
package com.obnomex.p4p.cloud;

import android.content.ServiceConnection;
import android.os.RemoteException;

import com.obnomex.events.EventBus;
import com.obnomex.base.App;

import java.util.Date;

public final class BookmarkServiceClient extends CloudBookmarkManager {

    /**
     * Passed to bindService by CloudBookmarkFactory.bindManager; it sets service when connected
     * and nulls it on disconnect.
     */
    ServiceConnection connection = new BookmarkServiceConnection(this);
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected or onReset.
     */
    CloudRemoteService service;

    @Override
    public final void clearBookmark(int pdfId, int pageNo) {
        // Read once so the null check and the remote call use the same reference, even if the
        // connection clears the field in between.
        CloudRemoteService service = this.service;
        if (service == null)
            return;

        try {
            // Forwards to the remote addBookmark, which BookmarkServiceImpl maps back to
            // clearBookmark on the manager instance.
            service.addBookmark(pdfId, pageNo);

            EventBus.post("evBookmarksUpdated", this);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void setAvBookmark(int pdfId, int pageNo, String articleId) {
        CloudRemoteService service = this.service;
        if (service == null)
            return;

        try {
            service.addNamedBookmark(pdfId, pageNo, articleId);

            EventBus.post("evBookmarksUpdated", this);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void setBookmark(int pdfId, int pageNo, Date releaseDate, int rank) {
        CloudRemoteService service = this.service;
        if (service == null)
            return;

        try {
            // releaseDate must be non-null, because a null throws NullPointerException and the
            // RemoteException handler does not catch it. The Date travels as epoch milliseconds,
            // and BookmarkServiceImpl rebuilds it with new Date(millis).
            service.addBookmarkAt(pdfId, pageNo, releaseDate.getTime(), rank);

            EventBus.post("evBookmarksUpdated", this);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean saveBookmark(CloudBookmark bookmark) {
        CloudRemoteService service = this.service;
        if (service == null)
            return false;

        try {
            // Sends the bookmark as JSON text and gets a file path back. The bookmark then writes
            // its own content to that path, so the result is whatever saveContentTo returns.
            return bookmark.saveContentTo(service.exportBookmarkFile(bookmark.toJson().toString()));
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final void onReset() {

        try {
            // There is no null check here. If service is null the call throws, the Throwable catch
            // absorbs it and unbindService is skipped, but the field is still cleared below.
            service.clearBookmarks();

            App.getInstance().unbindService(connection);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        service = null;
    }

    @Override
    public final void clearAvBookmark(int pdfId, int pageNo, String articleId) {
        CloudRemoteService service = this.service;
        if (service == null)
            return;

        try {
            service.updateBookmark(pdfId, pageNo, articleId);

            EventBus.post("evBookmarksUpdated", this);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean hasBookmark(int pdfId, int pageNo) {
        CloudRemoteService service = this.service;
        if (service == null)
            return false;

        try {
            // The answer comes from the remote removeBookmark, which BookmarkServiceImpl answers
            // with the manager's hasBookmark.
            return service.removeBookmark(pdfId, pageNo);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final int getLastReadPage(int pdfId) {
        CloudRemoteService service = this.service;
        if (service == null)
            return 0;

        try {
            return service.getCount(pdfId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public final void sync() {
        CloudRemoteService service = this.service;
        if (service == null)
            return;

        try {
            service.clearBookmarks();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void setLastReadPage(int pdfId, int pageNo) {
        CloudRemoteService service = this.service;
        if (service == null)
            return;

        try {
            service.setDeleted(pdfId, pageNo);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean hasAvBookmark(int pdfId, int pageNo, String articleId) {
        CloudRemoteService service = this.service;
        if (service == null)
            return false;

        try {
            return service.hasBookmark(pdfId, pageNo, articleId);
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }
}
