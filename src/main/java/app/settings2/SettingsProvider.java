/*
 * Contract for fetching settings asynchronously as a Task and reading the settings object
 * currently held.
 */
package app.settings2;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.internal.settings.c_2;

public interface SettingsProvider {
    Task fetchSettings();

    c_2 getSettings();
}
