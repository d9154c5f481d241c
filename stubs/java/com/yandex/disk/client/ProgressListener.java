// Stand-in for the Yandex Disk SDK's com.yandex.disk.client.ProgressListener: download progress
// (bytes of the whole file so far, file size) and the caller's cancel flag.
package com.yandex.disk.client;

public interface ProgressListener {
    boolean hasCancelled();

    void updateProgress(long loaded, long total);
}
