/*
 * Plays the video URI from the launching intent in a VideoView with standard media controls. It
 * keeps the playback position in the activity's preferences so playback resumes where it paused.
 */
package me.belratro.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.decence.trandf.R;

public class VideoPlayer extends Activity {
    private VideoView videoView;
    private SharedPreferences prefs;
    /**
     * One editor is kept and reused for every write.
     */
    private SharedPreferences.Editor prefsEditor;
    private MediaController mediaController;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getPreferences(MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Reset when the player is opened, so a newly opened video always starts from the
        // beginning; one made anew (a rotation) goes on from the saved position.
        if (savedInstanceState == null) {
            prefsEditor.putInt("position", 0);
            prefsEditor.apply();
        }
        setContentView(R.layout.a_video_player);
        Uri video = getIntent().getData();
        videoView = (VideoView) findViewById(R.id.video);
        videoView.setVideoURI(video);
        mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Seeks to the position saved by onPause, or to 0 after a fresh open, before playback
        // starts.
        videoView.seekTo(prefs.getInt("position", 0));
        videoView.start();
        mediaController.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        prefsEditor.putInt("position", videoView.getCurrentPosition());
        // commit writes synchronously, so the position is stored before the pause finishes.
        prefsEditor.commit();
    }
}
