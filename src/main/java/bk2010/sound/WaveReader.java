/*
 * Reads a WAV file and reduces it to a one-bit signal. The constructor checks the header and
 * positions the file at the first sample. Each nextSample call averages all channels of one frame,
 * moves a running average toward it, and returns -1 when that average is below the frame value,
 * otherwise 0. At end of data it seeks back to the start, so playback loops. After a bad header or
 * a read error it keeps returning -1.
 */
package bk2010.sound;

import bk2010.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveReader {
	protected RandomAccessFile wf;
	protected long len;
	protected long start;
	protected int channels;
	protected int bytes; // bytes per sample
	protected int avg = 32768; // running average
	protected int last; 
	
	protected boolean en = true;
	
	public WaveReader( File file ) throws IOException {
		wf = new RandomAccessFile( file, "r" );
		len = wf.length();
		// This is the offset for a plain 44-byte header; validateWave replaces it using the fmt
		// chunk size.
		start = 44;
		if ( !validateWave() ) {
			wf.close();
			en = false;
			wf = null;
			return;
			}
		wf.seek( start );
		// For samples wider than 16 bits, the start moves by the extra bytes, so each two-byte
		// read takes the top two bytes of a sample and the skip after it passes the low bytes of
		// the next one.
		if ( bytes > 2 ) {
			wf.skipBytes( bytes - 2 );
			start += bytes - 2;
			}
		}
	
	//// Primitives
	private static boolean compareBA (
			byte[] bufA, int offA,
			byte[] bufB, int offB,
			int length
			) {
		
		if ( bufA == null ) {
			if ( bufB == null ) return true;
			else return false;
			}
		
		if ( offA + length > bufA.length 
				|| offB + length > bufB.length )
			return false;
		
		for ( int i=0; i<length; i++ )
			if ( bufA[ offA + i ] != bufB[ offB + i ] )
				return false;
		
		return true;
		}
	
	
	
	private boolean validateWave() throws IOException {
		
		byte[] buf = new byte[100];
		
		// Files shorter than the 100-byte header buffer are rejected before anything is read.
		if ( len < buf.length ) return false;
		
		wf.read( buf, 0, buf.length );
		
		// 0: 'RIFF'
		if ( !compareBA( buf, 0, WaveWriter.waveHeader, 0, 4 ) )
			return false;
		
		// 8: 'WAVEfmt '
		if ( !compareBA( buf, 8, WaveWriter.waveHeader, 8, 8 ) )
			return false;
		
		// find out chunk size, is addr 16 
		int chunkSize = buf[ 16 ] & 0xFF;
		
		channels = buf[ 22 ] ;
		// Bits per sample are rounded up to whole bytes; for example, 16 gives 2 and 8 gives 1.
		bytes = ( buf[ 34 ] + 7) >> 3;
		
		// data!
		if ( !compareBA( buf, 20+chunkSize, WaveWriter.waveHeader, 36, 4 ) )
			return false;
		
		// Sample data begins after the fmt chunk and the 8-byte data id and length; with chunkSize
		// 16 that is 44.
		start = 20 + chunkSize + 8;
		
		return true;
		}
	
	public int nextSample() {
		if ( !en ) { last = -1; return -1; }
		
		int acc = 0;
		int val = 0;
		try {
			for ( int i=0; i<channels; i++ ) {
				val = wf.read();
				
				if ( val == -1 )  {
					// rewind
					i = 0;
					acc = 0;
					
					wf.seek( start );
					Log.verbose("<rewind>");
					val = wf.read();
					}
				
				// Both widths end as an unsigned value centred near 32768: the signed high byte of
				// 16-bit data is offset by 128, while 8-bit data is already unsigned and is
				// shifted up.
				if ( bytes > 1 )
					val |=
							(
							(wf.read() + 128) & 0xFF
							)<<8;
				else val <<= 8;
				
				if ( bytes > 2 )
					wf.skipBytes( bytes - 2 );
				
				acc += val;
				}
			} catch ( IOException e ) { en=false; last=-1; return -1; }
		
		acc /= channels;
		
		// de-average :)
		avg += ( acc - avg ) / 16;
		
		// avg moves 1/16 of the gap each frame; for example, avg 32768 and acc 40768 give 33268,
		// which is below acc, so the result is -1.
		return last = ( avg < acc )
				? -1
				: 0;
		}

	public int lastSample() {
		return last;
		}
	
}
