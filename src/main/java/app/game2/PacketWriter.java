/*
 * Accumulates an outgoing packet in memory through a DataOutputStream, so shorts are written
 * big-endian, and toByteArray returns every byte written so far. IOExceptions from writes are
 * swallowed.
 */
package app.game2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PacketWriter {
    private final ByteArrayOutputStream buf;
    private final DataOutputStream out;

	public PacketWriter() {
        buf = new ByteArrayOutputStream();
        out = new DataOutputStream(buf);
    }

    public byte[] toByteArray() {
        return buf.toByteArray();
    }

	/**
	 * The array layout is the one GameSettingsStore.writeByteArray produces.
	 */
	public void writeIntArray(int[] data) {
        try {
            app.soldanor.GameSettingsStore.writeByteArray(out, data);
        } catch (Exception e) {
        }
    }

    public void writeByte(int b) {
        try {
            out.writeByte(b);
        } catch (IOException e) {
        }
    }

    public void writeShort(int s) {
        try {
            out.writeShort(s);
        } catch (IOException e) {
        }
    }
}
