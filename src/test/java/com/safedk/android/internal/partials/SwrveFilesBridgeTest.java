/*
 * Checks that SwrveFilesBridge.fileOutputStreamCtor returns a writable stream on the given file
 * and logs its path under SafeDKFiles, and that it throws FileNotFoundException when the file
 * can't be created.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SwrveFilesBridgeTest {
    /**
     * A new temporary folder for each test, removed afterwards, so every path starts out absent.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensAStreamOnTheFileAndLogsIt() throws Exception {
        File file = new File(folder.getRoot(), "swrve.json");
        try (FileOutputStream out = SwrveFilesBridge.fileOutputStreamCtor(file)) {
            out.write("{}".getBytes());
        }
        assertEquals("{}", new String(Files.readAllBytes(file.toPath())));
        // The log line must be the first under SafeDKFiles and must carry the file's full path.
        assertEquals("fileOutputStreamCtor started, file = " + file.getPath(), ShadowLog.getLogsForTag("SafeDKFiles").get(0).msg);
    }

    @Test(expected = FileNotFoundException.class)
    public void aFileThatCannotBeOpenedThrows() throws Exception {
        // The "missing" subfolder is never created, so the file can't be opened.
        SwrveFilesBridge.fileOutputStreamCtor(new File(folder.getRoot(), "missing/swrve.json"));
    }
}
