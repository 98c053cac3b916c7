/**
 * A byte-array cursor that reads and writes single bytes, booleans, big-endian 32-bit ints and
 * byte blocks, all advancing one shared position. wrap must be called before any read or write: it
 * sets the array and resets the position to zero. No bounds are checked beyond Java's own array
 * checks, so running past the end throws ArrayIndexOutOfBoundsException.
 */
public final class DataStream {

    private byte[] data;
    private int position;

    public final byte readByte() {
        return data[position++];
    }

    public final int getPosition() {
        return position;
    }

    public final void writeByte(int v) {
        data[position++] = (byte) v;
    }

    public final void writeBoolean(boolean v) {
        writeByte(v ? 1 : 0);
    }

    public final void wrap(byte[] buf, int offset, int length) {
        data = buf;
        position = 0;
    }

    public final boolean readBoolean() {
        return readByte() != 0;
    }

    public final int readInt() {
        // Bytes are combined most significant first, each masked to 0..255 so sign extension
        // cannot leak into higher bits; the bytes 0x01 0x02 0x03 0x04 give 0x01020304.
        return ((data[position++] & 255) << 24) |
                ((data[position++] & 255) << 16) |
                ((data[position++] & 255) << 8) |
                (data[position++] & 255);
    }

    public final void writeInt(int v) {
        data[position++] = (byte) (v >>> 24);
        data[position++] = (byte) (v >>> 16);
        data[position++] = (byte) (v >>> 8);
        data[position++] = (byte) v;
    }

    public final void readBytes(byte[] out, int srcPos, int length) {
        Platform.copyArray(data, position, out, 0, length);
        position += length;
    }

    public final void writeBytes(byte[] src, int dstPos, int length) {
        Platform.copyArray(src, 0, data, position, length);
        position += length;
    }
}
