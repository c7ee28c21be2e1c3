/*
 * Runs an OAuth login inside an in-app WebView shown as a window sized to 85% of the display, and
 * returns the outcome as an activity result. The WebViewClient inspects each URL the page moves
 * to. Once MyloLib.parseOAuthAccessToken yields a non-null value, the client finishes with the
 * token, or cancels for an empty value. Back walks the page history first and cancels only when
 * there is none. The base class puts the "provider" extra from the launch intent into every
 * result.
 */
package com.dallemex.mylio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OAuthWebViewLoginActivity extends Activity {
    private static final String TAG = "MYLIO";

    protected int _provider;
    private WebView _webview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps a tap outside the shrunken window from closing the login.
        setFinishOnTouchOutside(false);

        Intent launchIntent = getIntent();


        _provider = launchIntent.getIntExtra("provider", -1);
        String raw_url = launchIntent.getStringExtra("url");
        _webview = new WebView(this);
        _webview.setWebViewClient(getWebViewClient(this));
        _webview.getSettings().setJavaScriptEnabled(true);
        _webview.getSettings().setSaveFormData(false);
        _webview.loadUrl(raw_url);
        setContentView(_webview);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // The cast truncates, e.g. a 1080 by 2340 display gives a 918 by 1989 window.
        width = (int)(width * 0.85);
        height = (int)(height * 0.85);
        getWindow().setLayout(width, height);

    }

    public void onBackPressed() {
        if ((_webview != null) && _webview.canGoBack()) {
            _webview.goBack();
        } else {
            onLoginCancelled();
        }
    }

    public void onLoginSuccessful(Intent data) {
        data.putExtra("provider", _provider);
        setResult(Activity.RESULT_OK, data);
        finish();

    }

    public void onLoginCancelled() {
        // The launch intent is reused as the result, so its extras, including "url", go back to
        // the caller along with those getOnCancelledExtras adds.
        Intent intent = getIntent();
        getOnCancelledExtras(intent);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * The client that watches the login's redirects. A subclass returns its own to read another
     * provider's redirects.
     */
    public WebViewClient getWebViewClient(OAuthWebViewLoginActivity activity) {
        return new OAuthWebViewClient(activity);
    }

    /**
     * Adds the extras that a cancelled login returns.
     */
    public void getOnCancelledExtras(Intent intent) {
        intent.putExtra("provider", _provider);
    }


    // internal use only

    class OAuthWebViewClient extends WebViewClient {
        OAuthWebViewLoginActivity _activity;
        boolean _finished;

        OAuthWebViewClient(OAuthWebViewLoginActivity activity) {
            _activity = activity;
            _finished = false;
        }

        /**
         * Both callbacks below pass URLs here, so the same redirect may arrive twice. _finished
         * lets only the first non-null parse produce a result.
         */
        private void checkAndHandleCompletion(String url) {
            if (_finished)
                return;

            String accessToken = MyloLib.parseOAuthAccessToken(_provider, url);
            if (accessToken == null) {
                // Do nothing, we are still in some sort of intermediate state
            } else {
                // This must be set to stop processing multiple redirects
                _finished = true;

                if (accessToken.isEmpty()) {
                    _activity.onLoginCancelled();
                }
                else {
                    // getIntent() here is the enclosing activity's launch intent, and _provider in
                    // the parse above is the activity's field too.
                    Intent i = getIntent();
                    i.putExtra("accessTokenToReturn", accessToken);
                    _activity.onLoginSuccessful(i);
                }
            }
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            try {
                String url = request.getUrl().toString();
                checkAndHandleCompletion(url);
            }
            catch (Exception e) {
                Log.w(TAG, e);
            }

            // Returning true after completion stops the WebView loading the redirect target;
            // before that, pages load normally. Exceptions are only logged, so a parse failure
            // leaves the page working.
            return _finished; // return whether we have set the results yet or not
        }


        public void onPageFinished(WebView view, String url) {
            try {
                checkAndHandleCompletion(url);
            }
            catch (Exception e) {
                Log.w(TAG, e);
            }
        }

    }
}
