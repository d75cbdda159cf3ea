/*
 * Runs the uploadFile task against a loopback Server. It checks the multipart body the task sends
 * and the status code it returns, including 0 when the file does not exist.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.rtl.player.demo.rtlapp.RtlConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadFileTest {

    /**
     * Holds the parameters the task reads: the media path and type plus the form fields that must
     * appear in the body.
     */
    private HashMap<String, String> entry(String path) {
        HashMap<String, String> params = new HashMap<>();
        params.put("selectedMediaPath", path);
        params.put("selectedMediaMimeType", "video/mp4");
        params.put("Name", "Anna");
        params.put("FamilyName", "Rossi");
        params.put("Email", "anna@example.it");
        params.put("Mobile", "3331234567");
        return params;
    }

    @Test
    public void sendsTheVideoAndFieldsAndReturnsTheStatus() throws Exception {
        File video = File.createTempFile("contest", ".mp4");
        Files.write(video.toPath(), "video".getBytes(StandardCharsets.UTF_8));
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.answer("upload", 200, "").answer("closed", 410, "");
            RtlConfig.ContestUploadUrl = server.url("upload");
            // get() blocks until the task finishes and yields its status code.
            assertEquals(200, (int) new uploadFile().execute(entry(video.getPath())).get());
            String body = new String(server.lastBody, StandardCharsets.UTF_8);
            // The file goes in a part named file, next to the values of the form fields.
            assertTrue(body.contains("name=\"file\"") && body.contains("video") && body.contains("Rossi") && body.contains("3331234567"));

            RtlConfig.ContestUploadUrl = server.url("closed");
            // A non-200 answer is returned as it is.
            assertEquals(410, (int) new uploadFile().execute(entry(video.getPath())).get());

            // A path to a file that does not exist gives 0 instead of an HTTP status.
            assertEquals(0, (int) new uploadFile().execute(entry(video.getPath() + ".missing")).get());
        }
    }
}
