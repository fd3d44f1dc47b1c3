/*
 * Plays a tab's audio rows with one MediaPlayer held in statics, so playback and its playlist
 * outlive the fragment instance. A tap records the list and row, then plays that row's uri; on
 * completion the next row follows, up to the end of the list. restorePlaylist puts the list played
 * from back into the list manager.
 */
package me.belratro.search;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import com.decence.trandf.R;

import java.io.IOException;

import me.app.App;
import me.app.ErrorReporter;
import me.belratro.media.AudioFile;
import me.belratro.ui.ApiList;

public class MusicListFragment extends SortableFragment<AudioFile> {

	public static final String TAG = MusicListFragment.class.getName();

	private static MediaPlayer player;
	// The list played from, and the row playing
	private static ApiList<AudioFile> playlist;
	private static int track;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		sortTitles = getContext().getResources().getStringArray(R.array.music_sort_array);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void play(ApiList<AudioFile> list, int position) {
		playlist = list;
		track = position;
		play(list.getItem(position).getPlayableUri());
	}

	/**
	 * Plays the uri; when it ends, the next row of the playlist follows.
	 */
	@Override
	protected void play(Uri uri) {
		if (player != null) {
			// The old player is released before a new one replaces it, so only one player is held.
			player.release();
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// Stops after the last row: with 10 rows, the end of track 9 ends playback.
				if (playlist != null && track + 1 < playlist.size()) {
					play(playlist, track + 1);
				}
			}
		});
		try {
			player.setDataSource(App.getContext(), uri);
			// prepareAsync returns at once; the prepared listener starts playback.
			player.prepareAsync();
		} catch (IOException e) {
			// A uri that fails is reported, and nothing plays.
			ErrorReporter.report(e);
		}
	}

	/**
	 * Shows the list played from again.
	 */
	public void restorePlaylist() {
		if (playlist != null) {
			pages.setList(playlist);
		}
	}
}
