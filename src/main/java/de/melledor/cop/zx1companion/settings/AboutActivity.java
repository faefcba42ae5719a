/*
 * Shows the about screen. Both header buttons finish the activity. A build version line is
 * formatted from a string resource, and the raw licenses resource is read fully into memory and
 * shown as text. Each time the window regains focus, the system bars are hidden again.
 */
package de.melledor.cop.zx1companion.settings;

import android.os.Bundle;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import app.core.DialogUtils;
import app.core.Logger;
import app.location.ServiceAwareActivity;
import app.pairing.ImmersiveModeHelper;

import de.melledor.cop.zx1companion.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import onboarding.NavigationBinder;

public class AboutActivity extends ServiceAwareActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.debug("AboutActivity", "onCreate");
		super.onCreate(savedInstanceState);
		new ImmersiveModeHelper(this).toggleImmersiveMode();
		DataBindingUtil.setContentView(this, R.layout.activity_about);

		NavigationBinder navigationBinder = new NavigationBinder().setActivity(this);
		navigationBinder
			.bindClickListener(R.id.backButton, navigationBinder.createFinishClickListener())
			.bindClickListener(R.id.menuButton, navigationBinder.createFinishClickListener());

		TextView buildVersionView = findViewById(R.id.appBuildVersion);
		// The two fixed values are the format arguments of the app_build_version string, so a new
		// version name or number has to be entered here.
		buildVersionView.setText(getString(R.string.app_build_version, "1.2.4", 10204));

		TextView licensesTextView = findViewById(R.id.licensesText);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		// Copies one byte at a time until read returns -1. On an IOException the error is only
		// logged, and whatever bytes were already copied, possibly none, are still shown below.
		try (InputStream inputStream = getResources().openRawResource(R.raw.licenses_raw))
		{
			int c;

			while ((c = inputStream.read()) != -1)
				byteArrayOutputStream.write(c);
		}
		catch (IOException e)
		{
			Logger.exception("AboutActivity", "Couldn't read licenses file: ", e);
		}

		// ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
		licensesTextView.setText(byteArrayOutputStream.toString());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
			DialogUtils.hideSystemUi(this);
	}
}
