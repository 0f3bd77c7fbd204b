package com.lanrador.rightweigh.wireless;

import android.content.Context;
import android.util.Log;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Utility class to manage a hashmap of data
 *
 */
public class DataSet implements Serializable {

	public final String TAG = "DataSet";

	private String mFileName;
	private HashMap<String, ArrayList<Integer>> mData;
	private Context mContext;

	/**
	 * Constructor to initialize data structure and persistance variables
	 *
	 * @param ctx Android context
	 * @param filename file name for data persistance
	 */
	public DataSet( Context ctx, String filename ) {
		mContext = ctx;
		mFileName = filename;
		mData = new HashMap<>();
	}

	/**
	 * Call this to add data into the hashmap
	 *
	 * @param key String keyword key to access data
	 * @param data Integer data list
	 * @throws Exception
	 */
	public void addData( String key, ArrayList<Integer> data ) throws Exception {
		// Replaces any list already stored under the key. The list reference itself is stored, so
		// later changes by the caller show up here.
		this.mData.put( key, data );
	}

	/**
	 * Call this to retrieve data from the hashmap
	 * 
	 * @param key String keyword key to access data
	 * 
	 * @return Data specified by the key, null if none exists
	 */
	public ArrayList<Integer> getData( String key ) {
		// Returns the stored list itself, so edits to it change this data set.
		return this.mData.get( key );
	}

	/**
	 * 
	 * @return a set of keys for all the data stored in the hashmap
	 */
	public Set<String> getDataSetKeys() {
		// A live view of the map: removing a key here removes its data, and adding through the
		// view is unsupported.
		return this.mData.keySet();
	}

	/**
	 * Clear out the data set hashmap
	 */
	public void clear() {
		this.mData.clear();
	}

	/**
	 * 
	 * @return the size of the hashmap data set
	 */
	public int size() {
		return this.mData.size();
	}

	/**
	 * Persist the hashmap to disk
	 */
	public void save() {
		// Writes the whole map as one object and replaces the file's previous contents. A
		// failure is only logged; the caller is not told.
		try( ObjectOutputStream oos = new ObjectOutputStream( mContext.openFileOutput( mFileName, Context.MODE_PRIVATE ) ) ) {
			oos.writeObject( mData );
			oos.flush();
			Log.i( TAG, "successfully wrote " + size() + " elements" );
		} catch( Exception e ) {
			Log.e( TAG, "Failed to save: " + e.getMessage() );
		}
	}

	/**
	 * Load data saved on disk into this hashmap
	 */
	@SuppressWarnings ( "unchecked" )
	public void load() {
		try( ObjectInputStream ois = new ObjectInputStream( mContext.openFileInput( mFileName ) ) ) {
			// The cast is unchecked, so a file holding another map type fails on later use, not
			// here. The loaded map replaces the current data rather than merging with it.
			mData = (HashMap<String, ArrayList<Integer>>) ois.readObject();
			Log.i( TAG, "successfully read " + size() + " elements" );
		} catch( Exception e ) {
			Log.e( TAG, "Failed to load: " + e.getMessage() );
			// A missing or unreadable file, as on first run, leaves an empty map, so mData is
			// never null after load().
			mData = new HashMap<>();
		}
	}

}
