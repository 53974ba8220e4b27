// Stand-in for androidx.fragment:fragment's Fragment (AAR-only): attached by FragmentManager, it gets
// onAttach, onCreate, onCreateView (its view goes into the container) and onViewCreated, and the
// matching tear-down calls when removed.
package androidx.fragment.app;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private FragmentActivity host;
    private View view;
    private ViewGroup container;
    int containerId;

    public Fragment() {
    }

    void attach(FragmentActivity activity, int containerId, ViewGroup container) {
        this.host = activity;
        this.containerId = containerId;
        this.container = container;
        onAttach(activity);
        onCreate(null);
        view = onCreateView(LayoutInflater.from(activity), container, null);
        if (view != null) {
            if (container != null) {
                container.addView(view);
            }
            onViewCreated(view, null);
        }
    }

    void detach() {
        if (view != null) {
            onDestroyView();
            if (container != null) {
                container.removeView(view);
            }
            view = null;
        }
        onDestroy();
        onDetach();
        host = null;
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public final FragmentActivity getActivity() {
        return host;
    }

    public final FragmentActivity requireActivity() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return host;
    }

    public Context getContext() {
        return host;
    }

    public final Context requireContext() {
        return requireActivity();
    }

    public final Resources getResources() {
        return requireContext().getResources();
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    public View getView() {
        return view;
    }

    public final boolean isAdded() {
        return host != null;
    }
}
