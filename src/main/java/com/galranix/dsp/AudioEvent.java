package com.galranix.dsp;

import com.galranix.dsp.io.TarsosDSPAudioFormat;

/**
 * One block of audio as the processors see it: its samples as floats and the position of the block in the
 * stream.
 */
public class AudioEvent {

	private float[] floatBuffer;

	private long bytesProcessed;

	public AudioEvent(TarsosDSPAudioFormat format) {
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
}
