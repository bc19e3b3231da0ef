/*
 * Wraps one AVC MediaCodec decoder that draws to a Surface. Callers run startPlayback first, then
 * feed data with playBuffer and drain frames with render; stopPlayback releases the codec, and a
 * later startPlayback creates a fresh one. A null buffer queues end of stream, and render reports
 * that as -1.
 */
package com.media.playcast.mediacodec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.media.playcast.AWLChannel;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaCodecAVPlayer {
	
	// fields
	private MediaCodec codec;
	/**
	 * Taken from the started codec, so it is valid only between startPlayback and stopPlayback.
	 */
	private ByteBuffer[] inputBuffers = null;
	
	public MediaCodecAVPlayer() throws IOException {
		codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
	}
	
	public void startPlayback(Surface surface) throws IOException {
		if (codec == null) {
			// the decoder was released when playback stopped: take a new one
			codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		}
		// The format is fixed at 1280x720, and configure binds output to the surface so render can
		// show frames directly.
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
		codec.configure(format, surface, null, 0);
		codec.start();
		inputBuffers = codec.getInputBuffers();
	}
	
	public void playBuffer(byte[] buffer, int size, int nPTS90kHz) {
		
		// A timeout of -1 blocks until an input buffer is free.
		int idx = codec.dequeueInputBuffer(-1);
		if (idx >= 0) {
			int flags = 0;
			((Buffer) inputBuffers[idx]).clear();
			if (buffer != null) {
				inputBuffers[idx].put(buffer, 0, size);
			}
			else {
				AWLChannel.log("signaling end of stream");
				flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
			}
			codec.queueInputBuffer(idx, 0, size, nPTS90kHz, flags);
		}
	}
	
	public int render() {
		int nPTS90kHz = 0;
		
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Blocks until the codec reports output; a negative index such as a format change makes
		// render return 0.
		int idx = codec.dequeueOutputBuffer(info, -1);
		if (idx >= 0) {
			
			// Passing true draws this buffer on the configured surface as it is released.
			codec.releaseOutputBuffer(idx, true);
			nPTS90kHz = (int) info.presentationTimeUs;
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				AWLChannel.log("end of stream received");
				nPTS90kHz = -1;
			}
		}
		
		return nPTS90kHz;
	}
	
	public void stopPlayback() {
		codec.stop();
		codec.release();
		codec = null;
		inputBuffers = null;
	}
}
