/*
 * Opens a mono, 16-bit, signed, little-endian Java Sound output line and feeds it raw sample
 * bytes, optionally copying them to a WaveWriter. The constructor opens and starts the line, or
 * throws NoSoundException if no line is available. pushSamples writes to the line, and timeNanos
 * reports the playback position.
 */
package bk2010.sound;

import bk2010.util.BootLog;
import bk2010.util.Log;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public final class StreamOutput {
	
public final int sampleRate;
public final int bufferSamples;
public final int bytesPerSample;
private final AudioFormat af;
private SourceDataLine line;

protected WaveWriter waveOutFile;

public StreamOutput( int sampleRate, int bufferSamples )
throws NoSoundException {
	this.sampleRate = sampleRate;
	this.bufferSamples = bufferSamples;
	
	bytesPerSample = 2;
	af = new AudioFormat( sampleRate, 8 * bytesPerSample,
			1, true, false 
			);
	
	try {
		line = AudioSystem.getSourceDataLine( af );
		// The buffer size is in bytes; the default 4096 samples at 2 bytes each gives 8192.
		line.open( af, bufferSamples * bytesPerSample );
		BootLog.l(
				"Audio: Opened line with %d bytes buffer.\n",
				line.getBufferSize()
				);
		} catch ( LineUnavailableException e ) {
			throw new NoSoundException();
		}
	line.start();
	}


public StreamOutput() throws NoSoundException {
	this( 48000, 4096 );
	}


public void setWaveWriter( WaveWriter wave ) {
	waveOutFile = wave;
	}


public void pushSamples( byte[] buf, int off, int len ) {

	int avl = line.available();
	// The whole buffer free means the line has run dry.
	if ( avl >= line.getBufferSize() ) {
		Log.warning("Audio buffer underrun: %d\n", avl );
		}

	// '$' marks a stopped line, and '%' marks a write that accepted fewer bytes than it was given.
	if ( !line.isRunning() ) Log.verbose( '$' );
	
	if ( line.write( buf, off, len ) != len )
		Log.verbose( '%' );
	
	if ( waveOutFile != null ) {
		waveOutFile.append( buf, off, len ); // into a file, fails on error
		}
	}

public long timeNanos() {
	// Frames played are converted to nanoseconds; for example, 48000 frames at 48000 Hz give
	// 1000000000.
	return (
			line.getLongFramePosition()
			* 1000000000
			) / sampleRate;
	}

}
