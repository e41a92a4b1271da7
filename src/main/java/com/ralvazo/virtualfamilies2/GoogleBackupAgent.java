/*
 * Backs up a fixed set of save and data files and a shared-preferences file through the platform
 * backup helpers. Backup and restore both run while holding VirtualFamilies2's native lock, so the
 * helpers read and write those files only when nothing else holds that lock.
 */
package com.ralvazo.virtualfamilies2;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class GoogleBackupAgent extends BackupAgentHelper
	{
	static final String TAG = "GoogleBackupAgent";
	
    // Allocate the helpers and add them to the backup agent
    @Override
	public void onCreate()
    	{
        android.util.Log.v(TAG, "Initialising backup, files dir: " + getFilesDir() + " package name: " + getPackageName());
    	String path = getPackageName();
        // FileBackupHelper resolves these names relative to getFilesDir, so each one points into a
        // subdirectory named after the package.
        FileBackupHelper helper = new FileBackupHelper(this, path + "/virtual families 20.ldw", path + "/virtual families 21.ldw", path + "/virtual families 221.ldw", path + "/android.dat", path + "/wc.dat");
    	addHelper("files", helper);
		// The preferences file name is the package name with a suffix appended.
		SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, getPackageName() + ".appirater");
		addHelper("prefs", prefs);
    	android.util.Log.v(TAG, "Backup theoretically initialised.");
    	}


    @Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) 
    		throws IOException 
    	{
   		// The lock is held for the whole backup pass, so any code that takes the same lock waits
   		// until it ends.
   		synchronized (VirtualFamilies2.getNativeLock())
   			{
			super.onBackup(oldState, data, newState);
   			}
    	}

    
	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) 
			throws IOException 
		{
		synchronized (VirtualFamilies2.getNativeLock())
			{
			// Restored files are written while the native lock is held, so code that takes the
			// same lock does not run while they are being written.
			super.onRestore(data, appVersionCode, newState);
			}
    	}
	}
