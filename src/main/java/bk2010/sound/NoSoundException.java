package bk2010.sound;

/**
 * Thrown when no audio output line can be opened.
 */
public final class NoSoundException extends Exception {

private static final long serialVersionUID = 1L;

}
