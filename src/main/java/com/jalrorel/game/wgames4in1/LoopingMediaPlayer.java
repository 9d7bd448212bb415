package com.jalrorel.game.wgames4in1;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One sound clip of SoundManager: a MediaPlayer prepared from an asset, which starts when
 * SoundManager seeks it to 0 and plays repeatCount times (-1 = until stopped).
 */
public final class LoopingMediaPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener {

	boolean prepared = false;

	boolean stopped = true; // set by SoundManager when the clip is stopped or started

	int repeatCount = 1;

	public LoopingMediaPlayer(SoundManager owner, AssetFileDescriptor afd) throws IOException {
		setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		setOnCompletionListener(this);
		prepare();
		prepared = true;
	}

	@Override
	public void seekTo(int msec) {
		super.seekTo(msec);
		if (!stopped) {
			start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (!stopped) {
			if (repeatCount < 0 || --repeatCount > 0) {
				start();
			} else {
				// The clip has ended, so it is no longer the current sound.
				stopped = true;
				SoundManager.currentId = -1;
			}
		}
	}
}
