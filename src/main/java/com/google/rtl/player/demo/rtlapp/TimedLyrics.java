/*
 * Holds two fixed tables that map integer keys to lyric text: song1 has one whole line per key,
 * and song2 has a three-step countdown and then the same lines repeated with square brackets
 * moving across them. Both are mutable static HashMaps filled by double-brace initialisers, which
 * create anonymous subclasses. HashMap iteration order is unspecified, so code that needs the
 * lines in sequence must sort the keys or look them up directly.
 */
package com.google.rtl.player.demo.rtlapp;

import java.util.HashMap;
import java.util.Map;

public class TimedLyrics {
    /**
     * Nine lines under strictly ascending keys from 12 to 259, each line appearing once.
     */
    public static Map<Integer, String> song1 = new HashMap<Integer, String>() {{
        //Giovanni Rana jingle
        put(12, "Se vuoi fare una grande festa");
        put(34, "Giovanni Rana fa la pasta fresca");
        put(62, "per le torte c'è la brisé, eh, eh, eh, eh");
        put(108, "un grande primo non può mancare");
        put(133, "gnocchi, trofie ed orecchiette");
        put(158, "e sughi freschi di qualità, ma che bontà");
        put(207, "pasta ripiena se ne vuoi");
        put(231, "classica o bio, la scegli tu");
        put(259, "e la festa non finisce più! Giovanni Rana!");
    }};

    public static Map<Integer, String> song2 = new HashMap<Integer, String>() {{
        //Giovanni Rana jingle
        put(100, "... 3 ...");
        put(200, "... 2 ...");
        put(300, "... 1 ...");

        // Each line gets five entries written as base plus offset, e.g. 400+16 = 416, and at each
        // larger key the bracketed span moves right across the same words.
        put(400, "[Se] vuoi fare una grande festa");
        put((400+16), "Se [vuoi] fare una grande festa");
        put((400+53), "Se vuoi [fare u]na grande festa");
        put((400+89), "Se vuoi fare u[na grande] festa");
        put((400+171), "Se vuoi fare una grande [festa]");

        put((400+220), "[Giovanni] Rana fa la pasta fresca");
        put((400+256), "Giovanni [Rana] fa la pasta fresca");
        put((400+292), "Giovanni Rana [fa la] pasta fresca");
        put((400+328), "Giovanni Rana fa la [pasta] fresca");
        put((400+400), "Giovanni Rana fa la pasta [fresca]");

        put((800+100), "[per le] torte c'è la brisé, eh, eh, eh, eh");
        put((800+136), "per le [torte] c'è la brisé, eh, eh, eh, eh");
        put((800+172), "per le torte [c'è la] brisé, eh, eh, eh, eh");
        put((800+205), "per le torte c'è la [brisé], eh, eh, eh, eh");
        put((800+257), "per le torte c'è la brisé, [eh, eh, eh, eh]");

        // The bases are not evenly spaced, but the keys keep rising across groups: this group ends
        // at 1160+380 = 1540 and the next starts at 1560+50 = 1610.
        put((1160+200), "[un grande] primo non può mancare");
        put((1160+236), "un grande [primo] non può mancare");
        put((1160+272), "un grande primo [non] può mancare");
        put((1160+308), "un grande primo non [può] mancare");
        put((1160+380), "un grande primo non può [mancare]");

        // All keys are distinct; a repeated key would make put replace the earlier text and
        // silently drop a step.
        put((1560+ 50), "[gnocchi], trofie ed orecchiette");
        put((1560+ 86), "gnocchi, [trofie] ed orecchiette");
        put((1560+122), "gnocchi, trofie [ed] orecchiette");
        put((1560+158), "gnocchi, trofie ed [orec]chiette");
        put((1560+240), "gnocchi, trofie ed orec[chiette]");

        put((1800+ 60), "[e sughi] freschi di qualità, ma che bontà");
        put((1800+ 96), "e sughi [freschi] di qualità, ma che bontà");
        put((1800+132), "e sughi freschi [di] qualità, ma che bontà");
        put((1800+168), "e sughi freschi di [qualità], ma che bontà");
        put((1800+240), "e sughi freschi di qualità, [ma che bontà]");

        put((2000+350), "[pasta] ripiena se ne vuoi");
        put((2000+386), "pasta [ripiena] se ne vuoi");
        put((2000+422), "pasta ripiena [se] ne vuoi");
        put((2000+458), "pasta ripiena se [ne] vuoi");
        put((2000+530), "pasta ripiena se ne [vuoi]");

        // This group runs from 2490+100 = 2590 to 2760, so it ends before the next group begins at
        // 2600+270 = 2870.
        put((2490+ 100), "[classica] o bio, la scegli tu");
        put((2490+ 136), "classica [o bio], la scegli tu");
        put((2490+ 172), "classica o bio, [la] scegli tu");
        put((2490+ 208), "classica o bio, la [scegli] tu");
        put((2490+ 270), "classica o bio, la scegli [tu]");

        put((2600+ 270), "[e la] festa non finisce più! Giovanni Rana!");
        put((2600+ 306), "e la [festa] non finisce più! Giovanni Rana!");
        put((2600+ 342), "e la festa [non fi]nisce più! Giovanni Rana!");
        put((2600+ 378), "e la festa non fi[nisce più!] Giovanni Rana!");
        // The final key is 2600+440 = 3040, the largest in the table.
        put((2600+ 440), "e la festa non finisce più! [Giovanni Rana!]");
    }};
}
