package me.belratro.media;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.Serializable;

import me.belratro.activity.Preferences;

public class VideoFile extends MediaFile implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String sourceName;
	private String sourceUrl;
	private static File defaultDirectory;

	public VideoFile(long id, long userId, String title, String video, int duration, String source, String sourceUrl)
	{
		super(title, video, duration, id, userId);
		sourceName = source;
		this.sourceUrl = sourceUrl;
	}

	public VideoFile(File file)
	{
		super(file);
	}

	public Intent createViewIntent()
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getPlayableUri(), "video/*");
		return intent;
	}

	public boolean isDownloaded()
	{
		return hasFile();
	}

	public String getSourceName()
	{
		return sourceName;
	}

	public String getSourceUrl()
	{
		return sourceUrl;
	}

	public void setSourceUrl(String sourceUrl)
	{
		this.sourceUrl = sourceUrl;
	}

	public boolean isFromTrustedHost()
	{
		// True when there is no source page, when a local file exists, or when the label returned
		// by getDomainName contains the fixed substring.
		return getDomainName() == null || hasFile() || getDomainName().contains("vk");
	}

	public String getDomainName()
	{
		if (sourceUrl == null || sourceUrl.isEmpty())
			return null;

		String[] hostParts = Uri.parse(sourceUrl).getHost().split("\\.");
		return hostParts[hostParts.length - 2];
	}

	@Override
	public File getDirectory()
	{
		return getDefaultDirectory();
	}

	public static File getDefaultDirectory()
	{
		if (defaultDirectory == null)
			defaultDirectory = Preferences.getMoviesFolder();

		return defaultDirectory;
	}
}
