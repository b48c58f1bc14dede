package com.sdk.common.services;

import android.content.Context;

import androidx.room.RoomDatabase;

import com.sdk.common.utils.database.room.common.ObjectDatabase;

/**
 * Holds the process' one Room database. The subclass that the program initialises (at SDK init)
 * registers itself as the instance and builds the database in init.
 */
public abstract class DatabaseService<T extends RoomDatabase> {

    protected static DatabaseService<ObjectDatabase> ourInstance;

    private T service;

    public static DatabaseService<ObjectDatabase> getInstance() {
        return ourInstance;
    }

    public T getService() {
        return service;
    }

    protected void setService(T service) {
        this.service = service;
    }

    public abstract void init(Context context);
}
