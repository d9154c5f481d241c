// Stand-in for the Yandex Disk SDK's range error: the server answered 416 to a resumed download
// (the offset is past the end of the file). BookUtils matches the class name in toString().
package com.yandex.disk.client;

import java.io.IOException;

public class RangeNotSatisfiableException extends IOException {
    public RangeNotSatisfiableException(String message) {
        super(message);
    }
}
