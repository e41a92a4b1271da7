/*
 * Relays surface creation, resizing and per-frame drawing to VirtualFamilies2 on the GL thread.
 * After the first rendered frame it posts a one-time onGameStarted call to the UI thread.
 */
package com.ralvazo.virtualfamilies2;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLViewRenderer implements GLSurfaceView.Renderer
{
    static String TAG = "GLViewRenderer";
	
    private int mSurfaceWidth;
    private int mSurfaceHeight;
	
	/**
	 * Volatile because GLView writes it on the UI thread and onDrawFrame reads it on the GL
	 * thread.
	 */
	public volatile boolean mWaitForTap = false;
	boolean mHasGameStarted = false;
	
    public void setScreenWidthAndHeight(int width, int height)
    	{
        if (VirtualFamilies2.DEBUG) android.util.Log.d(TAG, "setScreenWidthAndHeight: width: " + width + " height: " + height);
        
    	mSurfaceWidth = width;
    	mSurfaceHeight = height;
    	}
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    	{
        if (VirtualFamilies2.DEBUG) android.util.Log.d(TAG, "onSurfaceCreated");
    	
        // Uses the size recorded by setScreenWidthAndHeight; it is 0 by 0 if none has been
        // recorded yet.
        VirtualFamilies2.onSurfaceCreated(mSurfaceWidth, mSurfaceHeight);
    	}

    
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    	{
        if (VirtualFamilies2.DEBUG) android.util.Log.d(TAG, "onSurfaceChanged: width: " + width + " height: " + height);
    	
    	mSurfaceWidth = width;
    	mSurfaceHeight = height;
        // A size change goes through the same native entry point as creation, using the new size.
        VirtualFamilies2.onSurfaceCreated(width, height);
    	}

    
    @Override
    public void onDrawFrame(GL10 gl)
    	{
    	// in debug builds, don't do any rendering while waiting for user to tap an alert
    	if (mWaitForTap && VirtualFamilies2.DEBUG)
    	    {
    	    return;
    	    }
    	
        VirtualFamilies2.render();
        
        // Only touched on the GL thread, so onGameStarted is queued once for each renderer
        // instance.
        if (!mHasGameStarted)
    	    {
            mHasGameStarted = true;
            
            // after the first frame is rendered, notify the game on the UI thread that it has started
    	    VirtualFamilies2.queueRunnableOnUiThread(new Runnable()
    		    {
    		    public void run()
    			    {
    			    VirtualFamilies2.onGameStarted();
    			    }
    		    });
    	    }
        }
    
    }
