package bytes;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteUtils {

    private static final String hexDigits = "0123456789ABCDEF";

    /**
     * Reads buf[0] as the high byte, so {0x12, 0x34, 0x56, 0x78} gives 0x12345678, the inverse of
     * intToBytesBigEndian. Any length other than 4 yields 0, the same as four zero bytes.
     */
    public static int bytesToIntLittleEndian(byte[] buf) {
        if (4 != buf.length) return 0;
        int integer = 0;
        for (int i = 0; i < 3; ++i) {
            // Adding 256 maps a signed byte to 0..255, so (byte) 0xFF adds 255 rather than -1.
            integer += buf[i] < 0 ? buf[i] + 256 : buf[i];
            integer = integer << 8;
        }
        integer += buf[3] < 0 ? buf[3] + 256 : buf[3];
        return integer;
    }

    /**
     * 将字节数组转换成易读的字符串表示。 例如<0xde, 0xad, 0xbe, 0xef> 会被转换成 "0xDE 0xAD 0xBE
     * 0xEF"
     */
    public static String toHexString(byte[] buf) {
        return toHexStringRange(buf, 0, buf.length);
    }

    public static String toHexStringRange(byte[] buf, int start, int length) {
        final StringBuilder result = new StringBuilder(2 + 2 * length);
        for (int i = 0; i < length; ++i) {
            if (i > 0) {
                result.append(" ");
            }
            result.append("0x");
            // The mask drops sign extension: (byte) 0xDE is -34, -34 >> 4 is -3, and -3 & 0x0f is
            // 0xD.
            result.append(hexDigits.charAt((buf[start + i] >> 4) & 0x0f));
            result.append(hexDigits.charAt(buf[start + i] & 0x0f));
        }

        return result.toString();
    }

    public static String toHexStringBuffer(ByteBuffer buf) {
        int remaining = buf.remaining();
        final StringBuilder result = new StringBuilder(2 * remaining);
        for (int i = 0; i < remaining; ++i) {
            if (i > 0) {
                result.append(" ");
            }
            // Relative get advances the position, so no bytes remain in the buffer afterwards.
            byte current = buf.get();
            result.append("0x");
            result.append(hexDigits.charAt((current >> 4) & 0x0f));
            result.append(hexDigits.charAt(current & 0x0f));
        }
        return result.toString();
    }

    /**
     * 将字节数组转换成易读的字符串表示。 例如<0xde, 0xad, 0xbe, 0xef> 会被转换成 "0xDE 0xAD 0xBE
     * 0xEF"
     */
    public static String toHexStringBufferRange(ByteBuffer buf, int start, int length) {
        // Absolute reads from index start leave the position untouched. The closing rewind then
        // sets the position to 0, whatever it was before.
        final StringBuilder result = new StringBuilder(4 * length);
        for (int i = start, n = start + length; i < n; ++i) {
            if (i > start) {
                result.append(" ");
            }
            byte current = buf.get(i);
            result.append("0x");
            result.append(hexDigits.charAt((current >> 4) & 0x0f));
            result.append(hexDigits.charAt(current & 0x0f));
        }
        ((Buffer) buf).rewind();
        return result.toString();
    }

    /**
     * Reads buf[3] as the high byte, so {0x12, 0x34, 0x56, 0x78} gives 0x78563412, the inverse of
     * intToBytesLittleEndian.
     */
    public static int bytesToIntBigEndian(byte[] buf) {
        if (4 != buf.length) return 0;
        int integer = 0;
        for (int i = 0; i < 3; ++i) {
            integer += buf[3 - i] < 0 ? buf[3 - i] + 256 : buf[3 - i];
            integer = integer << 8;
        }
        integer += buf[0] < 0 ? buf[0] + 256 : buf[0];
        return integer;
    }

    public static byte[] intToBytesBigEndian(int value) {
        byte buf[] = new byte[4];
        buf[3] = (byte) (value & 0xff);
        buf[2] = (byte) ((value >> 8) & 0xff);
        buf[1] = (byte) ((value >> 16) & 0xff);
        buf[0] = (byte) ((value >> 24) & 0xff);
        return buf;
    }

    public static byte[] intToBytesLittleEndian(int value) {
        byte buf[] = new byte[4];
        buf[0] = (byte) (value & 0xff);
        buf[1] = (byte) ((value >> 8) & 0xff);
        buf[2] = (byte) ((value >> 16) & 0xff);
        buf[3] = (byte) ((value >> 24) & 0xff);
        return buf;
    }
}
