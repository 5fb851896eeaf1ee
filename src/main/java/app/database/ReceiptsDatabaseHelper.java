/*
 * Gives the process one SQLiteOpenHelper for receipts.db at version 1. Creating and upgrading the
 * schema do nothing.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's single receipts database helper. The database holds no tables yet.
 */
public class ReceiptsDatabaseHelper extends SQLiteOpenHelper {

    private static ReceiptsDatabaseHelper instance;

    private ReceiptsDatabaseHelper(Context context) {
        super(context, "receipts.db", null, 1);
    }

    public static synchronized ReceiptsDatabaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new ReceiptsDatabaseHelper(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
