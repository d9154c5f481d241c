package app.core;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import j4.h_2;
import j4.j_2;
import j4.p_2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.taldenix.pocketschool.BookApplication;
import ru.taldenix.pocketschool.tools.ZipBookUtils;

public class BookDataSource implements DataSource
{
    private boolean opened;
    private final j_2 dataSpec;
    private long bytesRemaining;
    private InputStream stream;

    public BookDataSource(j_2 dataSpec)
    {
        this.dataSpec = dataSpec;
    }

    private InputStream openBookStream(Uri dataUri) {
        String seekKey = dataUri.getPath();
        return ZipBookUtils.getMultimediaStream(BookApplication.getInstance().storage, seekKey);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        if (length == 0)
            return 0;
        else if (bytesRemaining == 0)
            return -1;

        int bytesRead = 0;
        try
        {
            int bytesToRead = bytesRemaining == -1 ? length : (int) Math.min(bytesRemaining, length);
            bytesRead = stream.read(buffer, offset, bytesToRead);
        }
        catch (IOException e)
        {
            throw new IOException(e);
        }

        if (bytesRead == -1)
        {
            if (bytesRemaining != -1)
                throw new IOException(new EOFException());

            return -1;
        }

        if (bytesRemaining != -1)
            bytesRemaining -= bytesRead;

        return bytesRead;
    }

    @Override
    public void close() throws IOException
    {
        try
        {
            if (stream != null)
                stream.close();
        }
        catch (IOException e)
        {
            throw new IOException(e);
        }
        finally
        {
            stream = null;
            if (opened)
            {
                opened = false;
            }
        }
    }

    @Override
    public void addTransferListener(p_2 transferListener) {

    }

    @Override
    public Map getResponseHeaders() {
        return h_2.a(this);
    }

    @Override
    public long open(j_2 dataSpec) throws IOException
    {
        try
        {
            stream = this.openBookStream(dataSpec.a);
            long skipped = stream.skip(dataSpec.g);
            if (skipped < dataSpec.g)
            {
                throw new EOFException();
            }

            if(dataSpec.h != -1)
            {
                bytesRemaining = dataSpec.h;
            }
            else
            {
                String seekKey = dataSpec.a.getPath();
                bytesRemaining = ZipBookUtils.getUncompressedSize(BookApplication.getInstance().storage, seekKey);

                if(bytesRemaining == Integer.MAX_VALUE)
                {
                    bytesRemaining = -1;
                }
            }
        }
        catch (IOException e)
        {
            throw new IOException(e);
        }

        opened = true;
        return bytesRemaining;
    }

    @Override
    public Uri getUri() {
        return dataSpec.a;
    }
}
