package com.torverel.libbase.utils;

/**
 * Byte helpers for Modbus frames: big-endian (high byte first) numbers, hex text and joining.
 */
public class ByteUtils {

    /**
     * The low n bytes of value, high byte first.
     */
    public static byte[] longToBytes(long value, int n) {
        byte[] bytes = new byte[n];
        for (int i = n - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    /**
     * Unsigned, high byte first.
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Unsigned, high byte first; four bytes of 0xFF give -1 as an int.
     */
    public static int bytesToInt(byte[] bytes) {
        return (int) bytesToLong(bytes);
    }

    /**
     * Signed by the top bit of the first byte, whatever the length.
     */
    public static int bytesToIntWithSign(byte[] bytes) {
        if (bytes.length == 0) {
            return 0;
        }
        int shift = 64 - 8 * Math.min(bytes.length, 8);
        return (int) ((bytesToLong(bytes) << shift) >> shift);
    }

    public static int twoBytesToInt(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static short twoBytesToShort(byte high, byte low) {
        return (short) twoBytesToInt(high, low);
    }

    public static int fourBytesToInt(byte b0, byte b1, byte b2, byte b3) {
        return (twoBytesToInt(b0, b1) << 16) | twoBytesToInt(b2, b3);
    }

    /**
     * Upper-case hex without separators, e.g. "01034E24".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Upper-case hex with a space between bytes, for logs.
     */
    public static String bytesToSpacedHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Hex text in either case, two digits a byte; white space is skipped.
     */
    public static byte[] hexStringToBytes(String hex) {
        String digits = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] concat(byte[] first, byte[] second) {
        return concatAll(first, second);
    }

    public static byte[] concatAll(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }
}
