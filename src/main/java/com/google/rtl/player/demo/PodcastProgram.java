/*
 * Builds a podcast program from JSON and starts fetching its image. Image holds a bundled
 * placeholder until the asynchronous ImageLoader request completes and replaces it. Needs
 * RTL1025.applicationContext to be set, because the placeholder is decoded from its resources.
 */
package com.google.rtl.player.demo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastProgram {

    public int Id;
    public String PrettyId;
    public String Title;
    public String ImageUrl;
    public Bitmap Image;

    public PodcastProgram(JSONObject item){

        Id = 0;
        PrettyId = "";
        Title = "";
        ImageUrl = "";
        Image = null;
        // Decoded before parsing, so Image is non-null even if a key is missing or the download
        // never finishes.
        Image = BitmapFactory.decodeResource(RTL1025.applicationContext.getResources(), R.drawable.placeholder);
        final ImageLoader imageLoader = ImageLoader.getInstance();
        try {

            Id = item.getInt("id");
            PrettyId = item.getString("prettyId");
            Title = item.getString("title");
            JSONObject images = item.getJSONObject("images");
            ImageUrl = images.getString("170");
            // The callback arrives after the constructor returns; only completion replaces Image,
            // while a failure or cancellation keeps the placeholder.
            imageLoader.loadImage(ImageUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Image = loadedImage;
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
