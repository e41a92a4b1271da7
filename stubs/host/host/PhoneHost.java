package host;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.ralvazo.virtualfamilies2.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone, for the README's start command: under Robolectric it starts the app from
 * its manifest, plays the GL thread's part (surface created and changed, a few frames), delivers a
 * tap, idles, then pauses and destroys the app, with the log printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);

        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }

        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        CountDownLatch glThreadDone = new CountDownLatch(1);
        view.queueEvent(glThreadDone::countDown);
        glThreadDone.await(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        app.pause().stop().destroy();
    }
}
