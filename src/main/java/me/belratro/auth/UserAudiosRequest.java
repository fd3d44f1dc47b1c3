package me.belratro.auth;

import me.belratro.api.AudioGet;

/**
 * The audio of one of the user's albums.
 */
public class UserAudiosRequest extends AudioGet {

	public UserAudiosRequest(long albumId) {
		super(null, null, albumId);
	}
}
