package de.elvino.make01.android.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import de.obvetec.util.Strings;

public class ObfuscatedPreferences {

    private static final String TAG = "PreferenceObfuscator";

    /**
     * The backing {@link SharedPreferences} to persist data.
     */
    private final SharedPreferences mPreferences;

    /**
     * The {@link de.elvino.make01.android.security.AESObfuscator} used to obfuscate/unobfuscate data.
     */
    private final AESObfuscator mObfuscator;

    /**
     * An {@link SharedPreferences.Editor} instance to make batch operations more performant.
     */
    private SharedPreferences.Editor mEditor;

    public ObfuscatedPreferences(String prefsFileName, Context context, byte[] salt) {
        this(context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE),
        		new AESObfuscator(salt, context.getPackageName(), Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
    }

    /**
     * Creates a new instance that delegates reading and writing directly to the
     * given {@link SharedPreferences} instance.
     *
     * @param sp        The {@link SharedPreferences} that will be used to retrieve and persist values.
     * @param o         The {@link de.elvino.make01.android.security.AESObfuscator} to use when
     *                  obfuscating values.
     */
    public ObfuscatedPreferences(SharedPreferences sp, AESObfuscator o) {
        mPreferences = sp;
        mObfuscator = o;
        // Stays null until the first write, so a commit with nothing pending does no work.
        mEditor = null;
    }

    public void putString(String key, String value) {
        // Every write method opens the editor on demand and reuses it, so several puts collect
        // into one batch for the next commit().
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        String obfuscatedValue = mObfuscator.obfuscate(value);
        mEditor.putString(key, obfuscatedValue);
    }

    public void putInt(String key, int value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        String obfuscatedIntValue = mObfuscator.obfuscate(Integer.toString(value));
        mEditor.putString(key, obfuscatedIntValue);
    }

    public void putBoolean(String key, Boolean value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        String obfuscatedBooleanValue = mObfuscator.obfuscate( (value == null) ? null : Boolean.toString(value));
        mEditor.putString(key, obfuscatedBooleanValue);
    }

    public String getString(String key, String defValue) {
        String result;
        String value = mPreferences.getString(key, null);
        if (value != null) {
            try {
                result = mObfuscator.unobfuscate(value);
            } catch (AESObfuscator.ObfuscatorException e) {
                Log.w(TAG, "Validation error while reading preference: " + key);
                result = defValue;
            }
        } else {
            result = defValue;
        }
        return result;
    }

    public int getInt(String key, int defValue) {
        int value = defValue;
        // A missing or failing key yields null here, and defValue is kept when Strings.isWhite
        // accepts that text.
        String intStr = getString(key, null);
        if (!Strings.isWhite(intStr))
			try {
				value = Integer.parseInt(intStr);
			} catch (NumberFormatException nfe) {
                Log.e(TAG, "Not an integer value in preference", nfe);
                // A stored value that is not numeric is rethrown as ClassCastException, the
                // exception SharedPreferences getters raise for a wrong type.
                throw new ClassCastException(nfe.getMessage());
			}
        return value;
    }

	public Boolean getBoolean(String key, Boolean defValue) {
        String boolStr = getString(key, null);
        if (!Strings.isWhite(boolStr))
        	return Boolean.parseBoolean(boolStr);
        return defValue;
	}

    public void putUnobfuscatedString(String key, String value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        mEditor.putString(key, value);
    }

    public void putUnobfuscatedInt(String key, int value) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        mEditor.putInt(key, value);
    }

    public String getUnobfuscatedString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public int getUnobfuscatedInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void remove(String key) {
        if (mEditor == null) {
            mEditor = mPreferences.edit();
        }
        mEditor.remove(key);
    }

    public boolean commit() {
        boolean result = false;
        if (mEditor != null) {
            try {
                // Returns the editor's own commit result; false also comes back when nothing was
                // pending.
                result = mEditor.commit();
            } finally {
                // Clearing the editor in finally means the next write starts a fresh batch even if
                // commit throws.
                mEditor = null;
            }
        }
        return result;
    }

}
