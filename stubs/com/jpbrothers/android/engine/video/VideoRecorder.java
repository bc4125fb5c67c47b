// Stand-in for the maker's camera/GL engine (not available): records camera frames into a video file (no sound).
package com.jpbrothers.android.engine.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Takes a frame from its source FPS times a second on the main thread while recording and not
 * paused, draws the overlay over it and appends it as a JPEG to a Motion-JPEG AVI file.
 */
public class VideoRecorder {

    private static final String TAG = "VideoRecorder";
    public static final int FPS = 10;

    /** Gives the current camera frame (upright), or null when there is none. */
    public interface FrameSource {
        Bitmap nextFrame();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final FrameSource source;
    private final File file;
    private final Bitmap overlay;
    private final float aspect;
    private MjpegAviWriter writer;
    private int writerWidth;
    private int writerHeight;
    private boolean paused;
    private boolean running;
    private long startTime;
    private long recordedMs;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            if (!paused) {
                writeFrame();
            }
            handler.postDelayed(this, 1000 / FPS);
        }
    };

    /**
     * overlay (may be null) is stretched over each frame; aspect (width / height, 0 for the
     * frame's own) is the shape each frame is cut to, around its centre.
     */
    public VideoRecorder(File file, FrameSource source, Bitmap overlay, float aspect) {
        this.file = file;
        this.source = source;
        this.overlay = overlay;
        this.aspect = aspect;
    }

    public File getFile() {
        return file;
    }

    public void start() {
        running = true;
        paused = false;
        startTime = SystemClock.elapsedRealtime();
        recordedMs = 0;
        tick.run();
    }

    public void pause() {
        if (running && !paused) {
            paused = true;
            recordedMs += SystemClock.elapsedRealtime() - startTime;
        }
    }

    public void resume() {
        if (running && paused) {
            paused = false;
            startTime = SystemClock.elapsedRealtime();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /** The recorded time without pauses, in ms. */
    public long getDuration() {
        return recordedMs + (running && !paused ? SystemClock.elapsedRealtime() - startTime : 0);
    }

    /**
     * Ends the recording and closes the file; returns it, or null when no frame was written or
     * the file could not be written.
     */
    public File stop() {
        long duration = getDuration();
        running = false;
        handler.removeCallbacks(tick);
        recordedMs = duration;
        if (writer == null) {
            // no frame came yet: the one in view now is the whole video
            writeFrame();
        }
        if (writer == null) {
            return null;
        }
        try {
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "closing " + file + " failed: " + e);
            file.delete();
            return null;
        } finally {
            writer = null;
        }
        return file;
    }

    /** Ends the recording and deletes what was written. */
    public void cancel() {
        running = false;
        handler.removeCallbacks(tick);
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                Log.e(TAG, "closing " + file + " failed: " + e);
            }
            writer = null;
        }
        file.delete();
    }

    private void writeFrame() {
        Bitmap frame = source.nextFrame();
        if (frame == null) {
            return;
        }
        Rect src = cut(frame.getWidth(), frame.getHeight());
        int width = writer != null ? writerWidth : src.width() & ~1;
        int height = writer != null ? writerHeight : src.height() & ~1;
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(frame, src, new Rect(0, 0, width, height), paint);
        if (overlay != null && !overlay.isRecycled()) {
            canvas.drawBitmap(overlay, null, new Rect(0, 0, width, height), paint);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        out.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        out.recycle();
        frame.recycle();
        try {
            if (writer == null) {
                writer = new MjpegAviWriter(file, width, height, FPS);
                writerWidth = width;
                writerHeight = height;
            }
            writer.addFrame(jpeg.toByteArray());
        } catch (IOException e) {
            Log.e(TAG, "writing " + file + " failed: " + e);
        }
    }

    private Rect cut(int width, int height) {
        if (aspect <= 0) {
            return new Rect(0, 0, width, height);
        }
        if (width > height * aspect) {
            int w = Math.round(height * aspect);
            return new Rect((width - w) / 2, 0, (width - w) / 2 + w, height);
        }
        int h = Math.round(width / aspect);
        return new Rect(0, (height - h) / 2, width, (height - h) / 2 + h);
    }
}
