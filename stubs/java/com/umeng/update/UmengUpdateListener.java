package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's listener: updateStatus 0 = a newer version, 1 = none, 3 = the check failed.
 */
public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
