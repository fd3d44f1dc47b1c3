package me.belratro.auth;

import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.app.ErrorReporter;
import me.belratro.activity.Preferences;
import me.belratro.media.VideoFile;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VideoUrlTask extends ErrorHandlingTask {
	private static final String SRC = "src";
	private VideoFile video;
	private String pageHtml;

	public VideoUrlTask(VideoFile video) {
		useCustomCert = false;
		this.video = video;
	}

	@Override public Object compute() throws IOException, JSONException {
		return loadVideoUrl();
	}

	public VideoFile loadVideoUrl() throws IOException, JSONException {
		String playerUrl = findPlayerUrl();
		if (playerUrl != null) {
			String url = playerUrl;
			Uri videoUri = Uri.parse(playerUrl);
			if (videoUri.isRelative()) {
				url = "https:" + url;
			}
			video.setUrl(url);
		}
		return video;
	}

	private String findPlayerUrl() throws IOException, JSONException {
		String playerUrl = null;
		if (video.isFromTrustedHost()) {
			setCookies();
			ErrorReporter.report("mobile no cookies");
			spoofBrowser = false;
			String videoUrl = getMobileVideoUrl();
			pageHtml = fetchPage(videoUrl);
			spoofBrowser = true;
			playerUrl = findVideoSource(pageHtml);
			if (playerUrl == null) {
				ErrorReporter.report("player");
				String player = video.getSourceUrl();
				if (player.isEmpty()) {
					player = getDesktopVideoUrl();
					video.setSourceUrl(player);
				} else {
					pageHtml = fetchPage(player);
					playerUrl = findFileUrl();
					if (playerUrl != null) {
						return playerUrl;
					}
				}
				ErrorReporter.report("desktop");
				String desktopVideoUrl = getDesktopVideoUrl();
				pageHtml = fetchPage(desktopVideoUrl);
				validateResponse();
				playerUrl = findFileUrl();
			}
		}
		return playerUrl;
	}

	private String findFileUrl() throws JSONException {
		String result = null;
		HashMap<String, String> jsonParams = parseVkParams(pageHtml);
		if (jsonParams != null) {
			int qualityIndex = Preferences.getVideoQualityIndex(activity);
			for (int i = qualityIndex; i >= 0; i--) {
				String fileUrlKey = "fileUrl" + Preferences.qualityLabels[i];
				result = jsonParams.get(fileUrlKey);
				if (result != null) {
					break;
				}
			}
			if (result == null) {
				ErrorReporter.report("instagram");
				result = jsonParams.get("extra_data");
			}
		}
		return result;
	}

	private String getMobileVideoUrl() {
		return buildVideoUrl(false);
	}

	private String getDesktopVideoUrl() {
		return buildVideoUrl(true);
	}

	private String buildVideoUrl(boolean desktop) {
		return "https://" + (desktop ? "vk.com" : "m.vk.com") + "/video" +
				video.getUniqueKey();
	}

	// Picks the best <source> of the page's <video> tag not above the preferred quality
	private String findVideoSource(String html) {
		String url = null;
		Document doc = Jsoup.parse(html);
		Element element = doc.getElementsByTag("video").first();
		if (element != null) {
			Elements elementsByTag = element.getElementsByTag("source");
			List<String> sourceUrls = new ArrayList<>();
			for (Element source : elementsByTag) {
				sourceUrls.add(source.attr(SRC));
			}
			int videoQualityIndex = Preferences.getVideoQualityIndex(activity);
			outer: while (videoQualityIndex >= 0) {
				for (String sourceUrl : sourceUrls) {
					if (sourceUrl.contains(Preferences.qualityLabels[videoQualityIndex])) {
						url = sourceUrl;
						break outer;
					}
				}
				videoQualityIndex--;
			}
		}
		return url;
	}

	@Override
	public void onError(Exception e) {
		if (e instanceof FileNotFoundException || e instanceof NotLoggedInException) {
			if(isDirectAccount()) {
				new LoginRedirectTask().startWithForce(this, true);
			} else {
				runLoginFlow();
			}
		} else {
			super.onError(e);
		}
	}

	private static void setCookies() {
		Map<String, List<String>> map = new HashMap<>();
		List<String> list = new ArrayList<>();
		list.add("remixmdevice=732/412/3.5/!!!!!!!; domain=.vk.com");
		map.put("Set-Cookie", list);
		try {
			CookieHandler.getDefault().put(URI.create("vk.com"), map);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
