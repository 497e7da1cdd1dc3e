/*
 * Encodes bitmaps as an animated GIF89a stream with one fixed 256-colour global palette. The
 * caller sets size, delay and repeat, then calls start with an output stream, writeFrame once for
 * each frame in display order, and finish once. setSize must come first, because processFrame and
 * writeFrame both use the stored width and height. processFrame is static and reads only the
 * encoder's size, so frames can be quantized on other threads. writeFrame owns the stream and the
 * firstFrame flag and writes frames one at a time. The screen descriptor, the palette and the
 * optional loop block go out just before the first frame.
 */
package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an animated GIF89a: every frame is quantized to one 256-colour palette (3 bits of red,
 * 3 of green, 2 of blue) and its indices are LZW-compressed. Frames may be prepared in parallel
 * with processFrame, then written in order with writeFrame.
 */
public class AnimatedGifEncoder {
    /**
     * LZW codes are at most 12 bits, so the table holds 4096 codes, clear and end codes included.
     */
    private static final int MAX_CODES = 4096;

    private int width;
    private int height;
    /**
     * Frame delay in hundredths of a second, as setDelay stores it.
     */
    private int delay;
    /**
     * Loop count for the looping extension; while it is below zero no such block is written.
     */
    private int repeat = -1;
    private OutputStream out;
    /**
     * True until the first frame of the current stream is written; start resets it so each stream
     * gets its own header blocks.
     */
    private boolean firstFrame = true;

    /**
     * A frame's palette indices, ready to be written.
     */
    public static class FrameData {
        /**
         * The caller's sequence number; writeFrame ignores it, so the caller must sort frames by
         * it before writing them.
         */
        public final int index;
        public final byte[] indexedPixels;

        public FrameData(int index, byte[] indexedPixels) {
            this.index = index;
            this.indexedPixels = indexedPixels;
        }
    }

    /**
     * @param ms the time each frame shows, in milliseconds
     */
    public void setDelay(int ms) {
        // Rounds to the nearest hundredth of a second: 125 ms gives 12.5 and becomes 13, while 4
        // ms becomes 0.
        delay = Math.round(ms / 10.0f);
    }

