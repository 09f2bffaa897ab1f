/*
 * Keeps one Room database for recording tasks per process. It is opened on the first getInstance
 * call and shared by every later caller, and the file name fixes where the rows persist.
 */
package com.prinorix.xintongyun.record.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/** The recording tasks' database; Room's builder loads the checked-in RecordDatabase_Impl. */
@Database(entities = {RecordEntity.class}, version = 1, exportSchema = false)
public abstract class RecordDatabase extends RoomDatabase {
    // volatile lets a thread that skips the lock see a fully built database, not a partly
    // constructed one.
    private static volatile RecordDatabase instance;

    public abstract RecordDao recordDao();

    public static RecordDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (RecordDatabase.class) {
                if (instance == null) {
                    // The application context is used so the database never holds on to the
                    // calling activity.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            RecordDatabase.class, "xty_records.db").build();
                }
            }
        }
        return instance;
    }
}
