/*
 * Shows the page at the URL from the "url" extra in a WebView that fills the window, then shrinks
 * the window to 95% of the display's width and height. Pinch zoom is on while the on-screen zoom
 * buttons are hidden.
 */
package com.dallemex.mylio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

/* ---------------------------------------------------------------------------------------------- */
public class ViewHtmlFileActivity extends Activity {

    /* ------------------------------------------------------------------------------------------ */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        WebView webview = new WebView(this);

        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDisplayZoomControls(false);
        webview.loadUrl(url);

        setContentView(webview);

        // Set the height and width of the window, as percentages of the screen size.

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        double widthFraction = 0.95;
        double heightFraction = 0.95;

        // Example: a 1080 by 1920 display gives a 1026 by 1824 window; casting to int truncates
        // any fraction.
        getWindow().setLayout((int) (width * widthFraction), (int) (height * heightFraction));
    }
}
