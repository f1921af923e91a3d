package com.galranix.dsp.io;

/**
 * The layout of a stream of audio samples: encoding, sample rate, sample size, channels and byte order.
 */
public class TarsosDSPAudioFormat {

	/**
	 * How the samples are stored.
	 */
	public enum Encoding {
		PCM_SIGNED
	}

	private final float sampleRate;
	private final int channels;
	private final int frameSize;

	public TarsosDSPAudioFormat(Encoding encoding, float sampleRate, int sampleSizeInBits, int channels,
			int frameSize, float frameRate, boolean bigEndian) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.frameSize = frameSize;
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getFrameSize() {
		return frameSize;
	}
}
