package bk2010.preferences.types;

import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;

import java.io.File;
import java.util.Objects;

/**
 * A floppy drive's setting: the image file and whether it is mounted, and read-only. Equal by
 * value, so Emulator remounts a drive only when the disk change dialog returns other settings.
 */
public class Disk implements Cloneable {

public File imageFile;
public final OnOff doMount = new OnOff( "Mount", true );
public final OnOff readOnly = new OnOff( "Read only" );

////////////////////////////////////////////////////////////////////////////////

public Disk ( String fileName ) {
	imageFile = new File( fileName );
	}

////////////////////////////////////////////////////////////////////////////////

public void saveTo( ConfigFile cf, String prefix ) {
	OnOff.store( cf, prefix + "Image file", imageFile.getPath() );
	doMount.saveTo( cf, prefix );
	readOnly.saveTo( cf, prefix );
	}

public void readFrom( ConfigFile cf, String prefix ) {
	Setting s = cf.getSetting( prefix + "Image file" );
	if ( s != null ) imageFile = new File( s.value );
	doMount.readFrom( cf, prefix );
	readOnly.readFrom( cf, prefix );
	}

/**
 * The copy has switches of its own, so the disk change dialog can edit it and leave this one as it
 * was.
 */
@Override
public Disk clone() {
	Disk tmp = new Disk( imageFile.getPath() );
	tmp.doMount.setState( doMount.getState() );
	tmp.readOnly.setState( readOnly.getState() );
	return tmp;
	}

@Override
public int hashCode() {
	return Objects.hash( imageFile, doMount.getState(), readOnly.getState() );
}

@Override
public boolean equals(Object obj) {
	if (this == obj)
		return true;
	if (obj == null || getClass() != obj.getClass())
		return false;
	Disk other = (Disk) obj;
	return imageFile.equals(other.imageFile)
		&& doMount.getState() == other.doMount.getState()
		&& readOnly.getState() == other.readOnly.getState();
}


}
