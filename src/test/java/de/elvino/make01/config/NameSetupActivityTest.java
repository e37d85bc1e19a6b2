/*
 * Checks the name page. It shows the part of the current dock's service name after the at sign,
 * lists the proposals from the names array, lets the user pick one or type another, and hands the
 * shown name to the network page as a String extra. The other setup page tests share the two
 * static helpers. answerDialog fills the latest input dialog and confirms it. chooseName runs the
 * whole page and returns the intent that Next starts.
 */
package de.elvino.make01.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Docks.wifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.elvino.make01.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jmdns.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NameSetupActivityTest {

	/** Types the text into the latest text input dialog and presses OK. */
	static void answerDialog(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the OK click posted, so the page shows its new
		// state before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the name page for a dock named "Kitchen" and returns the intent its Next button starts. */
	static Intent chooseName(String otherName) throws Exception {
		// Wifi and the current device are set before the activity is built, because setup runs the
		// page's creation steps at once.
		wifi(true);
		ApplicationImpl.getInstance().setCurrentDevice(
				new LintechDeviceInfo(ServiceInfo.create("_dockset._tcp.local.", "Dock@Kitchen", 80, "")));
		NameSetupActivity activity = Robolectric.buildActivity(NameSetupActivity.class).setup().get();
		activity.findViewById(R.id.name_other).performClick();
		answerDialog(otherName);
		// The Next menu item starts the network page, and the intent is returned without that page
		// being run.
		shadowOf(activity).clickMenuItem(R.id.action_next);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void pickOrEnterNameAndPassItOn() throws Exception {
		wifi(true);
		ApplicationImpl.getInstance().setCurrentDevice(
				new LintechDeviceInfo(ServiceInfo.create("_dockset._tcp.local.", "Dock@Attic", 80, "")));
		NameSetupActivity activity = Robolectric.buildActivity(NameSetupActivity.class).setup().get();
		TextView shown = (TextView) activity.findViewById(R.id.device_name);
		ListView list = (ListView) activity.findViewById(R.id.deviceNameList);
		// A modifiable copy of the proposals models the list the page should show after each step.
		List<String> names = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.names)));
		assertEquals("Attic", shown.getText().toString());
		assertEquals(names, rows(list));

		// Picking a proposal swaps it with the shown name.
		list.performItemClick(null, 1, 1);
		// The picked proposal leaves the list and the old shown name goes to the end. For example,
		// proposals A, B, C with Attic shown become A, C, Attic, with B shown.
		String picked = names.remove(1);
		names.add("Attic");
		assertEquals(picked, shown.getText().toString());
		assertEquals(names, rows(list));

		// "Other name": blank input changes nothing, a name replaces the shown one.
		activity.findViewById(R.id.name_other).performClick();
		// Input made only of spaces counts as blank, so neither the shown name nor the list
		// changes.
		answerDialog("   ");
		assertEquals(picked, shown.getText().toString());
		assertEquals(names, rows(list));
		activity.findViewById(R.id.name_other).performClick();
		answerDialog("Cellar");
		// A typed name also pushes the previously shown name to the end of the list.
		names.add(picked);
		assertEquals("Cellar", shown.getText().toString());
		assertEquals(names, rows(list));

		// Next passes the shown name on to the network page, as a String it can read.
		shadowOf(activity).clickMenuItem(R.id.action_next);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(NetworkSetupActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Cellar", next.getStringExtra(NetworkSetupActivity.DATA_NAME));
		// The name page stays open after it starts the network page.
		assertFalse(activity.isFinishing());
	}

	/**
	 * Reads every row through the list's adapter as a string, so the rows can be compared with the
	 * expected list.
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getItem(i).toString());
		}
		return rows;
	}
}
