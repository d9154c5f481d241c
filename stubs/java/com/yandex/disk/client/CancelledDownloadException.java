// Stand-in for the Yandex Disk SDK's cancel signal: thrown by TransportClient.downloadFile when
// the ProgressListener reports hasCancelled(); the bytes written so far stay in the file.
package com.yandex.disk.client;

import java.io.IOException;

public class CancelledDownloadException extends IOException {
    public CancelledDownloadException() {
        super("Download cancelled");
    }
}
