package com.solrovio.app1.dbAdapterPackage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

//this class extends from SQLiteOpenHelper and it helps the application to handle all the database configuration, information and methods that support all the application.
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "divseccapp_db.db";
    /**
     * Raising this number makes onUpgrade run on existing installs.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Used by MyDataBaseAdapter with the fixed name and version above.
     */
    DataBaseHelper(Context context) { //this creates the database in the system with the name and specification in terms of name and version
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public DataBaseHelper(Context context, String n, SQLiteDatabase.CursorFactory c, int v) { //this creates the database in the system with the name and specification in terms of name and version
        super(context, n, c, v);
    }

    @Override //creates the tables and defferent specifications of tables in SQLite database
    public void onCreate(SQLiteDatabase sqLiteDatabase) { //creates the table (inherited method from SQLiteOpenHelper) with strings as columns, and the structure in how it is constructed.
        // Runs only when the database file does not exist yet. The schema strings are defined in
        // MyDataBaseAdapter.
        String newTableQueryString_g = MyDataBaseAdapter.DATABASE_CREATE_G; //create chat group table
        sqLiteDatabase.execSQL(newTableQueryString_g);

        String newTableQueryString_e = MyDataBaseAdapter.DATABASE_CREATE_E; //create emergency contacts tbale to keep in our system the account references and information of emergencies and emergency contacts
        sqLiteDatabase.execSQL(newTableQueryString_e);

        String newTableQueryString_m = MyDataBaseAdapter.DATABASE_CREATE_M; //crate table of messages for the group chats and recordted all information there
        sqLiteDatabase.execSQL(newTableQueryString_m);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { //here we declare what is the procedure when an application drops and adds different tables or versions of tables
        // There is no migration. Every version change discards all groups, contacts and messages,
        // then recreates the empty tables.
        db.execSQL("DROP TABLE IF EXISTS "+MyDataBaseAdapter.G_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+MyDataBaseAdapter.E_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+MyDataBaseAdapter.M_TABLE_NAME);
        onCreate(db);
    }
}
