/*
 * Opens the app's SQLite database and creates its two tables the first time it is opened. SSClist
 * holds each item's price, count, sum and discount, plus a deleted column that keeps removed rows
 * in the table. SSCsuggest keeps up to five prices per description and a column ranking them.
 */
package com.m.simpleshoppingcalculator;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the shopping list (SSClist) and the price suggestions (SSCsuggest). Columns that a row
 * has not set yet stay null, which the activity reads as "never set".
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "SSCdatabase";
    /**
     * onCreate runs only when no database file exists yet, so while this stays 1, edits to the
     * CREATE statements never reach an existing database.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // discount is TEXT so that "0%", "20%" and "1.5" come back as written.
        db.execSQL("CREATE TABLE SSClist (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, price REAL, multiplier REAL, sum REAL, discount TEXT, discount_multiplier REAL, deleted INTEGER)");
        db.execSQL("CREATE TABLE SSCsuggest (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, suggestion1 REAL, suggestion2 REAL, suggestion3 REAL, suggestion4 REAL, suggestion5 REAL, suggestions_order INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
