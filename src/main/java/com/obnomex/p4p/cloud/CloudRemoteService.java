package com.obnomex.p4p.cloud;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder-style remote interface. Every call can throw RemoteException if the remote side fails or
 * goes away.
 */
public interface CloudRemoteService extends IInterface {
    public int readInt(int pos) throws RemoteException;
    public String readString(String par) throws RemoteException;
    public boolean hasFlag(int docId, int pos) throws RemoteException;
    public void setFlag(int docId, int pos) throws RemoteException;
    public void clearFlag(int docId, int pos) throws RemoteException;

    public void putString(int pos, int docId, String par) throws RemoteException;
    public void writeString(int pos, int docId, String par) throws RemoteException;
    public boolean removeString(int pos, int docId, String par) throws RemoteException;
    public void clearAll() throws RemoteException;
    public void scheduleAt(int docId, int pos, long time, int what) throws RemoteException;
}
