package com.qualatix.hellowchat;

import android.app.Application;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: keeps its single instance and runs work off the main thread.
 */
public class SApp extends Application {

    private static SApp instance;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static SApp getInstance() {
        return instance;
    }

    public void execRunnable(Runnable runnable) {
        executor.execute(runnable);
    }
}
