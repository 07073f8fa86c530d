package bk2010.preferences.types;

import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;

import java.io.File;

/**
 * A WAV tape file and whether it is used.
 */
public class Tape {

public File tapeFile;
public final OnOff useTape;

////////////////////////////////////////////////////////////////////////////////

/**
 * The state is useTape's: a read tape that starts off does not open a missing in.wav.
 */
public Tape ( String fileName, boolean state ) {
	tapeFile = new File( fileName );
	useTape = new OnOff( "Use tape", state );
	}

////////////////////////////////////////////////////////////////////////////////

public void saveTo( ConfigFile cf, String prefix ) {
	OnOff.store( cf, prefix + "Tape file", tapeFile.getPath() );
	useTape.saveTo( cf, prefix );
	}

public void readFrom( ConfigFile cf, String prefix ) {
	Setting s = cf.getSetting( prefix + "Tape file" );
	if ( s != null ) tapeFile = new File( s.value );
	useTape.readFrom( cf, prefix );
	}


}
