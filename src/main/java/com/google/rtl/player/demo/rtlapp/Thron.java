/*
 * Wraps a Snowplow tracker that sends structured Media/Load events, each with a custom context
 * that carries the client id and content type. The constructor reads RtlConfig.ThronEmitterUrl and
 * ThronContactId once, so the endpoint and user id stay fixed for this instance. SplashScreen
 * builds it at startup and keeps it in RtlConfig.ThronAnalytics.
 */
package com.google.rtl.player.demo.rtlapp;

import android.content.Context;

import com.snowplowanalytics.snowplow.tracker.Emitter;
import com.snowplowanalytics.snowplow.tracker.Subject;
import com.snowplowanalytics.snowplow.tracker.Tracker;
import com.snowplowanalytics.snowplow.tracker.emitter.HttpMethod;
import com.snowplowanalytics.snowplow.tracker.emitter.RequestSecurity;
import com.snowplowanalytics.snowplow.tracker.events.Structured;
import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Thron {
    private Emitter emitter;
    private Tracker tracker;

    public Thron(Context context){
        // Events are sent as GET requests over HTTPS.
        emitter = new Emitter.EmitterBuilder(RtlConfig.ThronEmitterUrl, context)
                .method(HttpMethod.GET)
                .security(RequestSecurity.HTTPS)
                .build();
        Subject subject = new Subject.SubjectBuilder()
                .build();
        subject.setUserId(RtlConfig.ThronContactId);

        tracker = Tracker.init(new Tracker.TrackerBuilder(emitter, "rtl", "THRON", context)
                .base64(true)
                .subject(subject)
                .build()
        );
    }

    public void trackLoadContentEvent(String label, String contentType) {
        Map<String, String> map = new HashMap<>();
        // The client id is read on every call, so a value set later by remote config still reaches
        // events.
        map.put("clientId", RtlConfig.ThronClientId);
        map.put("contentType", contentType);

        // The context is built new on each call and sent with this event only.
        SelfDescribingJson jsonObject = new SelfDescribingJson("iglu:com.thron/generic/jsonschema/1-0-2", map);
        List<SelfDescribingJson> customContext = new ArrayList<SelfDescribingJson>();
        customContext.add(jsonObject);

        tracker.track(Structured.builder()
                .category("Media")
                .action("Load")
                .label(label)
                .customContext(customContext)
                .build());
    }
}
