package bk2010.preferences.storage;

/**
 * One "name = value" line of a ConfigFile, with the comment lines that stood before it.
 */
public final class Setting {

public final String name;
public final String value;
public final String comments;

public Setting ( String name, String value, String comments ) {
	this.name = name;
	this.value = value;
	this.comments = comments;
	}

}
