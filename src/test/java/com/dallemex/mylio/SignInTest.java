/*
 * Drives the app's OAuth sign-in from the core's side under Robolectric. A call on the core thread
 * opens a web view or browser tab login activity. The test then plays the pages or the browser's
 * redirect, hands the finished activity's result back to the main activity, and waits for
 * CoreTrace to show the outcome the core received. The helpers webViewLogin and browserTabLogin
 * carry the shared steps up to the finished login activity, and each test checks the result code
 * and the traced completeOauthLogin line. A last test has the core clear a named cookie from the
 * web view cookie store.
 */
package com.dallemex.mylio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private MyloLib core;
    private MainActivity main;

    @Before
    public void setUp() {
        core = Host.app().getMylioLib();
        // Each test starts from a launched main activity, so every login activity is started from
        // it and returns its result to it.
        main = Host.launch();
    }

    /** The core asks for a web view login; the user's page ends on the given URL. */
    private OAuthWebViewLoginActivity webViewLogin(String url, String lastPage) {
        // The request goes through the core thread, as the core would send it; 4 is the provider
        // number that the success test later expects back in the result's provider extra.
        Host.onCoreThread(() -> core.oauthWebViewLogin(4, url));
        OAuthWebViewLoginActivity login = Host.next(main);
        // The login activity's content view holds the WebView as its first child, so it is taken
        // by position rather than by id.
        WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page in between must not end the login: after the consent page the activity is still
        // running, and only the last page decides the result.
        client.onPageFinished(web, "https://login.example.com/consent");
        assertFalse(login.isFinishing());
        client.onPageFinished(web, lastPage);
        return login;
    }

    @Test
    public void theCoreSignsInInAWebView() {
        OAuthWebViewLoginActivity login = webViewLogin("https://login.example.com/authorize?client_id=7",
                "https://app.example.com/done#token_type=bearer&access_token=tok123");
        // On success the result is RESULT_OK with the provider number the core passed in; the
        // token from the URL fragment, tok123, reaches the core after the result goes back to the
        // main activity.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(4, shadowOf(login).getResultIntent().getIntExtra("provider", -1));
        Host.returnResult(main, login);
        CoreTrace.await("completeOauthLogin true tok123");
    }

    @Test
    public void anErrorOrBackEndsTheWebViewLogin() {
        OAuthWebViewLoginActivity login = webViewLogin("https://login.example.com/authorize",
                "https://app.example.com/done?error=access_denied");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        Host.returnResult(main, login);
        // A failed login reaches the core as false with an empty token, hence the trailing space.
        CoreTrace.await("completeOauthLogin false ");

        // A second login is ended by the back key instead of a page, and is cancelled the same
        // way.
        Host.onCoreThread(() -> core.oauthWebViewLogin(4, "https://login.example.com/authorize"));
        OAuthWebViewLoginActivity back = Host.next(main);
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void amazonsLoginIsReadFromItsOwnPages() {
        // An Amazon authorize URL opens AmazonLoginActivity. The json query of the loggedin page,
        // percent-decoded to {"k":1}, is what the core receives.
        OAuthWebViewLoginActivity login = webViewLogin("https://www.amazon.com/ap/oa?client_id=7",
                "https://www.amazon.com/ap/loggedin?json=%7B%22k%22%3A1%7D");
        assertTrue(login instanceof AmazonLoginActivity);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        Host.returnResult(main, login);
        CoreTrace.await("completeOauthLogin true json={\"k\":1}");

        // An error on Amazon's authorize page cancels, as in the generic case.
        login = webViewLogin("https://www.amazon.com/ap/oa", "https://www.amazon.com/ap/authorize?error=access_denied");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    /** The core asks for a browser tab login; the browser comes back with the given redirect. */
    private OAuthBrowserTabLoginActivity browserTabLogin(String redirect) {
        Host.onCoreThread(() -> {
            core.oauthBrowserTabLogin(2, "https://login.example.com/authorize?client_id=7");
            return null;
        });
        // The core's request starts the tab activity from the main activity; it is built from that
        // same intent and brought to resumed.
        Intent started = shadowOf(main).getNextStartedActivity();
        ActivityController<OAuthBrowserTabLoginActivity> tab =
                Robolectric.buildActivity(OAuthBrowserTabLoginActivity.class, started).setup();
        // Once started, the tab activity opens the authorize URL in the browser for a result.
        Intent browser = shadowOf(tab.get()).getNextStartedActivityForResult().intent;
        assertEquals(Uri.parse("https://login.example.com/authorize?client_id=7"), browser.getData());
        // Turned while the browser is open: the login goes on in the tab already open.
        shadowOf(tab.get()).clearNextStartedActivities();
        tab.recreate();
        // After the recreate nothing new is started, so the recreated activity must know that the
        // browser is already open.
        assertNull(shadowOf(tab.get()).getNextStartedActivityForResult());
        if (redirect != null) {
            // The redirect comes back as a browsable VIEW intent. The manifest must resolve it to
            // the tab activity, and it is delivered to the running instance as a new intent.
            Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            assertEquals(OAuthBrowserTabLoginActivity.class.getName(),
                    Host.app().getPackageManager().resolveActivity(back, 0).activityInfo.name);
            tab.newIntent(back);
        } else {
            // The user comes back from the browser without signing in.
            shadowOf(tab.get()).receiveResult(browser, Activity.RESULT_CANCELED, null);
            tab.pause().resume();
        }
        assertTrue(tab.get().isFinishing());
        Host.returnResult(main, tab.get());
        return tab.get();
    }

    @Test
    public void theCoreSignsInInABrowserTab() {
        // The custom-scheme redirect carries the token in its fragment, so tab456 reaches the
        // core.
        browserTabLogin("com.dallemex.mylio:/oauth#access_token=tab456");
        CoreTrace.await("completeOauthLogin true tab456");
    }

    @Test
    public void aBrowserTabLoginEndsOnAnErrorOrWhenTheUserReturns() {
        browserTabLogin("com.dallemex.mylio:/oauth?error=denied");
        CoreTrace.await("completeOauthLogin false ");
        // With no redirect the helper plays the user coming back from the browser, and the result
        // code is then RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(browserTabLogin(null)).getResultCode());
    }

    @Test
    public void theCoreClearsANamedCookie() {
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://login.example.com", "sid=abc");
        cookies.setCookie("https://login.example.com", "lang=en");
        // The assertion fails if either value, abc or en, is still in the domain's cookie string;
        // a null cookie string passes.
        core.clearCookiesForDomain("https://login.example.com", "sid");
        String left = cookies.getCookie("https://login.example.com");
        assertFalse(left, left != null && (left.contains("abc") || left.contains("en")));
    }
}
