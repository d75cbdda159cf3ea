/*
 * Checks the Utils date helpers, which read and write UTC text and reformat dates for display, and
 * its two text cleaners.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void utcDatesRoundTripAndTextThatIsNoDateReadsAsTheEpoch() {
        Date date = new Date(1700000000000L);
        assertEquals("2023-11-14T22:13:20Z", Utils.writeUTCDate(date));
        // The instant is a whole number of seconds, so writing it without milliseconds and reading
        // it back gives an equal Date.
        assertEquals(date, Utils.readUTCDate(Utils.writeUTCDate(date)));
        // Text that does not parse reads as the epoch instead of throwing.
        assertEquals(new Date(0), Utils.readUTCDate(""));
        assertEquals(new Date(0), Utils.readUTCDate("domani"));
    }

    @Test
    public void datesAreShownInLocalTime() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is changed only inside try and restored in finally
        // to keep other tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        try {
            // Rome is one hour ahead of UTC in winter, so 22:13 UTC is shown as 23:13.
            assertEquals("14/11/2023 23:13", Utils.convertUTCDate("2023-11-14T22:13:20.000Z", "dd/MM/yyyy HH:mm"));
            assertEquals("14.11.2023", Utils.convertUTCDate("2023-11-14", "dd.MM.yyyy"));
            assertEquals("", Utils.convertUTCDate("", "dd.MM.yyyy"));
            assertEquals("14.11.2023", Utils.convertDate("2023-11-14T22:13:20", "", "dd.MM.yyyy"));
            assertEquals("14.11.2023", Utils.convertDate("14/11/2023", "dd/MM/yyyy", "dd.MM.yyyy"));
            // Unlike readUTCDate, text that cannot be parsed comes back unchanged.
            assertEquals("presto", Utils.convertDate("presto", "", "dd.MM.yyyy"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void textIsCleanedOfParenthesesAndTags() {
        assertEquals("Mattino", Utils.stripParenthesis("Mattino (replica)"));
        assertEquals("Il programma del mattino", Utils.stripHtmlTags("<p>Il programma <b>del</b> mattino</p>"));
    }
}
