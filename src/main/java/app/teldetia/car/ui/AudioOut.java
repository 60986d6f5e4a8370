/*
 * Turns AudioSink callbacks into playback. audioFormat records the rate and channel count and
 * closes any open track. The first audioPcm block after that builds a 16-bit streaming AudioTrack
 * and requests audio focus, and later blocks are written without blocking. audioEnd, a format
 * change or muting tears the track down and abandons focus, so the next block starts afresh. The
 * three sink methods and the muting teardown all lock this object, so a track is never released
 * while a block is being written to it.
 */
package app.teldetia.car.ui;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.teldetia.car.core.AudioSink;
import app.teldetia.car.core.Log;

/**
 * Plays one PCM stream through an AudioTrack, dropping incoming blocks while playback
 * lags too far behind.
 */
public final class AudioOut implements AudioSink
{
    // Written from the caller of setMuted, read by the stream thread.
    private volatile boolean muted;
    /**
     * Null while nothing plays; built lazily by the first accepted audioPcm block.
     */
    private AudioTrack track;
    private AudioFocusRequest focus;
    /**
     * Zero until audioFormat is called, and audioPcm ignores every block while it is zero or
     * negative.
     */
    private int rate;
    private int channels;
    private final String name;
    private final AudioManager am;

    // If the track has more than this much audio queued, incoming blocks are dropped
    // rather than piled up.
    private static final int MAX_LATENCY_MS = 250;
    /**
     * Frames the current track has accepted since startTrack reset this to zero.
     */
    private long writtenFrames;
    /**
     * Bytes dropped since the last lateness warning.
     */
    private long skipped;

    public AudioOut(Context ctx, String name)
    {
        this.name = name;
        am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The flag is set before taking the lock, so any block that gets the lock after the teardown
     * sees it and returns without restarting the track.
     */
    public void setMuted(boolean mutedNow)
    {
        muted = mutedNow;
        if (mutedNow)
            synchronized (this) {
                stopTrack();
            }
    }

    @Override
    public synchronized void audioFormat(int rate, int channels)
    {
        // A new track with the new format is created lazily by the next audioPcm block.
        stopTrack();
        this.rate = rate;
        this.channels = channels;
    }

    @Override
    public synchronized void audioPcm(byte[] data, int off, int len)
    {
        if (muted || rate <= 0 || len <= 0)
            return;
        if (track == null && !startTrack())
            return;
        int frameBytes = 2 * channels;
        // The playback head is a 32-bit counter, and the mask reads it as unsigned.
        long head = track.getPlaybackHeadPosition() & 0xffffffffL;
        // For example, at 48000 Hz the drop threshold is 12000 frames still queued (12000 * 1000 /
        // 48000 = 250 ms).
        long lagMs = (writtenFrames - head) * 1000L / rate;
        if (lagMs > MAX_LATENCY_MS) {
            // Too far behind: drop the block. One line per second of dropped audio,
            // not per dropped block, so a persistent stall does not flood the journal.
            skipped += len;
            // At 48000 Hz stereo this threshold is 48000 * 4 = 192000 bytes, which is one second
            // of audio.
            if (skipped >= rate * frameBytes) {
                Log.w("Sound of " + name + " is late, skipped " +
                    (skipped / frameBytes) * 1000L / rate + " ms");
                skipped = 0;
            }
            return;
        }
        // Whole frames only: a partial frame would shift every sample after it.
        int whole = len - len % frameBytes;
        // Non-blocking, so the track may take fewer bytes than offered, and the rest of the block
        // is not retried.
        int put = track.write(data, off, whole, AudioTrack.WRITE_NON_BLOCKING);
        if (put > 0)
            writtenFrames += put / frameBytes;
    }

    @Override
    public synchronized void audioEnd()
    {
        stopTrack();
    }

    /**
     * On any exception it logs, clears track and returns false, so the next block tries again.
     */
    private boolean startTrack()
    {
        try {
            // Any channel count other than 1 gets a stereo mask.
            int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minBuf = AudioTrack.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            // Twice the framework minimum or 400 ms of sound, whichever is larger.
            int bufSize = Math.max(minBuf * 2, rate * 2 * channels * 2 / 5);
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            track = new AudioTrack.Builder()
                .setAudioAttributes(attrs)
                .setAudioFormat(new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(channelMask)
                    .build())
                .setBufferSizeInBytes(bufSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build();
            track.play();
            // The new track's head starts at zero, so the frame count restarts with it.
            writtenFrames = 0;
            // Focus changes are only logged; they never pause this stream.
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener()
                    {
                        @Override
                        public void onAudioFocusChange(int change)
                        {
                            Log.i("Audio focus for " + name + ": " + change);
                        }
                    }).build();
            int grant = am.requestAudioFocus(focus);
            Log.i("Sound of " + name + ": " + rate + " Hz, " + channels + " ch, buffer " +
                bufSize + " B, focus " + grant);
            return true;
        } catch (Exception e) {
            Log.e("Sound output did not start (" + name + ")", e);
            track = null;
            return false;
        }
    }

    private void stopTrack()
    {
        if (track != null) {
            try {
                // pause+flush drops whatever is queued, unlike stop(), which plays it out.
                track.pause();
                track.flush();
                track.release();
            } catch (Exception e) {
                // Nothing left to clean up.
            }
            // Cleared even if release threw, so a later block builds a fresh track.
            track = null;
        }
        if (focus != null) {
            try {
                am.abandonAudioFocusRequest(focus);
            } catch (Exception e) {
            }
            focus = null;
        }
    }
}
