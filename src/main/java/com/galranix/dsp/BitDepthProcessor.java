/*
 * Quantizes each float sample in place to the set bit depth: for 16 bits the scale is 0.5 * 2^16 -
 * 1 = 32767, so 0.5 becomes 16383 / 32767.
 */
package com.galranix.dsp;

public class BitDepthProcessor implements AudioProcessor {
	
	int bitDepth = 16;
	
	public int getBitDepth(){
		return bitDepth;
	}
	
	public void setBitDepth(int newBitDepth){
		bitDepth = newBitDepth;
	}

	@Override
	public boolean process(AudioEvent audioEvent) {
		float[] buffer = audioEvent.getFloatBuffer();
		float max = (float) 0.50*(float) Math.pow(2,bitDepth)-1;
		for(int i = 0 ; i < buffer.length ; i++){
			float val = buffer[i];
			int converted = (int) (val*max);
			buffer[i] = converted/max;
		}
		return true;
	}

	@Override
	public void processingFinished() {
	}

}
