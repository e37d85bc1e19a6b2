/*
 * Maps a Boolean background result to one of two empty main-thread hooks; null or FALSE runs
 * onFalseInMainThread, so subclasses override whichever they need.
 */
package de.elvino.make01.android.util;

import android.os.AsyncTask;

public abstract class BooleanAsyncTask<Params, Progress> extends AsyncTask<Params, Progress, Boolean> {
	
    @Override
    protected void onPostExecute(Boolean backgroundResult) {
    	if (Boolean.TRUE.equals(backgroundResult))
    		this.onTrueInMainThread();
    	else
    		this.onFalseInMainThread();
    }
    
    protected void onTrueInMainThread() {
    }
    
    protected void onFalseInMainThread() {
    }
}
