/*
 * Part of the stand-in for an Android phone (also used by the computer stand-in): writes a genuine,
 * minimal H.264 Annex-B stream. Baseline profile, CAVLC, a picture of solid-colour I_PCM
 * macroblocks as the IDR, then P frames whose macroblocks are all skipped.
 */
package h264;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class H264Stream {
    private H264Stream() {}

    /**
     * Access units for a width x height picture (both multiples of 16): [0] SPS+PPS (the codec
     * config packet), [1] the IDR (key frame), [2..frames] P frames. The size is frames + 1.
     */
    public static List<byte[]> stream(int width, int height, int frames) {
        return stream(width, height, frames, 0x3366cc);
    }

    /** As above, painted in the colour rgb (0xRRGGBB). */
    public static List<byte[]> stream(int width, int height, int frames, int rgb) {
        if (width <= 0 || height <= 0 || width % 16 != 0 || height % 16 != 0)
            throw new IllegalArgumentException("size must be multiples of 16: " + width + "x" + height);
        int mbw = width / 16, mbh = height / 16, mbs = mbw * mbh;
        List<byte[]> out = new ArrayList<>();

        Bits sps = new Bits();
        sps.u(8, 66).u(8, 0xc0).u(8, mbs <= 1620 ? 30 : mbs <= 8192 ? 40 : 51); // baseline, constrained
        sps.ue(0).ue(0).ue(2).ue(1).u(1, 0);       // sps id, log2_max_frame_num-4, poc type 2, 1 ref
        sps.ue(mbw - 1).ue(mbh - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0); // frame_mbs_only, direct8x8
        Bits pps = new Bits();
        pps.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0);
        pps.se(0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0);
        ByteArrayOutputStream cfg = new ByteArrayOutputStream();
        nal(cfg, 0x67, sps);
        nal(cfg, 0x68, pps);
        out.add(cfg.toByteArray());

        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        int y = clip(16 + (66 * r + 129 * g + 25 * b + 128 >> 8));
        int cb = clip(128 + (-38 * r - 74 * g + 112 * b + 128 >> 8));
        int cr = clip(128 + (112 * r - 94 * g - 18 * b + 128 >> 8));
        Bits idr = new Bits();
        idr.ue(0).ue(7).ue(0).u(4, 0).ue(0);       // first mb, I slice, pps, frame_num 0, idr_pic_id
        idr.u(1, 0).u(1, 0).se(0);                 // ref pic marking, slice_qp_delta
        for (int i = 0; i < mbs; i++) {
            idr.ue(25).align();                    // I_PCM, then pcm_alignment_zero_bits
            for (int k = 0; k < 256; k++) idr.u(8, y);
            for (int k = 0; k < 64; k++) idr.u(8, cb);
            for (int k = 0; k < 64; k++) idr.u(8, cr);
        }
        ByteArrayOutputStream au = new ByteArrayOutputStream();
        nal(au, 0x65, idr);
        out.add(au.toByteArray());

        for (int f = 1; f < frames; f++) {
            Bits p = new Bits();
            p.ue(0).ue(5).ue(0).u(4, f & 15);          // first mb, P slice, pps, frame_num
            p.u(1, 0).u(1, 0).u(1, 0).se(0);           // no override, no reorder, sliding window, qp
            p.ue(mbs);                                  // mb_skip_run: every macroblock skipped
            au = new ByteArrayOutputStream();
            nal(au, 0x41, p);
            out.add(au.toByteArray());
        }
        return out;
    }

    private static int clip(int v) { return Math.max(1, Math.min(254, v)); }

    /** Start code, header byte, then the RBSP with trailing bits and emulation prevention. */
    private static void nal(ByteArrayOutputStream o, int header, Bits rbsp) {
        rbsp.u(1, 1).align();
        o.write(0); o.write(0); o.write(0); o.write(1); o.write(header);
        int zeros = 0;
        for (byte v : rbsp.buf.toByteArray()) {
            if (zeros >= 2 && (v & 0xff) <= 3) { o.write(3); zeros = 0; }
            o.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
    }

    /** MSB-first bit writer with exp-Golomb codes. */
    private static final class Bits {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int cur, n;

        Bits u(int bits, int v) {
            for (int i = bits - 1; i >= 0; i--) {
                cur = cur << 1 | (v >>> i & 1);
                if (++n == 8) { buf.write(cur); cur = 0; n = 0; }
            }
            return this;
        }

        Bits ue(int v) {
            int len = 32 - Integer.numberOfLeadingZeros(v + 1);
            return u(len - 1, 0).u(len, v + 1);
        }

        Bits se(int v) { return ue(v <= 0 ? -2 * v : 2 * v - 1); }

        Bits align() { while (n != 0) u(1, 0); return this; }
    }
}
