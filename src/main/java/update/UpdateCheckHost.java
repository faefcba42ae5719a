package update;

import app.update.UpdateCheckConfig;

/**
 * A screen that runs the update check.
 */
public interface UpdateCheckHost extends UpdateCheckConfig {
}
