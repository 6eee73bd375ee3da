/*
 * Small working replacement of mobile-ffmpeg's FFmpeg (com.arthenica.mobileffmpeg), which no registry
 * serves: not ffmpeg. Only the member the app calls, execute(String[]), and only the job the app
 * gives it: copy a raw H.264 stream (Annex B, as MediaCodec writes it) into an MP4 file without
 * re-encoding, with Android's MediaMuxer, e.g.
 *
 *   -r 15 -i temp.h264 -vcodec copy -f mp4 temp.mp4
 *
 * Options understood: -y (overwrite the output), -r RATE before -i (frame rate of the raw input,
 * ffmpeg's default 25; a number or a fraction such as 30000/1001), -i INPUT, -vcodec copy (also
 * -c:v / -codec:v), -f mp4 (or an output name ending in .mp4), and the output file last. Frames are
 * taken to be in presentation order (no B-frames), as MediaCodec's AVC encoder gives them.
 *
 * Returns 0 on success and 1 on failure, like ffmpeg; the reason is logged under the tag
 * "mobile-ffmpeg". As in ffmpeg run without a terminal, an existing output file is not overwritten
 * without -y.
 */
package com.arthenica.mobileffmpeg;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    private static final String TAG = "mobile-ffmpeg";

    private static final int RETURN_CODE_SUCCESS = 0;
    private static final int RETURN_CODE_ERROR = 1;

    private static final double DEFAULT_INPUT_RATE = 25;

    private static final byte[] START_CODE = {0, 0, 0, 1};

    private static final int NAL_IDR_SLICE = 5;
    private static final int NAL_SPS = 7;
    private static final int NAL_PPS = 8;
    private static final int NAL_ACCESS_UNIT_DELIMITER = 9;

    private FFmpeg() {
    }

    /** Runs one command, given as ffmpeg's arguments without the program name. */
    public static int execute(String[] arguments) {
        String input = null;
        String output = null;
        String format = null;
        double rate = DEFAULT_INPUT_RATE;
        boolean overwrite = false;
        for (int i = 0; i < arguments.length; i++) {
            String argument = arguments[i];
            if (!argument.startsWith("-") || argument.length() == 1) {
                if (output != null) {
                    return fail("At most one output file is supported here: " + argument);
                }
                output = argument;
                continue;
            }
            if (argument.equals("-y")) {
                overwrite = true;
                continue;
            }
            if (i + 1 >= arguments.length) {
                return fail("Missing argument for option '" + argument.substring(1) + "'.");
            }
            String value = arguments[++i];
            switch (argument) {
                case "-i":
                    if (input != null) {
                        return fail("Only one input file is supported here: " + value);
                    }
                    input = value;
                    break;
                case "-r":
                    if (input != null) {
                        return fail("Option r is only supported here for the input (before -i).");
                    }
                    rate = parseRate(value);
                    if (!(rate > 0)) {
                        return fail("Invalid frame rate: " + value);
                    }
                    break;
                case "-vcodec":
                case "-c:v":
                case "-codec:v":
                    if (!value.equals("copy")) {
                        return fail("Only stream copy (-vcodec copy) is supported here, not " + value + ".");
                    }
                    break;
                case "-f":
                    format = value;
                    break;
                default:
                    return fail("Unrecognized option '" + argument.substring(1) + "'.");
            }
        }
        if (input == null) {
            return fail("No input file given (-i).");
        }
        if (output == null) {
            return fail("At least one output file must be specified");
        }
        if (format == null && output.toLowerCase().endsWith(".mp4")) {
            format = "mp4";
        }
        if (!"mp4".equals(format)) {
            return fail("Only the mp4 output format is supported here, not " + format + ".");
        }
        if (new File(output).exists() && !overwrite) {
            return fail("File '" + output + "' already exists. Not overwriting - exiting");
        }
        try {
            remuxAnnexB(input, output, rate);
            return RETURN_CODE_SUCCESS;
        } catch (IOException | RuntimeException e) {
            return fail(input + ": " + e.getMessage());
        }
    }

    private static int fail(String message) {
        Log.e(TAG, message);
        return RETURN_CODE_ERROR;
    }

    private static double parseRate(String value) {
        try {
            int slash = value.indexOf('/');
            if (slash < 0) {
                return Double.parseDouble(value);
            }
            return Double.parseDouble(value.substring(0, slash)) / Double.parseDouble(value.substring(slash + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Reads the NAL units of the raw stream, groups them into access units (one frame each) and
     * writes each as one sample at frame index / rate. SPS and PPS go into the track format
     * (csd-0, csd-1), so the track starts at the first frame after them; access unit delimiters are
     * dropped.
     */
    private static void remuxAnnexB(String input, String output, double rate) throws IOException {
        MediaMuxer muxer = null;
        boolean started = false;
        try (InputStream in = new BufferedInputStream(new FileInputStream(input), 64 * 1024)) {
            NalReader reader = new NalReader(in);
            byte[] sps = null;
            byte[] pps = null;
            int track = -1;
            long frameCount = 0;
            List<byte[]> accessUnit = new ArrayList<>();
            boolean hasSlice = false;
            boolean keyFrame = false;
            byte[] nal;
            while (true) {
                nal = reader.next();
                int type = nal == null ? -1 : nal[0] & 0x1F;
                boolean slice = type >= 1 && type <= NAL_IDR_SLICE;
                boolean newAccessUnit = nal == null
                        || (hasSlice && (type >= 6 && type <= NAL_ACCESS_UNIT_DELIMITER
                        || type >= 14 && type <= 18
                        || slice && nal.length > 1 && (nal[1] & 0x80) != 0));
                if (newAccessUnit && hasSlice) {
                    if (!started) {
                        if (sps == null || pps == null) {
                            throw new IOException("no SPS/PPS before the first frame");
                        }
                        int[] size = SpsReader.pictureSize(sps);
                        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, size[0], size[1]);
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(sps)));
                        format.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(pps)));
                        muxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                        track = muxer.addTrack(format);
                        muxer.start();
                        started = true;
                    }
                    byte[] sample = join(accessUnit);
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.set(0, sample.length, Math.round(frameCount * 1_000_000d / rate),
                            keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(track, ByteBuffer.wrap(sample), info);
                    frameCount++;
                    accessUnit.clear();
                    hasSlice = false;
                    keyFrame = false;
                }
                if (nal == null) {
                    break;
                }
                if (type == NAL_SPS) {
                    if (sps == null) {
                        sps = nal;
                    }
                } else if (type == NAL_PPS) {
                    if (pps == null) {
                        pps = nal;
                    }
                } else if (type != NAL_ACCESS_UNIT_DELIMITER) {
                    accessUnit.add(nal);
                    hasSlice |= slice;
                    keyFrame |= type == NAL_IDR_SLICE;
                }
            }
            if (frameCount == 0) {
                throw new IOException("no video frames in the input");
            }
            muxer.stop();
            Log.i(TAG, "remuxed " + frameCount + " frames into " + output);
        } finally {
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    private static byte[] withStartCode(byte[] nal) {
        byte[] bytes = new byte[START_CODE.length + nal.length];
        System.arraycopy(START_CODE, 0, bytes, 0, START_CODE.length);
        System.arraycopy(nal, 0, bytes, START_CODE.length, nal.length);
        return bytes;
    }

    /** The NAL units of one access unit, each behind a start code, as MediaMuxer takes AVC samples. */
    private static byte[] join(List<byte[]> nals) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : nals) {
            out.write(START_CODE, 0, START_CODE.length);
            out.write(nal, 0, nal.length);
        }
        return out.toByteArray();
    }

    /** Splits an Annex B byte stream at its start codes (00 00 01 or 00 00 00 01). */
    private static final class NalReader {
        private final InputStream in;
        private boolean started;
        private boolean ended;

        NalReader(InputStream in) {
            this.in = in;
        }

        /** The next NAL unit without its start code, or null at the end of the stream. */
        byte[] next() throws IOException {
            if (!started) {
                int zeros = 0;
                int b;
                while ((b = in.read()) == 0) {
                    zeros++;
                }
                if (b == -1) {
                    return null;
                }
                if (b != 1 || zeros < 2) {
                    throw new IOException("Invalid data found when processing input (not a raw H.264 stream)");
                }
                started = true;
            }
            if (ended) {
                return null;
            }
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            int zeros = 0;
            int b;
            while ((b = in.read()) != -1) {
                if (b == 0) {
                    zeros++;
                    continue;
                }
                if (b == 1 && zeros >= 2) {
                    // zeros in front of a start code belong to it, not to the NAL unit
                    if (nal.size() > 0) {
                        return nal.toByteArray();
                    }
                    zeros = 0;
                    continue;
                }
                for (; zeros > 0; zeros--) {
                    nal.write(0);
                }
                nal.write(b);
            }
            ended = true;
            return nal.size() > 0 ? nal.toByteArray() : null;
        }
    }

    /** Reads the picture size from a sequence parameter set (H.264 7.3.2.1.1). */
    private static final class SpsReader {
        private final byte[] rbsp;
        private int bit;

        private SpsReader(byte[] rbsp) {
            this.rbsp = rbsp;
        }

        static int[] pictureSize(byte[] sps) {
            SpsReader r = new SpsReader(unescape(sps));
            r.skip(8); // NAL header
            int profile = r.bits(8);
            r.skip(16); // constraint flags, level_idc
            r.ue(); // seq_parameter_set_id
            int chromaFormat = 1;
            boolean separateColourPlanes = false;
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                    || profile == 83 || profile == 86 || profile == 118 || profile == 128
                    || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
                chromaFormat = r.ue();
                if (chromaFormat == 3) {
                    separateColourPlanes = r.bits(1) == 1;
                }
                r.ue(); // bit_depth_luma_minus8
                r.ue(); // bit_depth_chroma_minus8
                r.skip(1); // qpprime_y_zero_transform_bypass_flag
                if (r.bits(1) == 1) { // seq_scaling_matrix_present_flag
                    int lists = chromaFormat != 3 ? 8 : 12;
                    for (int i = 0; i < lists; i++) {
                        if (r.bits(1) == 1) {
                            r.skipScalingList(i < 6 ? 16 : 64);
                        }
                    }
                }
            }
            r.ue(); // log2_max_frame_num_minus4
            int pocType = r.ue();
            if (pocType == 0) {
                r.ue(); // log2_max_pic_order_cnt_lsb_minus4
            } else if (pocType == 1) {
                r.skip(1); // delta_pic_order_always_zero_flag
                r.se(); // offset_for_non_ref_pic
                r.se(); // offset_for_top_to_bottom_field
                int cycle = r.ue();
                for (int i = 0; i < cycle; i++) {
                    r.se();
                }
            }
            r.ue(); // max_num_ref_frames
            r.skip(1); // gaps_in_frame_num_value_allowed_flag
            int widthInMbs = r.ue() + 1;
            int heightInMapUnits = r.ue() + 1;
            int frameMbsOnly = r.bits(1);
            if (frameMbsOnly == 0) {
                r.skip(1); // mb_adaptive_frame_field_flag
            }
            r.skip(1); // direct_8x8_inference_flag
            int width = widthInMbs * 16;
            int height = (2 - frameMbsOnly) * heightInMapUnits * 16;
            if (r.bits(1) == 1) { // frame_cropping_flag
                int arrayType = separateColourPlanes ? 0 : chromaFormat;
                int cropUnitX = arrayType == 0 ? 1 : (chromaFormat == 3 ? 1 : 2);
                int cropUnitY = (arrayType == 0 ? 1 : (chromaFormat == 1 ? 2 : 1)) * (2 - frameMbsOnly);
                int left = r.ue();
                int right = r.ue();
                int top = r.ue();
                int bottom = r.ue();
                width -= cropUnitX * (left + right);
                height -= cropUnitY * (top + bottom);
            }
            return new int[]{width, height};
        }

        /** Removes the emulation prevention bytes (00 00 03 -> 00 00). */
        private static byte[] unescape(byte[] nal) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(nal.length);
            int zeros = 0;
            for (byte b : nal) {
                if (zeros >= 2 && b == 3) {
                    zeros = 0;
                    continue;
                }
                zeros = b == 0 ? zeros + 1 : 0;
                out.write(b);
            }
            return out.toByteArray();
        }

        private int bits(int n) {
            int value = 0;
            for (int i = 0; i < n; i++) {
                if (bit >= rbsp.length * 8) {
                    throw new IllegalArgumentException("SPS too short");
                }
                value = (value << 1) | ((rbsp[bit >> 3] >> (7 - (bit & 7))) & 1);
                bit++;
            }
            return value;
        }

        private void skip(int n) {
            bits(n);
        }

        private int ue() {
            int leadingZeros = 0;
            while (bits(1) == 0) {
                leadingZeros++;
                if (leadingZeros > 31) {
                    throw new IllegalArgumentException("bad exp-Golomb code in SPS");
                }
            }
            return (int) ((1L << leadingZeros) - 1 + bits(leadingZeros));
        }

        private int se() {
            int k = ue();
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }

        private void skipScalingList(int size) {
            int last = 8;
            int next = 8;
            for (int j = 0; j < size; j++) {
                if (next != 0) {
                    next = (last + se() + 256) % 256;
                }
                last = next == 0 ? last : next;
            }
        }
    }
}
