/*
 * Computes the mean absolute sample value of each buffer and keeps only the latest one; an empty
 * buffer leaves it at 0.
 */
package com.galranix.dsp;

public class AutoCorrelation implements AudioProcessor {
	
	private float result;

	@Override
	public boolean process(AudioEvent audioEvent) {
		float[] buffer = audioEvent.getFloatBuffer();
		result =0;
		for(int i = 0 ; i < buffer.length ; i++){
			result += Math.abs(buffer[i])/buffer.length;
		}
		return true;
	}

	public float[] getValues(){
		return new float[]{result};
	}
	@Override
	public void processingFinished() {
		
	}

}
