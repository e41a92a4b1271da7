/*
 * Turns key presses, single-finger touches and two-finger pinches on a GL surface into calls on
 * VirtualFamilies2. Each call is passed through queueEvent, so it runs on the renderer thread
 * rather than the UI thread. setGLViewRenderer must run before the view is sized or touched,
 * because onSizeChanged and onTouchEvent use mGlViewRenderer directly. The pinch state lives in
 * fields on the UI thread, and its values are copied into finals before being queued.
 */
package com.ralvazo.virtualfamilies2;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/** OpenGL surface view that forwards key, touch and pinch input to the native code.
 *  */

public class GLView extends GLSurfaceView
{
	private GLViewRenderer mGlViewRenderer;
	
	/**
	 * Spacing in pixels between the first two pointers; updated on every pinch move.
	 */
	float oldDist = 0;
	float newDist = 0;
	/**
	 * currScale is the cumulative zoom, kept between 1 and 3. smoothscale eases toward each move's
	 * ratio by at most 0.01 per move.
	 */
	float newScale = 1;
	float oldScale = 1;
	float currScale = 1;
	float smoothscale = 1;
	float pinchx = 0, pinchy = 0;
	/**
	 * Turned on by a second finger going down and off by the next first-finger down.
	 */
	boolean zoommode = false;
    
    public GLView(Context context)
    	{
        super(context);
        initView();
    	}
    public GLView(Context context, AttributeSet attrs)
    	{
        super(context, attrs);
        initView();
    	}
    protected void initView()
    	{
        setFocusableInTouchMode(true);
    	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
		mGlViewRenderer.setScreenWidthAndHeight(w, h);
		}

    public void setGLViewRenderer(GLViewRenderer glViewRenderer)
    	{
    	mGlViewRenderer = glViewRenderer;
    	setRenderer(glViewRenderer);
    	}
    
