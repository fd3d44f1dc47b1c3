/*
 * Only the joined name is stored, so the two name parts cannot be read back separately.
 */
package me.belratro.media;

/**
 * A friend: named "First Last".
 */
public class CatalogItem extends MediaItem
{
	private static final long serialVersionUID = 1L;

	public CatalogItem(long id, String firstName, String lastName)
	{
		super(id, firstName + " " + lastName);
	}
}
