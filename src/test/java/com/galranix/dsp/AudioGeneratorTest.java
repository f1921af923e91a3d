/*
 * Runs AudioGenerator with small processor chains and checks the output block by block. The tests
 * cover overlapping blocks and stopping after a count, a removed processor, BitDepthProcessor
 * quantisation and AutoCorrelation's value. SquareWave writes a known pattern into each block so
 * that every later sample can be traced. The tests rely on processors running in the order they
 * were added, so SquareWave always comes before the processors that read what it wrote.
 */
package com.galranix.dsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The audio library as the README example joins it: a signal source, BitDepthProcessor, AutoCorrelation. */
public class AudioGeneratorTest {

    /** Writes a square wave of the given amplitude into the new part of each block; stops after a count. */
    static class SquareWave implements AudioProcessor {
        /**
         * Kept so that process can stop the run itself once it has seen the given number of
         * blocks.
         */
        final AudioGenerator generator;
        final float amplitude;
        final int blocks;
        final int overlap;
        /**
         * Counts process calls. It is also added to every written sample, so block n reads
         * ±amplitude + n and the blocks can be told apart.
         */
        int seen;
        int finished;
        /**
         * A copy taken after writing, so later processors in the chain cannot change it.
         */
        float[] lastBlock;

        SquareWave(AudioGenerator generator, float amplitude, int overlap, int blocks) {
            this.generator = generator;
            this.amplitude = amplitude;
            this.overlap = overlap;
            this.blocks = blocks;
        }

        @Override
        public boolean process(AudioEvent audioEvent) {
            float[] buffer = audioEvent.getFloatBuffer();
            // Starting at overlap leaves the samples carried over from the previous block as they
            // are. Even indices get +amplitude and odd ones get -amplitude.
            for (int i = overlap; i < buffer.length; i++)
                buffer[i] = (i % 2 == 0 ? amplitude : -amplitude) + seen;
            lastBlock = buffer.clone();
            // The block that reaches the count is still processed, since true is returned, so
            // exactly `blocks` blocks go through the chain.
            if (++seen == blocks)
                generator.stop();
            return true;
        }

        @Override
        public void processingFinished() {
            finished++;
        }
    }

    @Test
    public void blocksOverlapAndCountUntilStopped() {
        AudioGenerator generator = new AudioGenerator(8, 4, 8);
        SquareWave wave = new SquareWave(generator, 0.25f, 4, 3);
        float[][] firstHalves = new float[3][];
        generator.addAudioProcessor(wave);
        // Added after wave, so it records each block after wave has written its new half. The
        // first block's first half is not asserted.
        generator.addAudioProcessor(new AudioProcessor() {
            int block;
            @Override
            public boolean process(AudioEvent audioEvent) {
                float[] b = audioEvent.getFloatBuffer();
                firstHalves[block++] = new float[]{b[0], b[1], b[2], b[3]};
                return true;
            }
            @Override
            public void processingFinished() {
            }
        });
        generator.run();

        assertEquals(3, wave.seen);
        assertEquals(1, wave.finished);
        // the second block starts with the last four samples of the first one
        assertArrayEquals(new float[]{0.25f, -0.25f, 0.25f, -0.25f}, firstHalves[1], 0f);
        // Block 1 (seen = 1) wrote 0.25 + 1 = 1.25 at the even indices 4 and 6 and -0.25 + 1 =
        // 0.75 at 5 and 7. Block 2 starts with those four samples.
        assertArrayEquals(new float[]{1.25f, 0.75f, 1.25f, 0.75f}, firstHalves[2], 0f);
        // three blocks, four new samples each, at 8 samples a second
        assertEquals(1.5f, generator.secondsProcessed(), 0f);
    }

    @Test
    public void removedProcessorIsFinishedAndNoLongerCalled() {
        // With no overlap, every sample of a block is new and SquareWave writes all of it.
        AudioGenerator generator = new AudioGenerator(4, 0);
        SquareWave wave = new SquareWave(generator, 0.5f, 0, 2);
        SquareWave removed = new SquareWave(generator, 0.5f, 0, 100);
        generator.addAudioProcessor(removed);
        // The assertions below expect removal alone to call processingFinished once, and expect
        // the run never to call process on the removed processor.
        generator.removeAudioProcessor(removed);
        generator.addAudioProcessor(wave);
        generator.run();
        assertEquals(1, removed.finished);
        assertEquals(0, removed.seen);
        // wave stops the generator after its second block.
        assertEquals(2, wave.seen);
    }

    @Test
    public void bitDepthQuantisesTheBlock() {
        AudioGenerator generator = new AudioGenerator(4, 0);
        SquareWave wave = new SquareWave(generator, 0.3f, 0, 1);
        BitDepthProcessor bits = new BitDepthProcessor();
        float[] out = new float[4];
        generator.addAudioProcessor(wave);
        generator.addAudioProcessor(bits);
        generator.addAudioProcessor(new AudioProcessor() {
            @Override
            public boolean process(AudioEvent audioEvent) {
                System.arraycopy(audioEvent.getFloatBuffer(), 0, out, 0, 4);
                return true;
            }
            @Override
            public void processingFinished() {
            }
        });
        assertEquals(16, bits.getBitDepth());
        // The default of 16 bits is checked first, so the run below shows the effect of the
        // changed depth alone.
        bits.setBitDepth(3);
        generator.run();
        // 3 bits: max 3, so 0.3 becomes int(0.9) / 3 = 0
        assertArrayEquals(new float[]{0f, 0f, 0f, 0f}, out, 0f);

        // The same BitDepthProcessor is added to a second generator, so its depth of 3 carries
        // over.
        generator = new AudioGenerator(2, 0);
        wave = new SquareWave(generator, 0.7f, 0, 1);
        generator.addAudioProcessor(wave);
        generator.addAudioProcessor(bits);
        generator.addAudioProcessor(new AudioProcessor() {
            @Override
            public boolean process(AudioEvent audioEvent) {
                System.arraycopy(audioEvent.getFloatBuffer(), 0, out, 0, 2);
                return true;
            }
            @Override
            public void processingFinished() {
            }
        });
        generator.run();
        // 0.7 * 3 = 2.1 -> 2 / 3
        assertEquals(2f / 3f, out[0], 1e-6f);
        assertEquals(-2f / 3f, out[1], 1e-6f);
    }

    @Test
    public void autoCorrelationGivesMeanAbsoluteAmplitudeOfLastBlock() {
        AudioGenerator generator = new AudioGenerator(6, 0);
        // Six samples alternate +0.5 and -0.5 with no offset, because seen is 0 in the only block.
        // Their mean absolute value is 0.5.
        SquareWave wave = new SquareWave(generator, 0.5f, 0, 1);
        AutoCorrelation correlation = new AutoCorrelation();
        generator.addAudioProcessor(wave);
        generator.addAudioProcessor(correlation);
        generator.run();
        assertEquals(0.5f, correlation.getValues()[0], 1e-6f);
        // The generator's format is expected to report a frame size of 2.
        assertTrue(generator.getFormat().getFrameSize() == 2);
    }
}
