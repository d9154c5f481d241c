// Stand-in for the Yandex Disk SDK's com.yandex.disk.client.ListParsingHandler: receives the
// entries of a folder listing from TransportClient.getList; returning true stops the listing.
package com.yandex.disk.client;

public abstract class ListParsingHandler {
    public abstract boolean handleItem(ListItem item);
}
