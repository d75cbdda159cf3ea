/*
 * Exercises CallAPI against a loopback Server. Each request is made with execute, and its JSON
 * result reaches the registered listener, where it is recorded as tag, kind and text. Results
 * arrive asynchronously, so each test waits on the main looper before checking.
 */
package com.google.rtl.player.demo.rtlapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.rtl.player.demo.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallAPITest {
    /**
     * JUnit makes a new instance for each test, so this list and the CallAPI start fresh every
     * time.
     */
    private final List<String> loaded = new ArrayList<>();
    private final CallAPI callAPI = new CallAPI();

    {
        // Registered in the instance initializer, before any test method calls execute.
        callAPI.addListener(new CallAPI.Listener() {
            public void onLoadedArray(JSONArray jsonArray, String tag) {
                loaded.add(tag + " array " + jsonArray);
            }

            public void onLoadedObject(JSONObject jsonObject, String tag) {
                loaded.add(tag + " object " + jsonObject);
            }
        });
    }

    @Test
    public void handsArraysAndObjectsToTheListenerWithTheirTag() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            // Four shapes of answer: a bare array, an array under data, an object under data, and
            // data holding a plain string.
            server.answer("list", 200, "[1,2]").answer("wrapped", 200, "{\"data\":[3]}")
                    .answer("item", 200, "{\"data\":{\"id\":4}}").answer("plain", 200, "{\"data\":\"x\"}");
            callAPI.execute(server.url("list"), "list");
            callAPI.execute(server.url("wrapped"), "wrapped");
            callAPI.execute(server.url("item"), "item");
            String plainUrl = server.url("plain");
            // Without a tag, the URL itself is reported as the tag.
            callAPI.execute(plainUrl);

            assertTrue(TestSupport.waitFor(() -> loaded.size() == 4));
            assertTrue(loaded.contains("list array [1,2]"));
            assertTrue(loaded.contains("wrapped array [3]"));
            assertTrue(loaded.contains("item object {\"id\":4}"));
            // When data is neither an array nor an object, the whole answer object is handed on.
            assertTrue(loaded.contains(plainUrl + " object {\"data\":\"x\"}"));
        }
    }

    @Test
    public void aPathWithoutSchemeIsTakenFromTheBaseAddress() throws Exception {
        // BaseUrl is static, so it is restored in finally.
        String base = RtlConfig.BaseUrl;
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.answer("programs", 200, "[]");
            // The Server's url ends in a slash, so programs is appended to give the /programs path
            // answered above.
            RtlConfig.BaseUrl = server.url("");
            callAPI.execute("programs", "programs");
            assertTrue(TestSupport.waitFor(() -> loaded.size() == 1));
            assertEquals("programs array []", loaded.get(0));
        } finally {
            RtlConfig.BaseUrl = base;
        }
    }

    @Test
    public void aFailedRequestOrAnAnswerThatIsNotJsonReportsNothing() throws Exception {
        try (TestSupport.Server server = new TestSupport.Server()) {
            server.answer("broken", 200, "<html>");
            // No answer is set for missing, so the Server replies 404.
            callAPI.execute(server.url("missing"), "missing");
            callAPI.execute(server.url("broken"), "broken");
            assertTrue(TestSupport.waitFor(() -> server.requests.size() == 2));
            // Both requests have been served, and no callback may arrive in the next 500 ms, so
            // the wait times out and returns false.
            assertFalse(TestSupport.waitFor(() -> !loaded.isEmpty(), 500));
        }
    }
}
