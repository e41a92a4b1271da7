/*
 * Checks that Log writes a message given with no tag under the package name and a tagged message
 * under its own tag, reading both back from Robolectric's captured log.
 */
package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Test
    public void messagesGoOutUnderTheGivenTagOrThePackageName() {
        Log.init(Robolectric.buildActivity(Activity.class).get());
        Log.w(12);
        Log.v("Audio", "tick");
        // Only the last two captured entries are read, so anything logged earlier, by init or by
        // the framework, does not shift them; the first of the two is the untagged warning.
        ShadowLog.LogItem first = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 2);
        ShadowLog.LogItem second = ShadowLog.getLogs().get(ShadowLog.getLogs().size() - 1);
        assertEquals(android.util.Log.WARN, first.type);
        assertEquals("com.ralvazo.virtualfamilies2", first.tag);
        // The int argument 12 must come out as the message text "12".
        assertEquals("12", first.msg);
        assertEquals(android.util.Log.VERBOSE, second.type);
        assertEquals("Audio", second.tag);
    }
}
