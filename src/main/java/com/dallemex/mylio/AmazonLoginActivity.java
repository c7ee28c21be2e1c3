/*
 * Gives the OAuth web-view login flow a client that checks every URL the page finishes loading or
 * requests as a resource. It ends the flow when the URL's last path segment signals an outcome. A
 * "loggedin" URL with a json query parameter reports success. An "authorize" URL with
 * error=access_denied reports cancellation. The _finished flag ensures that only the first outcome
 * is ever reported.
 */
package com.dallemex.mylio;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AmazonLoginActivity extends OAuthWebViewLoginActivity
{
	@Override
	public WebViewClient getWebViewClient(OAuthWebViewLoginActivity activity)
	{
		return new AmazonWebViewClient(activity);
	}

	@Override
	public void getOnCancelledExtras(Intent i)
	{
		// Nothing to do
	}

	class AmazonWebViewClient extends WebViewClient
	{
		private boolean _finished;
		private OAuthWebViewLoginActivity _activity;

		private static final String LAST_PATH_SEGMENT_LOGGED_IN = "loggedin";
		private static final String LAST_PATH_SEGMENT_AUTHORIZE = "authorize";
		private static final String QUERY_PARAM_KEY_JSON = "json";
		private static final String QUERY_PARAM_KEY_ERROR = "error";
		private static final String QUERY_PARAM_VAL_ERROR_ACCESS_DENIED = "access_denied";

		AmazonWebViewClient(OAuthWebViewLoginActivity activity)
		{
			_activity = activity;
			_finished = false;
		}

		private void checkAndHandleCompletion(String url)
		{
			if (_finished)
				return;

			// A URL with no path has a null last segment, and so does a null url. The resulting
			// NullPointerException is swallowed, so such URLs are simply skipped.
			try
			{
				Uri uri = Uri.parse(url);
				String uriLastPathSegment = uri.getLastPathSegment();
				if (uriLastPathSegment.equals(LAST_PATH_SEGMENT_LOGGED_IN))
				{
					String json = uri.getQueryParameter(QUERY_PARAM_KEY_JSON);
					if (json != null)
					{
						_finished = true;
						// For example, ".../loggedin?json=abc" stores "json=abc" as the
						// access_token extra on the enclosing activity's intent. That intent is
						// then passed to onLoginSuccessful.
						String urlHash = QUERY_PARAM_KEY_JSON + "=" + json;
						Intent i = getIntent();
						i.putExtra("access_token", urlHash);
						_activity.onLoginSuccessful(i);
					}
				}
				else if (uriLastPathSegment.equals(LAST_PATH_SEGMENT_AUTHORIZE))
				{
					String error = uri.getQueryParameter(QUERY_PARAM_KEY_ERROR);
					if (error != null && error.equals(QUERY_PARAM_VAL_ERROR_ACCESS_DENIED))
					{
						_finished = true;
						_activity.onLoginCancelled();
					}
				}
			}
			catch (NullPointerException e)
			{
				// ignore
			}
		}

		@Override
		public void onPageFinished(WebView webView, String url)
		{
			checkAndHandleCompletion(url);
		}

		@Override
		public void onLoadResource(WebView webView, String url)
		{
			checkAndHandleCompletion(url);
		}
	}
}
