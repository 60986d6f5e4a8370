/*
 * Feeds H.264 packets from a VideoSink into an asynchronous MediaCodec decoder that renders onto
 * the current Surface. The decoder is created in videoPacket only once there is a surface, a known
 * size, a stored codec-config packet and a keyframe. It is torn down on a surface change, a new
 * format or the end of the stream, and at the next packet after a decoder error. Until a keyframe
 * arrives, other packets are dropped and the listener is asked for one, normally at most once per
 * second. The codec's callback thread fills a queue of free input-buffer indexes that packets are
 * copied into; it also counts rendered frames and reports the first one.
 */
package app.teldetia.car.ui;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import app.teldetia.car.core.Log;
import app.teldetia.car.core.VideoSink;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hardware H.264 decoding straight into the Surface of the corresponding view.
 * Packets go to the codec input; onOutputBufferAvailable renders the frame
 * to the surface. Without a surface the packets are dropped.
 */
public final class VideoOut implements VideoSink {
    public interface Listener {
        void videoSize(VideoOut out, int width, int height);

        void firstFrame(VideoOut out);

        void needKeyFrame(VideoOut out);
    }

    private final String name;
    private final Listener listener;

    /**
     * Indexes are offered on the decoder's handler thread and polled on the packet thread. They
     * are cleared on start and release because an index is only valid for the codec that issued
     * it.
     */
    private final LinkedBlockingQueue<Integer> freeInputs = new LinkedBlockingQueue<>();
    /**
     * Reset on each decoder start, so firstFrame fires once per decoder instance.
     */
    private final AtomicBoolean shownFirst = new AtomicBoolean();

    private Surface surface;
    /**
     * Volatile because the codec callbacks and queue read it outside the lock; releaseCodec nulls
     * it first so a released decoder's late callbacks can be recognized.
     */
    private volatile MediaCodec codec;
    private volatile long rendered;
    /**
     * A copy of the last codec-config packet. It survives decoder restarts so it can be replayed,
     * and only videoFormat discards it.
     */
    private byte[] config;
    private int width, height;
    private HandlerThread thread;
    private Handler handler;
    /**
     * True while decoding must wait for a keyframe; set after every release and after a packet
     * fails to queue.
     */
    private boolean waitKey = true;
    /**
     * Wall-clock milliseconds of the last keyframe request, used for the one-second throttle.
     */
    private long lastKeyRequest;
    private volatile boolean broken;
    private volatile boolean bt709;

    public VideoOut(String name, Listener listener) {
        this.name = name;
        this.listener = listener;
    }

