/*
 * Serves the bytes of a media entry stored inside a zipped book to the ExoPlayer pipeline. open
 * looks the entry up by the URI path, skips to the requested position and works out how many bytes
 * are left, taking that count from the request or from the entry's size. read then hands out
 * chunks capped by that count, and close releases the zip stream. The player calls open, then read
 * until end of input, then close, and may open again for each seek.
 */
package app.core;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import net.lingala.zip4j.io.ZipInputStream;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.tools.ZipBookUtils;

public class BookDataSource implements DataSource
{
    private boolean opened;
    private final DataSpec dataSpec;
    private long bytesRemaining;
    private ZipInputStream stream;
    private Uri uri;

    public BookDataSource(DataSpec dataSpec)
    {
        this.dataSpec = dataSpec;
    }

    /**
     * Only the URI path is used as the lookup key; scheme, host and query play no part.
     */
    private ZipInputStream openBookStream(Uri dataUri) {
        String seekKey = dataUri.getPath();
        return ZipBookUtils.getMultimediaStream(BookApplication.getInstance().storage, seekKey);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        // A zero-length request returns 0 before the remaining count is checked, as the DataSource
        // contract asks.
        if (length == 0)
            return 0;
        else if (bytesRemaining == 0)
            return C.RESULT_END_OF_INPUT;

        int bytesRead = 0;
        try
        {
            // When the length is known, the request is capped by what is left. The cast cannot
            // overflow because the minimum is never above length.
            int bytesToRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(bytesRemaining, length);
            bytesRead = stream.read(buffer, offset, bytesToRead);
        }
        catch (IOException e)
        {
            // Rethrows wrapped, keeping the original exception as the cause.
            throw new IOException(e);
        }

        if (bytesRead == -1)
        {
            // Reaching the end of the entry while bytes were still expected means the expected
            // length did not hold, so this is an error rather than a normal end.
            if (bytesRemaining != C.LENGTH_UNSET)
                throw new IOException(new EOFException());

            return C.RESULT_END_OF_INPUT;
        }

        if (bytesRemaining != C.LENGTH_UNSET)
            bytesRemaining -= bytesRead;

        return bytesRead;
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            // Without the CRC check: after a seek or a partial read the entry's CRC cannot match.
            if (stream != null)
                stream.close(true);
        }
        catch (IOException e)
        {
            throw new IOException(e);
        }
        finally
        {
            stream = null;
            uri = null;
            if (opened)
            {
                opened = false;
            }
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {

    }

    @Override
    public Map getResponseHeaders() {
        return Collections.emptyMap();
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException
    {
        try
        {
            // Each load of the player (a seek, a retry) opens this source again; drop the old stream.
            if (stream != null)
                stream.close(true);
            stream = this.openBookStream(dataSpec.uri);
            if (stream == null)
            {
                throw new FileNotFoundException(dataSpec.uri.getPath());
            }
            long skipped = 0;
            // skip may move less than asked, so it loops: for position 5000, a first skip of 4096
            // leaves 904 to go. A return of zero or less stops the loop, and any shortfall then
            // raises EOFException.
            while (skipped < dataSpec.position)
            {
                long n = stream.skip(dataSpec.position - skipped);
                if (n <= 0)
                    break;
                skipped += n;
            }
            if (skipped < dataSpec.position)
            {
                throw new EOFException();
            }

            if(dataSpec.length != C.LENGTH_UNSET)
            {
                bytesRemaining = dataSpec.length;
            }
            else
            {
                // Same lookup as the stream, so the size belongs to the entry being read.
                String seekKey = dataSpec.uri.getPath();
                long size = ZipBookUtils.getMultimediaSize(BookApplication.getInstance().storage, seekKey);

                // A size of zero or less, or exactly Integer.MAX_VALUE, is treated as unknown, so
                // reads continue until the stream itself ends.
                if(size <= 0 || size == Integer.MAX_VALUE)
                {
                    bytesRemaining = C.LENGTH_UNSET;
                }
                else
                {
                    // Bytes left are counted from the requested position, so a 1000-byte entry
                    // opened at 200 gives 800.
                    bytesRemaining = size - dataSpec.position;
                }
            }
        }
        catch (IOException e)
        {
            throw new IOException(e);
        }

        // uri and opened are set only after every step above has succeeded.
        uri = dataSpec.uri;
        opened = true;
        return bytesRemaining;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
