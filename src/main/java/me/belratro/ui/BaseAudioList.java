package me.belratro.ui;

/**
 * A list of audio files. Its observers are notified with Event.LIST when its items change.
 */
@SuppressWarnings("rawtypes")
public abstract class BaseAudioList extends ApiList {

  public enum Event {
    LIST
  }
}
