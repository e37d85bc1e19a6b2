/*
 * Couples one MediaPlayer, obtained from a MediaPlayerCreator, to a seek bar, a play/pause button
 * and optional time labels. Button clicks toggle start and pause, seek bar drags seek the player,
 * and a ProgressUpdateThread moves the bar every 200 ms while playing; on completion the bar is
 * reset and the MediaStateListener is told. The player may be prepared asynchronously, so start()
 * during preparation only records startAfterPrepare, and the prepared callback then starts
 * playback. deactivateControl stops view updates without stopping playback, and activateControl
 * redraws the views from the remembered duration, position and button state.
 */
package de.elvino.make01.android.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import de.obvetec.util.Strings;
import de.elvino.make01.android.util.LayoutHelper;

/**
 * Wraps movie or audio work and keeps a controller aligned to it. Here the
 * target of controlling is a mediaPlayer, which is also controlled, but it is
 * currently not possible to control non media implementations.
 * 
 */
public class MediaPlayerControl implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	private static final String LOG_TAG = MediaPlayerControl.class.getName();

	private final MediaPlayerCreator mediaPlayerCreator;

	private MediaStateListener mediaStateListener;

	private final SeekBar seekBar;

	private ImageButton playButton;

	private ProgressUpdateThread updateThread;
	/**
	 * Volatile because the progress thread reads it; it is null before creation, after release, or
	 * when the creator has no player.
	 */
	private volatile MediaPlayer mediaPlayer = null;
	/**
	 * Guards the updateThread reference, which is shared by start, pause and release and by the
	 * progress thread clearing itself on exit.
	 */
	private final Object updateThreadSync = new Object();
	private boolean userIsTracking = false;
	private TextView currentTimeView;
	private TextView durationView;
	/**
	 * Duration in ms taken at prepare time; it is 0 until prepared and is the reference start()
	 * uses to detect a swapped or broken player.
	 */
	private int knownDuration;
	private boolean isPreparing = false;
	private boolean startAfterPrepare = false;
	private boolean isActive = true;
	/**
	 * Last intended button state, kept so activateControl can restore the button after the control
	 * was inactive.
	 */
	private boolean playButtonState;

	public static class ResourceMediaCreator implements MediaPlayerCreator {

		private final int resourceId;

		public ResourceMediaCreator(int resourceId) {
			this.resourceId = resourceId;
		}

		@Override
		public MediaPlayer createMediaPlayer(Context context, MediaPlayer.OnPreparedListener onPreparedListener) {
			// MediaPlayer.create returns an already prepared player or null, so the listener is
			// called synchronously before returning.
			MediaPlayer player = MediaPlayer.create(context, resourceId);

			if (onPreparedListener != null && player != null) {
				onPreparedListener.onPrepared(player);
			}

			return player;
		}
	}

	public static interface MediaPlayerCreator {
		/**
		 * Create a new media player. It may be created asynchronous and is just
		 * ready, if the onPreparedListener gets a call.
		 * 
		 * @param onPreparedListener
		 *            if not null the mediaPlayer will be prepared and this
		 *            listener gets called to notify the finished preparing
		 * @return null if no media player is awailable
		 */
		MediaPlayer createMediaPlayer(Context context, MediaPlayer.OnPreparedListener onPreparedListener);
	}

	/**
	 * Polls the player position and pushes it to the seek bar; it waits 200 ms per step while
	 * active and blocks in wait() while paused until continueThread notifies it.
	 */
	private class ProgressUpdateThread extends Thread {
		private volatile boolean threadActive = true;
		private boolean threadCanceled = false;
		private int total;

		public ProgressUpdateThread() {
			// Requires a non-null player, so it is only constructed from start() after that check.
			total = mediaPlayer.getDuration();
		}

		public void pauseThread() {
			threadActive = false;
		}

		public void continueThread() {
			threadActive = true;
			synchronized (this) {
				notify();
			}
		}

		@Override
		public void run() {
			while (!threadCanceled) {
				int currentPosition;
				try {
					synchronized (this) {
						if (threadActive) {
							wait(200);
						} else {
							wait();
						}
					}
					currentPosition = mediaPlayer.getCurrentPosition();

				} catch (InterruptedException ex) {
					// Interruption comes from release() and ends the loop.
					break;

				} catch (Throwable t) {
					Log.e(LOG_TAG, Strings.emptyIfNull(t.getMessage()), t);
					break;
				}

				// Leaves the bar alone while the user drags the thumb, while paused, while the
				// control is deactivated, or once canceled (completion has reset the bar).
				if (!threadCanceled && !userIsTracking && threadActive && isActive) {
					seekBar.setProgress(currentPosition);
				}
			}
			// Clearing the reference lets the next start() create a fresh thread instead of
			// resuming this finished one.
			synchronized (updateThreadSync) {
				updateThread = null;
			}
		}
	}

	public MediaPlayerControl(MediaPlayerCreator mediaPlayerCreator, MediaStateListener mediaStateListener,
			SeekBar seekBar, ImageButton playButton) {

		this.mediaPlayerCreator = mediaPlayerCreator;
		this.mediaStateListener = mediaStateListener;
		this.seekBar = seekBar;
		this.playButton = playButton;

		// Builds the player first, so knownDuration is already set if the creator prepared it
		// synchronously.
		createNewMediaPlayer();

		// setup seekBar
		seekBar.setProgress(0);
		if (mediaPlayer != null) {
			seekBar.setMax(knownDuration);
		}
		seekBar.setOnSeekBarChangeListener(this);
		playButton.setOnClickListener(this);
	}

	private void createNewMediaPlayer() {
		if (mediaPlayerCreator != null) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}

			// The button stays hidden and disabled until the prepared callback enables it.
			setPlayButtonState(false);
			knownDuration = 0;
			MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// A creator may call this before it returns, so the field is set here for start().
					mediaPlayer = mp;
					isPreparing = false;
					// Recorded even while inactive, so activateControl can restore the button and
					// duration later.
					playButtonState = true;
					knownDuration = mp.getDuration();
					if (isActive) {
						setPlayButtonState(true);
						seekBar.setMax(knownDuration);
						setTimeByPosition(knownDuration, durationView);
						if (startAfterPrepare) {
							startAfterPrepare = false;
							start();
						}
					}
				}

			};
			// Set before calling the creator, so a synchronous onPrepared can clear it again.
			isPreparing = true;
			mediaPlayer = mediaPlayerCreator.createMediaPlayer(seekBar.getContext(), onPreparedListener);

			if (mediaPlayer == null) {
				knownDuration = 0;
				isPreparing = false;
			} else {
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer media) {
						// Acts only if start() created a progress thread, that is, only if
						// playback was started through this control.
						if (updateThread != null) {
							cancelUpdateThread();

							if (isActive) {
								setButtonForPlay();
								seekBar.setProgress(0);
							}

							if (mediaStateListener != null) {
								mediaStateListener.playerFinished();
							}
						}
					}
				});
			}

		}
	}

	private void setPlayButtonState(boolean enabled) {
		playButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
		playButton.setEnabled(enabled);
		playButtonState = enabled;
	}

	public void setAutoStart(boolean doAutoStart) {
		this.startAfterPrepare = doAutoStart;
	}

	public void setCurrentTimeView(TextView currentTimeView) {
		this.currentTimeView = currentTimeView;
	}

	public void setDurationView(TextView durationView) {
		this.durationView = durationView;
		// Passing hideIfEmpty shows an empty label while the duration is still 0.
		if (mediaPlayer != null && isActive) {
			setTimeByPosition(knownDuration, this.durationView, true);
		}
	}

	public void activateControl() {
		if (mediaPlayerCreator != null) {
			isActive = true;

			int duration = knownDuration;
			seekBar.setMax(duration);
			// After release() there is no player until the next start().
			int currentPosition = mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
			seekBar.setProgress(currentPosition);
			setTimeByPosition(duration, durationView);
			seekBar.setOnSeekBarChangeListener(this);
			playButton.setOnClickListener(this);
			setPlayButtonState(playButtonState);
		}
	}

	public void deactivateControl() {
		isActive = false;
	}

	@Override
	public void onClick(View v) {
		if (v == playButton) {
			if (isPlaying()) {
				pause();
			} else {
				start();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (isActive) {
			setTimeByPosition(progress, currentTimeView);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		userIsTracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The player seeks only when the drag ends; during the drag only the current time label
		// follows the thumb.
		userIsTracking = false;
		if (mediaPlayer != null) {
			int position = seekBar.getProgress();
			mediaPlayer.seekTo(position);
		}
	}

	public void playAtPosition(float seconds) {
		// Returns without playing if the creator yields no player.
		if (mediaPlayer == null) {
			createNewMediaPlayer();
			if (mediaPlayer == null) {
				return;
			}
		}

		int position = getAsPosition(seconds);
		if (isActive) {
			seekBar.setProgress(position);
		}
		mediaPlayer.seekTo(position);
		if (!isPlaying()) {
			start();
		}
	}

	public void seekTo(float seconds) {
		int position = getAsPosition(seconds);
		if (isActive) {
			seekBar.setProgress(position);
		}
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(position);
		}
	}

	private int getAsPosition(float seconds) {
		// Converts seconds to milliseconds, truncated: 12.5 gives 12500, and if that exceeds a
		// 10000 ms duration it becomes 9500.
		int position = Float.valueOf(seconds * 1000).intValue();
		if (mediaPlayer != null) {
			int duration = mediaPlayer.getDuration();
			if (position > duration) {
				position = duration - 500;
			}
		}
		return position;
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public void start() {
		setButtonForPause();

		// While preparing, only the wish to start is stored; the prepared callback calls start()
		// again.
		if (isPreparing) {
			setAutoStart(true);

		} else if (mediaPlayer == null) {
			setAutoStart(true);
			createNewMediaPlayer();

		} else {

			int currentDuration;
			try {
				currentDuration = mediaPlayer.getDuration();

			} catch (IllegalStateException ise) {
				Log.e(LOG_TAG, ise.getMessage(), ise);
				setAutoStart(true);
				createNewMediaPlayer();
				return;
			}

			// Recreates the player when its reported duration strays beyond half or double the
			// known one: with 60000 ms known, anything under 30000 or over 120000 triggers a
			// rebuild with autostart.
			if (knownDuration > 0 && (currentDuration < knownDuration / 2 || currentDuration > knownDuration * 2)) {
				setAutoStart(true);
				createNewMediaPlayer();
			} else if (mediaPlayer != null) {

				mediaPlayer.start();

				// Held under the lock, so release() or the exiting thread cannot change
				// updateThread between the check and its use.
				synchronized (updateThreadSync) {
					if (updateThread == null) {
						updateThread = new ProgressUpdateThread();
						updateThread.start();
					} else {
						// Resume progress bar moving
						updateThread.continueThread();
					}
				}
			}
		}
	}

	public void pause() {
		setButtonForPlay();

		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
		synchronized (updateThreadSync) {
			if (updateThread != null) {
				// Pause progress bar moving
				updateThread.pauseThread();
			}
		}
	}

	public void stop() {
		setButtonForPlay();

		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		// A stopped player cannot start again unprepared, so the next start() builds a new one.
		release();
	}

	public void release() {
		synchronized (updateThreadSync) {
			// Interrupting makes the thread's wait throw, so the thread exits and clears
			// updateThread itself.
			if (updateThread != null && !updateThread.isInterrupted()) {
				updateThread.interrupt();
			}
		}

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			// A released player never finishes preparing.
			isPreparing = false;
		}
	}

	private void setButtonForPlay() {
		LayoutHelper.setImageButtonResource(playButton, android.R.drawable.ic_media_play);
	}

	private void setButtonForPause() {
		LayoutHelper.setImageButtonResource(playButton, android.R.drawable.ic_media_pause);
	}

	/**
	 * Applies only to the current player; a player created later gets no wake lock from this call.
	 */
	public void setWakeMode(Context appContext, boolean wakeAtPlayMode) {
		if (mediaPlayer != null && wakeAtPlayMode) {
			mediaPlayer.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK);
		}
	}

	/**
	 * Sets the cancel flag and wakes the thread even if it is blocked while paused, so its loop
	 * ends.
	 */
	private void cancelUpdateThread() {
		synchronized (updateThreadSync) {
			if (updateThread != null) {
				updateThread.threadCanceled = true;
				synchronized (updateThread) {
					updateThread.notify();
				}
			}
		}
	}

	private static void setTimeByPosition(int positionValue, TextView timeView) {
		setTimeByPosition(positionValue, timeView, false);
	}

	/**
	 * Formats milliseconds as minutes:seconds with two-digit seconds: 125000 gives "2:05", and 0
	 * gives "0:00" unless hideIfEmpty, which gives an empty text.
	 */
	private static void setTimeByPosition(int positionValue, TextView timeView, boolean hideIfEmpty) {
		if (timeView != null) {
			String text;
			if (positionValue == 0 && hideIfEmpty) {
				text = "";

			} else {
				int currentSeconds = positionValue / 1000;
				int secondsPart = currentSeconds % 60;
				text = (currentSeconds / 60) + ":" + (secondsPart > 9 ? "" : "0") + secondsPart;
			}

			timeView.setText(text);
		}
	}

	/**
	 * Called on playback completion, after the progress thread has been canceled.
	 */
	public static interface MediaStateListener {
		public void playerFinished();
	}

}
