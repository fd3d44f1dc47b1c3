/*
 * Media item that passes its id and path to MediaItem and keeps a timestamp.
 */
package me.belratro.media;

public class Bookmark extends MediaItem
{
	private static final long serialVersionUID = 1L;
	private long timestamp;

	public Bookmark(Long timestamp, long id, String path)
	{
		super(id, path);
		this.timestamp = timestamp;
	}
}
