/*
 * Checks beginHttpDownload against a local HTTP server and checks that the internet check follows
 * the active network. The download finishes asynchronously and reports to the engine, so each
 * request waits with awaitEngine before the next starts.
 */
package com.ralvazo.virtualfamilies2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class DownloadTest extends GameTestBase {
    @Test
    public void downloadsReachTheEngineWithATerminatingZeroOrAsAFailure() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/news", exchange -> {
            byte[] body = "hello".getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The two numbers are handed back unchanged in the finish call, as 7, 9 and then 8, 10
            // below.
            assertTrue(VirtualFamilies2.beginHttpDownload(base + "/news", 7, 9));
            awaitEngine(1);
            assertTrue(VirtualFamilies2.beginHttpDownload(base + "/missing", 8, 10));
            awaitEngine(2);
        } finally {
            server.stop(0);
        }
        // The five-byte body arrives as 6 bytes because a terminating zero is added. /missing has
        // no context, so the server answers 404 and the engine gets a failure with -1 bytes.
        assertEquals(Arrays.asList("nativeFinishedHttpDownload(true, 6 bytes, 7, 9)",
                "nativeFinishedHttpDownload(false, -1 bytes, 8, 10)"), engine());
    }

    @Test
    public void theInternetCheckFollowsTheActiveNetwork() {
        assertTrue(VirtualFamilies2.isDeviceConnectedToInternet());
        // With no active network info, the check turns false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(VirtualFamilies2.isDeviceConnectedToInternet());
    }
}
