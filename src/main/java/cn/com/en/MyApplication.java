package cn.com.en;

import android.app.Application;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

import cn.com.en.utils.CPResourceUtil;

/**
 * Application class named in the manifest: keeps itself for CPResourceUtil and turns on Logger.
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CPResourceUtil.setApplication(this);
        Logger.addLogAdapter(new AndroidLogAdapter());
    }
}
