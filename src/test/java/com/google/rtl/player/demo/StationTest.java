/*
 * Builds one Station from a JSON channel entry shaped like those in the station list, then checks
 * the fields it takes over, the stream it picks and its image.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationTest {

    @Test
    public void stationFromJsonEntryHoldsItsFieldsAndHlsStream() throws Exception {
        // As SplashScreen does before it builds the stations.
        RTL1025.applicationContext = RuntimeEnvironment.getApplication();
        // The image loader must be ready before the Station constructor runs.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(RTL1025.applicationContext).build());
        JSONObject entry = new JSONObject("{\"id\":1,\"prettyId\":\"rtl\",\"type\":1,\"group\":1,"
                + "\"xmlFile\":\"http://localhost/metadata/rtl.xml\",\"images\":{\"170\":\"http://localhost/i.png\"},"
                + "\"imagesWide\":{\"200\":\"http://localhost/w.png\"},\"name\":\"RTL 102.5\",\"email\":\"a@b.it\","
                + "\"description\":\"La radio\",\"thronTrackingCode\":\"T1\",\"streams\":["
                + "{\"type\":\"MP3\",\"uri\":\"http://localhost/a.mp3\",\"hasMetaEmbedded\":false},"
                + "{\"type\":\"HLS\",\"uri\":\"http://localhost/rtl.m3u8\",\"hasMetaEmbedded\":true}]}");

        Station station = new Station(entry);

        assertEquals("RTL 102.5", station.Name);
        // The entry's type and group are both 1, and they end up in Type and BroadcastType.
        assertEquals(1, station.Type);
        assertEquals(1, station.BroadcastType);
        // The metadata address is the xmlFile address with its .xml ending turned into .json.
        assertEquals("http://localhost/metadata/rtl.json", station.MetadataUrl);
        // The HLS entry is chosen even though the MP3 one comes first, and its hasMetaEmbedded
        // value becomes DataInStream.
        assertEquals("http://localhost/rtl.m3u8", station.StreamUrl);
        assertTrue(station.DataInStream);
        assertNotNull(station.Image);
    }
}
