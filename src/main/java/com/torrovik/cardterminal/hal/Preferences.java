package com.torrovik.cardterminal.hal;

import android.content.Context;

/**
 * Defines the interface for an object that stores key value pairs.
 * 
 *
 */
public interface Preferences {

	/**
	 * Stores a value with the given key
	 * 
	 * @param key the data key/label
	 * @param value the data value
	 */
	void saveData(Context mContext, String key, String value);
	
	/**
	 * Gets the value of a key.
	 * 
	 * @param key a key to retrieve.
	 * @return value of a key
	 */
	String getData(Context mContext, String key);	
}
