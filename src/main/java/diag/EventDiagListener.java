package diag;

import android.content.Context;

/**
 * Told of each statistics event, so diagnostics can react to it.
 */
public interface EventDiagListener {

    void onEventDiag(Context context, String event);
}
