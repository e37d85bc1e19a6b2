/*
 * Tests MediaPlayerControl, which ties a MediaPlayer to a seek bar, a play button and two time
 * labels, both inside a MediaControlActivity subclass and on its own. ShadowMediaPlayer's media
 * info provider fixes the duration every new player reports, so each test calls mediaOfLength
 * before any player is created. Progress and auto-start happen on other threads or later on the
 * main looper, hence waitFor both sleeps and idles. Every test releases the control or destroys
 * the activity at the end.
 */
package de.elvino.make01.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerControlTest {

	/**
	 * Builds its views in code and calls createPlayerControl only after setContentView; the bar,
	 * button and labels it exposes are the ones the control drives.
	 */
	public static class PlayerActivity extends MediaControlActivity {
		SeekBar bar;
		ImageButton button;
		TextView time;
		TextView total;
		int finished;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			bar = new SeekBar(this);
			button = new ImageButton(this);
			time = new TextView(this);
			total = new TextView(this);
			LinearLayout layout = new LinearLayout(this);
			layout.addView(bar);
			layout.addView(button);
			layout.addView(time);
			layout.addView(total);
			setContentView(layout);
			createPlayerControl(new MediaPlayerControl.ResourceMediaCreator(1));
		}

		@Override protected TextView getCurrentTimeView() { return time; }
		@Override protected TextView getDurationView() { return total; }
		@Override protected ImageButton getPlayButtonView() { return button; }
		@Override protected SeekBar getProgressBarView() { return bar; }
		@Override public void handlePlayerFinished() { finished++; }
		/**
		 * False, so the control does not keep playing while the activity is in the background; the
		 * pause check near the end relies on this.
		 */
		@Override protected boolean playInStandBy() { return false; }
	}

	/**
	 * The provider answers for any source, so every player created reports this duration; the
	 * second MediaInfo argument is the preparation delay, here zero.
	 */
	private static void mediaOfLength(int duration) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	/**
	 * Returns the final state of the condition, so a timeout turns into a failed assertTrue rather
	 * than an exception.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	@Test
	public void activityPlaysSeeksCompletesAndPausesOnLeaving() throws Exception {
		mediaOfLength(60000);
		ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class).setup();
		PlayerActivity activity = controller.get();
		MediaPlayerControl control = activity.playerControl;
		// The bar's maximum is the duration in milliseconds, and 60000 ms is shown as "1:00".
		assertEquals(60000, activity.bar.getMax());
		assertEquals("1:00", activity.total.getText().toString());
		assertEquals(View.VISIBLE, activity.button.getVisibility());

		// auto start about 1.5 s after resume
		assertTrue(waitFor(control::isPlaying));

		activity.button.performClick();
		assertFalse(control.isPlaying());
		// The position is given in seconds: 30f becomes 30000 ms, shown as "0:30" once the
		// progress thread updates the label.
		control.playAtPosition(30f);
		assertTrue(control.isPlaying());
		assertTrue(waitFor(() -> "0:30".equals(activity.time.getText().toString())));

		// Advancing the looper 61 s passes the 60 s end, so the completion callback runs once,
		// playback stops and the bar goes back to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		Thread.sleep(300); // the bar stays reset once the progress thread has ended
		assertEquals(1, activity.finished);
		assertFalse(control.isPlaying());
		assertEquals(0, activity.bar.getProgress());

		activity.button.performClick();
		assertTrue(control.isPlaying());
		// Pausing the activity must pause playback.
		controller.pause();
		assertFalse(control.isPlaying());
		controller.stop().destroy();
	}

	@Test
	public void timeFormatAndPositionClamping() {
		mediaOfLength(3723000);
		Context context = RuntimeEnvironment.getApplication();
		SeekBar bar = new SeekBar(context);
		TextView time = new TextView(context);
		TextView total = new TextView(context);
		// Built without an activity: creator, null, bar and button; the labels are set afterwards,
		// and setDurationView fills its label right away.
		MediaPlayerControl control = new MediaPlayerControl(new MediaPlayerControl.ResourceMediaCreator(1), null, bar,
				new ImageButton(context));
		control.setCurrentTimeView(time);
		control.setDurationView(total);
		// 3723000 ms is 62 minutes 3 seconds; the minutes are not rolled into hours, giving
		// "62:03".
		assertEquals("62:03", total.getText().toString());

		// 125.4 s becomes 125400 ms on the bar and "2:05" on the label; 2.75 s shows "0:02", so
		// seconds are cut off, not rounded.
		control.seekTo(125.4f);
		assertEquals(125400, bar.getProgress());
		assertEquals("2:05", time.getText().toString());
		control.seekTo(2.75f);
		assertEquals(2750, bar.getProgress());
		assertEquals("0:02", time.getText().toString());
		// past the end: half a second before it
		control.seekTo(5000f);
		// 5000 s lies beyond the 3723 s length, so the position is clamped to 3723000 − 500 =
		// 3722500 ms, shown as "62:02".
		assertEquals(3722500, bar.getProgress());
		assertEquals("62:02", time.getText().toString());
		control.release();
	}

	@Test
	public void playsAgainAfterReleaseOrStop() {
		mediaOfLength(60000);
		Context context = RuntimeEnvironment.getApplication();
		// as on a device, start() on a stopped player fails
		MediaPlayerControl control = new MediaPlayerControl((c, listener) -> new MediaPlayerControl.ResourceMediaCreator(1)
				.createMediaPlayer(c, player -> {
					shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
					listener.onPrepared(player);
				}), null, new SeekBar(context), new ImageButton(context));
		control.release();
		control.activateControl();
		control.start();
		assertTrue(control.isPlaying());
		control.stop();
		assertFalse(control.isPlaying());
		control.start();
		assertTrue(control.isPlaying());
		control.release();
	}

	@Test
	public void durationShownWhenPreparedWhileDeactivated() {
		mediaOfLength(60000);
		Context context = RuntimeEnvironment.getApplication();
		SeekBar bar = new SeekBar(context);
		TextView total = new TextView(context);
		// This creator prepares asynchronously, so the prepared callback arrives only when the
		// looper runs, after deactivateControl.
		MediaPlayerControl control = new MediaPlayerControl((c, listener) -> {
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource("http://127.0.0.1/stream");
			} catch (IOException e) {
				throw new AssertionError(e);
			}
			player.setOnPreparedListener(listener);
			player.prepareAsync();
			return player;
		}, null, bar, new ImageButton(context));
		control.setDurationView(total);
		control.deactivateControl();
		// The prepared callback runs here while the control is deactivated; after activateControl
		// the bar maximum and the duration label must still hold the 60000 ms length.
		shadowOf(Looper.getMainLooper()).idle();
		control.activateControl();
		assertEquals(60000, bar.getMax());
		assertEquals("1:00", total.getText().toString());
		control.release();
	}
}
