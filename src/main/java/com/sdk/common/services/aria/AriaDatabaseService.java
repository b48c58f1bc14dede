/*
 * Supplies a Room ObjectDatabase as a shared service. getInstance keeps its singleton in the
 * inherited static DatabaseService.ourInstance and creates it under a class-local lock. init must
 * then be called with a Context to build the database file "AriaDatabase" and pass it to
 * setService.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import androidx.room.Room;

import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.room.common.ObjectDatabase;

public class AriaDatabaseService extends DatabaseService<ObjectDatabase> {

    private static final Object lock = new Object();

    public static AriaDatabaseService getInstance() {
        // The cast throws ClassCastException if the shared field already holds a different
        // DatabaseService subclass.
        AriaDatabaseService ourInstance = (AriaDatabaseService) DatabaseService.ourInstance;

        if (ourInstance == null) {
            synchronized (lock) {
                ourInstance = (AriaDatabaseService) DatabaseService.ourInstance;

                if (ourInstance == null) {
                    ourInstance = new AriaDatabaseService();
                    DatabaseService.ourInstance = ourInstance;
                }
            }
        }

        return ourInstance;
    }

    @Override
    public void init(Context context) {
        // On a schema version change with no migration, Room drops and recreates the tables, so
        // stored rows are lost.
        ObjectDatabase database = Room.databaseBuilder(context, ObjectDatabase.class, "AriaDatabase")
                .fallbackToDestructiveMigration()
                .build();
        setService(database);
    }


}
