/*
 * Drives the game's GL renderer by hand, as the GL thread would, with DEBUG on, and checks which
 * engine calls follow and that two frames start the game only once.
 */
package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertEquals;

import android.opengl.GLSurfaceView;

import org.junit.Test;

import java.util.Arrays;

public class RenderTest extends GameTestBase {
    @Test
    public void surfaceAndFramesReachTheEngineAndTheFirstFrameStartsTheGame() throws Exception {
        // DEBUG is a static flag, so it is reset in finally; if a renderer call throws, it still
        // does not carry over into other tests.
        VirtualFamilies2.DEBUG = true;
        try {
            GLSurfaceView.Renderer renderer = renderer();
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 640, 480);
            renderer.onDrawFrame(null);
            renderer.onDrawFrame(null);
            idle();
        } finally {
            VirtualFamilies2.DEBUG = false;
        }
        GLView view = VirtualFamilies2.mView;
        // The expected order is a surface call with the view's own size, then the 640 by 480 from
        // onSurfaceChanged, then one render for each frame.
        assertEquals(Arrays.asList(
                "nativeOnSurfaceCreated(" + view.getWidth() + ", " + view.getHeight() + ")",
                "nativeOnSurfaceCreated(640, 480)", "nativeRender()", "nativeRender()"), engine());
        // Two frames must log onGameStarted exactly once under the VirtualFamilies2 tag.
        assertEquals(1, log("VirtualFamilies2").stream().filter("onGameStarted"::equals).count());
    }
}
