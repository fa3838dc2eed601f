/*
 * Starts MainActivity under Robolectric and checks the WebView it shows; launch() is shared with
 * InstallerTest, which takes the installer bridge from it.
 */
package com.galnerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Launches MainActivity as Android does and returns the WebView it shows. */
    static WebView launch() {
        // setup() runs the activity through create, start and resume as a real launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // setContentView puts the WebView as the single child of the content frame.
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void startShowsFrontendWithInstallerBridge() {
        WebView webView = launch();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("installer") instanceof AndroidInstaller);
        assertEquals(webView.getContext().getString(R.string.frontend_url), shadowOf(webView).getLastLoadedUrl());
    }
}
