/*
 * Carries CloudRemoteService calls across a Binder. The proxy writes each call's arguments after
 * the interface token and sends them with a transaction code. On the service side, onTransact
 * checks the token, reads the arguments in the same order, calls the abstract method, and writes a
 * no-exception header followed by any result. Inside one process, asInterface skips all of this
 * and returns the service object itself. The codes, the order of arguments and the result encoding
 * (ints, strings, and booleans as 1 or 0) make up the wire format, so both sides must change
 * together.
 */
package com.obnomex.p4p.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder for CloudRemoteService: the service side extends it, and asInterface gives the client
 * either the local object or a proxy that marshals each call through transact.
 */
abstract class BookmarkServiceStub extends Binder implements CloudRemoteService {

    /**
     * Every proxy call writes this as its interface token and onTransact checks it, so both
     * processes must use exactly the same string.
     */
    static final String DESCRIPTOR = "com.obnomex.p4p.cloud.CloudRemoteService";

    /**
     * Consecutive codes starting at FIRST_CALL_TRANSACTION. The range check in onTransact assumes
     * getCount is the lowest and addBookmarkAt the highest, so a new code must keep that range
     * complete.
     */
    static final int TRANSACTION_getCount = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_exportBookmarkFile = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_removeBookmark = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_addBookmark = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_setDeleted = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_addNamedBookmark = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_updateBookmark = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_hasBookmark = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_clearBookmarks = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_addBookmarkAt = IBinder.FIRST_CALL_TRANSACTION + 9;

    BookmarkServiceStub() {
        // Registering this object under the descriptor lets queryLocalInterface return it to
        // callers in the same process.
        attachInterface(this, DESCRIPTOR);
    }

    static CloudRemoteService asInterface(IBinder binder) {
        if (binder == null)
            return null;

        // A non-null local interface means the service lives in this process, so calls go straight
        // to it with no parceling.
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof CloudRemoteService)
            return (CloudRemoteService) local;

        // Any other binder, such as one from another process, is wrapped so that each call becomes
        // a transaction.
        return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // A request for the descriptor is answered before the token check, because such requests
        // carry no token.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        // Codes outside this interface's range go to Binder's default handling.
        if (code < TRANSACTION_getCount || code > TRANSACTION_addBookmarkAt)
            return super.onTransact(code, data, reply, flags);

        // Throws SecurityException when the caller wrote a different token, so a parcel from
        // another interface is never read as arguments.
        data.enforceInterface(DESCRIPTOR);

        switch (code) {
            case TRANSACTION_getCount: {
                int result = getCount(data.readInt());
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            case TRANSACTION_exportBookmarkFile: {
                String result = exportBookmarkFile(data.readString());
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            case TRANSACTION_removeBookmark: {
                // Java evaluates arguments from left to right, so the first readInt gives issueId
                // and the second pageNo, the order in which the proxy wrote them.
                boolean result = removeBookmark(data.readInt(), data.readInt());
                reply.writeNoException();
                // Booleans travel as int: 1 for true and 0 for false; the proxy treats any
                // non-zero value as true.
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_addBookmark: {
                // Void calls reply with only the no-exception header, which the proxy's
                // readException consumes.
                addBookmark(data.readInt(), data.readInt());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_setDeleted: {
                setDeleted(data.readInt(), data.readInt());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_addNamedBookmark: {
                addNamedBookmark(data.readInt(), data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_updateBookmark: {
                updateBookmark(data.readInt(), data.readInt(), data.readString());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_hasBookmark: {
                boolean result = hasBookmark(data.readInt(), data.readInt(), data.readString());
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            case TRANSACTION_clearBookmarks: {
                clearBookmarks();
                reply.writeNoException();
                return true;
            }
            // Reached only by addBookmarkAt, because the range check already excluded every other
            // code; a new code without its own case would land here.
            default: {
                // TRANSACTION_addBookmarkAt
                addBookmarkAt(data.readInt(), data.readInt(), data.readLong(), data.readInt());
                // Arguments are read in the order the proxy writes them: int, int, long, int.
                reply.writeNoException();
                return true;
            }
        }
    }

    /**
     * Client side of a service in another process. Arguments are written in the order onTransact
     * reads them.
     */
    static final class Proxy implements CloudRemoteService {
        /**
         * Remote binder that every call is sent through; asBinder returns it.
         */
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        /**
         * Sends the call synchronously (flags 0) and rethrows any exception the service reported
         * through readException. It always recycles data; on failure it also recycles the reply.
         * On success the caller owns the reply and must recycle it.
         */
        private Parcel call(int code, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                remote.transact(code, data, reply, 0);
                reply.readException();
            } catch (RemoteException | RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
            return reply;
        }

        /**
         * Every call parcel begins with the interface token that enforceInterface checks.
         */
        private static Parcel start() {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(DESCRIPTOR);
            return data;
        }

        /**
         * issueId comes before pageNo, matching the order of the two readInt calls in onTransact.
         */
        private static Parcel start(int issueId, int pageNo) {
            Parcel data = start();
            data.writeInt(issueId);
            data.writeInt(pageNo);
            return data;
        }

        @Override
        public int getCount(int pdfId) throws RemoteException {
            Parcel data = start();
            data.writeInt(pdfId);
            Parcel reply = call(TRANSACTION_getCount, data);
            try {
                // The reply is recycled in finally, so it is released even when reading it throws.
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public String exportBookmarkFile(String bookmark) throws RemoteException {
            Parcel data = start();
            data.writeString(bookmark);
            Parcel reply = call(TRANSACTION_exportBookmarkFile, data);
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        @Override
        public boolean removeBookmark(int issueId, int pageNo) throws RemoteException {
            Parcel reply = call(TRANSACTION_removeBookmark, start(issueId, pageNo));
            try {
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }

        @Override
        public void addBookmark(int issueId, int pageNo) throws RemoteException {
            // The reply carries no value, so it is recycled as soon as the call returns.
            call(TRANSACTION_addBookmark, start(issueId, pageNo)).recycle();
        }

        @Override
        public void setDeleted(int issueId, int pageNo) throws RemoteException {
            call(TRANSACTION_setDeleted, start(issueId, pageNo)).recycle();
        }

        @Override
        public void addNamedBookmark(int issueId, int pageNo, String name) throws RemoteException {
            Parcel data = start(issueId, pageNo);
            data.writeString(name);
            call(TRANSACTION_addNamedBookmark, data).recycle();
        }

        @Override
        public void updateBookmark(int issueId, int pageNo, String name) throws RemoteException {
            Parcel data = start(issueId, pageNo);
            data.writeString(name);
            call(TRANSACTION_updateBookmark, data).recycle();
        }

        @Override
        public boolean hasBookmark(int issueId, int pageNo, String name) throws RemoteException {
            Parcel data = start(issueId, pageNo);
            data.writeString(name);
            Parcel reply = call(TRANSACTION_hasBookmark, data);
            try {
                return reply.readInt() != 0;
            } finally {
                reply.recycle();
            }
        }

        @Override
        public void clearBookmarks() throws RemoteException {
            call(TRANSACTION_clearBookmarks, start()).recycle();
        }

        @Override
        public void addBookmarkAt(int issueId, int pageNo, long sortOrder, int version) throws RemoteException {
            Parcel data = start(issueId, pageNo);
            // The long comes before the int, matching readLong then readInt on the service side.
            data.writeLong(sortOrder);
            data.writeInt(version);
            call(TRANSACTION_addBookmarkAt, data).recycle();
        }
    }
}
