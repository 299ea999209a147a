package com.android.codec.avc;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.bytedeco.ffmpeg.global.swscale.*;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.swscale.SwsContext;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.PointerPointer;

/*
 * Stand-in for the native video decoder library, passing the work on to FFmpeg (org.bytedeco:ffmpeg).
 * A decoder gives one picture per packet, as streams without B-frames allow, as RGB565 little-endian.
 */
public final class FFmpegDecoder {
	public static final int CODEC_ID_MPEG4 = AV_CODEC_ID_MPEG4;
	public static final int CODEC_ID_H264 = AV_CODEC_ID_H264;
	public static final int CODEC_ID_HEVC = AV_CODEC_ID_HEVC;
	private static final int FF_THREAD_SLICE = 2; // from avcodec.h, which the bindings leave out

	private static final class Decoder {
		AVCodecContext context;
		final AVPacket packet = av_packet_alloc();
		final AVFrame frame = av_frame_alloc();
		SwsContext scaler;
	}

	private static final Map<Long, Decoder> decoders = new ConcurrentHashMap<>();

	// Returns the decoder's handle, or 0 on failure. Slice threads keep one picture per packet.
	public static long create2(int maxWidth, int maxHeight, int bitsPerPixel, int threads, int codecId) {
		AVCodec codec = avcodec_find_decoder(codecId);
		Decoder decoder = new Decoder();
		decoder.context = avcodec_alloc_context3(codec).thread_count(threads).thread_type(FF_THREAD_SLICE);
		if (avcodec_open2(decoder.context, codec, (AVDictionary) null) < 0)
			return 0;
		decoders.put(decoder.context.address(), decoder);
		return decoder.context.address();
	}

	// Decodes one packet into out; returns 1 with its size set, or FFmpeg's negative error code.
	public static int decodeToBuffer(long handle, ByteBuffer in, int offset, int size, ByteBuffer out, int[] width,
			int[] height) {
		Decoder d = decoders.get(handle);
		d.packet.data(new BytePointer(in).position(offset)).size(size);
		int ret = avcodec_send_packet(d.context, d.packet);
		if ((ret < 0) || ((ret = avcodec_receive_frame(d.context, d.frame)) < 0))
			return ret;
		width[0] = d.frame.width();
		height[0] = d.frame.height();
		d.scaler = sws_getCachedContext(d.scaler, width[0], height[0], d.frame.format(), width[0], height[0],
				AV_PIX_FMT_RGB565LE, SWS_BILINEAR, null, null, (DoublePointer) null);
		sws_scale(d.scaler, d.frame.data(), d.frame.linesize(), 0, height[0],
				new PointerPointer<>(1).put(0, new BytePointer(out)), new IntPointer(new int[] { width[0] * 2 }));
		return 1;
	}

	public static void release(long handle) {
		Decoder d = decoders.remove(handle);
		avcodec_free_context(d.context);
		av_packet_free(d.packet);
		av_frame_free(d.frame);
		sws_freeContext(d.scaler);
	}
}
