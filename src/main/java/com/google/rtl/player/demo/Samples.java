/*
 * Sample is a record that cannot change after construction: it pairs a Station with a name, a
 * stream URI, a tracking code and an integer type. The outer class cannot be instantiated, because
 * its only constructor is private.
 */
package com.google.rtl.player.demo;

/**
 * Holds sample definitions.
 */
/* package */ class Samples {

    /**
     * A sample definition.
     */
    public static class Sample {
        public final Station station;
        public final String name;
        public final String uri;
        public final String thron_tracking_code;
        public final int type;

        public Sample(Station station, String name, String uri, String thron_tracking_code, int type) {
            this.station = station;
            this.name = name;
            this.uri = uri;
            this.thron_tracking_code = thron_tracking_code;
            this.type = type;
        }
    }
    private Samples() {}

}
