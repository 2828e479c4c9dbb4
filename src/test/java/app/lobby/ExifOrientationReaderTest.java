/*
 * Checks that ExifOrientationReader turns the orientation tag in a JPEG's Exif block into degrees
 * of rotation. The jpeg helper builds the smallest JPEG start that carries one such tag, in either
 * TIFF byte order. A stream with no Exif segment must give 0.
 */
package app.lobby;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExifOrientationReaderTest {

    /** A JPEG start with one APP1 Exif segment whose first IFD holds an orientation entry. */
    private static byte[] jpeg(boolean littleEndian, int orientation) {
        // 26 bytes of TIFF: the 8-byte header, a 2-byte entry count, one 12-byte IFD entry and a
        // 4-byte next-IFD offset left at zero.
        byte[] tiff = new byte[8 + 2 + 12 + 4];
        if (littleEndian) {
            tiff[0] = 'I'; tiff[1] = 'I'; tiff[2] = 42; tiff[4] = 8; tiff[8] = 1;
            // The entry is tag 0x0112 with type 3 (a 16-bit value) and count 1. The orientation is
            // the value's low byte, at offset 18 in little-endian order.
            tiff[10] = 0x12; tiff[11] = 0x01; tiff[12] = 3; tiff[14] = 1; tiff[18] = (byte) orientation;
        } else {
            tiff[0] = 'M'; tiff[1] = 'M'; tiff[3] = 42; tiff[7] = 8; tiff[9] = 1;
            // The same entry in big-endian order, so every multi-byte field is mirrored and the
            // value's low byte moves to offset 19.
            tiff[10] = 0x01; tiff[11] = 0x12; tiff[13] = 3; tiff[17] = 1; tiff[19] = (byte) orientation;
        }
        // The segment length counts its own 2 bytes, the 6 bytes of "Exif\0\0" and the TIFF block:
        // 2 + 6 + 26 = 34. The array adds the 4 bytes of the SOI and APP1 markers, 38 bytes in
        // all.
        int length = 2 + 6 + tiff.length;
        byte[] out = new byte[4 + length];
        byte[] head = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length,
                'E', 'x', 'i', 'f', 0, 0};
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(tiff, 0, out, head.length, tiff.length);
        return out;
    }

    @Test
    public void readsRotationInBothByteOrders() {
        // Orientation 6 maps to 90 degrees and 8 to 270; 1 is upright and gives 0.
        assertEquals(90, ExifOrientationReader.readExifOrientation(new ByteArrayInputStream(jpeg(true, 6))));
        assertEquals(270, ExifOrientationReader.readExifOrientation(new ByteArrayInputStream(jpeg(false, 8))));
        assertEquals(0, ExifOrientationReader.readExifOrientation(new ByteArrayInputStream(jpeg(true, 1))));
    }

    @Test
    public void imageWithoutExifHasNoRotation() {
        // SOI is followed straight by a start-of-scan marker with length 2, and the stream ends
        // there.
        byte[] plain = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xDA, 0, 2};
        assertEquals(0, ExifOrientationReader.readExifOrientation(new ByteArrayInputStream(plain)));
    }
}
