/*
 * Callback contract for DivCoreView changes: state switches, handled actions and variable changes.
 */
package div.state;

import app.callback.OneArgFunction;
import meta.descriptors.DivCoreView;
import serial.Codec;

public interface DivStateListener {

    void onStateChanged(DivCoreView view, DivCoreView from, Codec rootStateId);

    void onActionHandled(DivCoreView view, OneArgFunction url);

    void onVariableChanged(DivCoreView view, OneArgFunction name);
}
