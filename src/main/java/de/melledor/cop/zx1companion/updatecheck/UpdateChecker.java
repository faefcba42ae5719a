/*
 * Checks a server for app updates when the observed lifecycle starts and enough time has passed
 * since the last stored result, and cancels any in-flight request when it stops. The constructor
 * registers the instance as an observer, so onStart and onStop drive everything. A check lazily
 * builds a Retrofit service over the client from HttpClientFactory, enqueues one request and keeps
 * it in pendingCall until the callback or onStop clears it. Each outcome is stored with a
 * timestamp, and the stored result picks how many days to wait.
 */
package de.melledor.cop.zx1companion.updatecheck;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import okhttp3.HttpUrl;

import de.melledor.cop.zx1companion.R;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

import app.core.Logger;
import app.core.RemoteSettings;
import app.core.UpdateCheckConditions;
import app.core.UpdateStatus;
import app.update.UpdateCheckConfig;
import app.update.UpdateCheckService;

/**
 * Performs periodic checks for app updates from update server.
 */
public class UpdateChecker implements DefaultLifecycleObserver {

	public UpdateChecker(Context context, Lifecycle lifecycle, UpdateCheckConfig config) {
		this.context = context;
		updateCache = new RemoteSettings(context);
		this.config = config;
		lifecycle.addObserver(this);
	}

	private void cancelUpdateCheck() {
		// Cancelling makes Retrofit report the call to onFailure, which skips cancelled calls, so
		// a cancellation records no result.
		if (pendingCall != null) {
			Logger.debug(TAG, "cancelUpdateCheck");

			pendingCall.cancel();
			pendingCall = null;
		}
	}

	@Nullable
	private UpdateCheckService getClient() {
		// Only a successful build is cached; when createClient returns null, service stays null
		// and the next onStart tries again.
		if (service == null) {
			final var httpClient = HttpClientFactory.createClient(context);
			if (httpClient != null) {
				final Retrofit retrofit = new Retrofit.Builder()
						.baseUrl(buildBaseUrl(context))
						.addConverterFactory(MoshiConverterFactory.create())
						.client(httpClient)
						.build();
				service = retrofit.create(UpdateCheckService.class);
			}
		}

		return service;
	}

	private static HttpUrl buildBaseUrl(Context context) {
		String baseUrlHost = context.getResources().getString(R.string.config_update_check_base_url);
		// HttpUrl.parse returns null for a malformed resource string, which becomes a
		// NullPointerException here.
		return Objects.requireNonNull(HttpUrl.parse(baseUrlHost));
	}

	private int getIntegerResource(int resId) {
		return context.getResources().getInteger(resId);
	}

	private long getIntervalDays(UpdateStatus status) {
		int resId = 0;

		switch (status) {
		case UP_TO_DATE:
			resId = R.integer.config_update_check_interval_days_when_up_to_date;
			break;

		case UPDATE_AVAILABLE:
			resId = R.integer.config_update_check_interval_days_when_update_available;
			break;

		case FAILED:
			resId = R.integer.config_update_check_interval_days_when_failed;
			break;

		case UNKNOWN:
			return 0; // shouldn't really get here as this is handled before call

		default:
			throw new IllegalArgumentException("Unknown result: " + status);
		}

		return getIntegerResource(resId);
	}

	private void saveResult(UpdateStatus result) {
		updateCache.saveUpdateCheck(System.currentTimeMillis(), result);
	}

	private boolean shouldCheck() {
		if (!UpdateCheckConditions.areMet(context))
			return false;

		final var lastCheckTime = updateCache.getLastUpdateTimestamp();
		final var lastResult = updateCache.getLastUpdateResult();
		// A non-positive timestamp or an UNKNOWN result forces a check, which also keeps
		// getIntervalDays away from its UNKNOWN branch.
		if ((lastCheckTime <= 0) || (lastResult == UpdateStatus.UNKNOWN))
			return true;

		// The wall clock is the one that saveResult stores; it keeps running across reboots.
		final var now = System.currentTimeMillis();
		final var checkInterval = TimeUnit.DAYS.toMillis(getIntervalDays(lastResult));
		final var elapsed = now - lastCheckTime;
		// Example: last result UP_TO_DATE with a 7-day resource gives 604,800,000 ms, and a check
		// runs only once elapsed exceeds that. If the clock was set back, elapsed is negative and
		// no check runs.
		return (elapsed > checkInterval);
	}

	private void startUpdateCheck() {
		// Create service using base URL from resources
		final var client = getClient();
		if (client != null) {
			Logger.debug(TAG, "startUpdateCheck()");

			// The builders throw on a missing package id, version code, device model, OS name, OS
			// version or SDK version, or an empty package list; all of them are set here.
			final var request = new AppUpdateRequest.AppUpdateRequestBuilder()
					.setDeviceModel("NA")
					.setOsName("Android")
					.setOsVersion("NA")
					.setSdkVersion(Build.VERSION.SDK_INT)
					.addPackage(new AppUpdatePackage.AppUpdatePackageBuilder()
							.setPackageId("de.melledor.cop.zx1companion")
							.setVersionCode(10204)
							.build())
					.build();

			// The call runs asynchronously; pendingCall lets onStop cancel it until the callback
			// clears the field.
			pendingCall = client.checkForUpdate(request);
			pendingCall.enqueue(callback);
		} else {
			Logger.error(TAG, "startUpdateCheck() failed, could not get HTTP client");
			// Recording FAILED here means the failed-check interval applies before the next
			// attempt.
			saveResult(UpdateStatus.FAILED);
		}
	}

	private final Context context;
	private final RemoteSettings updateCache;
	private final UpdateCheckConfig config;

	private UpdateCheckService service;
	private Call pendingCall;

	private final Callback callback = new Callback() {

		@Override
		public void onResponse(Call call, Response response) {
			String message;
			// Both branches record FAILED: a successful response's body is fetched but not used,
			// and an error status is logged with its code.
			if (response.isSuccessful()) {
				// The response body is not evaluated
				response.body();
				message = "Update check failed, could not parse response body";
			} else {
				message = "Update check failed, got HTTP error: " + response.code();
			}

			Logger.warn(TAG, message);

			saveResult(UpdateStatus.FAILED);

			pendingCall = null;
		}

		@Override
		public void onFailure(Call call, Throwable t) {
			// A cancelled call is no failed check, and pendingCall may already hold a newer one
			if (call.isCanceled())
				return;

			Logger.warnWithCause(TAG, "Update check failed", t);

			saveResult(UpdateStatus.FAILED);

			pendingCall = null;
		}

	};

	private static final String TAG = "UpdateChecker";

	@Override
	public void onStop(@NonNull LifecycleOwner owner) {
		Logger.debug(TAG, "onStop()");

		cancelUpdateCheck();
	}

	@Override
	public void onStart(@NonNull LifecycleOwner owner) {
		Logger.debug(TAG, "onStart()");

		if (shouldCheck())
			startUpdateCheck();
	}
}
