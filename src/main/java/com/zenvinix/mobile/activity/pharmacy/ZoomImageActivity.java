/*
 * Shows one image from the URL passed in the ImgUrl extra, loading it with Glide into the zoomable
 * view while a gray placeholder fills it; the back row finishes through onBackPressed.
 */
package com.zenvinix.mobile.activity.pharmacy;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.zenvinix.mobile.R;
import com.zenvinix.mobile.activity.BaseActivity;

public class ZoomImageActivity extends BaseActivity {

    String imageUrl;
    private LinearLayout backLayout;
    ImageView zoomImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoomimage);
        backLayout = findViewById(R.id.backLl);
        zoomImageView = findViewById(R.id.myZoomageView);
        backLayout.setEnabled(true);
        imageUrl = getIntent().getStringExtra("ImgUrl");
        // The load runs once in onCreate, and Glide.with(this) ties the request to this activity's
        // lifecycle so it is cleared when the activity is destroyed.
        Glide
                .with(this)
                .load(imageUrl)
                .apply(new RequestOptions()
                        .placeholder(R.color.gray_login_slider))
                .into(zoomImageView);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
