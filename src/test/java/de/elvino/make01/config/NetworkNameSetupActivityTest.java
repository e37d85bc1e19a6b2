/*
 * Follows a network entered by hand from the network page to the page for its name and security,
 * and back again. The network page starts the entry page for a result. The entry page returns the
 * name and the chosen security mode. A protected mode then makes the network page ask for a
 * password before it shows the network as selected. No dock is started, and the result is handed
 * back to the network page with receiveResult.
 */
package de.elvino.make01.config;

import static de.elvino.make01.config.NameSetupActivityTest.answerDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Docks.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import de.elvino.make01.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NetworkNameSetupActivityTest {

	@Test
	public void enterNetworkByHandThenItsPassword() throws Exception {
		wifi(true);
		// The empty intent carries no name extra from the name page.
		NetworkSetupActivity networkPage = Robolectric.buildActivity(NetworkSetupActivity.class, new Intent()).setup().get();
		networkPage.findViewById(R.id.network_other).performClick();
		ShadowActivity.IntentForResult request = shadowOf(networkPage).getNextStartedActivityForResult();
		assertEquals(NetworkNameSetupActivity.class.getName(), request.intent.getComponent().getClassName());

		// The entry page is built from the very intent the network page asked to start.
		NetworkNameSetupActivity page = Robolectric.buildActivity(NetworkNameSetupActivity.class, request.intent).setup().get();
		Spinner security = (Spinner) page.findViewById(R.id.network_security);
		String[] modes = page.getResources().getStringArray(R.array.security_modes);
		// The spinner offers one item per entry of the security modes array.
		assertEquals(modes.length, security.getAdapter().getCount());

		// A blank name returns nothing.
		TextView name = (TextView) page.findViewById(R.id.network_name);
		name.setText("  ");
		shadowOf(page).clickMenuItem(R.id.action_save);
		// A name made only of spaces is refused, and the page stays open.
		assertFalse(page.isFinishing());

		name.setText("Attic Net");
		// The last mode is chosen, and the password prompt further down shows that the network
		// page treats it as protected.
		security.setSelection(modes.length - 1);
		// Idling lets the spinner's new selection reach the page before saving.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(page).clickMenuItem(R.id.action_save);
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		Intent result = shadowOf(page).getResultIntent();
		assertEquals("Attic Net", result.getStringExtra(NetworkNameSetupActivity.RESULT_NAME));
		assertEquals(modes[modes.length - 1], result.getStringExtra(NetworkNameSetupActivity.RESULT_SECURITY));

		// The protected network then asks for its password and becomes the selected one.
		shadowOf(networkPage).receiveResult(request.intent, Activity.RESULT_OK, result);
		// The password answers the dialog that the protected network opens.
		answerDialog("attic123");
		assertEquals(View.VISIBLE, networkPage.findViewById(R.id.selected_network_container).getVisibility());
		assertEquals("Attic Net", ((TextView) networkPage.findViewById(R.id.selected_network_name)).getText().toString());
		assertEquals(View.VISIBLE, networkPage.findViewById(R.id.selected_network_protected).getVisibility());
	}
}
