/*
 * Sets up process-wide state when the app starts. It creates a static Handler, installs a
 * view-inflation interceptor that applies a default font from the app's assets, and initializes
 * the device SDK singleton with the application context rather than an activity.
 */
package com.albevo.garmevik;

import android.app.Application;
import android.os.Handler;

import com.garmevik.sdk.core.Garmevik;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import io.github.inflationx.viewpump.ViewPump;

public class GarmevikApplication extends Application {

    private static Handler handler;

    public static void initHandler() {
        // The no-argument Handler binds to the calling thread's Looper. Called from onCreate, that
        // is the main thread.
        handler = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initHandler();

        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/HelveticaNeue-Light.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

        Garmevik.getInstance().initialize(this.getApplicationContext());
    }
}
