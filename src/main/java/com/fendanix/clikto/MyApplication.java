package com.fendanix.clikto;

import android.app.Application;

import com.fendanix.clikto.utilities.FileLogger;
import com.fendanix.clikto.utilities.LogUtils;

public class MyApplication extends Application {
    private FileLogger fileLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per process here, so every component shares this single FileLogger through
        // getFileLogger.
        fileLogger = new FileLogger(this); // Initialize the FileLogger
        LogUtils.init(this);
    }

    public FileLogger getFileLogger() {
        return fileLogger;
    }
}
