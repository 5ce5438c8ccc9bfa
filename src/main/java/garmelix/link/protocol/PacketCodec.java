package garmelix.link.protocol;

import garmelix.net.Logger;
import garmelix.net.protocol.OrderRequest;

/**
 * Joins the received pieces into one message and reads its header and body (big-endian).
 */
public final class PacketCodec {

    private static byte[] message = new byte[1024];
    private static int length;
    private static int cursor;

    /** Appends a piece's payload; piece index 0 starts a new message. */
    public static void decode(byte[] piece) {
        // Bytes 4-5 hold the payload length; the top bit of byte 4 is masked off, so 0x81 0x02
        // reads as 258 and a length is at most 32767.
        int len = ((piece[4] & 0x7f) << 8) | (piece[5] & 0xff);
        // Piece index 0 starts a new message and drops whatever was joined before.
        if (piece[3] == 0) {
            length = 0;
        }
        if (length + len > message.length) {
            // The buffer grows with 1024 bytes to spare, so the next few pieces fit without
            // another copy.
            byte[] grown = new byte[length + len + 1024];
            System.arraycopy(message, 0, grown, 0, length);
            message = grown;
        }
        // The payload starts after the piece header of Logger.headerSize bytes.
        System.arraycopy(piece, Logger.headerSize, message, length, len);
        length += len;
        // Every piece moves the cursor back to the body start, so a handler reads from the
        // beginning of the joined body.
        reset();
    }

    private static short shortAt(int i) {
        return (short) (((message[i] & 0xff) << 8) | (message[i + 1] & 0xff));
    }

    public static short messageCode() {
        return shortAt(0);
    }

    /** The code to await next (bytes 4-5), 0 = none. */
    public static short awaitedCode() {
        return shortAt(4);
    }

    /** Sets the cursor to the body start. */
    public static void reset() {
        cursor = OrderRequest.headerSize;
    }

    public static byte readByte() {
        return message[cursor++];
    }

    public static short readShort() {
        cursor += 2;
        return shortAt(cursor - 2);
    }

    public static int readInt() {
        // The low half is masked so its sign bit stays out of the high half: 0x0001 and 0xFFFF
        // give 131071.
        return (readShort() << 16) | (readShort() & 0xffff);
    }

    /** Reads a string written by writeUTF. */
    public static String readUTF() {
        // The prefix counts bytes, not characters.
        int end = (readShort() & 0xffff) + cursor;
        StringBuffer sb = new StringBuffer();
        while (cursor < end) {
            int c = message[cursor++] & 0xff;
            // Lead bytes from 0xE0 take two more bytes and from 0xC0 one more; 0xC3 0xA9 gives
            // 0xE9.
            if (c >= 0xe0) {
                c = ((c & 0x0f) << 12) | ((message[cursor++] & 0x3f) << 6) | (message[cursor++] & 0x3f);
            } else if (c >= 0xc0) {
                c = ((c & 0x1f) << 6) | (message[cursor++] & 0x3f);
            }
            sb.append((char) c);
        }
        return sb.toString();
    }
}
