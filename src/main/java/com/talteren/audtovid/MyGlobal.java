package com.talteren.audtovid;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.ILoadCallback;

/**
 * Keeps a static instance of the application. It loads the converter's FFmpeg binary once at
 * process start so MainActivity can convert.
 */
public class MyGlobal extends Application {


    /* The context */
    private static MyGlobal mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before load so the failure callback's Toast has a context.
        mInstance = this;
        AndroidAudioConverter.load(this, new ILoadCallback() {
            @Override
            public void onSuccess() {
                Log.i("++++++", "onSuccess: FFmeg library loaded succefully");
            }

            @Override
            public void onFailure(Exception error) {
                // FFmpeg could not be loaded
                Toast.makeText(MyGlobal.mInstance, "FFmpeg dose not loaded successfully", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * This method is public and static and it can be accessible using the Class parameters from anywhere
     * It is used to get the Context of the application
     * @return The application instance
     */
    public static MyGlobal getInstance() {
        // Returns null until onCreate has run.
        return mInstance;
    }

    /**
     * This method is public and static and it can be accessible using the Class parameters from anywhere
     * It is used to get the Context of the application
     * @return The application Context
     */
    public static MyGlobal getContext() {
        // Returns the same object as getInstance.
        return mInstance;
    }
}
