/*
 * Loads and saves a flat "name = value" settings file, keeping entries in a sorted, synchronized
 * map keyed by name. readFromDisk decodes ISO-8859-1 lines into Setting objects and attaches each
 * run of preceding '#' lines to the next valid setting as its comments. writeToDisk writes the map
 * back in key order, with each setting's comments first. shutdown runs that write, and callers
 * read or replace entries in between through getSetting and setSetting.
 */
package bk2010.preferences.storage;

import bk2010.Shutdownable;
import bk2010.util.BootLog;
import bk2010.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

public class ConfigFile implements Shutdownable {
	
File configFile;

SortedMap<String,Setting> settings;

	
public ConfigFile ( File cf ) {
	// The TreeMap keeps keys sorted, so the saved file always lists settings alphabetically,
	// whatever order they were read or set in.
	settings = Collections.synchronizedSortedMap( new TreeMap<String, Setting>() );
	configFile = cf;
 	}

public boolean readFromDisk() {
	FileInputStream input;
	try { input = new FileInputStream( configFile ); }
	catch ( FileNotFoundException e ) {
		BootLog.l("Configuration file " + configFile.getPath() + " does not exist" );
		return false;
		}
try {
	BufferedReader reader = new BufferedReader(
			new InputStreamReader( input, StandardCharsets.ISO_8859_1 )
			);

	String line;

	StringBuilder prefixComment = new StringBuilder();
	
	while (  ( line = reader.readLine() ) != null  ) {
		line = line.trim();
		// Comment lines are kept with their newline so they can be written back verbatim above the
		// setting that follows them.
		if ( !line.isEmpty() && line.charAt(0) == '#' ) {
			prefixComment.append(line);
			prefixComment.append('\n');
			continue;
			}
		int setEnd = line.indexOf('=');
		// A line with no '=' (index -1) or one that starts with '=' (index 0) is skipped, and so
		// is a blank line; any pending comments carry over to the next setting.
		if ( setEnd < 1 ) continue;
		String setName = line.substring( 0, setEnd ).trim();
		if ( setName.isEmpty() ) continue;
		String setValue = line.substring( setEnd + 1 ).trim();
		// An entry with an empty value is dropped without clearing prefixComment, so its comments
		// move to the next valid setting.
		if ( setValue.isEmpty() ) continue;
		Setting setting = new Setting( setName, setValue, prefixComment.toString() );
		prefixComment = new StringBuilder();
		// A repeated name replaces the earlier entry, so the last occurrence in the file wins.
		settings.put( setName, setting );
		}
	reader.close();
	input.close();
	return true;
} catch (IOException e) {
	BootLog.l("Got an " + e.getMessage() + " while reading configuration file " + configFile.getPath() );
	return false;
	}
}

public boolean writeToDisk() {
	try {
		FileOutputStream output = new FileOutputStream( configFile );
		BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter( output, StandardCharsets.ISO_8859_1 )
				);
		Collection<Setting> allSettings = settings.values();
		for ( Setting setting : allSettings ) {
			if ( !setting.comments.isEmpty() )
				writer.write( setting.comments );
			// readFromDisk trims around '=', so a line written as "a = b" reads back as name "a"
			// and value "b".
			writer.write( setting.name + " = " + setting.value + "\n" );
			}
		writer.close();
		output.close();
		return true;
} catch (IOException e) {
	Log.error("Can't write to configuration file " + configFile.getPath() );
	return false;
	}
}

public void setSetting( Setting s ) { settings.put( s.name, s ); }

public Setting getSetting( String name ) { return settings.get( name ); }

@Override
public void shutdown() { writeToDisk(); };


}
