/*
 * Holds the bytes in a plain array that grows as writes need, with one read index and one write
 * index.
 */
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for Minecraft's packet buffer over plain bytes, with Minecraft's VarInt and string encoding
 * (a VarInt length, then UTF-8). Reading past the written bytes fails as netty's buffers do.
 */
public final class class_9129 {
    private byte[] bytes;
    private int readerIndex;
    private int writerIndex;

    public class_9129() {
        this(new byte[64]);
        writerIndex = 0;
    }

    public class_9129(byte[] bytes) {
        this.bytes = bytes;
        this.writerIndex = bytes.length;
    }

    public int readerIndex() {
        return readerIndex;
    }

    public class_9129 method_52988(int index) {
        if (index < 0 || index > writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex: " + index);
        }
        readerIndex = index;
        return this;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /**
     * Checks the index against the write index, so a byte past it throws here, while netty's
     * getByte checks only against the buffer's capacity.
     */
    public byte getByte(int index) {
        if (index < 0 || index >= writerIndex) {
            throw new IndexOutOfBoundsException("index: " + index);
        }
        return bytes[index];
    }

    public byte readByte() {
        byte value = getByte(readerIndex);
        readerIndex++;
        return value;
    }

    public short readUnsignedByte() {
        return (short) (readByte() & 0xFF);
    }

    public class_9129 method_52979(byte[] target) {
        if (target.length > readableBytes()) {
            throw new IndexOutOfBoundsException("readBytes: " + target.length + " > " + readableBytes());
        }
        System.arraycopy(bytes, readerIndex, target, 0, target.length);
        readerIndex += target.length;
        return this;
    }

    public class_9129 method_52997(int value) {
        ensureWritable(1);
        bytes[writerIndex++] = (byte) value;
        return this;
    }

    public class_9129 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            method_52997((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return method_52997(value);
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte current = readByte();
            value |= (current & 0x7F) << shift;
            if ((current & 0x80) == 0) {
                return value;
            }
        }
    }

    public class_9129 method_10814(String text) {
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        method_10804(utf8.length);
        ensureWritable(utf8.length);
        System.arraycopy(utf8, 0, bytes, writerIndex, utf8.length);
        writerIndex += utf8.length;
        return this;
    }

    /** Reads a VarInt-prefixed UTF-8 string; fails when the prefix does not fit the limit or the bytes left. */
    public String method_10800(int maxLength) {
        int length = method_10816();
        // These failures throw IllegalStateException here, while Minecraft's string decoding
        // throws netty's DecoderException.
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        if (length > readableBytes()) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + readableBytes());
        }
        byte[] utf8 = new byte[length];
        method_52979(utf8);
        String text = new String(utf8, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(bytes, writerIndex);
    }

    private void ensureWritable(int count) {
        if (writerIndex + count > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writerIndex + count));
        }
    }
}
