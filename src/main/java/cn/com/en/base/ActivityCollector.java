package cn.com.en.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activities from onCreate until onDestroy, oldest first. BaseActivity adds and removes them.
 */
public class ActivityCollector {

    private static final List<Activity> activities = new ArrayList<Activity>();

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static synchronized boolean isActivityExist(Class<?> clz) {
        return getActivity(clz) != null;
    }

    /**
     * The latest registered instance of that class, or null.
     */
    public static synchronized Activity getActivity(Class<?> clz) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getClass().equals(clz)) {
                return activities.get(i);
            }
        }
        return null;
    }

    /**
     * The latest registered activity that is not finishing, or null.
     */
    public static synchronized Activity getTopActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }
}
