// Stand-in for the Yandex Disk SDK's com.yandex.disk.client.ListItem: one entry of a folder
// listing (name and size in bytes).
package com.yandex.disk.client;

/**
 * Unlike the SDK's ListItem, this one has no full path and cannot mark an entry as a folder.
 */
public class ListItem {
    private final String displayName;
    private final long contentLength;

    public ListItem(String displayName, long contentLength) {
        this.displayName = displayName;
        this.contentLength = contentLength;
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getContentLength() {
        return contentLength;
    }
}
