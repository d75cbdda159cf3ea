/*
 * Shows the HTML of a DetailElement handed over by DetailList in a WebView. onCreate reads the
 * serializable extra and loads its htmlText directly as page content.
 */
package com.google.rtl.player.demo;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.rtl.player.demo.rtlapp.DetailElement;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DetailView extends Activity {

    public WebView contentView;

    public ImageView backgroundImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageLoader.getInstance();


        setContentView(R.layout.detail_view);

        contentView = findViewById(R.id.contentView);

        // Gestione activity
        DetailElement detail = (DetailElement) getIntent().getSerializableExtra("DetailElement");
        getIntent().getStringExtra("ItemType");

        // The DetailElement extra has to be present, because detail is used without a null check.
        // The text is loaded as UTF-8 HTML with an empty base URL.
        contentView.loadDataWithBaseURL("", detail.htmlText, "text/html", "UTF-8", "");
    }

}
