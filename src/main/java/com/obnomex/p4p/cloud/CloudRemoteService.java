/*
 * Declares binder-style (IInterface) operations on bookmarks identified by issue id and page
 * number, some taking a name or a sort order and version, together with count, export and clear
 * calls; each method can throw RemoteException.
 */
package com.obnomex.p4p.cloud;

import android.os.IInterface;
import android.os.RemoteException;

public interface CloudRemoteService extends IInterface {
    public int getCount(int pdfId) throws RemoteException;
    public String exportBookmarkFile(String bookmark) throws RemoteException;
    public boolean removeBookmark(int issueId, int pageNo) throws RemoteException;
    public void addBookmark(int issueId, int pageNo) throws RemoteException;
    public void setDeleted(int issueId, int pageNo) throws RemoteException;

    public void addNamedBookmark(int issueId, int pageNo, String name) throws RemoteException;
    public void updateBookmark(int issueId, int pageNo, String name) throws RemoteException;
    public boolean hasBookmark(int issueId, int pageNo, String name) throws RemoteException;
    public void clearBookmarks() throws RemoteException;
    public void addBookmarkAt(int issueId, int pageNo, long sortOrder, int version) throws RemoteException;
}
