// Stand-in for androidx.preference.SwitchPreferenceCompat (AAR-only androidx.preference library): an
// on/off setting stored as a boolean under its key; a click flips it if the change listener agrees.
package androidx.preference;

import android.content.Context;

public class SwitchPreferenceCompat extends Preference {
    private boolean checked;

    public SwitchPreferenceCompat(Context context) {
        super(context);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (getKey() != null) {
            getSharedPreferences().edit().putBoolean(getKey(), checked).apply();
        }
        notifyChanged();
    }

    @Override
    protected void onClick() {
        boolean newValue = !checked;
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    @Override
    void onAttached(String defaultValue) {
        checked = getSharedPreferences().getBoolean(getKey(), Boolean.parseBoolean(defaultValue));
    }
}
