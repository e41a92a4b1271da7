/*
 * Application subclass that calls SavesRestoringPortable.DoSmth with itself before the normal
 * Application startup.
 */
package com.ralvazo.virtualfamilies2;

import android.app.Application;

import com.savegame.SavesRestoringPortable;

public class GoogleApplication extends Application
{
    @Override
    public void onCreate()
    {
        SavesRestoringPortable.DoSmth(this);

        super.onCreate();
    }
}