    /**
     * @param count how often the animation repeats: 0 for ever, -1 to play it once
     */
    public void setRepeat(int count) {
        repeat = count;
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    public boolean start(OutputStream os) {
        out = os;
        firstFrame = true;
        try {
            // Only the signature and version are written here; the screen descriptor waits for the
            // first frame, once the size is final.
            writeString("GIF89a");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Quantizes a frame, scaled to the encoder's size if it differs.
     */
    public static FrameData processFrame(AnimatedGifEncoder encoder, Bitmap frame, int index) {
        Bitmap source = frame;
        // A bitmap of the right size is used as it is; any other size is stretched to fill width
        // by height.
        if (frame.getWidth() != encoder.width || frame.getHeight() != encoder.height) {
            source = Bitmap.createScaledBitmap(frame, encoder.width, encoder.height, true);
        }
        // The row stride equals the width, so pixel (x, y) sits at y * width + x, and the index
        // array keeps the same layout.
        int[] pixels = new int[encoder.width * encoder.height];
        source.getPixels(pixels, 0, encoder.width, 0, 0, encoder.width, encoder.height);
        byte[] indexed = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            indexed[i] = (byte) paletteIndex(pixels[i]);
        }
        return new FrameData(index, indexed);
    }

    /**
     * The palette entry nearest to an ARGB colour.
     */
    public static int paletteIndex(int argb) {
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = argb & 0xff;
        // Keeps the top 3 bits of red in bits 5 to 7, the top 3 of green in bits 2 to 4 and the
        // top 2 of blue in bits 0 and 1; 0xFFFF8040 gives 224 + 16 + 1 = 241. Alpha is ignored.
        return ((r >> 5) << 5) | ((g >> 5) << 2) | (b >> 6);
    }

    /**
     * The colour of a palette entry, as RGB.
     */
    public static int paletteColor(int index) {
        int r = (index >> 5) & 7;
        int g = (index >> 2) & 7;
        int b = index & 3;
        // Spreads each field over 0 to 255: index 241 has red 7, green 4 and blue 1, and gives
        // 255, 145, 85.
        return ((r * 255 / 7) << 16) | ((g * 255 / 7) << 8) | (b * 255 / 3);
    }

    public boolean writeFrame(FrameData frame) {
        // A frame must hold exactly width times height indices, so a frame quantized before a
        // setSize change is refused; false also comes after finish, which clears the stream.
        if (out == null || frame == null || frame.indexedPixels.length != width * height) {
            return false;
        }
        try {
            if (firstFrame) {
                writeLogicalScreenDescriptor();
                writePalette();
                // Without setRepeat, repeat stays -1 and no looping block is written.
                if (repeat >= 0) {
                    writeNetscapeExtension();
                }
                firstFrame = false;
            }
            writeGraphicControlExtension();
            writeImageDescriptor();
            writeLzw(frame.indexedPixels);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean finish() {
        if (out == null) {
            return false;
        }
        try {
            // 0x3b is the GIF trailer. The stream is flushed but not closed here, so the caller
            // still owns it.
            out.write(0x3b);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Clearing the stream in every case makes later writeFrame and finish calls return
            // false until start is called again.
            out = null;
        }
    }

    private void writeLogicalScreenDescriptor() throws IOException {
        // Sizes go out little-endian, as GIF requires: 640 is written as 0x80, 0x02.
        writeShort(width);
        writeShort(height);
        out.write(0x80 | 0x70 | 7); // global table, 8 bits of colour resolution, 256 entries
        // Background colour index 0, then pixel aspect ratio 0, which means no aspect information.
        out.write(0);
        out.write(0);
    }

    private void writePalette() throws IOException {
        // 256 entries of three bytes each, matching the size field 7 in the descriptor, which
        // stands for 2 to the power 8 entries.
        for (int i = 0; i < 256; i++) {
            int rgb = paletteColor(i);
            out.write((rgb >> 16) & 0xff);
            out.write((rgb >> 8) & 0xff);
            out.write(rgb & 0xff);
        }
    }

    private void writeNetscapeExtension() throws IOException {
        // Application extension: introducer, label, an 11-byte identifier, then one 3-byte
        // sub-block holding sub-block id 1 and the loop count, ended by a zero block.
        out.write(0x21);
        out.write(0xff);
        out.write(11);
        writeString("NETSCAPE2.0");
        out.write(3);
        out.write(1);
        writeShort(repeat);
        out.write(0);
    }

    private void writeGraphicControlExtension() throws IOException {
        out.write(0x21);
        out.write(0xf9);
        // Block size 4; the packed byte 0 means no transparency and no disposal method, and the
        // transparent index after the delay goes unused.
        out.write(4);
        out.write(0);
        writeShort(delay);
        out.write(0);
        out.write(0);
    }

    private void writeImageDescriptor() throws IOException {
        // Each frame covers the whole screen from (0, 0); the packed byte 0 means no local palette
        // and no interlacing, so the global palette applies.
        out.write(0x2c);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(0);
    }

    /**
     * LZW with 8-bit symbols: codes grow from 9 to 12 bits, and the table starts again with a
     * clear code when it is full.
     */
    private void writeLzw(byte[] pixels) throws IOException {
        // A minimum code size of 8 gives clear code 256, end code 257 and first free code 258,
        // with codes starting at 9 bits.
        final int minCodeSize = 8;
        final int clear = 1 << minCodeSize;
        final int end = clear + 1;
        out.write(minCodeSize);
        BlockWriter writer = new BlockWriter(out);
        int codeSize = minCodeSize + 1;
        int next = end + 1;
        java.util.HashMap<Integer, Integer> table = new java.util.HashMap<>();
        // Starting with a clear code lets the decoder begin with a fresh table.
        writer.write(clear, codeSize);
        // prefix holds the code of the longest string matched so far. The table maps that code
        // shifted left 8 bits plus the next byte to the code of the longer string; the key fits an
        // int because codes stay below 4096.
        int prefix = pixels[0] & 0xff;
        for (int i = 1; i < pixels.length; i++) {
            int symbol = pixels[i] & 0xff;
            int key = (prefix << 8) | symbol;
            Integer code = table.get(key);
            // A known string plus this symbol: keep extending the match instead of emitting.
            if (code != null) {
                prefix = code;
                continue;
            }
            // Emits the match, then adds the new string, widening codes when next reaches the
            // current limit (512, 1024, 2048). Once 4096 codes exist, a clear code goes out
            // instead and the table restarts at 9 bits. For the bytes 5, 5, 5 the codes are 256,
            // 5, 258, 257.
            writer.write(prefix, codeSize);
            if (next < MAX_CODES) {
                if (next == (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
                table.put(key, next++);
            } else {
                writer.write(clear, codeSize);
                table.clear();
                codeSize = minCodeSize + 1;
                next = end + 1;
            }
            prefix = symbol;
        }
        // The last match goes out before the end code, and the end code is widened too if next has
        // reached the current limit.
        writer.write(prefix, codeSize);
        if (next == (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        writer.write(end, codeSize);
        // Writes out the partial byte and the last block; the 0 after it ends the frame's data
        // sub-blocks.
        writer.flush();
        out.write(0);
    }

    /**
     * Packs codes least significant bit first into sub-blocks of at most 255 bytes.
     */
    private static final class BlockWriter {
        private final OutputStream out;
        /**
         * Bytes wait here until 255 are ready, the most a GIF sub-block can hold after its length
         * byte.
         */
        private final byte[] block = new byte[255];
        private int count;
        /**
         * bits holds at most 7 leftover bits plus one code of up to 12 bits, so it stays within an
         * int.
         */
        private int bits;
        private int bitCount;

        BlockWriter(OutputStream out) {
            this.out = out;
        }

        void write(int code, int size) throws IOException {
            // Each code is placed above the bits still waiting, so earlier codes leave first: 256
            // and then 5, both at 9 bits, give the bytes 0x00 and 0x0B, with 2 zero bits left
            // over.
            bits |= code << bitCount;
            bitCount += size;
            while (bitCount >= 8) {
                put(bits & 0xff);
                bits >>>= 8;
                bitCount -= 8;
            }
        }

        private void put(int value) throws IOException {
            block[count++] = (byte) value;
            if (count == block.length) {
                drain();
            }
        }

        void flush() throws IOException {
            // Pads the last partial byte with zero bits so no code is lost.
            if (bitCount > 0) {
                put(bits & 0xff);
                bits = 0;
                bitCount = 0;
            }
            drain();
        }

        private void drain() throws IOException {
            if (count > 0) {
                // Each sub-block is a length byte followed by that many bytes; an empty buffer
                // writes nothing, so no zero-length block comes before the terminator.
                out.write(count);
                out.write(block, 0, count);
                count = 0;
            }
        }
    }

    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Each char is cast to one byte, so only ASCII text comes through intact.
            out.write((byte) s.charAt(i));
        }
    }
}
