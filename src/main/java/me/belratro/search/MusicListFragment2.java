package me.belratro.search;

import android.os.Bundle;

import com.decence.trandf.R;

import me.belratro.media.AudioFile;

public class MusicListFragment2 extends SortableFragment<AudioFile> {

	public static final String TAG = MusicListFragment2.class.getName();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		sortTitles = getContext().getResources().getStringArray(R.array.music_sort_array);
		super.onCreate(savedInstanceState);
	}

}
