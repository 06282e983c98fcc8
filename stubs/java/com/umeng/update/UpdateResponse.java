package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's answer: the latest version, where to get it and what changed.
 */
public class UpdateResponse {
    public String version;
    public String path;
    public String updateLog;
}
