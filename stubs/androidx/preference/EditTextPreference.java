// Stand-in for androidx.preference.EditTextPreference (AAR-only androidx.preference library): a text
// setting stored as a String under its key, edited in a dialog with one EditText.
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

public class EditTextPreference extends Preference {

    public interface OnBindEditTextListener {
        void onBindEditText(EditText editText);
    }

    private String text;
    private OnBindEditTextListener bindListener;

    public EditTextPreference(Context context) {
        super(context);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        if (getKey() != null) {
            getSharedPreferences().edit().putString(getKey(), text).apply();
        }
        notifyChanged();
    }

    public void setOnBindEditTextListener(OnBindEditTextListener listener) {
        bindListener = listener;
    }

    @Override
    protected void onClick() {
        EditText editText = new EditText(getContext());
        editText.setText(text);
        if (bindListener != null) {
            bindListener.onBindEditText(editText);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String newValue = editText.getText().toString();
                    if (callChangeListener(newValue)) {
                        setText(newValue);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    void onAttached(String defaultValue) {
        text = getSharedPreferences().getString(getKey(), defaultValue);
    }
}
