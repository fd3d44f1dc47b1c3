/*
 * ArrayList of media items that also stores a limit fixed at construction; the no-argument
 * constructor uses defaultLimit.
 */
package me.belratro.media;

import java.util.ArrayList;

public class MediaItemList<T extends MediaItem> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;
	private static final Long defaultLimit = 2147483642L;
	private long limit;

	public MediaItemList()
	{
		this(defaultLimit);
	}

	public MediaItemList(long count)
	{
		this.limit = count;
	}

	public long getLimit()
	{
		return limit;
	}
}
