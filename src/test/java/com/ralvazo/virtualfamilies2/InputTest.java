/*
 * Checks that touches, keys and two-finger pinches on GLView reach the engine, and that the soft
 * keyboard follows setNeedsKeyboard. Input is handed to the GL thread, so engine calls appear only
 * after idle. The pinch tests track the distance between two pointers and the scale that GLView
 * keeps in currScale.
 */
package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

public class InputTest extends GameTestBase {
    /**
     * Builds a MotionEvent with one pointer per x value, ids counting from 0, all at y 100.
     */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 100;
        }
        // Meta and button state are 0, precision is 1 on both axes, and device id, edge flags,
        // source and flags are 0.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * ACTION_POINTER_DOWN with pointer index 1 in the index bits, meaning the second finger goes
     * down.
     */
    private static final int SECOND_FINGER_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void touchesKeysAndPinchReachTheEngine() throws Exception {
        GLView view = VirtualFamilies2.mView;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 15));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 15));
        view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 15));
        // Keys reach the engine as characters: A as 97, DEL as 8 and ENTER as 10.
        view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        view.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        view.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        // Two fingers 200 px apart, then 220 px: the scale moves from 1 toward 1.1 by 0.01.
        // The pinch waits for the GL thread like every other input.
        Semaphore glThreadBusy = new Semaphore(0);
        // The GL thread now blocks on the semaphore, so the pinch events can only queue. An engine
        // count still at 7 shows they wait for that thread.
        view.queueEvent(glThreadBusy::acquireUninterruptibly);
        try {
            view.onTouchEvent(touch(SECOND_FINGER_DOWN, 100, 300));
            view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 320));
            assertEquals(7, engine().size());
        } finally {
            glThreadBusy.release();
        }
        idle();
        // 210 is the midpoint of the fingers, (100 + 320) / 2, and 100 is their shared y.
        assertEquals(Arrays.asList("nativeOnTouchDown(10, 100)", "nativeOnTouchMove(15, 100)", "nativeOnTouchUp(15, 100)",
                "nativeOnTouchCancel(15, 100)", "nativeOnChar(97)", "nativeOnChar(8)", "nativeOnChar(10)",
                "nativeOnScale(1.010)", "nativeSetPinch(210, 100)"), engine());
    }

    @Test
    public void softKeyboardIsShownAndHidden() throws Exception {
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        VirtualFamilies2.setNeedsKeyboard(true);
        idle();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        VirtualFamilies2.setNeedsKeyboard(false);
        idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void pinchScaleStaysBetweenOneAndThreeAndIgnoresJumps() throws Exception {
        GLView view = VirtualFamilies2.mView;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0));
        // The second finger goes down 200 px from the first, which sets the baseline distance.
        view.onTouchEvent(touch(SECOND_FINGER_DOWN, 0, 200));
        // A jump of 50 px or more only moves the baseline.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 260));
        assertEquals(1.0f, view.currScale, 0);
        // Twenty-five moves of 40 px, each below the jump limit, push the scale up to its bound of
        // 3. The jump to 260 sent no scale, so index 24 below is the 25th scale sent.
        for (int x = 300; x < 1300; x += 40) {
            view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, x));
        }
        assertEquals(3.0f, view.currScale, 0);
        // Moving back in 40 px steps lowers the scale to its floor of 1, where it stays.
        for (int x = 1300; x > 200; x -= 40) {
            view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, x));
        }
        assertEquals(1.0f, view.currScale, 0);
        idle();
        List<String> scales = new ArrayList<>(engine());
        // Only nativeOnScale calls are kept, so the indexes count scale updates alone.
        scales.removeIf(call -> !call.startsWith("nativeOnScale"));
        assertEquals("nativeOnScale(3.000)", scales.get(24));
        assertEquals("nativeOnScale(1.000)", scales.get(scales.size() - 1));
    }
}
