/*
 * Describes one settings menu entry: where tapping it leads, the string resource for its title,
 * and an enabled flag that is observable through BaseObservable, so a bound adapter can rebind the
 * row when the flag changes.
 */
package de.melledor.cop.zx1companion.settings;

import androidx.databinding.BaseObservable;

class SettingsMenuItem extends BaseObservable {
	enum MenuDestination {
		HOME,
		CONNECTIONS,
		LIVE_VIEW,
		PAIRED_WIFI,
		HELP,
		DATA_PROTECTION,
		ABOUT
	}


	public SettingsMenuItem(final MenuDestination target, final int titleResId) {
		this(target, titleResId, true);
	}


	public SettingsMenuItem(final MenuDestination target, final int titleResId, boolean enabled) {
		this.target = target;
		this.titleResId = titleResId;
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		// Notifies only on a real change, so repeated calls with the same value cause no rebind.
		if (this.enabled != enabled) {
			this.enabled = enabled;
			notifyChange();
		}
	}

	public final MenuDestination target;
	public final int titleResId;
	private boolean enabled;
}
