/*
 * Runs on its own thread to turn a queue of RGB frame chunks into a raw H.264 file in the cache
 * directory using the platform MediaCodec encoder, then wraps that file into MP4 with FFmpeg and
 * copies the MP4 to a content URI. run() configures the encoder with the colour layout picked by
 * selectColorFormat, converts each dequeued chunk to matching YUV and hands it to encodeFrame,
 * which appends the encoded output to the raw file. A chunk marked last ends the loop. The finally
 * block then either discards the raw file, on error or cancel, or remuxes, saves and deletes the
 * intermediate files.
 */
package com.calnefen.videokit;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;

public class VideoEncoder extends Thread {
  private static final String TAG                = "VideoCapture";
  // timeout for MediaCodec operations in microseconds
  private static final int    DEQUEUE_TIMEOUT_US = 12_000;

  private MediaCodec           codec;
  private BufferedOutputStream outputStream;
  private Context              context;
  private String               cacheDir;
  private BlockingQueue<FrameChunk> frameQueue;
  private int                       width;
  private int                       height;
  /**
   * Picks the YUV converter in run. It stays false when no colour format is found, so the planar
   * converter is used.
   */
  private boolean                   semiPlanar;
  /**
   * Set by a failure in run, in the FFmpeg remux or in the URI copy. The finally block in run
   * checks it to choose the cleanup path.
   */
  public volatile boolean error;
  /**
   * Counts frames queued to the encoder and drives their timestamps. run resets it to 0.
   */
  private          long    frameIndex;
  private          String  outputUri;
  private volatile boolean cancelled;
  /**
   * Holds the latest codec-config output, which is written in front of every key frame.
   */
  private          byte[]  codecConfig;

  /**
   * Used for timestamps, for the encoder format and for FFmpeg's input rate, so durations in the
   * MP4 match the encoded frames.
   */
  private final        int   frameRate = 15;

  public VideoEncoder(Context context,
                      int width, int height,
                      BlockingQueue<FrameChunk> frameQueue,
                      String outputUri) {
    this.context = context.getApplicationContext();
    cacheDir = context.getCacheDir().getAbsolutePath();
    this.width = width;
    this.height = height;
    this.outputUri = outputUri;
    this.frameQueue = frameQueue;
  }

  private long ptsForFrame(long frameIndex) {
    // Frame 0 gives 132 µs, frame 1 gives 66,666 + 132 = 66,798 µs, and frame 15 gives 1,000,132
    // µs.
    return frameIndex * 1_000_000 / frameRate + 132;
  }

  private void openOutputStream() {
    File file = getRawFile();
    if (file.exists()) {
      file.delete();
    }
    try {
      outputStream = new BufferedOutputStream(new FileOutputStream(file));
    } catch (Exception e) {
      // The unchecked wrapper reaches run's catch, which sets error.
      throw new IllegalStateException(e);
    }
  }

