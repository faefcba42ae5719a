package de.melledor.cop.zx1companion.updatecheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Configurable retrieval parameters for update check.
 */
public class AppUpdateRequest {

	/**
	 * Fluent builder for {@link AppUpdateRequest} instances.
	 */
	public static class AppUpdateRequestBuilder {
		/**
		 * Builds the actual {@link AppUpdateRequest} instance.
		 */
		public AppUpdateRequest build() {
			// A request needs at least one package and all four scalar fields; otherwise build
			// throws.
			if (packages.isEmpty())
				throw new IllegalStateException("No packages");

			// The array is a snapshot, so packages added to the builder afterwards do not change
			// this request.
			final AppUpdatePackage[] packagesArr = packages.toArray(new AppUpdatePackage[0]);
			final var dm = Objects.requireNonNull(deviceModel);
			final var on = Objects.requireNonNull(osName);
			final var ov = Objects.requireNonNull(osVersion);
			// sdkVersion is boxed in the builder so a missing setSdkVersion call is detected
			// instead of sending 0.
			final var sv = Objects.requireNonNull(sdkVersion);
			return new AppUpdateRequest(dm, on, ov, sv, packagesArr);
		}

		public AppUpdateRequestBuilder setSdkVersion(int sdkVersion) {
			this.sdkVersion = sdkVersion;
			return this;
		}

		/**
		 * Specifies the operating system for this request.
		 */
		public AppUpdateRequestBuilder setOsName(String osName) {
			this.osName = osName;
			return this;
		}

		/**
		 * Adds a new {@link AppUpdatePackage} to this request.
		 */
		public AppUpdateRequestBuilder addPackage(AppUpdatePackage pkg) {
			// Packages keep their insertion order in the built array.
			packages.add(pkg);
			return this;
		}

		public AppUpdateRequestBuilder setDeviceModel(String deviceModel) {
			this.deviceModel = deviceModel;
			return this;
		}

		public AppUpdateRequestBuilder setOsVersion(String osVersion) {
			this.osVersion = osVersion;
			return this;
		}

		private Integer sdkVersion;

		private String deviceModel;
		private String osName;
		private String osVersion;

		private final List<AppUpdatePackage> packages = new ArrayList<>();
	}

	/** The device model */
	public final String deviceModel;

	/** The OS name */
	public final String osName;

	/** The OS version */
	public final String osVersion;

	/** The available SDK version */
	public final int sdkVersion;

	/** The packages to request for updates */
	public final AppUpdatePackage[] packages;

	private AppUpdateRequest(final String deviceModel,
							 final String osName,
							 final String osVersion,
							 final int sdkVersion,
							 final AppUpdatePackage[] packages) {
		this.deviceModel = deviceModel;
		this.osName = osName;
		this.osVersion = osVersion;
		this.sdkVersion = sdkVersion;
		this.packages = packages;
	}


}
