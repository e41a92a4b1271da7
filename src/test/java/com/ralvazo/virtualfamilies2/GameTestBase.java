package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity from the manifest before each test, as the launcher does, and takes it down
 * after. The engine stand-in logs each call under the tag VF2Engine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<MainActivity> app;
    protected MainActivity activity;
    /** What was logged while the game started; the log is cleared after. */
    private List<ShadowLog.LogItem> startLog;
    /** What the engine received while the game started. */
    protected List<String> started;

    @Before
    public void startGame() throws Exception {
        // Statics outlive a test: the game starts as in a new process, with no providers
        // registered and no child activity waiting.
        for (String name : new String[] {"childActivityCount", "mSwrve", "mInterstitialProvider", "mVideoAdPlayer", "mAchievementsProvider"}) {
            Field f = VirtualFamilies2.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == int.class ? (Object) 0 : null);
        }
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        idle();
        startLog = new ArrayList<>(ShadowLog.getLogs());
        started = startedLog("VF2Engine");
        ShadowLog.clear();
    }

    @After
    public void stopGame() {
        if (app != null) {
            app.pause().stop().destroy();
        }
        VirtualFamilies2.mAudio = null;
    }

    /** Takes the game down in a test; the teardown then leaves it. */
    protected void destroyGame() {
        app.pause().stop().destroy();
        app = null;
    }

    /** Runs what waits on the main thread and on the GL thread, twice, since each hands work to the other. */
    protected static void idle() throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (VirtualFamilies2.mView != null) {
                CountDownLatch done = new CountDownLatch(1);
                VirtualFamilies2.mView.queueEvent(done::countDown);
                assertTrue("GL thread", done.await(5, TimeUnit.SECONDS));
            }
        }
    }

    /** Idles for up to 30 s until the engine has received at least this many calls. */
    protected static List<String> awaitEngine(int calls) throws InterruptedException {
        for (int i = 0; i < 300 && engine().size() < calls; i++) {
            Thread.sleep(100);
            idle();
        }
        return engine();
    }

    private static List<String> messages(List<ShadowLog.LogItem> items, String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : items) {
            if (tag.equals(item.tag)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    protected static List<String> log(String tag) {
        return messages(ShadowLog.getLogs(), tag);
    }

    protected List<String> startedLog(String tag) {
        return messages(startLog, tag);
    }

    protected static List<String> engine() {
        return log("VF2Engine");
    }

    /** Reads a private field declared by the owner's own class. */
    protected static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    protected static GLSurfaceView.Renderer renderer() throws Exception {
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (GLSurfaceView.Renderer) field.get(VirtualFamilies2.mView);
    }
}
