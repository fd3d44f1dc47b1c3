package me.belratro.ui;

/**
 * A list of videos.
 */
@SuppressWarnings("rawtypes")
public abstract class BaseVideoList extends ApiList {
}
