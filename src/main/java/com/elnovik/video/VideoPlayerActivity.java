/*
 * Plays the video whose URL arrives in the VIDEO_URL intent extra, with standard media controls.
 * It closes itself when playback completes, and after the activity is recreated it resumes from
 * the saved millisecond position.
 */
package com.elnovik.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elnovik.R;
import com.elnovik.utilities.LogUtils;

public class VideoPlayerActivity extends Activity {

    private static final String TAG = "VideoPlayerActivity";
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // Uri.parse throws on a null string, so the extra must be present.
        String url = getIntent().getStringExtra("VIDEO_URL");
        LogUtils.LOGD(TAG, "Playing " + url);

        mVideoView = (VideoView) findViewById(R.id.video_player_view);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        mVideoView.setVideoURI(Uri.parse(url));
        // On a fresh start there is no bundle, so playback begins at the start.
        if (savedInstanceState != null) {
            mVideoView.seekTo(savedInstanceState.getInt("video_position", 0));
        }
        mVideoView.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // getCurrentPosition is in milliseconds, the same unit seekTo takes in onCreate.
        outState.putInt("video_position", mVideoView.getCurrentPosition());
    }
}
