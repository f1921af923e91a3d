package com.galranix.dsp;

import com.galranix.dsp.io.TarsosDSPAudioFormat;

/**
 * One block of audio as the processors see it: its samples as floats and the position of the block in the
 * stream.
 */
public class AudioEvent {

	private final TarsosDSPAudioFormat format;

	private float[] floatBuffer;

	private long bytesProcessed;

	public AudioEvent(TarsosDSPAudioFormat format) {
		this.format = format;
	}

	public float[] getFloatBuffer() {
		return floatBuffer;
	}

	public void setFloatBuffer(float[] floatBuffer) {
		this.floatBuffer = floatBuffer;
	}

	public void setBytesProcessed(long bytesProcessed) {
		this.bytesProcessed = bytesProcessed;
	}

	/**
	 * @return The time of the start of this block, in seconds.
	 */
	public double getTimeStamp() {
		return bytesProcessed / format.getFrameSize() / format.getSampleRate();
	}
}
