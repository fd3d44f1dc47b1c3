/*
 * Audio track built either from metadata, where the name becomes artist, dash, title, or from a
 * file on disk whose name is split back into artist and title. Its directory is the music folder
 * from Preferences, read once and then cached in a static field for every later call.
 */
package me.belratro.media;

import java.io.File;
import java.io.Serializable;

import me.belratro.activity.Preferences;

public class AudioFile extends MediaFile implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	private				 long 	sizeBytes;
	private				 String artist;
	private 			 String title;

	private static final String DASH           = " - ";
	private static       File	defaultDirectory;

	public AudioFile(long id, Long userId, String artist, String title, int duration, String audio, long sizeBytes)
	{
		super(artist + DASH + title, audio, duration, id, userId);
		this.title = title;
		this.artist = artist;
		this.sizeBytes = sizeBytes;
	}

	public AudioFile(File file)
	{
		super(file);

		// A file named "Artist - Title.mp3" gives name "Artist - Title", so artist "Artist" and
		// title "Title"; without the separator, artist stays null.
		if (name.contains(DASH))
		{
			String[] split = name.split(DASH);
			artist = split[0];
			title = split[1];
		}
		else title = name;
	}

	public String getArtist()
	{
		return artist;
	}

	public String getTitle()
	{
		return title;
	}

	public String getPath()
	{
		return file.getPath();
	}

	@Override
	public File getDirectory()
	{
		return getDefaultDirectory();
	}

	public static File getDefaultDirectory()
	{
		if (defaultDirectory == null)
			defaultDirectory = Preferences.getMusicFolder();

		return defaultDirectory;
	}
}
