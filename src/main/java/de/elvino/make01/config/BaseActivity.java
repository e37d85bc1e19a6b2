/*
 * Shared activity base: subclasses call the two-argument onCreate to set their layout and enable
 * the action bar's home button, and a press on that home button closes the activity.
 */
package de.elvino.make01.config;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

public class BaseActivity
	extends ActionBarActivity {

	protected void onCreate(final Bundle savedInstanceState, final int viewId) {
		super.onCreate(savedInstanceState);
		setContentView(viewId);
		getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
