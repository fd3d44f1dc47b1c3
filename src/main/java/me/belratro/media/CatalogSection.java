/*
 * Passes the id and name to MediaItem unchanged and adds nothing.
 */
package me.belratro.media;

/**
 * A group.
 */
public class CatalogSection extends MediaItem
{
	private static final long serialVersionUID = 1L;

	public CatalogSection(long id, String name)
	{
		super(id, name);
	}
}
