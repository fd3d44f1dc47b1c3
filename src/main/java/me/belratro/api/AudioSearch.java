/*
 * Search request over audio files on audio.search; the base receives the query, the method name
 * and "search", and the no-argument form passes a null query.
 */
package me.belratro.api;

import me.belratro.auth.SearchRequest;
import me.belratro.media.AudioFile;

public class AudioSearch extends SearchRequest<AudioFile> {

	private AudioSearch(String query, Integer auto_complete, Integer sort, Integer count) {
		super(query, "audio.search", "search");
	}

	public AudioSearch(String query) {
		this(query, null, null, null);
	}

	public AudioSearch() {
		this(null, null, null, null);
	}
}
