/*
 * Immutable description of one app package sent in an update request, created only through the
 * nested builder because the constructor is private. The builder has setters only for the package
 * id and version code, so build passes null for uri, checksum and versionName in every instance it
 * creates.
 */
package de.melledor.cop.zx1companion.updatecheck;

import java.util.Objects;

public class AppUpdatePackage {

	public static final class AppUpdatePackageBuilder {
		public AppUpdatePackage build() {
			final var pi = Objects.requireNonNull(packageId);
			// An unset version code leaves the Integer null, so this throws NullPointerException
			// before the value is unboxed into the int field.
			final var vc = Objects.requireNonNull(versionCode);
			return new AppUpdatePackage(pi, vc, uri, checksum, versionName);
		}

		public AppUpdatePackageBuilder setPackageId(final String packageId) {
			this.packageId = packageId;
			return this;
		}

		public AppUpdatePackageBuilder setVersionCode(final int versionCode) {
			this.versionCode = versionCode;
			return this;
		}

		private String packageId;
		private Integer versionCode;
		private String uri;
		private String checksum;
		private String versionName;
	}

	private AppUpdatePackage(final String packageId, final int versionCode, final String uri,  final String checksum, final String versionName) {
		this.packageId = packageId;
		this.versionCode = versionCode;
		this.uri = uri;
		this.checksum = checksum;
		this.versionName = versionName;
	}

	@Override
	public String toString() {
		return "AppUpdatePackage{" +
				"packageId='" + packageId + '\'' +
				", versionCode=" + versionCode +
				", uri='" + uri + '\'' +
				", checksum='" + checksum + '\'' +
				", versionName='" + versionName + '\'' +
				'}';
	}

	public final String packageId;
	public final int versionCode;
	public final String uri;
	public final String checksum;
	public final String versionName;
}
