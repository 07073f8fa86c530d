/*
 * Holds a named list of option strings and the index of the selected one. Selection is made by
 * index, which ignores out-of-range values, or by string, which matches after trimming and ignores
 * case. saveTo and readFrom link the selection to a ConfigFile setting named prefix + subject.
 */
package bk2010.preferences.types;

import bk2010.preferences.storage.ConfigFile;
import bk2010.preferences.storage.Setting;
import bk2010.util.Log;

import java.util.Arrays;

public class Choice implements Cloneable {
	
public final String subject;
public final String choices[];

private int selected;

////////////////////////////////////////////////////////////////////////////////

public Choice ( String name, String[] choices ) {
	subject = name;
	this.choices = choices;
	// The default is the last option; for example, three choices give index 2.
	selected = choices.length - 1;
	}

////////////////////////////////////////////////////////////////////////////////

public String[] strings() { return choices; }

public void select ( int n ) {
	if ( n < 0 || n >= choices.length ) return;
	selected = n;
	}

public boolean select ( String value ) {
	value = value.trim();
	for ( int i = 0; i < choices.length; i++ ) {
		String choice = choices[i].trim();
		// The first match wins, so duplicate option strings resolve to the lower index.
		if ( choice.equalsIgnoreCase( value ) ) {
			selected = i;
			return true;
			}
		}
	return false;
	}

public int getSelected() { return selected; }

public String getSelectedName() { return choices[selected]; }

public void saveTo( ConfigFile cf, String prefix ) {
	String fullName = prefix + subject;
	Setting s = cf.getSetting( fullName );
	// A replacement Setting copies the existing name and comments, so comments read from disk are
	// written back above the new value.
	if ( s == null )
		s = new Setting( fullName, this.getSelectedName(), "" );
	else
		s = new Setting( s.name, this.getSelectedName(), s.comments );
	cf.setSetting( s );
	}

public void readFrom( ConfigFile cf, String prefix ) {
	String fullName = prefix + subject;
	Setting s = cf.getSetting( fullName );
	if ( s == null ) return;
	// A missing or empty setting leaves the current selection as it is; an unknown value is logged
	// and also changes nothing.
	if ( s.value.isEmpty() ) return;
	if ( !this.select( s.value ) )
		Log.error("Unknown value " + s.value + " for configuration setting " + fullName );
	}

@Override
public Choice clone() {
	// The clone gets the same choices array reference as this object; only selected is set
	// independently.
	Choice tmp = new Choice( this.subject, this.choices );
	tmp.selected = this.selected;
	return tmp;
	}

@Override
public int hashCode() {
	final int prime = 31;
	int result = 1;
	// hashCode and equals use the same three fields (array contents, selected and subject), so
	// equal objects hash alike.
	result = prime * result + Arrays.hashCode(choices);
	result = prime * result + selected;
	result = prime * result + ((subject == null) ? 0 : subject.hashCode());
	return result;
}

@Override
public boolean equals(Object obj) {
	if (this == obj)
		return true;
	if (obj == null)
		return false;
	if (getClass() != obj.getClass())
		return false;
	Choice other = (Choice) obj;
	if (!Arrays.equals(choices, other.choices))
		return false;
	if (selected != other.selected)
		return false;
	if (subject == null) {
		if (other.subject != null)
			return false;
	} else if (!subject.equals(other.subject))
		return false;
	return true;
}


}
