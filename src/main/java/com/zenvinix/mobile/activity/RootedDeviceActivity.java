/*
 * Shows the fixed activity_rooted_device layout and nothing else; it holds no listeners, state or
 * navigation of its own.
 */
package com.zenvinix.mobile.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvinix.mobile.R;

public class RootedDeviceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rooted_device);
    }
}
