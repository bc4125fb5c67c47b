// Stand-in for the maker's base library (not available): turns a stretch of a video into an animated GIF.
package com.jpbrothers.base.util.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.jpbrothers.base.util.log.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * encode takes one frame every stepMs from startMs to endMs, shrinks each by the sample size
 * given to the constructor, maps it to a fixed 256-colour palette (3 bits red, 3 green, 2 blue)
 * and writes a looping GIF89a with a frame delay of stepMs. The listener hears
 * onProgress(frameIndex, fps) after each frame and onProgress(FINISHED, fps) once the file is
 * complete. encode returns false when no frame could be read or the file could not be written.
 */
public class GifEncoder {

    public static final int FINISHED = 9999;

    public interface ProgressListener {
        void onProgress(int index, int fps);
    }

    private final int sampleSize;
    private ProgressListener progressListener;

    public GifEncoder(int sampleSize) {
        this.sampleSize = Math.max(1, sampleSize);
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public boolean encode(Context context, Uri video, long startMs, long endMs, long stepMs, String outPath, String outDir) {
        if (stepMs <= 0 || endMs < startMs) {
            return false;
        }
        if (outDir != null) {
            File dir = new File(outDir);
            if (!dir.exists() && !dir.mkdirs()) {
                Logger.e("GifEncoder cannot create " + outDir);
            }
        }
        int fps = (int) Math.max(1, 1000 / stepMs);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        OutputStream out = null;
        int frames = 0;
        try {
            retriever.setDataSource(context, video);
            int width = 0;
            int height = 0;
            for (long t = startMs; t <= endMs; t += stepMs) {
                Bitmap frame = retriever.getFrameAtTime(t * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) {
                    continue;
                }
                if (out == null) {
                    width = Math.max(1, frame.getWidth() / sampleSize);
                    height = Math.max(1, frame.getHeight() / sampleSize);
                    out = new BufferedOutputStream(new FileOutputStream(outPath));
                    writeHeader(out, width, height);
                }
                Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
                writeFrame(out, scaled, (int) Math.max(1, stepMs / 10));
                if (scaled != frame) {
                    scaled.recycle();
                }
                frame.recycle();
                if (progressListener != null) {
                    progressListener.onProgress(frames, fps);
                }
                frames++;
            }
            if (out == null) {
                return false;
            }
            out.write(0x3B);
            out.close();
            out = null;
            if (progressListener != null) {
                progressListener.onProgress(FINISHED, fps);
            }
            return true;
        } catch (Exception e) {
            Logger.e("GifEncoder failed : " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static void writeHeader(OutputStream out, int width, int height) throws IOException {
        out.write("GIF89a".getBytes("US-ASCII"));
        writeShort(out, width);
        writeShort(out, height);
        out.write(0x00); // no global colour table
        out.write(0);    // background colour index
        out.write(0);    // pixel aspect ratio
        // NETSCAPE2.0 extension: loop forever
        out.write(0x21);
        out.write(0xFF);
        out.write(11);
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(3);
        out.write(1);
        writeShort(out, 0);
        out.write(0);
    }

    private static void writeFrame(OutputStream out, Bitmap frame, int delayCs) throws IOException {
        int width = frame.getWidth();
        int height = frame.getHeight();
        // Graphic control extension: delay, no transparency
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        out.write(0x04); // disposal: leave in place
        writeShort(out, delayCs);
        out.write(0);
        out.write(0);
        // Image descriptor with a local 256-colour table
        out.write(0x2C);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, width);
        writeShort(out, height);
        out.write(0x87);
        for (int i = 0; i < 256; i++) {
            out.write(((i >> 5) & 7) * 255 / 7);
            out.write(((i >> 2) & 7) * 255 / 7);
            out.write((i & 3) * 255 / 3);
        }
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xFF;
            int g = (p >> 8) & 0xFF;
            int b = p & 0xFF;
            indices[i] = (byte) (((r >> 5) << 5) | ((g >> 5) << 2) | (b >> 6));
        }
        new LzwWriter(out).write(indices);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    /** GIF LZW with 8-bit colour indices, codes packed low bit first into 255-byte blocks. */
    private static final class LzwWriter {
        private static final int CLEAR = 256;
        private static final int END = 257;
        private static final int MAX_CODE = 4096;

        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int blockSize = 0;
        private int bitBuffer = 0;
        private int bitCount = 0;
        private int codeSize = 9;
        private int nextCode = END + 1;
        private boolean clearPending = false;

        LzwWriter(OutputStream out) {
            this.out = out;
        }

        void write(byte[] indices) throws IOException {
            out.write(8);
            HashMap<Integer, Integer> table = new HashMap<>();
            output(CLEAR);
            if (indices.length > 0) {
                int prefix = indices[0] & 0xFF;
                for (int i = 1; i < indices.length; i++) {
                    int k = indices[i] & 0xFF;
                    int key = (prefix << 8) | k;
                    Integer code = table.get(key);
                    if (code != null) {
                        prefix = code;
                        continue;
                    }
                    output(prefix);
                    prefix = k;
                    if (nextCode < MAX_CODE) {
                        table.put(key, nextCode++);
                    } else {
                        table.clear();
                        nextCode = END + 1;
                        clearPending = true;
                        output(CLEAR);
                    }
                }
                output(prefix);
            }
            output(END);
            if (bitCount > 0) {
                addByte(bitBuffer & 0xFF);
                bitBuffer = 0;
                bitCount = 0;
            }
            flushBlock();
            out.write(0);
        }

        private void output(int code) throws IOException {
            bitBuffer |= code << bitCount;
            bitCount += codeSize;
            while (bitCount >= 8) {
                addByte(bitBuffer & 0xFF);
                bitBuffer >>>= 8;
                bitCount -= 8;
            }
            if (clearPending) {
                codeSize = 9;
                clearPending = false;
            } else if (nextCode > (1 << codeSize) - 1 && codeSize < 12) {
                codeSize++;
            }
        }

        private void addByte(int b) throws IOException {
            block[blockSize++] = (byte) b;
            if (blockSize == 255) {
                flushBlock();
            }
        }

        private void flushBlock() throws IOException {
            if (blockSize > 0) {
                out.write(blockSize);
                out.write(block, 0, blockSize);
                blockSize = 0;
            }
        }
    }
}