    /**
     * Delete and Enter become '\b' and '\n'. Other keys with a character pass it on only if it is
     * printable ASCII (32 to 126), but they are still consumed. Keys with no character return
     * false so the system can handle them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    	{
		if (keyCode == KeyEvent.KEYCODE_DEL)
			{
			sendKey('\b');
			return true;
			}
		else if (keyCode == KeyEvent.KEYCODE_ENTER)
			{
			sendKey('\n');
			return true;
			}
    	
		int c = event.getUnicodeChar();
		if (c == 0)
			{
			return false;
			}
		if (c >= ' ' && c <= '~')  // only printable ASCII characters are passed on
			{
			sendKey((char)c);
			}
		return true;
    	}

	private void sendKey(final char ch)
		{
		// Queued so that VirtualFamilies2.onChar runs on the renderer thread.
		queueEvent(new Runnable() 
			{
			public void run()
				{
				VirtualFamilies2.onChar(ch);
				}
			} );
		}

	
    @Override
    public boolean onTouchEvent(MotionEvent event)
    	{
        // Any first-finger down clears the wait flag before the check below, so the tap that
        // dismisses an alert is also handled as a normal touch.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
            {
                mGlViewRenderer.mWaitForTap = false; // auto dismiss alerts on tap
            }
        
        // While an alert is waiting, all other touch events are declined.
        if (mGlViewRenderer.mWaitForTap)
            {
            return false;
            }
        
        final int x = (int)event.getX();
        final int y = (int)event.getY();
        
        switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
            case MotionEvent.ACTION_DOWN:
        	    queueEvent(new Runnable()
        		    {
                    public void run()
                	    {
                	    VirtualFamilies2.onTouchDown(x, y);
                	    }
        		    }	);
        	    zoommode = false;
            return true;
            
            case MotionEvent.ACTION_CANCEL:
        		queueEvent(new Runnable()
        			{
                    public void run()
                		{
                	    VirtualFamilies2.onTouchCancel(x, y);
                		}
        			} );
                return true;

                
            case MotionEvent.ACTION_UP:
        		queueEvent(new Runnable()
        			{
                    public void run()
                		{
                	    VirtualFamilies2.onTouchUp(x, y);
                		}
        			}	);
                return true;

            case MotionEvent.ACTION_MOVE:
            	queueEvent(new Runnable()
            		{
            		public void run()
            			{
            			// zoommode is read when the runnable runs, so single-finger moves are
            			// dropped while a pinch is active.
            			if( !zoommode)
	            			{
	            			VirtualFamilies2.onTouchMove(x, y);
	            			}
            			}
            		});
            	
            	if(zoommode)
	            	{
	            	newDist = spacing(event);
	            	// Spacings of 100 pixels or less are ignored; this includes the 0 that spacing
	            	// returns on failure.
	            	if (newDist > 100)
	            		{
		            	// A jump of 50 pixels or more between moves is treated as noise, and no
		            	// scale is sent.
		            	if(newDist - oldDist < 50 && newDist - oldDist > -50) // Filtering out spurious changes                		
		                	{
		            		// Example: oldDist 200 and newDist 220 give newScale 1.1. smoothscale
		            		// rises from 1.0 to 1.01, and currScale becomes 1.0 × 1.01 = 1.01.
		            		newScale = newDist/oldDist;
		                	if (smoothscale > newScale)
		                		{
		                		smoothscale -= 0.01f;
		                		if(smoothscale<newScale)
		                			smoothscale = newScale;
		                		}
		                	else if (smoothscale < newScale)
		                		{
		                		smoothscale += 0.01f;
		                		if(smoothscale>newScale)
		                			smoothscale = newScale;
		                		}
		                			
		                	// Multiplied on every accepted move, so the zoom builds up over the
		                	// gesture rather than following the absolute spacing.
		                	currScale *= smoothscale; // calculated cumulative scale
		                	if (currScale < 1)
		                		currScale = 1;  // make sure we don't scale below 1:1
		                	else if (currScale > 3)
		                		currScale = 3;  // make sure we don't scale beyond 3:1
	                    
		                	oldDist = newDist;
		                    
		                	final float scale = currScale;
		                	final int px = (int)pinchx, py = (int)pinchy;
		                	queueEvent(new Runnable()
		                		{
		                		public void run()
		                			{
		                			VirtualFamilies2.onScale(scale);
		                			VirtualFamilies2.SetPinch(px, py);
		                			}
		                		});
		                	}
	            		}
	            	// Runs for rejected moves too, so the next move is compared with the latest
	            	// spacing.
	            	oldDist = newDist; // if the distance is too large (for touchscreen-related filtering) then don't use scale and reset the oldDist to make sure we are in ready state....
	            	}
                return true;
                
            // Records the starting spacing for the pinch. A further finger going down resets that
            // spacing.
            case MotionEvent.ACTION_POINTER_DOWN:
            	oldDist = spacing(event);
            	zoommode = true;
            	return true;
            }
        return false;
    	}
    
	/**
	 * Distance between pointers 0 and 1. As a side effect, pinchx and pinchy are set to their
	 * midpoint: the smaller coordinate plus half the gap, so x values 100 and 300 give 200. It
	 * returns 0 when the second pointer cannot be read.
	 */
	private float spacing(MotionEvent event) 
		{
		float x, y;
		try {
		x = event.getX(0) - event.getX(1);
		y = event.getY(0) - event.getY(1);
		pinchx = Math.abs(x)/2;
		pinchy = Math.abs(y)/2;
		
		if(event.getX(0)<event.getX(1))
			pinchx = event.getX(0) + pinchx;
		else 
			pinchx = event.getX(1) + pinchx;
		
		if(event.getY(0)<event.getY(1))
			pinchy = event.getY(0) + pinchy;
		else 
			pinchy = event.getY(1) + pinchy;
		} catch(Exception e) {return 0;}
		return (float)Math.sqrt(x * x + y * y);
		}
    
    @Override
    public void onPause()
    	{
    	super.onPause();
    	}
    
    @Override
    public void onResume()
    	{
    	super.onResume();
    	}
    }
