package androidx.appcompat.app;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The banner controllers and the billing agent register @OnLifecycleEvent observers on the
 * activity they are given (in its onCreate) and rely on the activity to call them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCompatActivityLifecycleTest {

    public static class HostActivity extends AppCompatActivity {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getLifecycle().addObserver(new Recorder(calls));
        }

        @Override
        protected void onStart() {
            super.onStart();
            calls.add("onStart");
        }

        @Override
        protected void onStop() {
            calls.add("onStop");
            super.onStop();
        }
    }

    public static class Recorder implements LifecycleObserver {
        private final List<String> calls;

        Recorder(List<String> calls) {
            this.calls = calls;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void started() {
            calls.add("ON_START");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void stopped() {
            calls.add("ON_STOP");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void destroyed() {
            calls.add("ON_DESTROY");
        }
    }

    @Test
    public void observerAddedInOnCreateGetsStartAfterOnStartAndStopBeforeOnStop() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class);
        HostActivity activity = controller.create().start().resume().get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());

        controller.pause().stop();
        assertEquals(Arrays.asList("onStart", "ON_START", "ON_STOP", "onStop"), activity.calls);

        controller.destroy();
        assertEquals("ON_DESTROY", activity.calls.get(activity.calls.size() - 1));
        assertEquals(Lifecycle.State.DESTROYED, activity.getLifecycle().getCurrentState());
    }
}
