// Stand-in for androidx.preference.PreferenceFragmentCompat (AAR-only androidx.preference library):
// builds its preferences from an XML resource and shows them as a list of rows (title, summary and a
// switch for on/off settings); a tap on a row clicks its preference.
package androidx.preference;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceFragmentCompat extends Fragment {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private final List<Preference> preferences = new ArrayList<>();

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    public void setPreferencesFromResource(int preferencesResId, String rootKey) {
        Context context = requireContext();
        Resources res = context.getResources();
        preferences.clear();
        try (XmlResourceParser parser = res.getXml(preferencesResId)) {
            int event;
            while ((event = parser.next()) != XmlResourceParser.END_DOCUMENT) {
                if (event != XmlResourceParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                tag = tag.substring(tag.lastIndexOf('.') + 1);
                Preference preference;
                if ("SwitchPreferenceCompat".equals(tag)) {
                    preference = new SwitchPreferenceCompat(context);
                } else if ("EditTextPreference".equals(tag)) {
                    preference = new EditTextPreference(context);
                } else if ("Preference".equals(tag)) {
                    preference = new Preference(context);
                } else {
                    continue;
                }
                preference.setKey(attribute(res, parser, "key"));
                preference.setTitle(attribute(res, parser, "title"));
                String summary = attribute(res, parser, "summary");
                if (summary != null) {
                    preference.setSummary(summary);
                }
                preference.onAttached(attribute(res, parser, "defaultValue"));
                preferences.add(preference);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read preferences " + preferencesResId, e);
        }
    }

    private static String attribute(Resources res, XmlResourceParser parser, String name) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
        return id != 0 ? res.getString(id) : parser.getAttributeValue(ANDROID_NS, name);
    }

    @SuppressWarnings("unchecked")
    public <T extends Preference> T findPreference(CharSequence key) {
        for (Preference preference : preferences) {
            if (key != null && key.toString().equals(preference.getKey())) {
                return (T) preference;
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        for (Preference preference : preferences) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(context);
            TextView summary = new TextView(context);
            texts.addView(title);
            texts.addView(summary);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            Switch toggle = null;
            if (preference instanceof SwitchPreferenceCompat) {
                toggle = new Switch(context);
                toggle.setClickable(false);
                row.addView(toggle);
            }
            row.setOnClickListener(v -> preference.performClick());
            Switch finalToggle = toggle;
            Runnable bind = () -> {
                title.setText(preference.getTitle());
                CharSequence text = preference.getSummary();
                summary.setText(text);
                summary.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
                row.setEnabled(preference.isEnabled());
                row.setAlpha(preference.isEnabled() ? 1f : 0.5f);
                row.setVisibility(preference.isVisible() ? View.VISIBLE : View.GONE);
                if (finalToggle != null) {
                    finalToggle.setChecked(((SwitchPreferenceCompat) preference).isChecked());
                    finalToggle.setEnabled(preference.isEnabled());
                }
            };
            preference.setOnChanged(bind);
            bind.run();
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        return scroll;
    }
}
