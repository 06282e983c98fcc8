package com.yixia.vopen.po;

/**
 * Plain in-memory holder pairing a download directory with a title and an expanded flag.
 */
public class PODownloadDirectory {

    public String  _directory;
    public String  title;
    public boolean isExpend;

    public PODownloadDirectory() {
    }

}
