package de.elvino.make01.Radio;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local station list of the radio screens: table Radio(id, name, url) with the nine rows
 * id 1 to 9, one per station button, created empty.
 */
public class RadioDB extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "radio.db";
    private static final int DATABASE_VERSION = 1;

    public RadioDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table Radio (id integer primary key, name text not null, url text not null)");
        for (int id = 1; id <= 9; id++) {
            db.execSQL("insert into Radio (id, name, url) values (?, ?, ?)", new Object[]{id, "", ""});
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
