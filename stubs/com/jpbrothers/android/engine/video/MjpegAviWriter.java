// Stand-in for the maker's camera/GL engine (not available): writes recorded frames as a Motion-JPEG AVI file.
package com.jpbrothers.android.engine.video;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * One video stream of JPEG frames in an AVI (RIFF) container, with an idx1 index. The header is
 * written with room for the counts and filled in by close().
 */
public class MjpegAviWriter {

    private static final int HEADER_SIZE = 224;
    private static final int MOVI_FOURCC_OFFSET = 220;

    private final RandomAccessFile file;
    private final int width;
    private final int height;
    private final int fps;
    private final ByteArrayOutputStream index = new ByteArrayOutputStream();
    private int frames;
    private int maxFrameSize;

    public MjpegAviWriter(File out, int width, int height, int fps) throws IOException {
        this.file = new RandomAccessFile(out, "rw");
        this.file.setLength(0);
        this.width = width;
        this.height = height;
        this.fps = fps;
        writeHeader(0);
    }

    public int getFrameCount() {
        return frames;
    }

    /**
     * Appends one JPEG frame (of the size given at creation).
     */
    public void addFrame(byte[] jpeg) throws IOException {
        long position = file.length();
        file.seek(position);
        file.write(fourcc("00dc"));
        file.write(int32(jpeg.length));
        file.write(jpeg);
        if (jpeg.length % 2 != 0) {
            file.write(0);
        }
        index.write(fourcc("00dc"));
        index.write(int32(0x10));
        index.write(int32((int) (position - MOVI_FOURCC_OFFSET)));
        index.write(int32(jpeg.length));
        frames++;
        maxFrameSize = Math.max(maxFrameSize, jpeg.length);
    }

    /**
     * Writes the index, fills in the sizes and counts, and closes the file.
     */
    public void close() throws IOException {
        try {
            long moviEnd = file.length();
            file.seek(moviEnd);
            file.write(fourcc("idx1"));
            file.write(int32(index.size()));
            file.write(index.toByteArray());
            writeHeader((int) (moviEnd - MOVI_FOURCC_OFFSET));
            file.seek(4);
            file.write(int32((int) (file.length() - 8)));
        } finally {
            file.close();
        }
    }

    private void writeHeader(int moviSize) throws IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream(HEADER_SIZE);
        h.write(fourcc("RIFF"));
        h.write(int32(0));
        h.write(fourcc("AVI "));
        h.write(fourcc("LIST"));
        h.write(int32(192));
        h.write(fourcc("hdrl"));
        // main header
        h.write(fourcc("avih"));
        h.write(int32(56));
        h.write(int32(1000000 / fps));
        h.write(int32(maxFrameSize * fps));
        h.write(int32(0));
        h.write(int32(0x10));
        h.write(int32(frames));
        h.write(int32(0));
        h.write(int32(1));
        h.write(int32(maxFrameSize));
        h.write(int32(width));
        h.write(int32(height));
        h.write(new byte[16]);
        h.write(fourcc("LIST"));
        h.write(int32(116));
        h.write(fourcc("strl"));
        // stream header
        h.write(fourcc("strh"));
        h.write(int32(56));
        h.write(fourcc("vids"));
        h.write(fourcc("MJPG"));
        h.write(new byte[12]);
        h.write(int32(1));
        h.write(int32(fps));
        h.write(int32(0));
        h.write(int32(frames));
        h.write(int32(maxFrameSize));
        h.write(int32(-1));
        h.write(int32(0));
        h.write(int16(0));
        h.write(int16(0));
        h.write(int16(width));
        h.write(int16(height));
        // stream format (BITMAPINFOHEADER)
        h.write(fourcc("strf"));
        h.write(int32(40));
        h.write(int32(40));
        h.write(int32(width));
        h.write(int32(height));
        h.write(int16(1));
        h.write(int16(24));
        h.write(fourcc("MJPG"));
        h.write(int32(width * height * 3));
        h.write(new byte[16]);
        h.write(fourcc("LIST"));
        h.write(int32(moviSize == 0 ? 4 : moviSize));
        h.write(fourcc("movi"));
        file.seek(0);
        file.write(h.toByteArray());
    }

    private static byte[] fourcc(String code) {
        return code.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] int16(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }
}
