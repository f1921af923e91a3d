package com.galranix.dsp.io;

/**
 * The layout of a stream of audio samples: encoding, sample rate, sample size, channels and byte order.
 */
public class TarsosDSPAudioFormat {

	/**
	 * How the samples are stored.
	 */
	public enum Encoding {
		PCM_SIGNED, PCM_UNSIGNED, PCM_FLOAT
	}

	private final Encoding encoding;
	private final float sampleRate;
	private final int sampleSizeInBits;
	private final int channels;
	private final int frameSize;
	private final float frameRate;
	private final boolean bigEndian;

	public TarsosDSPAudioFormat(Encoding encoding, float sampleRate, int sampleSizeInBits, int channels,
			int frameSize, float frameRate, boolean bigEndian) {
		this.encoding = encoding;
		this.sampleRate = sampleRate;
		this.sampleSizeInBits = sampleSizeInBits;
		this.channels = channels;
		this.frameSize = frameSize;
		this.frameRate = frameRate;
		this.bigEndian = bigEndian;
	}

	public Encoding getEncoding() {
		return encoding;
	}

	public float getSampleRate() {
		return sampleRate;
	}

	public int getSampleSizeInBits() {
		return sampleSizeInBits;
	}

	public int getChannels() {
		return channels;
	}

	public int getFrameSize() {
		return frameSize;
	}

	public float getFrameRate() {
		return frameRate;
	}

	public boolean isBigEndian() {
		return bigEndian;
	}
}
