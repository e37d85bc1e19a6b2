/*
 * Shows the settings screen for the device held by ApplicationImpl, and opens it only while WiFi
 * is on and a current device exists. Its buttons lead to network setup, device info, a device
 * reset, a firmware update and radio streaming, and which of them show depends on whether the
 * device is an access point. A firmware update asks for a host, fetches an OTA address in the
 * background, and after the user confirms starts a thread that polls the update status every 200
 * ms. That thread reports progress through runOnUiThread and stops early when the static
 * serviceLost flag is set.
 */
package de.elvino.make01.config;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.daldatec.device.configure.ConfigureFunction;
import com.daldatec.device.configure.model.DeviceInfo;
import com.daldatec.device.configure.model.OTAAddressInfo;
import com.daldatec.device.configure.model.DaldatecDevice;
import com.daldatec.device.configure.model.UpdateInfo;
import com.daldatec.device.configure.model.VersionInfo;

import de.obvetec.util.Strings;
import de.elvino.make01.R;
import de.elvino.make01.Radio.RadioView;
import de.elvino.make01.android.util.DialogHelper;

public class DeviceSetupActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String LOG_TAG = DeviceSetupActivity.class.getName();
	
	/**
	 * Read by the polling thread on each pass; when true the thread returns at once and shows
	 * neither a result dialog nor dismisses the progress dialog. The thread resets it to false
	 * before it starts polling.
	 */
	public static boolean serviceLost;
	
	/**
	 * Taken from ApplicationImpl in onCreate; if it is null the screen finishes, so the click
	 * handlers and update methods assume it is non-null.
	 */
	private LintechDeviceInfo currentDevice;
	
    /**
     * Closes the screen if WiFi is switched off while it is open; a WiFi state change that leaves
     * WiFi on does nothing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	    @Override
        public void onReceive(Context context, Intent intent) {
	        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        if (!wifi.isWifiEnabled()) {
	            Toast.makeText(getApplicationContext(), R.string.no_wifi, Toast.LENGTH_SHORT).show();
	            finish();
            }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.device_setup);
		
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
			currentDevice = ApplicationImpl.getInstance().getCurrentDevice();
			if (currentDevice == null) {
				finish();
				return;
			}
			
	        // Registered only on this path, so on the early-finish paths onDestroy's unregister
	        // fails and its catch absorbs the error.
	        registerReceiver(broadcastReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
			
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Dividing pixels by dpi gives inches, e.g. 1080x1920 at 420 dpi gives x ≈ 2.57 and y
			// ≈ 4.57, a diagonal ≈ 5.24, which is within 6.5, so portrait is locked.
			double y = metrics.heightPixels / metrics.ydpi;
			double x = metrics.widthPixels / metrics.xdpi;
			double diagonalInches = Math.sqrt((x * x) + (y * y));
			if (diagonalInches <= 6.5) {
				// portrait for smaller than 7 inch tablets
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			
			String deviceName = currentDevice.getName();
			TextView nameView = (TextView)findViewById(R.id.device_name);
			nameView.setText(deviceName);
			
			
			View networkSettings = findViewById(R.id.network_setting);
			networkSettings.setOnClickListener(this);
			View radio = findViewById(R.id.radiostreaming);
			radio.setOnClickListener(this);
			
			// An access-point device shows the network settings and hides radio streaming and the
			// update container; any other device gets the reverse.
			networkSettings.setVisibility(currentDevice.isAccessPoint() ? View.VISIBLE : View.GONE);
			radio.setVisibility(currentDevice.isAccessPoint() ? View.GONE : View.VISIBLE);
			
			findViewById(R.id.device_information).setOnClickListener(this);
			findViewById(R.id.device_reset).setOnClickListener(this);
			findViewById(R.id.device_update).setOnClickListener(this);
			
			findViewById(R.id.device_update_container).setVisibility(currentDevice.isAccessPoint() ? View.GONE : View.VISIBLE);
		} else {
			Toast.makeText(this, R.string.no_wifi, Toast.LENGTH_SHORT).show();
			finish();
		}
		
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.network_setting) {
			Intent intent = new Intent(getBaseContext(), NameSetupActivity.class);
			startActivity(intent);
		} else if (id == R.id.device_information) {
			Intent intent = new Intent(getBaseContext(), DeviceInfoActivity.class);
			startActivity(intent);
		} else if (id == R.id.device_reset) {
			DialogHelper.showAlertDialog(this, 
					getString(R.string.alert_title_reset),
					getString(R.string.alert_text_reset),
					new DialogHelper.ButtonDefinition(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The reset runs off the UI thread, and the screen finishes once it
							// returns whatever Boolean comes back.
							new AsyncTask<Void, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(Void... params) {
									return ConfigureFunction.setResetToDevice(currentDevice.getDaldatecDevice());
								} 
								protected void onPostExecute(Boolean sendResult) {
									finish();
								}
							}.execute();
						}
					}),
					DialogHelper.DEFAULT_CANCEL_DIALOG_LISTENER
					);
		} else if (id == R.id.device_update) {			
			DialogHelper.showEditTextAlert(DeviceSetupActivity.this, 
					R.string.ota_enter_host_title, 
					R.string.ota_enter_host_msg,
					getString(R.string.ota_default_host_name),
					true,
					new DialogHelper.OnTextInputListener() {
						@Override
						public void onTextInput(String text) {
							// Input that Strings.isWhite rejects is dropped with no message and no
							// update starts.
							if (!Strings.isWhite(text)) {
								executeFirmwareUpdate(text);
							} 
						}
					}
					);
		}
		else if (id == R.id.radiostreaming) {
			try {
				String firmwareVersion = currentDevice.getFirmwareVersion();
				// The prefix is removed so the version digits start at index 0.
				if(firmwareVersion.startsWith("HBM10_LT01_")) {
					firmwareVersion = firmwareVersion.replace("HBM10_LT01_", "");
				}
				// The digits at index 0 and 2 are summed, e.g. "2.4.0" gives 6 and opens the
				// radio, "3.1.0" gives 4 with charge 3 and shows the too-low toast, and "1.0.9c"
				// opens it because it becomes "109c" once the dots are removed.
				int releasever = Integer.valueOf(firmwareVersion.substring(0,1)) + Integer.valueOf(firmwareVersion.substring(2,3));
				int charge = Integer.valueOf(firmwareVersion.substring(0,1));
				if(firmwareVersion.replace(".", "").equals("109c") || releasever >= 6 || charge >= 4)
				{ 									
					Intent intent = new Intent(getBaseContext(), RadioView.class);
					startActivity(intent);
				}
				else {
					Toast.makeText(this, getResources().getString(R.string.to_Low), Toast.LENGTH_LONG).show();
				}
			} catch(Exception e) {
				// Any failure while reading the version, such as a null version or a non-digit
				// character, opens the radio screen anyway.
				Intent intent = new Intent(getBaseContext(), RadioView.class);
				startActivity(intent);
			}
		}	
	}
	
	/**
	 * Gets the OTA address in the background, then acts on OTAFlag: "fail" shows an error, "false"
	 * says the device is up to date, "true" asks to start the update, and any other value does
	 * nothing.
	 */
	public void executeFirmwareUpdate(final String hostname) {
		final DaldatecDevice device = currentDevice.getDaldatecDevice();
		DeviceInfo devinfo = currentDevice.getDeviceInfo();
		final VersionInfo version = devinfo.mVsersionInfo;

		new AsyncTask<Void, Void, OTAAddressInfo>() {
			
			@Override
			protected OTAAddressInfo doInBackground(Void... params) {
				return LintechDeviceInfo.getOTAAddress(hostname, version, device);
			}
			
			@Override
			protected void onPostExecute(final OTAAddressInfo otaAddress) {
				if (otaAddress.OTAFlag.equals("fail")) {
					DialogHelper.showAlertDialog(DeviceSetupActivity.this, R.string.ota_error_title, R.string.ota_error_msg);
				} else if (otaAddress.OTAFlag.equals("false")) {
					DialogHelper.showAlertDialog(DeviceSetupActivity.this, R.string.ota_up_to_date_title, R.string.ota_up_to_date_msg);
				} else if (otaAddress.OTAFlag.equals("true")) {
					executeOTAUpdate(otaAddress, device, currentDevice);
				}
				
			}
			
		}.execute();
		
	}
	
	/**
	 * Asks for confirmation showing the target version, then sends the OTA URL and polls on a
	 * plain thread; the currentDevice parameter shadows the field.
	 */
	private void executeOTAUpdate(final OTAAddressInfo otaAddress, final DaldatecDevice device, final LintechDeviceInfo currentDevice) {
		DialogHelper.showAlertDialog(DeviceSetupActivity.this, 
				getString(R.string.ota_start_update_title),
				getString(R.string.ota_start_update_msg, otaAddress.destversion), 
				new DialogHelper.ButtonDefinition(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The progress dialog is indeterminate and cannot be cancelled, so it stays
					// until the polling thread dismisses it.
					final ProgressDialog progress = ProgressDialog.show(DeviceSetupActivity.this, 
							getString(R.string.ota_progress_title), 
							getString(R.string.ota_progress_start), 
							true,
							false);
					
					new Thread() {
						@Override
						public void run() {
							// Sent once before polling starts; its result is not checked, and the
							// status polls alone decide the outcome.
							ConfigureFunction.setOTAUrlToDevice(device, otaAddress);
							String errorMsg = null;
							// A budget in milliseconds, lowered by 200 per pass, allowing at most
							// 1500 polls; only sleep time is counted, so request time adds to the
							// real duration.
							int timeout = 300000;
							// Reset before polling so a value left from an earlier run does not
							// stop this loop at once. While the flag is set, or once the screen
							// finishes, the run method returns here and skips the dismiss and
							// result dialogs below.
							serviceLost = false;
								while (timeout > 0) {
									if (serviceLost || isFinishing()) {
										return;
									}
									
									UpdateInfo updateInfo = LintechDeviceInfo.getOTAUpdateStatusFromDevice(device, currentDevice);
									
									if (updateInfo == null) {
										Log.e(LOG_TAG, "device lost. update and restart running?");
										break;
									}

									// status 5: update error
									if (updateInfo.OTAStatus == 5) {
										errorMsg = "Update Error " + updateInfo.OTAErrorCode;
										Log.e(LOG_TAG, errorMsg);
										break;
									}
									
									String newMessage = null;
									// status 1: downloading, 2: downloaded, 4: checking
									if (updateInfo.OTAStatus == 1) {
										newMessage = getString(R.string.ota_progress_downloading,
												updateInfo.OTADownloadFileName, updateInfo.OTADownloadProgress);
									} else if (updateInfo.OTAStatus == 2) {
										newMessage = "Downloaded file " + updateInfo.OTADownloadFileName;
									} else if (updateInfo.OTAStatus == 4) {
										newMessage = getString(R.string.ota_progress_checking);
									}
									// status 3: device starts installing the package
									if (updateInfo.OTAStatus == 3) {
										Log.e(LOG_TAG, "begin to update package");
										break;
									}
									
									// Each status that has a message removes the application's
									// handler from DeviceSearcher, then posts the text to the
									// progress dialog through the UI thread, since this code runs
									// on a worker thread.
									if (newMessage != null) {
										final DeviceSearcher deviceSearcher = DeviceSearcher.getDeviceSearcher();
										deviceSearcher.removeServiceHandler(ApplicationImpl.getInstance());
										
										// Copied into a final local so the Runnable can capture
										// it.
										final String s = newMessage;
										Runnable changeMessage = new Runnable() {
											@Override
											public void run() {
												Log.i(LOG_TAG, s);
												progress.setMessage(s);
											}
										};
										
										DeviceSetupActivity.this.runOnUiThread(changeMessage);	
									}
									
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										Log.e(LOG_TAG, e.getMessage());
										break;
									} 
									timeout -= 200;
								}
								// Only a loop that ran out its budget gets here with timeout at or
								// below zero, because every break leaves it positive.
								if (timeout <= 0) {
									errorMsg = "Update Error timeout";
								}
							
							// Dismissed from the worker thread, and any Throwable is only logged
							// so the result dialogs still follow.
							try {
								progress.dismiss();
							} catch (Throwable e) {
								Log.e(LOG_TAG, e.getMessage(), e);
							}
							
							if (errorMsg != null) {
								final String showMsg = errorMsg;
								DeviceSetupActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The screen may have closed during the long wait, and
										// showing a dialog on a finishing activity is skipped.
										if (isFinishing()) {
											return;
										}
										DialogHelper.showAlertDialog(DeviceSetupActivity.this, 
												getString(R.string.ota_error_title),
												showMsg);
										
									}
								});
							}
							// The success dialog appears only when the loop broke early without an
							// error: status 3, a lost device or an interrupt. Running out the full
							// timeout shows the error dialog.
							if (errorMsg == null) {
								DeviceSetupActivity.this.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (isFinishing()) {
											return;
										}
										// Confirming this dialog closes the setup screen.
										AlertDialog alertDialog = DialogHelper.createAlertDialog(DeviceSetupActivity.this, 
												getString(R.string.ota_progress_title),
												getString(R.string.ota_progress_updating),
												new DialogHelper.ButtonDefinition(android.R.string.ok, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														
														DeviceSetupActivity.this.finish();
													}
												}));
										alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												DeviceSetupActivity.this.finish();
											}
										});
										alertDialog.setCanceledOnTouchOutside(true);
										alertDialog.setCancelable(false);
										alertDialog.show();
									}
								});
							}
						}
					}.start();
				}
			}), 
				DialogHelper.DEFAULT_CANCEL_DIALOG_LISTENER
				);
		
	}
	
	
}
