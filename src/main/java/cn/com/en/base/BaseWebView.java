/*
 * WebView subclass that only passes its context to the platform constructor.
 */
package cn.com.en.base;

import android.content.Context;
import android.webkit.WebView;

public class BaseWebView extends WebView {

    public BaseWebView(Context context) {
        super(context);
    }
}