  private void closeOutputStream() {
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  private void deleteRawFile() {
    File file = getRawFile();
    if (file.exists()) {
      file.delete();
    }
  }

  /**
   * Feeds one YUV frame to the encoder, then drains output buffers until dequeueOutputBuffer
   * returns a negative status. Later output is left for the next call's drain.
   */
  private void encodeFrame(byte[] buffer) {
    if (buffer == null) {
      return;
    }
    try {
      ByteBuffer[] inputBuffers = codec.getInputBuffers();
      ByteBuffer[] outputBuffers = codec.getOutputBuffers();

      // A timeout of -1 blocks until an input buffer frees up, so no frame is dropped here.
      int inputBufferIndex = codec.dequeueInputBuffer(-1);

      if (inputBufferIndex >= 0) {
        long presentationTimeUs = ptsForFrame(frameIndex);

        // fill inputBuffers[inputBufferIndex] with valid data
        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
        inputBuffer.clear();
        inputBuffer.put(buffer);

        codec.queueInputBuffer(inputBufferIndex, 0, buffer.length, presentationTimeUs, 0);
        frameIndex++;
      }

      MediaCodec.BufferInfo bufferInfo    = new MediaCodec.BufferInfo();
      int                   encoderStatus = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
      // Negative statuses include try-again after the 12 ms timeout and format or buffer changes,
      // and each of them ends this drain.
      while (encoderStatus >= 0) {
        ByteBuffer encodedBuffer = outputBuffers[encoderStatus];
        byte[] eData = new byte[bufferInfo.size];
        encodedBuffer.get(eData);

        // Flags are compared by equality, so a buffer carrying combined flags goes to the plain
        // write branch.
        if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
          byte[] keyFrame = new byte[bufferInfo.size];
          codecConfig = eData;
        } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
          // key frames are written with the codec config in front of them
          final byte[] keyFrame = new byte[bufferInfo.size + codecConfig.length];
          // For example, 20 config bytes followed by a 5,000-byte frame make a 5,020-byte write.
          System.arraycopy(codecConfig, 0, keyFrame, 0, codecConfig.length);
          System.arraycopy(eData, 0, keyFrame, codecConfig.length, eData.length);
          outputStream.write(keyFrame, 0, keyFrame.length);
        } else {
          outputStream.write(eData, 0, eData.length);
        }

        // Returning the buffer lets the encoder reuse it. Without this, the encoder runs out of
        // output buffers.
        codec.releaseOutputBuffer(encoderStatus, false);
        encoderStatus = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
      }
    } catch (Throwable e) {
      // Write failures and codec failures both surface in run's catch as an unchecked exception.
      throw new IllegalStateException(e);
    }
  }

  private File getRawFile() {
    return new File(getRawPath());
  }

  private String getRawPath() {
    // Fixed names mean each run overwrites the previous intermediate files.
    return cacheDir + File.separator + "temp.h264";
  }

  private File getMp4File() {
    return new File(getMp4Path());
  }

  private String getMp4Path() {
    return cacheDir + File.separator + "temp.mp4";
  }

  private void remuxToMp4() {
    String inFn = getRawPath();

    String outFn = getMp4Path();

    FileUtils.deleteFile(getMp4File());
      // "-r" before "-i" sets the rate of the raw H.264 input, which carries no timing. "copy"
      // repackages the stream without re-encoding.
      String[] convertCmd = new String[]{"-r", "" + frameRate, "-i", inFn,
                                         "-vcodec", "copy", "-f", "mp4",
                                         outFn};
    int rc = FFmpeg.execute(convertCmd);
    // A nonzero result makes run skip saveToUri. The raw file is deleted either way.
    if (rc != 0) {
      error = true;
    }
    
    FileUtils.deleteFile(getRawFile());
  }

  /**
   * Exceptions are printed and ignored, so the cleanup paths can call this even after the codec
   * was already stopped.
   */
  private void releaseCodec() {
    try {
      codec.stop();
      codec.release();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void saveToUri(File file, String uriString) {
    try {
      FileUtils.writeFileToUri(context, file, Uri.parse(uriString));
    } catch (IOException e) {
      // Only IOException is caught here. It marks the whole encode as failed.
      error = true;
      LogUtils.error(TAG, "error = " + e.getMessage());
    }
  }

  public void cancel() {
    cancelled = true;
  }

  /**
   * Scans the AVC colour formats in order. Semi-planar returns at once. A planar or packed
   * semi-planar match ends the loop. For example, the list [PackedPlanar, SemiPlanar] stops at
   * PackedPlanar, which the check below turns into SemiPlanar. The method returns 0 when nothing
   * matches.
   */
  public int selectColorFormat(MediaCodecInfo codecInfo) {
    int colorFormat = 0;
    MediaCodecInfo.CodecCapabilities capabilities = codecInfo
        .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
    for (int i = 0; i < capabilities.colorFormats.length && colorFormat == 0; i++) {
      int format = capabilities.colorFormats[i];
      switch (format) {
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
          colorFormat = format;
          break;
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
          return format;
        case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
        case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
          colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
          break;
        default:
          break;
      }
    }
    // Only plain planar survives this check. Packed planar becomes semi-planar.
    if (colorFormat != 0 && colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
      colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }
    LogUtils.error("aaa", "color format " + colorFormat);
    return colorFormat;
  }

  @Override
  public void run() {
    long start = System.currentTimeMillis();
    try {
      codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

      MediaFormat format = MediaFormat
          .createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
      format.setFeatureEnabled(MediaFormat.KEY_FRAME_RATE, true);
      int colorFormat = selectColorFormat(codec.getCodecInfo());
      // A zero result is only reported, and configure still receives 0.
      if (colorFormat == 0) {
        MobclickAgent.reportError(context,
                                             TAG
                                             + " colorFormat = 0");
      } else {
        semiPlanar =
            colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
      }

      format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
      // For example, 720×1280×4 gives 3,686,400 bits per second.
      format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
      format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
      // At 600 seconds and 15 fps, a key frame is requested roughly once every 9,000 frames.
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 600);

      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      codec.start();
      openOutputStream();
      frameIndex = 0;

      int frameSize = width * height;
      // YUV 4:2:0 needs 1.5 bytes per pixel. A 4×4 frame uses 16 luma bytes plus 8 chroma bytes,
      // and this one buffer is reused for every frame.
      byte[] yuvFrame = new byte[3 * frameSize / 2];
      boolean isRunning = true;
      while (isRunning && !cancelled) {
        // take blocks, so a cancel is only seen after the next chunk arrives.
        FrameChunk frameChunk = frameQueue.take();
        if (semiPlanar) {
          TransYUV.rgb2yuv420sp(yuvFrame, frameChunk.getPixels(), width, height);
        } else {
          TransYUV.rgb2yuv420p(yuvFrame, frameChunk.getPixels(), width, height);
        }
        encodeFrame(yuvFrame);
        // The last chunk is still encoded before the loop stops.
        if (frameChunk.isLast()) {
          isRunning = false;
          // The success path in finally does not release the codec again.
          releaseCodec();
          outputStream.flush();
          outputStream.close();
        }
      }
    } catch (Exception e) {
      error = true;
      MobclickAgent.reportError(context,
                                           TAG
                                           +" "
                                           + " MediaCodec -> " + e.toString());
      LogUtils.error("aaa", e.toString());
    } finally {
      // Any failure means the partial raw file is useless, so it is removed along with the
      // encoder.
      if (error) {
        // Drains any pending chunks before cleanup runs.
        frameQueue.clear();
        closeOutputStream();
        deleteRawFile();
        releaseCodec();
        return;
      } else {
        // Cancellation cleans up the same way as an error but leaves the queue untouched.
        if (cancelled) {
          closeOutputStream();
          deleteRawFile();
          releaseCodec();
        } else {
          // Success path: remuxToMp4 deletes the raw file, and the MP4 is copied only if remuxing
          // left error unset.
          remuxToMp4();
          if (!error) {
            saveToUri(getMp4File(), outputUri);
          }
          // The MP4 in the cache is deleted whether or not the copy succeeded.
          FileUtils.deleteFile(getMp4File());
        }
        LogUtils.error(getClass().getName(), "total_time=" + (System.currentTimeMillis() - start));
      }
    }
  }
}
