package bk2010.preferences.types;

import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;
import bk2010.util.Log;

/**
 * A named switch, on or off. Its name, prefixed, is the key in the config file, and its value
 * there is "on" or "off".
 */
public class OnOff {

public final String name;

private boolean state;

////////////////////////////////////////////////////////////////////////////////

public OnOff ( String name ) { this( name, false ); }

public OnOff ( String name, boolean state ) {
	this.name = name;
	this.state = state;
	}

////////////////////////////////////////////////////////////////////////////////

public boolean getState() { return state; }

public void setState ( boolean state ) { this.state = state; }

public void saveTo( ConfigFile cf, String prefix ) {
	store( cf, prefix + name, state ? "on" : "off" );
	}

public void readFrom( ConfigFile cf, String prefix ) {
	String fullName = prefix + name;
	Setting s = cf.getSetting( fullName );
	// A missing value keeps the current state. An unknown value is logged and also keeps it.
	if ( s == null ) return;
	if ( s.value.equalsIgnoreCase( "on" ) ) state = true;
	else if ( s.value.equalsIgnoreCase( "off" ) ) state = false;
	else Log.error("Unknown value " + s.value + " for configuration setting " + fullName );
	}

/**
 * Sets one value as Choice.saveTo does, keeping an existing setting's comments. Disk and Tape
 * store their file names through it too.
 */
static void store( ConfigFile cf, String fullName, String value ) {
	Setting s = cf.getSetting( fullName );
	cf.setSetting( new Setting( fullName, value, s == null ? "" : s.comments ) );
	}


}
