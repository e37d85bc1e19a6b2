/*
 * Lifecycle shell for an activity that plays media through a MediaPlayerControl, which
 * createPlayerControl builds from the views the subclass supplies. On resume it starts playback
 * after a delay, once per armed autoStart flag. On pause it pauses unless the subclass allows
 * standby play and the user did not leave through back or home. createPlayerControl must run
 * before onPause, onDestroy or a menu selection, since they all use playerControl directly.
 */
package de.elvino.make01.android.media;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

public abstract class MediaControlActivity extends Activity {

	/**
	 * One-shot request consumed by runAutoStart; a menu selection re-arms it only if the player
	 * was playing, so returning from the menu's target resumes playback.
	 */
	protected volatile boolean autoStart = true;

	/**
	 * Cleared by onPause, so a delayed start that is still pending is dropped once the activity
	 * leaves the foreground.
	 */
	private volatile boolean doAutoStart = true;

	protected MediaPlayerControl playerControl;

	private boolean stoppedByUser = false;

	protected abstract TextView getCurrentTimeView();

	protected abstract TextView getDurationView();

	protected abstract ImageButton getPlayButtonView();

	protected abstract SeekBar getProgressBarView();

	public abstract void handlePlayerFinished();

	protected abstract boolean playInStandBy();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		stoppedByUser = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		playerControl.release();
	}

	protected void createPlayerControl(MediaPlayerControl.MediaPlayerCreator audioPlayerCreator) {
		SeekBar progressBar = getProgressBarView();
		ImageButton playButton = getPlayButtonView();

		playerControl = new MediaPlayerControl(audioPlayerCreator, new MediaPlayerControl.MediaStateListener() {

			@Override
			public void playerFinished() {
				handlePlayerFinished();
			}

		}, progressBar, playButton);

		// Time views are attached only with a creator, since without one the control never obtains
		// a player.
		if (audioPlayerCreator != null) {
			playerControl.setCurrentTimeView(getCurrentTimeView());
			playerControl.setDurationView(getDurationView());
		}
	}

	@Override
	protected void onPause() {
		doAutoStart = false;
		super.onPause();

		boolean playInStandBy = playInStandBy();
		if (stoppedByUser || !playInStandBy) {
			playerControl.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		runAutoStart();
		stoppedByUser = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		autoStart = playerControl.isPlaying();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		stoppedByUser = true;
	}

	protected void runAutoStart() {
		if (autoStart) {
			autoStart = false;
			doAutoStart = true;
			new Thread() {
				@Override
				public void run() {
					super.run();

					try {
						// Waits 1.5 seconds; if onPause ran meanwhile, doAutoStart is false and
						// nothing starts.
						sleep(1500);
					} catch (InterruptedException e) {
						return;
					}
					if (doAutoStart) {
						doAutoStart = false;
						// The control changes views, so it is started on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								playerControl.start();
							}
						});
					}
				}
			}.start();
		}
	}

}
