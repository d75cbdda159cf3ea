/*
 * Holds one radio station, built from a JSON entry and passed between activities as a Parcelable.
 * The JSON constructor fills the fields, starts an asynchronous image fetch that replaces a
 * placeholder bitmap when it finishes, and takes the stream URL from the HLS entry in streams.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order. Image is
 * not parcelled, so a Station rebuilt from a Parcel keeps its null default.
 */
package com.google.rtl.player.demo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Station implements Parcelable {
    public int          Id = 0;
    public String       PrettyId = "";
    public int          Type = 0;
    public int          BroadcastType = 0;
    public String       StreamUrl = "";
    public String       ImageUrl = "";
    public Bitmap       Image = null;
    public String       ImageWideUrl = "";
    /**
     * A nullable Boolean: it stays null when no HLS stream is found, and the parcel code keeps
     * that third state.
     */
    public Boolean      DataInStream;
    public String       MetadataUrl = "";
    public String       Name = "";
    public String       Email = "";
    public String       Description = "";
    public String       ThronTrackingCode = "";
    public int          Order = 0;
    public int          StreamType = 2;

    public Station(JSONObject jsonItem) {
        // Needs RTL1025.applicationContext to be set before any Station is built from JSON.
        Image = BitmapFactory.decodeResource(RTL1025.applicationContext.getResources(), R.drawable.placeholder);
        ImageLoader mImageLoader = ImageLoader.getInstance();
        // A missing or mistyped key throws and stops parsing there. Fields read earlier keep their
        // parsed values, and the rest keep their defaults.
        try {
            Id = jsonItem.getInt("id");
            PrettyId = jsonItem.getString("prettyId");
            Type = jsonItem.getInt("type");
            BroadcastType = jsonItem.getInt("group");
            // Swaps every ".xml" for ".json", so "feed/now.xml" becomes "feed/now.json".
            MetadataUrl = jsonItem.getString("xmlFile").replace(".xml", ".json");

            ImageUrl = jsonItem.getJSONObject("images").getString("170");
            // Image keeps the placeholder until onLoadingComplete runs. If loading fails or is
            // cancelled, the placeholder stays.
            mImageLoader.loadImage(ImageUrl, new ImageLoadingListener() {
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

            ImageWideUrl = jsonItem.getJSONObject("imagesWide").getString("200");

            Name = jsonItem.getString("name");
            Email = jsonItem.getString("email");
            Description = jsonItem.getString("description");
            ThronTrackingCode = jsonItem.getString("thronTrackingCode");
            StreamType = 2;
            // For the station with id 5, the description is cleared whatever the JSON holds.
            if (Id == 5) {
                Description = "";
            }
            JSONArray streams = jsonItem.getJSONArray("streams");
            // If several HLS entries exist, the last one wins. With none, StreamUrl stays "" and
            // DataInStream stays null.
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                if(stream.getString("type").equals("HLS")) {
                    StreamUrl = stream.getString("uri");
                    DataInStream = stream.getBoolean("hasMetaEmbedded");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected Station(Parcel in) {
        Id              = in.readInt();
        PrettyId         = in.readString();
        Type            = in.readInt();
        BroadcastType   = in.readInt();
        StreamUrl        = in.readString();
        ImageUrl         = in.readString();
        ImageWideUrl    = in.readString();
        byte tmpDataInStream = in.readByte();
        // Reverses the encoding in writeToParcel: 0 means null, 1 means true and 2 means false.
        DataInStream = tmpDataInStream == 0 ? null : tmpDataInStream == 1;
        MetadataUrl     = in.readString();
        Name            = in.readString();
        Email           = in.readString();
        Description     = in.readString();
        ThronTrackingCode = in.readString();
        Order           = in.readInt();
        StreamType      = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(PrettyId);
        dest.writeInt(Type);
        dest.writeInt(BroadcastType);
        dest.writeString(StreamUrl);
        dest.writeString(ImageUrl);
        dest.writeString(ImageWideUrl);
        // Writes the nullable Boolean as one byte: 0 for null, 1 for true, 2 for false.
        dest.writeByte((byte) (DataInStream == null ? 0 : DataInStream ? 1 : 2));
        dest.writeString(MetadataUrl);
        dest.writeString(Name);
        dest.writeString(Email);
        dest.writeString(Description);
        dest.writeString(ThronTrackingCode);
        dest.writeInt(Order);
        dest.writeInt(StreamType);
    }

    /**
     * Parcelable requires this public static CREATOR to rebuild Station objects, and arrays of
     * them, from a Parcel.
     */
    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel in) {
            return new Station(in);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };
}
