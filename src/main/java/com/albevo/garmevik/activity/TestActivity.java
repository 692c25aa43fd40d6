package com.albevo.garmevik.activity;

import android.os.Bundle;

import com.albevo.garmevik.R;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Only shows the fragment_garmevik layout with the themed base.
 */
public class TestActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_garmevik);
    }

}
