/*
 * Builds one outgoing message in memory. The write methods append big-endian values to a body
 * array that grows as needed, and toBytes puts a six-byte header in front: the code, the body
 * length and the awaited reply code, two bytes each. toBytes copies only the bytes written so far,
 * so every write must come before it; the reply code may change at any point up to then.
 */
package garmelix.net.protocol;

/**
 * An outgoing message: code, body length and awaited reply code, then the body (big-endian).
 */
public final class OrderRequest {

    /**
     * Header bytes: two for the code, two for the body length, two for the reply code.
     */
    public static short headerSize = 6;

    private final short code;
    // the reply code the sender waits for, 0 = none
    public short replyCode;
    private byte[] body;
    private int length;

    public OrderRequest(short code) {
        this(code, (short) 0, (short) 0);
    }

    public OrderRequest(short code, short capacityHint, short replyCode) {
        this.code = code;
        this.replyCode = replyCode;
        // The extra 16 bytes leave room even when the hint is 0, which is what the one-argument
        // constructor passes.
        this.body = new byte[capacityHint + 16];
    }

    /** Sets the awaited reply code. */
    public final void setReplyCode(short replyCode) {
        this.replyCode = replyCode;
    }

    private void put(int value, int size) {
        if (length + size > body.length) {
            // Doubling and adding size always leaves room for this write. For example, a full
            // 16-byte body that gets an int grows to 36 bytes.
            byte[] grown = new byte[body.length * 2 + size];
            System.arraycopy(body, 0, grown, 0, length);
            body = grown;
        }
        // Puts the most significant byte first: writeShort(0x1234) appends 0x12, then 0x34. The
        // byte cast keeps only the low eight bits of each shift.
        for (int i = size - 1; i >= 0; i--) {
            body[length++] = (byte) (value >> (i * 8));
        }
    }

    public final void writeByte(byte value) {
        put(value, 1);
    }

    public final void writeShort(short value) {
        put(value, 2);
    }

    public final void writeInt(int value) {
        put(value, 4);
    }

    /** Writes a string as DataOutputStream.writeUTF does; null as "". */
    public final void writeString(String value) {
        if (value == null) {
            value = "";
        }
        int n = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Characters 1 to 0x7F take one byte, characters 0 to 0x7FF take two, and the rest
            // take three. "é" (0xE9) counts 2 and is written as 0xC3 0xA9, and char 0 is written
            // as 0xC0 0x80.
            n += (c >= 1 && c < 0x80) ? 1 : (c < 0x800 ? 2 : 3);
        }
        put(n, 2);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= 1 && c < 0x80) {
                put(c, 1);
            } else if (c < 0x800) {
                put(0xc0 | (c >> 6), 1);
                put(0x80 | (c & 0x3f), 1);
            } else {
                put(0xe0 | (c >> 12), 1);
                put(0x80 | ((c >> 6) & 0x3f), 1);
                put(0x80 | (c & 0x3f), 1);
            }
        }
    }

    /** The whole message: exactly headerSize + body length bytes. */
    public final byte[] toBytes() {
        byte[] out = new byte[headerSize + length];
        out[0] = (byte) (code >> 8);
        out[1] = (byte) code;
        // The length field is two bytes, taken from the number of body bytes actually written.
        out[2] = (byte) (length >> 8);
        out[3] = (byte) length;
        out[4] = (byte) (replyCode >> 8);
        out[5] = (byte) replyCode;
        System.arraycopy(body, 0, out, headerSize, length);
        return out;
    }
}
