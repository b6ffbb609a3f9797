package com.obnomex.p4p.account;

// Alternative zip file name and size for a document
public interface ZipInfo {
    String getFileName();
    int getSize();
}
