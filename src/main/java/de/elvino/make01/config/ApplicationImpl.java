/*
 * Keeps a process-wide instance and the device the user has chosen, both reachable through
 * getInstance once onCreate has run. As a discovery handler it ignores new services. When the
 * chosen device vanishes, it flags the setup screen and returns the user to the main screen.
 */
package de.elvino.make01.config;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;

public class ApplicationImpl
	extends Application
	implements DeviceSearcher.ServiceHandler {

	private static ApplicationImpl INSTANCE;

	private LintechDeviceInfo currentDevice;

	@Override
	public void onCreate() {
		super.onCreate();
		INSTANCE = this;
		handler = new Handler();
	}

	public static ApplicationImpl getInstance() {
		return INSTANCE;
	}
	
	public void setCurrentDevice(final LintechDeviceInfo currentDevice) {
		this.currentDevice = currentDevice;
	}
	
	public LintechDeviceInfo getCurrentDevice() {
		return currentDevice;
	}

	@Override
	public void foundService(LintechDeviceInfo deviceInfo) {
		// Ignore
	}

	@Override
	public void removedService(LintechDeviceInfo deviceInfo) {
		// Matched with equals, because each removal event carries a newly built device object
		// rather than the stored one.
		if (deviceInfo.equals(currentDevice)) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					DeviceSetupActivity.serviceLost = true;
					final Intent intent = new Intent(ApplicationImpl.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
		}
	}

	private Handler handler;
}
