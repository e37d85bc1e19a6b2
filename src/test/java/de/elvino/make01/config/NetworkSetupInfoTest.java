/*
 * Checks two values derived from a network entry: whether its capabilities string counts as
 * protected, and which signal icon its level selects. The level cases build entries from an ApInfp
 * record through the level helper.
 */
package de.elvino.make01.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldatec.device.configure.model.ApInfp;

import de.elvino.make01.R;

import org.junit.Test;

public class NetworkSetupInfoTest {

	@Test
	public void protectionFollowsCapabilities() {
		assertTrue(new NetworkSetupInfo("a", "[WPA2-PSK-CCMP][ESS]").isProtected());
		assertTrue(new NetworkSetupInfo("a", "wep").isProtected());
		assertTrue(new NetworkSetupInfo("a", "WPA-PSK").isProtected());
		// None and a bare [ESS] count as open, and so does a null string. WPA2, WPA and WEP count
		// as protected, including lower-case wep.
		assertFalse(new NetworkSetupInfo("a", "None").isProtected());
		assertFalse(new NetworkSetupInfo("a", "[ESS]").isProtected());
		assertFalse(new NetworkSetupInfo("a", null).isProtected());
	}

	@Test
	public void signalLevelThresholds() {
		// -75 gives the low icon, -74 and -50 both give the middle one, and -49 gives full. So the
		// bands meet at -75/-74 and at -50/-49.
		assertEquals(R.drawable.signal_low, level("-75"));
		assertEquals(R.drawable.signal_mid, level("-74"));
		assertEquals(R.drawable.signal_mid, level("-50"));
		assertEquals(R.drawable.signal_full, level("-49"));
		// No level (a manual entry) or one that is no number shows full.
		assertEquals(R.drawable.signal_full, new NetworkSetupInfo("a", "None").getLevelImageResource());
		assertEquals(R.drawable.signal_full, level("strong"));
	}

	private static int level(String level) {
		// Capabilities are fixed to None, so only the level varies.
		ApInfp ap = new ApInfp();
		ap.SSID = "a";
		ap.capabilities = "None";
		ap.level = level;
		return new NetworkSetupInfo(ap).getLevelImageResource();
	}
}
