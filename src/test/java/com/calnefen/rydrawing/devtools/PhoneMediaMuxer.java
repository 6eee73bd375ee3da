/*
 * A Robolectric shadow of MediaMuxer that writes one H.264 track to an MP4 file with jcodec. The
 * constructor opens the file and muxer, addTrack creates the track and keeps its parameter sets,
 * and writeSampleData holds each sample back until the next sample's timestamp gives its duration.
 * stop writes the held sample, finishes the MP4 and closes the file, so calls must come in that
 * order: constructor, addTrack, samples, stop.
 */
package com.calnefen.rydrawing.devtools;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The phone's MP4 muxer for one H.264 track (the host's part, as the launcher; Robolectric's
 * writes the bare samples): writes an MP4 file with jcodec. The track's SPS and PPS (csd-0,
 * csd-1) go into its sample description.
 */
@Implements(MediaMuxer.class)
public class PhoneMediaMuxer {
  private FileChannelWrapper out;
  private MP4Muxer muxer;
  private MuxerTrack track;
  /**
   * SPS followed by PPS, flipped for reading; each use takes a duplicate, so its position stays at
   * 0.
   */
  private ByteBuffer parameterSets;
  /**
   * The sample held until the next timestamp is known, with its bytes in pendingData; null when
   * nothing is held.
   */
  private MediaCodec.BufferInfo pending;
  private ByteBuffer pendingData;
  /**
   * Samples written so far; each frame's number, and the divisor for the last sample's duration.
   */
  private long frames;

  @Implementation
  protected void __constructor__(String path, int format) throws IOException {
    out = NIOUtils.writableChannel(new File(path));
    muxer = MP4Muxer.createMP4MuxerToChannel(out);
  }

  @Implementation
  protected int addTrack(MediaFormat format) {
    track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
        new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)),
        ColorSpace.YUV420J));
    ByteBuffer sps = format.getByteBuffer("csd-0");
    ByteBuffer pps = format.getByteBuffer("csd-1");
    // Duplicates are read so the format's own buffers keep their positions.
    parameterSets = ByteBuffer.allocate(sps.remaining() + pps.remaining()).put(sps.duplicate()).put(pps.duplicate());
    parameterSets.flip();
    // Only one track is kept, so its index is always 0.
    return 0;
  }

  @Implementation
  protected void start() {}

  /** A sample is written once the next one gives its duration. */
  @Implementation
  protected void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) throws IOException {
    ByteBuffer sample = data.duplicate();
    // Narrows a duplicate to this sample's bytes without moving the caller's buffer.
    sample.position(info.offset).limit(info.offset + info.size);
    boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
    // Key frames carry the parameter sets in front: 30 bytes of SPS and PPS plus a 1000-byte frame
    // make a 1030-byte sample.
    ByteBuffer copy = ByteBuffer.allocate((key ? parameterSets.remaining() : 0) + info.size);
    if (key) {
      copy.put(parameterSets.duplicate());
    }
    copy.put(sample).flip();
    // Writes the previous sample now that this timestamp gives its duration.
    flush(info.presentationTimeUs);
    pending = new MediaCodec.BufferInfo();
    pending.set(0, info.size, info.presentationTimeUs, info.flags);
    pendingData = copy;
  }

  @Implementation
  protected void stop() throws IOException {
    // -1 tells flush there is no next sample, so the last one's duration is estimated.
    flush(-1);
    muxer.finish();
    out.close();
  }

  @Implementation
  protected void release() {}

  private void flush(long nextPts) throws IOException {
    if (pending == null) {
      return;
    }
    // Without a next timestamp the duration is the average so far, e.g. 990000 µs after 30 frames
    // gives 33000 µs; Math.max keeps a lone first sample from dividing by zero.
    long duration = nextPts < 0 ? pending.presentationTimeUs / Math.max(frames, 1) : nextPts - pending.presentationTimeUs;
    // The timescale of 1_000_000 matches the microsecond timestamps of MediaCodec.
    track.addFrame(Packet.createPacket(pendingData, pending.presentationTimeUs, 1_000_000, duration, frames++,
        (pending.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
    pending = null;
  }
}
