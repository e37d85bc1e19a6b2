/*
 * Covers three helpers: BooleanAsyncTask, which passes a background Boolean to one of two
 * main-thread hooks; DialogHelper's alert, choice and text-input dialogs; and ImageCache, which
 * creates a drawable once, writes it to a file on its background executor and decodes that file on
 * later calls. The dialog test collects every callback in one list, so the final assertion also
 * checks the order in which they fired.
 */
package de.elvino.make01.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import de.elvino.make01.R;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Records which hook ran; doInBackground simply returns its first argument.
	 */
	private static class ResultTask extends BooleanAsyncTask<Boolean, Void> {
		final List<String> calls = new ArrayList<>();

		@Override
		protected Boolean doInBackground(Boolean... params) {
			return params[0];
		}

		@Override
		protected void onTrueInMainThread() {
			calls.add("true");
		}

		@Override
		protected void onFalseInMainThread() {
			calls.add("false");
		}
	}

	@Test
	public void booleanAsyncTaskHandsResultToMainThreadHook() throws Exception {
		// Null is treated like false: only Boolean.TRUE leads to "[true]".
		for (Boolean result : new Boolean[] { true, false, null }) {
			ResultTask task = new ResultTask();
			task.execute(result);
			// get() waits for the background step, and the idle then runs the main-thread hook.
			task.get();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Boolean.TRUE.equals(result) ? "[true]" : "[false]", task.calls.toString());
		}
	}

	@Test
	public void dialogHelperBuildsAlertSelectAndTextInputDialogs() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> seen = new ArrayList<>();

		AlertDialog alert = DialogHelper.showAlertDialog(activity, R.string.connect_to_network_title, R.string.connect_to_network_msg, "Home");
		// The message resource is used as a format string with "Home" as its argument, and a
		// single OK button is added.
		assertEquals(activity.getString(R.string.connect_to_network_msg, "Home"), shadowOf(alert).getMessage().toString());
		assertEquals(activity.getString(android.R.string.ok), alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		// a null definition takes no slot
		alert = DialogHelper.showAlertDialog(activity, "Title", "Text", null,
				new DialogHelper.ButtonDefinition("Yes", (d, w) -> seen.add("yes")),
				DialogHelper.DEFAULT_CANCEL_DIALOG_LISTENER,
				new DialogHelper.ButtonDefinition(android.R.string.untitled, (d, w) -> seen.add("third")));
		// Definitions fill the positive, negative and neutral buttons in argument order; the null
		// one takes no slot, so the third definition lands on neutral, and the default cancel
		// listener is labelled with the system cancel text.
		assertEquals("Yes", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(android.R.string.cancel), alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(activity.getString(android.R.string.untitled), alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		// Neutral is clicked before positive, so "third" comes before "yes" in the list.
		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		DialogHelper.showSelectDialog(activity, null, android.R.array.phoneTypes, index -> seen.add("item " + index));
		// Clicking the third row passes index 2 to the callback.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		AlertDialog input = DialogHelper.showEditTextLineAlert(activity, null, null, "Dock", true, text -> seen.add("text " + text));
		EditText field = (EditText) shadowOf(input).getView();
		field.setText("Kitchen");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		input = DialogHelper.showEditTextAlert(activity, null, null, "Dock", false, text -> seen.add("text " + text));
		((EditText) shadowOf(input).getView()).setText("");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[third, yes, item 2, text Kitchen, text null]", seen.toString());
	}

	/** native graphics, as the app's start runs, so the cached file is really decoded */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageCacheCreatesOnceThenReadsTheFile() throws Exception {
		// The "cache" directory does not exist yet, so the file can only appear if ImageCache
		// creates its parent directory.
		File cacheFile = new File(folder.getRoot(), "cache/picture.png");
		int[] created = { 0 };
		ImageCache.DrawableCreator creator = () -> {
			created[0]++;
			Bitmap picture = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
			picture.eraseColor(Color.BLUE);
			return new BitmapDrawable(picture);
		};
		ImageCache.getOrCreateCachedImage(cacheFile, creator);
		// Waiting on an empty task submitted after the write relies on the executor running its
		// tasks in order, so the file is complete when get() returns.
		ImageCache.cacheThread.submit(() -> { }).get();
		assertTrue(cacheFile.exists());
		// No .tmp file is left beside the cache file once the write has finished.
		assertTrue(!new File(cacheFile.getPath() + ".tmp").exists());

		// The second call reads the file instead of calling the creator, so the count stays at 1;
		// size and the corner pixel show the full 20 x 10 blue image was decoded.
		Drawable cached = ImageCache.getOrCreateCachedImage(cacheFile, creator);
		assertEquals(1, created[0]);
		Bitmap bitmap = ((BitmapDrawable) cached).getBitmap();
		assertEquals(20, bitmap.getWidth());
		assertEquals(10, bitmap.getHeight());
		assertEquals(Color.BLUE, bitmap.getPixel(19, 9));
	}
}
