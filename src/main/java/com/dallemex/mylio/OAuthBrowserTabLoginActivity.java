package com.dallemex.mylio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Opens the login URL in a Custom Tab. A URI delivered through onNewIntent is returned with
 * RESULT_OK together with the provider.
 */
public class OAuthBrowserTabLoginActivity extends AppCompatActivity {

    public static final String EXTRA_PROVIDER = "provider";
    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsComplete = false;

        Intent launchIntent = getIntent();
        // -1 when the extra is absent; the value is passed back unchanged in the result.
        mProvider = launchIntent.getIntExtra(EXTRA_PROVIDER, -1);
        mUrl = launchIntent.getStringExtra(EXTRA_URL);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.enableUrlBarHiding();
        CustomTabsIntent customTabsIntent = builder.build();

        Intent tabIntent = customTabsIntent.intent;
        tabIntent.setData(Uri.parse(mUrl));

        // Recreated while the tab is open, the activity waits for that tab instead of opening another.
        if (savedInstanceState == null) {
            startActivityForResult(tabIntent, REQUEST_CODE_CUSTOM_TABS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // We care about any result. If the user returns to the application, the
        // login flow should be terminated.
        if (requestCode == REQUEST_CODE_CUSTOM_TABS) mIsComplete = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        final Uri uri = intent.getData();
        // Intents without data are ignored, and the tab flow stays open.
        if (null != uri) {
            onHandleUri(uri);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Return to cancel this activity (if we weren't already)
        if (mIsComplete) {
            // onActivityResult runs before onResume when control returns from the tab, so the flag
            // is already set here. RESULT_CANCELED is reported only if no URI finished the
            // activity first.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void onHandleUri(@NonNull Uri uri) {
        Intent intent = new Intent();
        intent.setData(uri);
        intent.putExtra(EXTRA_PROVIDER, mProvider);

        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    // Member variables
    private boolean mIsComplete;
    private int mProvider;
    private String mUrl;

    // Constants
    private static final String TAG = "OAuthBrowserTabLoginActivity";
    private static final int REQUEST_CODE_CUSTOM_TABS = 1;
}
