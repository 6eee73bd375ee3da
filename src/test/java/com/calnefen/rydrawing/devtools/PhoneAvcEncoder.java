package com.calnefen.rydrawing.devtools;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import java.nio.ByteBuffer;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The phone's H.264 encoder, which Robolectric does not have (the host's part, as the launcher):
 * registered with Robolectric's MediaCodec, it takes YUV 4:2:0 planar frames (I420) and gives
 * real H.264 in Annex B, with SPS and PPS in front of each key frame, encoded by jcodec.
 */
public final class PhoneAvcEncoder {
  private PhoneAvcEncoder() {}

  /** Registers the encoder for frames up to MAX_WIDTH x MAX_HEIGHT. */
  public static void install(int maxWidth, int maxHeight) {
    int bufferSize = maxWidth * maxHeight * 3 / 2;
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
        new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, new ShadowMediaCodec.CodecConfig.Codec() {
          private H264Encoder encoder;
          private Picture picture;

          @Override
          public void onConfigured(MediaFormat format, android.view.Surface surface,
              android.media.MediaCrypto crypto, int flags) {
            encoder = H264Encoder.createH264Encoder();
            picture = Picture.create(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT), ColorSpace.YUV420J);
          }

          @Override
          public void process(ByteBuffer in, ByteBuffer out) {
            // jcodec keeps samples as signed bytes, value - 128
            for (int plane = 0; plane < 3; plane++) {
              byte[] samples = picture.getPlaneData(plane);
              for (int i = 0; i < samples.length && in.hasRemaining(); i++) {
                samples[i] = (byte) ((in.get() & 0xFF) - 128);
              }
            }
            out.put(encoder.encodeFrame(picture, ByteBuffer.allocate(out.remaining())).getData());
          }
        }));
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
        .setName("phone.avc.encoder").setIsEncoder(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, maxWidth, maxHeight))
            .setIsEncoder(true)
            .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar})
            .build())
        .build());
  }
}
