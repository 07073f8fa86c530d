/*
 * Turns cycle-timed level changes from a one-bit output and an 8-bit covox value into 16-bit
 * little-endian samples held in a 32 KB ring buffer. updateBit and updateCovox each call catchUp
 * before changing the level, so time that has already passed is charged to the old value. catchUp
 * integrates the level in fixed point (scale 0x1000), emits every completed sample with an
 * optional synth sample and low-pass filter, and carries the partial sample forward. push drains
 * the buffer from tail to head into the StreamOutput.
 */
package bk2010.sound;

import bk2010.hardware.TimeSource;
import bk2010.util.Log;

import java.util.Arrays;

public final class SoundRenderer {

//// Frequency related consts //////////////////////////////////////////////////

private static final int FPBASE = 0x1000;

private final StreamOutput so;
private final TimeSource ts;

private final int xCPS;  // cycles per sample, fixed point with FPBASE
/**
 * This is the reciprocal of xCPS, so xAcc * recCps gives the average level over one sample period.
 */
private final float recCps;

private SoundProvider synth;

private static final int BUF_SIZE = 32*1024;
/**
 * BUF_SIZE is a power of two, so masking wraps indices; head steps by 2 from 0, stays even, and
 * head+1 never runs past the end.
 */
private static final int BUF_MASK = BUF_SIZE-1;
private byte[] buf = new byte[ BUF_SIZE ];


private int head = 0;
private int tail = 0;

private long lastUpdate;
private int xSubSampleOffset = 0;

//// Values for different sound sources ////////////////////////////////////////
private static final int SND_ON = 0x10;
private static final int SND_OFF = -SND_ON;
private static final int SND_REST = 0;


private int xAcc = 0; // shadow is accumulator
private int val = SND_OFF; // shadowed val for in-tick changes

private int covoxVal = 0;
private int bitVal = SND_OFF; // shadows "rest" value

private int feedback = 0;

private boolean filterOn;


public SoundRenderer(
		StreamOutput output, TimeSource timeSource,
		float cyclesPerSample
		) {
	so = output;
	ts = timeSource;
	xCPS = Math.round( cyclesPerSample * FPBASE );
	recCps = 1.f / xCPS;

	Arrays.fill(buf, (byte) SND_REST);
 	
	lastUpdate = ts.getCycles();
	}


public void setSynth( SoundProvider aSynth ) { synth = aSynth; }


public void setFilterEnable( boolean en ) { filterOn = en; }


//// Timing up to present moment ////
public void catchUp() {
	long cycles = ts.getCycles();

	// Elapsed cycles are converted to fixed point; for example, 62.5 cycles per sample gives xCPS
	// 256000, and 100 cycles give xStep 409600.
	int xStep = (int) ( cycles - lastUpdate ) * FPBASE;

	int xRem = xCPS - xSubSampleOffset;
	// If the step does not finish the current sample, the level is only accumulated and nothing is
	// emitted.
	if ( xStep < xRem ) {
		xAcc += val * xStep;
		xSubSampleOffset += xStep;

		lastUpdate = cycles;
		return;
		}
	
	xAcc += val * xRem; // completing interpolation, fix offset
	// For example, val 16 held for a full sample gives xAcc = 16*xCPS, which becomes 16 after
	// recCps and 4096 after *0x100.
	int sum = (int) (  xAcc *	recCps  *	0x100 // do normalization at its place
			);

	if ( synth != null ) sum += synth.nextSample();
	
	if ( filterOn ) { // simple low-pass smoothing
		// Each output keeps 3/4 of the previous filtered value and takes 1/4 of the new one.
		feedback = feedback/2 + feedback/4 + sum/4;
		sum = feedback;
		}
	
	// 16-bit little-endian sample
		buf[ head ] = (byte) ( sum & 0xFF );
		buf[ head+1 ] = (byte) ( (sum & 0xff00) >> 8 );
		head = ( head + 2 ) & BUF_MASK;
	
	xStep -= xRem;
	xSubSampleOffset = 0; // zeroed leftovers
	xAcc = 0;

	// Whole samples inside the step all see the same val, so each one is just val*0x100 plus the
	// synth.
	while ( xStep >= xCPS ) {
		sum = (int) (
				val * xCPS
				* recCps * 0x100 // do normalization at its place
			);
		
		if ( synth != null ) sum += synth.nextSample();
		
		if ( filterOn ) { // simple low-pass smoothing
			feedback = feedback/2 + feedback/4 + sum/4;
			sum = feedback;
			}

			buf[ head ] = (byte) ( sum & 0xFF );
			buf[ head+1 ] = (byte) ( (sum & 0xff00) >> 8 );
			head = ( head + 2 ) & BUF_MASK;
		
		xStep -= xCPS;
		}

	// The leftover cycles start the next partial sample.
	xAcc = val * xStep;
	xSubSampleOffset = xStep;

	lastUpdate = cycles;
	}

//// Sound drivers ////
public void updateBit( int maskedVal ) {
	catchUp();

	bitVal = maskedVal == 0 ? SND_OFF : SND_ON;
	
	val = bitVal + covoxVal + SND_REST;
	}

public void updateCovox( int value ) {
	catchUp();
	
	// ((0..255) - 128) / 4 gives -32..31, since integer division truncates toward zero.
	covoxVal = ( (value & 0xff) - 128 ) / 4; // signed, scaled down by 4

	val = bitVal + covoxVal + SND_REST;
	}


public void push() {
	catchUp();

	if ( head == tail ) return;
	
	// Counts the bytes waiting; masking handles the case where head has wrapped behind tail.
	int count = ( head - tail ) & BUF_MASK;
	
	if ( count > 1924 || count <= 0 ) {
		Log.verbose("#" + count + "#");
		}

	// When head has wrapped, the data is in two pieces: from tail to the buffer end, then from 0
	// to head.
	if ( head < tail ) {
		so.pushSamples( buf, tail, BUF_SIZE - tail );
		if ( head > 0 )
			so.pushSamples( buf, 0, head );
		}
	else {
		so.pushSamples( buf, tail, head - tail );
		}
		
	tail = head;
	}

}
