/*
 * Builds a packet by appending fields at a moving position in a fixed array. writeU16At patches an
 * earlier offset without moving the position, and toByteArray copies only the bytes written so
 * far. Writing past the capacity throws ArrayIndexOutOfBoundsException, so callers size the buffer
 * up front.
 */
package cn.jiguang.api.utils;

/**
 * Writes unsigned big-endian fields into a buffer of fixed capacity, for the packets sent to the push server.
 */
public class OutputDataUtil {
    private final byte[] buffer;
    private int position;

    public OutputDataUtil(int capacity) {
        buffer = new byte[capacity];
    }

    public void writeU8(int value) {
        buffer[position++] = (byte) value;
    }

    public void writeU16(int value) {
        writeU16At(value, position);
        position += 2;
    }

    public void writeU16At(int value, int offset) {
        buffer[offset] = (byte) (value >>> 8);
        buffer[offset + 1] = (byte) value;
    }

    public void writeU32(int value) {
        // Most significant byte first: 0x01020304 writes 01, 02, 03, 04; the byte cast keeps only
        // the low 8 bits of each shift.
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeU8(value >>> shift);
        }
    }

    public void writeU64(long value) {
        for (int shift = 56; shift >= 0; shift -= 8) {
            writeU8((int) (value >>> shift));
        }
    }

    public void writeByteArray(byte[] bytes) {
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    public int current() {
        return position;
    }

    public byte[] toByteArray() {
        byte[] out = new byte[position];
        System.arraycopy(buffer, 0, out, 0, position);
        return out;
    }
}
