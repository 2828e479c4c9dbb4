/*
 * Serves an in-memory byte array to MediaPlayer as a MediaDataSource. readAt returns -1 at or past
 * the end and shortens reads that cross it; for example, 100 bytes read at pos 90 with size 20
 * returns 10. close has nothing to free.
 */
package app.game;

import android.media.MediaDataSource;

class ByteArrayMediaSource extends MediaDataSource
{
    private final byte[] data;

    public ByteArrayMediaSource(byte[] bytes)
    {
        data = bytes;
    }

    @Override
    public void close()
    {

    }

    @Override
    public long getSize()
    {
        return data.length;
    }

    @Override
    public int readAt(long pos, byte[] buf, int offset, int size)
    {
        int len;

        if (pos >= data.length) return -1;
        if (pos + size > data.length)
            size -= (pos + size) - data.length;
        len = size;

        System.arraycopy(data, (int)pos, buf, offset, len);
        return len;
    }
}
