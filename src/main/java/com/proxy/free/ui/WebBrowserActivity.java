/*
 * Shows a web page full-screen, with the title and URL taken from the launching intent. The nested
 * launcher starts it from the application context and adds the new-task flag that such a start
 * requires.
 */
package com.proxy.free.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.proxy.free.ui.base.BaseActivity;

import common.app.base.AppContextProvider;

public class WebBrowserActivity extends BaseActivity {
    public static class WebPageLauncher {
        public static void open(String title, String url) {
            Application app = AppContextProvider.getApplication();
            app.startActivity(new Intent(app, WebBrowserActivity.class).putExtra("title", title).putExtra("url", url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The web view is built in code and is the whole content of the activity.
        WebView webView = new WebView(this);
        setContentView(webView);
        setTitle(getIntent().getStringExtra("title"));
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
