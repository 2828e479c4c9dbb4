package app.counting;

import java.io.OutputStream;

/**
 * Discards all bytes and only tallies how many were written, for measuring serialized size.
 */
final class CountingOutputStream extends OutputStream {
    private long count;

    CountingOutputStream() {
        this.count = 0;
    }

    long getCount() {
        return this.count;
    }

    public void write(final int n) {
        ++this.count;
    }

    public void write(final byte[] array) {
        this.count += array.length;
    }

    public void write(final byte[] array, final int off, final int len) {
        // Same bounds rules as OutputStream.write; the off + len < 0 test catches int overflow of
        // the sum.
        if (off < 0 || off > array.length || len < 0 || off + len > array.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        this.count += len;
    }
}
