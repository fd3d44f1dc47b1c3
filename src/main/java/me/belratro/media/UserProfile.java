package me.belratro.media;

import java.util.Date;

/**
 * A user as users.get gives it. deactivated is empty for an active profile, else "deleted" or
 * "banned".
 */
public class UserProfile extends CatalogItem
{
	private static final long serialVersionUID = 1L;

	private int sex;
	private Date birthday;
	public String deactivated;

	public UserProfile(long id, String firstName, String lastName, int sex, Date birthday, String deactivated)
	{
		super(id, firstName, lastName);
		this.sex = sex;
		this.birthday = birthday;
		this.deactivated = deactivated;
	}

	public int getSex()
	{
		return sex;
	}

	public Date getBirthday()
	{
		return birthday;
	}
}
