/*
 * Builds one podcast episode from JSON, turning an HH:MM:SS duration into seconds and a dd.MM.yyyy
 * date, and copies the program's title and image.
 */
package com.google.rtl.player.demo;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastItem {
    public String Id;
    public String Title;
    public String Url;
    public int Duration;
    public String PublishedDate;
    public String ProgramTitle;
    public Bitmap ProgramImage;

    public PodcastItem(JSONObject item, PodcastProgram program){

        Id = "";
        Title = "";
        Url = "";
        Duration = 1;
        PublishedDate = "";
        ProgramTitle = "";
        try {

            Id = item.getString("contentId");
            Title = item.getString("title");
            Url = item.getString("url");
            String durationString = item.getString("duration");
            // Only an 8-character string is parsed: "01:02:03" gives 3600 + 120 + 3 = 3723, while
            // "1:02:03" leaves the default of 1.
            if (durationString.length() == 8){
                String[] elements = durationString.split(":");
                Duration = Integer.parseInt(elements[0]) * 3600 + Integer.parseInt(elements[1]) * 60 + Integer.parseInt(elements[2]);
            }
            PublishedDate = Utils.convertUTCDate(item.getString("publishedDate"), "dd.MM.yyyy");
            ProgramTitle = program.Title;
            // Copies the bitmap reference held now; a program image that finishes loading later is
            // not seen here.
            ProgramImage = program.Image;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
