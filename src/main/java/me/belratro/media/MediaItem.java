/*
 * A serializable id and display name, the base of the friend, group and profile items.
 */
package me.belratro.media;

import java.io.Serializable;

public class MediaItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	private long id;
	protected String name;

	public MediaItem(long id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}
}
