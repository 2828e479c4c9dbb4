/*
 * Reads a JPEG stream from its start, walking marker segments until the EXIF segment. It then
 * loads that segment's TIFF data and scans the first directory for the orientation entry. The
 * stream is consumed, so each call needs a freshly opened one, and every parse failure maps to 0
 * just like an image with no rotation.
 */
package app.lobby;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Minimal JPEG EXIF orientation parser. Returns rotation in degrees (0, 90, 180, 270)
 * or 0 when orientation cannot be obtained.
 */
public abstract class ExifOrientationReader {

    public static int readExifOrientation(InputStream stream) {
        if (stream == null)
            return 0;

        byte[] buffer = new byte[8];
        int segmentLength = 0;

        while (true) {
            // A byte other than 0xFF where a marker belongs ends the walk with segmentLength 0,
            // which returns 0 below.
            if (!readExactly(stream, buffer, 2) || (buffer[0] & 0xFF) != 0xFF) {
                segmentLength = 0;
                break;
            }

            int marker = buffer[1] & 0xFF;
            // These markers carry no length field, so the next pair is read directly.
            if (marker == 0xFF || marker == 0xD8 || marker == 0x01)
                continue;
            if (marker == 0xD9 || marker == 0xDA)
                return 0;

            if (!readExactly(stream, buffer, 2))
                return 0;

            // The big-endian length counts its own two bytes, hence the subtraction below.
            segmentLength = readBytesAsInt(buffer, 0, 2, false);
            if (segmentLength < 2) {
                Log.e("Exif", "Invalid length");
                return 0;
            }
            segmentLength -= 2;

            // Only this marker with room for the six-byte identifier is checked. On a match the
            // loop exits with segmentLength covering the TIFF data; otherwise the rest of the
            // segment is skipped.
            if (marker == 225 && segmentLength >= 6) {
                if (!readExactly(stream, buffer, 6))
                    return 0;
                segmentLength -= 6;
                if (readBytesAsInt(buffer, 0, 4, false) == 0x45786966 &&
                        readBytesAsInt(buffer, 4, 2, false) == 0x0000) {
                    break;
                }
            }

            try {
                stream.skip(segmentLength);
            } catch (IOException ex) {
                return 0;
            }
        }

        if (segmentLength <= 8) {
            Log.i("Exif", "Orientation not found");
            return 0;
        }

        byte[] tiffBytes = new byte[segmentLength];
        if (!readExactly(stream, tiffBytes, segmentLength)) {
            return 0;
        }

        int byteOrder = readBytesAsInt(tiffBytes, 0, 4, false);
        if (byteOrder != 0x49492A00 && byteOrder != 0x4D4D002A) {
            Log.e("Exif", "Invalid byte order");
            return 0;
        }

        boolean littleEndian = byteOrder == 0x49492A00;
        // The stored offset points at the directory's two-byte entry count; adding 2 points at the
        // first entry, and the lower bound 10 is the 8-byte header plus that count.
        int firstIfdOffset = readBytesAsInt(tiffBytes, 4, 4, littleEndian) + 2;
        if (firstIfdOffset < 10 || firstIfdOffset > segmentLength) {
            Log.e("Exif", "Invalid offset");
            return 0;
        }

        int offsetOffset = 0;
        int lengthLeft = segmentLength - firstIfdOffset;
        int tagCount = readBytesAsInt(tiffBytes, offsetOffset + firstIfdOffset - 2, 2, littleEndian);
        int offsetIndex = offsetOffset + firstIfdOffset;
        int remainLength = lengthLeft;
        // Entries are 12 bytes each; the scan stops at the declared count or when less than one
        // entry remains.
        while (tagCount-- > 0 && remainLength >= 12) {
            int tagId = readBytesAsInt(tiffBytes, offsetIndex, 2, littleEndian);
            if (tagId == 274) {
                // The short value sits in the first two bytes of the entry's value field, at
                // offset 8.
                int orientation = readBytesAsInt(tiffBytes, offsetIndex + 8, 2, littleEndian);
                switch (orientation) {
                    case 1:
                        return 0;
                    case 6:
                        return 90;
                    case 3:
                        return 180;
                    case 8:
                        return 270;
                    default:
                        Log.i("Exif", "Unsupported orientation");
                        return 0;
                }
            }
            offsetIndex += 12;
            remainLength -= 12;
        }

        Log.i("Exif", "Orientation not found");
        return 0;
    }

    /**
     * Builds a value from count bytes, most significant first; reverse reads from the last byte
     * back, giving little-endian order. Bytes 01 02 give 0x0102 forward and 0x0201 reversed.
     */
    private static int readBytesAsInt(byte[] bytes, int offset, int count, boolean reverse) {
        int value = 0;
        int step = 1;
        if (reverse) {
            offset += count - 1;
            step = -1;
        }
        while (count-- > 0) {
            value = (value << 8) | (bytes[offset] & 0xFF);
            offset += step;
        }
        return value;
    }

    private static boolean readExactly(InputStream stream, byte[] buffer, int length) {
        try {
            // A single read may return fewer bytes than requested, so it reads until all came.
            int read = 0, count;
            // Stops when read returns 0 or -1, and reports false if fewer bytes came.
            while (read < length && (count = stream.read(buffer, read, length - read)) > 0)
                read += count;
            return read == length;
        } catch (IOException ex) {
            return false;
        }
    }
}
