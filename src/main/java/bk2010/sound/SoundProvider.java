package bk2010.sound;

/**
 * A sound source mixed in by SoundRenderer, one sample per call.
 */
public interface SoundProvider {

int nextSample();

}