    /** BT.709 limited range (TV standard). Applies when the decoder starts. */
    public void setColorBt709Limited(boolean enabled) {
        this.bt709 = enabled;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Is something decoded on the screen right now. */
    public boolean showing() {
        return codec != null && shownFirst.get();
    }

    /** The amount of frames already decoded on the screen from the beginning. */
    public long rendered() {
        return rendered;
    }

    public synchronized boolean hasSurface() {
        return surface != null;
    }

    public synchronized void setSurface(Surface newSurface) {
        // A different surface means the current decoder was configured for the old one, so it is
        // released. The keyframe request is forced past the throttle to restart quickly.
        if (newSurface == surface) return;
        releaseCodec();
        surface = newSurface;
        waitKey = true;
        if (surface != null && width > 0) askKeyFrame(true);
    }

    @Override
    public synchronized void videoFormat(int w, int h) {
        width = w;
        height = h;
        releaseCodec();
        waitKey = true;
        config = null;
        listener.videoSize(this, w, h);
    }

    @Override
    public void videoPacket(byte[] data, int off, int len, long ptsUs,
                            boolean isKey, boolean isConfig) {
        synchronized (this) {
            // Copied so it outlives this call and can be replayed when a decoder starts later,
            // even if the packet itself is not decoded now.
            if (isConfig) {
                config = new byte[len];
                System.arraycopy(data, off, config, 0, len);
            }
            // Without a surface or a known size nothing is decoded, but a config packet has
            // already been kept above.
            if (surface == null || width <= 0) return;
            // onError only sets broken on the codec thread; the release happens here under the
            // lock, and the stream then restarts from a keyframe.
            if (broken) {
                releaseCodec();
                waitKey = true;
                broken = false;
            }
            // With no decoder: a config packet is just stored; a non-key packet, or a key packet
            // with no stored config, triggers a keyframe request; a keyframe with config starts
            // the decoder, feeds the config first, then falls through to queue the keyframe
            // itself.
            if (codec == null) {
                if (isConfig) return;   // stored; the decoder starts with the next keyframe
                if (!isKey || config == null) {
                    askKeyFrame(false);
                    return;
                }
                if (!startCodec()) return;
                if (!queue(config, 0, config.length, ptsUs,
                        MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
                    releaseCodec();
                    return;
                }
                waitKey = false;
            } else if (isConfig) {
                // a new config within the running stream
                queue(data, off, len, ptsUs, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                return;
            }
            // Reached with waitKey true only for a running decoder after a failed queue; delta
            // frames are useless until the next keyframe.
            if (waitKey && !isKey) {
                askKeyFrame(false);
                return;
            }
            waitKey = false;
            if (!queue(data, off, len, ptsUs,
                    isKey ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0)) {
                // The frame that failed may be referenced by the frames that follow, so decoding
                // waits for a fresh keyframe.
                waitKey = true;
                askKeyFrame(false);
            }
        }
    }

    @Override
    public synchronized void videoEnd() {
        releaseCodec();
        waitKey = true;
    }

    private boolean startCodec() {
        MediaCodec decoder = null;
        try {
            // Each decoder gets its own thread, and all its callbacks run on it.
            thread = new HandlerThread("teldetia-video-" + name);
            thread.start();
            handler = new Handler(thread.getLooper());
            freeInputs.clear();

            MediaFormat format = MediaFormat.createVideoFormat(
                    MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            // The input size is at least 1 MiB, or width × height if larger. For 1920 × 1080 that
            // is 2073600 bytes.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.max(1_048_576, width * height));
            // no output waiting: latency is more important than throughput
            format.setInteger("low-latency", 1);
            format.setInteger("vendor.qti-ext-dec-low-latency.enable", 1);
            format.setInteger("vendor.low-latency.enable", 1);
            if (Build.VERSION.SDK_INT >= 23)
                format.setInteger(MediaFormat.KEY_PRIORITY, 0); // real-time
            if (bt709) {
                // ColorStandard=1 BT.709, ColorRange=2 limited, ColorTransfer=3 BT.709.
                format.setInteger(MediaFormat.KEY_COLOR_STANDARD, 1);
                format.setInteger(MediaFormat.KEY_COLOR_RANGE, 2);
                format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, 3);
            }
            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            decoder.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec mc, int index) {
                    freeInputs.offer(index);
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec mc, int index, MediaCodec.BufferInfo info) {
                    try {
                        // true sends the frame to the configured surface instead of discarding it.
                        mc.releaseOutputBuffer(index, true);
                        rendered++;
                        // Frames from a decoder that was already replaced are counted but do not
                        // trigger firstFrame.
                        if (mc == codec && shownFirst.compareAndSet(false, true))
                            listener.firstFrame(VideoOut.this);
                    } catch (IllegalStateException ignore) {
                        // the surface/codec has been released from under us
                    }
                }

                @Override
                public void onError(MediaCodec mc, MediaCodec.CodecException e) {
                    Log.w("Video decoder error (" + name + "): " + e.getDiagnosticInfo());
                    // Only a flag is set here; the next videoPacket does the release under the
                    // lock.
                    if (codec == mc) broken = true;
                }

                @Override
                public void onOutputFormatChanged(MediaCodec mc, MediaFormat f) {
                    Log.i("Video decoder output (" + name + "): " + f);
                }
            }, handler);
            // The callback is set before configure, as asynchronous MediaCodec mode requires, and
            // the surface passed here is the one fixed for this decoder's life.
            decoder.configure(format, surface, null, 0);
            decoder.start();
            // Published only after start succeeds, so queue never uses a decoder that is not
            // running.
            codec = decoder;
            broken = false;
            shownFirst.set(false);
            Log.i("Video decoder started (" + name + ") " + width + "x" + height
                    + ": " + decoder.getName());
            return true;
        } catch (Exception e) {
            Log.e("Video decoder did not start (" + name + ")", e);
            // A decoder that failed to configure or start was never published to codec.
            if (decoder != null && decoder != codec) decoder.release();
            releaseCodec();
            return false;
        }
    }

    private boolean queue(byte[] data, int off, int len, long pts, int flags) {
        MediaCodec decoder = this.codec;
        if (decoder == null) return false;
        try {
            // Waits up to 60 ms for the callback thread to free an input buffer before dropping
            // the packet.
            Integer index = freeInputs.poll(60, TimeUnit.MILLISECONDS);
            if (index == null) {
                Log.w("Video decoder busy (" + name + "), frame dropped");
                return false;
            }
            ByteBuffer buffer = decoder.getInputBuffer(index);
            if (buffer == null || buffer.capacity() < len) {
                Log.w("Video packet too big for the decoder: " + len);
                // The buffer is queued back empty so its index returns to freeInputs; otherwise
                // that input slot would never be offered again.
                decoder.queueInputBuffer(index, 0, 0, pts, 0);
                return false;
            }
            buffer.clear();
            buffer.put(data, off, len);
            decoder.queueInputBuffer(index, 0, len, pts, flags);
            return true;
        } catch (InterruptedException e) {
            return false;
        } catch (IllegalStateException e) {
            Log.w("Video decoder refused a packet (" + name + "): " + e);
            // A decoder that refuses input is released. The caller then waits for a keyframe, and
            // the next one starts a new decoder.
            releaseCodec();
            return false;
        }
    }

    private void askKeyFrame(boolean force) {
        long now = System.currentTimeMillis();
        // Throttled to once per 1000 ms unless forced. Requests at 0, 400 and 1200 ms send the
        // first and the third.
        if (!force && now - lastKeyRequest < 1000) return;
        lastKeyRequest = now;
        listener.needKeyFrame(this);
    }

    private void releaseCodec() {
        MediaCodec decoder = codec;
        // Cleared before stopping so callbacks comparing against codec already treat the old
        // decoder as gone. stop and release errors are ignored so teardown always reaches the
        // thread and the queue.
        codec = null;
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (Exception ignore) {
            }
            try {
                decoder.release();
            } catch (Exception ignore) {
            }
        }
        if (thread != null) {
            // quitSafely lets callbacks already due finish before the looper ends.
            thread.quitSafely();
            thread = null;
            handler = null;
        }
        freeInputs.clear();
    }
}
