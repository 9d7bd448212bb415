/*
 * Keeps one LoopingMediaPlayer per sound name and tracks the playing one in the static currentId,
 * where -1 means none. The constructor loads each name by trying the extensions in order.
 * playSound stops the current clip, records the new index and restarts a prepared player from the
 * beginning. stopClip pauses a player and remembers the interrupted index in resumeId, so resume
 * can reload and restart it later. The static fields are shared by all instances, and after
 * release sets players to null no method that indexes players may be called.
 */
package com.jalrorel.game.wgames4in1;

import android.content.res.AssetFileDescriptor;

public final class SoundManager {

	public static int firstSound = 3;

	public static int secondSound = 4;

	/**
	 * Tried in this order; the first extension whose asset opens is used.
	 */
	private static String[] extensions = { ".wav", ".mid", ".ogg", ".mp3" };

	public static boolean enabled = false;

	public static int currentId = -1;

	public static boolean paused = false;

	public static boolean stopRequested = false;

	public static boolean busy = false;

	public static int loadCount = 0;

	static boolean ready = false;

	static String lastName = "";

	private LoopingMediaPlayer[] players;

	private boolean stoppingAll = false;

	private int resumeId = -1; // last sound stopped, used to resume it later


	private SoundManager(String[] soundFiles) {

		players = new LoopingMediaPlayer[soundFiles.length];
		for (int i = 0; i < soundFiles.length; i++) {
			players[i] = loadClip(soundFiles[i]);
		}

		AppCtrl.activity.getSystemService("vibrator");

		this.names = soundFiles;

	}

	/**
	 * Returns null when no extension opens an asset; an exception for one extension is printed and
	 * the next one is tried.
	 */
	private LoopingMediaPlayer loadClip(String fileName) {
		LoopingMediaPlayer player = null;
		for (int i = 0; i < extensions.length; i++) {
			try {
				AssetFileDescriptor conn = AppCtrl.openAssetFd(fileName + extensions[i]);
				if (conn != null) {
					player = new LoopingMediaPlayer(this, conn);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return player;
	}

	/**
	 * index must be a valid players index. The 10 ms sleep is skipped during stopAll. After
	 * stopAll, resumeId is -1 whenever at least one player exists, so resume then does nothing.
	 */
	private void stopClip(int index) {
		if (players[index] != null) {
			resumeId = -1; // indicate no music to resume
			if (!this.stoppingAll) {
				this.resumeId = currentId; // save old value
			}
			currentId = -1;
			players[index].stopped = true;
			if (players[index].isPlaying()) {
				players[index].pause();
			}
			if (!this.stoppingAll) {
				try {
					Thread.sleep(10);
				} catch (Exception ex) {
				}
			}
		}
	}

	private String[] names;

	public SoundManager(String[] midiSoundFiles, int tmpMidiSoundsCount) {
		this(midiSoundFiles);
	}

	public static int currentSoundId() {
		return currentId;
	}

	
	/**
	 * Returns clipIndex, or -1 when the clip has no player or sound is disabled. Example: with
	 * currentId 8, playSound(9, 1) stops clip 8 (resumeId becomes 8) and sets currentId to 9. If
	 * the player is not prepared, currentId is still set but no seek happens.
	 */
	public final int playSound(int clipIndex, int repeatCount) {

		int result = clipIndex;

		if (players[clipIndex] == null || !enabled) {
			result = -1;
		} else {
			if (currentId != -1) {
				stopClip(currentId);
			}
			currentId = clipIndex;

			try {
				LoopingMediaPlayer player = players[clipIndex];
				if (player.prepared) {
					player.repeatCount = repeatCount;
					player.stopped = false;
					player.seekTo(0);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		return result;
	}

	public final void release() {

		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					players[i].release();
					players[i] = null;
				}
			}
			players = null;
		}
	}

	public final boolean isLoaded(int clipIndex) {
		// True only for indexes 0 to length - 1 that hold a player.
		return clipIndex >= 0 && clipIndex < players.length
				&& players[clipIndex] != null;
	}

	/**
	 * Asks the player at currentId; false when currentId is -1.
	 */
	public final boolean isPlaying() {
		boolean playing = false;

		if (currentId >= 0){
			playing = players[currentId].isPlaying();
		}

		return playing;
	}

	public final void stopCurrent() {
		if (currentId != -1) {
			stopClip(currentId);
		}
	}

	/**
	 * The flag makes stopClip leave resumeId at -1 and skip its sleep for every clip.
	 */
	public final void stopAll() {
		this.stoppingAll = true;
		for (int i = 0; i < players.length; i++) {
			stopClip(i);
		}
		this.stoppingAll = false;
	}

	/**
	 * Does nothing while a clip plays. Only indexes 8, 9, 10, 12 and 14 are restarted, with repeat
	 * count -1, after a missing player is reloaded from its stored name; playSound still returns
	 * -1 if sound is disabled.
	 */
	public final void resume() {
		if (!isPlaying()) {
			if (resumeId >= 0) {
				if (!isLoaded(resumeId)) { // sound has been purged
					players[resumeId] = loadClip(this.names[resumeId]);
				}
				switch (resumeId) {
					case 8:
					case 9:
					case 10:
					case 12:
					case 14: playSound(resumeId, -1); break;
				}
			}
		}
	}
}
