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

    public void write(final byte[] array, final int n, final int n2) {
        // Same bounds rules as OutputStream.write; the n + n2 < 0 test catches int overflow of the
        // sum.
        if (n < 0 || n > array.length || n2 < 0 || n + n2 > array.length || n + n2 < 0) {
            throw new IndexOutOfBoundsException();
        }
        this.count += n2;
    }
}
