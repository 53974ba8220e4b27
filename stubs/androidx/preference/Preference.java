// Stand-in for androidx.preference.Preference (AAR-only androidx.preference library): one setting
// row with a key, title and summary; its value lives in the app's default SharedPreferences.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class Preference {

    public interface OnPreferenceChangeListener {
        boolean onPreferenceChange(Preference preference, Object newValue);
    }

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public interface SummaryProvider<T extends Preference> {
        CharSequence provideSummary(T preference);
    }

    private final Context context;
    private String key;
    private CharSequence title;
    private CharSequence summary;
    private boolean enabled = true;
    private boolean visible = true;
    private OnPreferenceChangeListener changeListener;
    private OnPreferenceClickListener clickListener;
    private SummaryProvider<Preference> summaryProvider;
    private Runnable onChanged;

    public Preference(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        notifyChanged();
    }

    /**
     * With a summary provider set, the provider's text is the summary.
     */
    public CharSequence getSummary() {
        return summaryProvider != null ? summaryProvider.provideSummary(this) : summary;
    }

    public void setSummary(CharSequence summary) {
        if (summaryProvider != null) {
            throw new IllegalStateException("Preference already has a SummaryProvider set.");
        }
        if (!TextUtils.equals(this.summary, summary)) {
            this.summary = summary;
            notifyChanged();
        }
    }

    @SuppressWarnings("unchecked")
    public final void setSummaryProvider(SummaryProvider<? extends Preference> provider) {
        summaryProvider = (SummaryProvider<Preference>) provider;
        notifyChanged();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyChanged();
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
        notifyChanged();
    }

    public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
        changeListener = listener;
    }

    public void setOnPreferenceClickListener(OnPreferenceClickListener listener) {
        clickListener = listener;
    }

    /**
     * Asks the change listener; the new value is stored only when this returns true.
     */
    public boolean callChangeListener(Object newValue) {
        return changeListener == null || changeListener.onPreferenceChange(this, newValue);
    }

    /**
     * A click on the row: the click listener runs first; unless it handled the click, onClick
     * runs.
     */
    public void performClick() {
        if (!enabled || !visible) {
            return;
        }
        if (clickListener != null && clickListener.onPreferenceClick(this)) {
            return;
        }
        onClick();
    }

    protected void onClick() {
    }

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected void notifyChanged() {
        if (onChanged != null) {
            onChanged.run();
        }
    }

    void setOnChanged(Runnable onChanged) {
        this.onChanged = onChanged;
    }

    /**
     * Reads the stored value once the key is known (or the XML default when nothing is stored).
     */
    void onAttached(String defaultValue) {
    }
}
