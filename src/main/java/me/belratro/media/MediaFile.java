/*
 * Base for media that may be local or remote: holds an optional file, a URL, a duration in
 * milliseconds and a source id, and prefers the file when a playable Uri is needed. getOutputFile
 * builds a cleaned, length-capped name under the directory each subclass returns from
 * getDirectory.
 */
package me.belratro.media;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;

public abstract class MediaFile extends MediaItem
{
	private static final long serialVersionUID = 1L;

	File file;
	private String	url;
	protected Integer durationMs;
	private   Long	sourceId;

	MediaFile(String name, String url, int durationSeconds, long id, Long sourceId)
	{
		super(id, name);
		durationMs = durationSeconds * 1000;
		this.url = url;
		this.sourceId = sourceId;
	}

	MediaFile(File file)
	{
		// The id is the File's hash code and the name drops the last four characters, so
		// "clip.mp4" becomes "clip"; the duration is left null here.
		super(file.hashCode(), file.getName().substring(0, file.getName().length() - 4));
		this.file = file;
	}

	public void setFile(File file)
	{
		this.file = file;
	}

	public boolean hasFile()
	{
		return file != null;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getUrl()
	{
		return url;
	}

	public Uri getFileUri()
	{
		return Uri.fromFile(file);
	}

	public Uri getPlayableUri()
	{
		return hasFile() ? getFileUri() : getRemoteUri();
	}

	public File getFile()
	{
		return file;
	}

	public File getOutputFile()
	{
		String result = name;
		String invalid = "\"*/:<>?\\" + "|+,.;=[]";
		for (int i = 0; i < 32; i++) invalid += (char) i;
		invalid += (char) 127;

		// Every listed character is removed, so "AC/DC: Live?" becomes "ACDC Live"; a name that is
		// empty after trimming falls back to the current time in milliseconds.
		for (char c : invalid.toCharArray())
			result = result.replace("" + c, "");

		result = result.trim();
		if (result.equals(""))
			result = "" + System.currentTimeMillis();

		String extension = null;
		if (this instanceof VideoFile)
			extension = "mp4";
		else if (this instanceof AudioFile)
			extension = "mp3";

		// Trims the base so that base, dot and extension total at most 128 characters: a
		// 130-character base with mp4 gives 134, so 6 characters are cut.
		int nameOverLength = (result + "." + extension).length() - 128;
		if (nameOverLength > 0)
			result = result.substring(0, result.length() - nameOverLength);

		return new File(getDirectory(), result + "." + extension);
	}

	public Integer getDurationMs()
	{
		return durationMs;
	}

	public String formatDuration()
	{
		String result = "";
		// Rounds to the nearest second: 3725400 ms gives 3725 s, shown as "1:02:05", while 65000
		// ms gives "1:05" with no hour field.
		int seconds = (int) Math.floor(durationMs / 1000.0 + 0.5);
		int sec = seconds % 60;
		int min = seconds / 60 % 60;
		int hour = seconds / 3600;

		if (hour != 0)
		{
			result += hour + ":";
			if (min < 10)
				result += '0';
		}

		result += min + ":";
		if (sec < 10)
			result += '0';

		result += sec;
		return result;
	}

	public Long getSourceId()
	{
		return sourceId;
	}

	public String getUniqueKey()
	{
		// String concatenation prints a null sourceId as "null", giving for example "null_7".
		return sourceId + "_" + getId();
	}

	public void setDurationMs(int durationMs)
	{
		this.durationMs = durationMs;
	}

	public MediaMetadataRetriever createRetriever()
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(file.getPath());
		return retriever;
	}

	public Uri getRemoteUri()
	{
		return Uri.parse(url);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public abstract File getDirectory();
}
