/*
 * Writes mono 16-bit PCM into a WAV file. The constructor truncates the file and writes the
 * 44-byte header template with zero sizes, and append adds raw sample bytes. close patches the
 * RIFF and data sizes, closes the file, and turns later calls into no-ops that return false. The
 * writer registers with ShutdownMonitor, so a file still open at shutdown gets its sizes written;
 * close removes it again. WaveReader checks its input against the same template.
 */
package bk2010.sound;

import bk2010.ShutdownMonitor;
import bk2010.Shutdownable;
import bk2010.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveWriter implements Shutdownable {
	
	protected RandomAccessFile target;
	/**
	 * WaveReader compares the 'RIFF', 'WAVEfmt ' and 'data' tags of this array at offsets 0, 8 and
	 * 36.
	 */
	protected final static byte waveHeader[];
	
	static {
		byte header[] = new byte[ 44 ];
		
		header[  0 ] =  'R'; header[  1 ] = 'I';
		header[  2 ] = 'F'; header[  3 ] = 'F';
		
		header[  8 ] = 'W'; header[  9 ] = 'A';
		header[ 10 ] = 'V'; header[  11 ] = 'E';
		
		header[ 12 ] =  'f'; header[ 13 ] = 'm';
		header[ 14 ] =  't'; header[ 15 ] = ' ';
		
		header[ 16 ] =  16; // chunk size
		// 1: linear
		header[ 20 ] =  1;
		
		// channels
		header[ 22 ] =  1;
		
		// samples/sec: 48000
		header[ 24 ] = (byte) 0x80;
		header[ 25 ] = (byte) 0xbb;
		header[ 26 ] = 0;
		header[ 27 ] = 0;
		
		// bytes/sec: 96000
		header[ 29 ] = 0x77;
		header[ 30 ] = 1;

		header[ 32 ] = 2; // bytes/sample*channels
		header[ 34 ] = 16; // bits per sample
		
		// data
		header[ 36 ] = 'd'; header[ 37 ] = 'a';
		header[ 38 ] = 't'; header[ 39 ] = 'a';
		
		// no data yet
		
		waveHeader = header;
		}
	
	public WaveWriter( File file ) throws IOException {
		target = new RandomAccessFile( file, "rw" );
		// Truncating the file makes its later length exactly the header plus the appended data,
		// which close relies on.
		target.setLength(0);
		target.write( waveHeader );
		
		ShutdownMonitor.add( this );
		}
	
	public boolean close() {
		if ( target == null ) return false;
		
		boolean written = true;
		try {
			
			long length;
			
			// The RIFF size counts everything after the first 8 bytes; for example, a 44-byte
			// header plus 1000 data bytes gives 1036.
			length = target.length() - 8;
			target.seek( 4 );
			target.writeByte( (byte)( (length >> 0) & 0xFF ) );
			target.writeByte( (byte)( (length >> 8) & 0xFF ) );
			target.writeByte( (byte)( (length >> 16) & 0xFF ) );
			target.writeByte( (byte)( (length >> 24) & 0xFF ) );
	
			// Removing the other 36 header bytes leaves the data size, 1036 - 36 = 1000, which is
			// written at offset 40.
			length -= waveHeader.length - 8;
			target.seek( waveHeader.length -4 );
			target.writeByte( (byte)( (length >> 0) & 0xFF ) );
			target.writeByte( (byte)( (length >> 8) & 0xFF ) );
			target.writeByte( (byte)( (length >> 16) & 0xFF ) );
			target.writeByte( (byte)( (length >> 24) & 0xFF ) );
			
			target.close();
			} catch (IOException e) {
				Log.error( ".WAV writer: error writing the sizes of " + target.toString() );
				written = false;
				try { target.close(); } catch ( IOException unused ) { }
				}
		
		// target is cleared even after a failure, so later close and append calls return false at
		// once.
		target = null;
		ShutdownMonitor.remove( this );
		
		return written;
		}

	public boolean append( byte[] b, int off, int len ) {
		if ( target == null ) return false;
		
		try {
			
			target.write( b, off, len );
			
			} catch ( IOException e ) {
				Log.error( ".WAV writer: error writing " + target.toString() );
				// After a write error the file is closed, so its size fields describe only what
				// was actually written.
				close();
				return false;
				}
		
		return true;
		}
	
	@Override
	protected void finalize() throws Throwable {
		close();
		}

	@Override
	public void shutdown() { close(); }
	
	public static void main( String args[] ) {
		WaveWriter writer;
		try {
			writer = new WaveWriter( new File( "test.wav" ) );
			} catch ( IOException e ) { e.printStackTrace(); return; }
		
		// 218 bytes hold 109 16-bit samples, one full sine period, so repeating the buffer 10000
		// times gives a steady tone of 1090000 samples.
		byte[] buf = new byte[ 218 ];
		
		for ( int i=0; i<buf.length/2; i++ ) {
			int pwr = (int)(
					Math.sin( i*2*Math.PI/109 ) * 8192
					);
			
			buf[ i*2 ] = (byte) pwr;
			buf[ i*2+1 ] = (byte) ( pwr >> 8 );
			}
		
		for ( int i=0; i<10000; i++ )
			writer.append( buf, 0, buf.length );
		writer.close();
		}
	}
