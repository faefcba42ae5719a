/*
 * Shows a page in a WebView, taking its title and URL from the "extra_title" and "extra_url"
 * string extras, such as the asset page that MenuActivity opens for data protection. A missing or
 * invalid URL is logged and the activity finishes at once. Both header buttons also finish it, and
 * system bars are hidden whenever focus returns.
 */
package de.melledor.cop.zx1companion.settings;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;

import androidx.databinding.DataBindingUtil;

import app.core.DialogUtils;
import app.core.Logger;
import app.databinding.WebViewBinding;
import app.location.ServiceAwareActivity;
import app.pairing.ImmersiveModeHelper;

import de.melledor.cop.zx1companion.R;

import onboarding.NavigationBinder;

public class WebViewActivity extends ServiceAwareActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		new ImmersiveModeHelper(this).toggleImmersiveMode();
		WebViewBinding dataBinding = DataBindingUtil.setContentView(this, R.layout.activity_web_view);
		dataBinding.setLifecycleOwner(this);
		dataBinding.setTitle(getIntentExtra("extra_title"));

		NavigationBinder navigationBinder = new NavigationBinder().setActivity(this);
		navigationBinder
			.bindClickListener(R.id.backButton, navigationBinder.createFinishClickListener())
			.bindClickListener(R.id.menuButton, navigationBinder.createFinishClickListener());

		String url = getIntentExtra("extra_url");

		if (URLUtil.isValidUrl(url))
		{
			WebView webView = findViewById(R.id.webView);
			webView.loadUrl(url);
		}
		else
		{
			Logger.error("WebViewActivity", "Invalid URL: " + url);
			finish();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
			DialogUtils.hideSystemUi(this);
	}

	/**
	 * Gives null when there is no intent, no extras bundle or no string under the key; both
	 * callers rely on this instead of checking for absence themselves.
	 */
	private String getIntentExtra(String key)
	{
		String value = null;
		Intent intent = getIntent();

		if (intent != null)
		{
			Bundle extras = intent.getExtras();

			if (extras != null)
				value = extras.getString(key);
		}

		return value;
	}
}
