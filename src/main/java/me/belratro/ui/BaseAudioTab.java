package me.belratro.ui;

/**
 * A top-level audio list of the music tab.
 */
public abstract class BaseAudioTab extends BaseAudioList {
}
