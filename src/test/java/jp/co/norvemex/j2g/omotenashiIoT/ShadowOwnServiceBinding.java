/*
 * Makes binding to one of the app's own services return that service's real binder. For such a
 * component, bindService builds and creates the service once, keeps its controller in a static
 * map, registers the binder from onBind with the application's shadow, and then lets Robolectric's
 * own bindService deliver it to the connection. Components of other packages and intents without a
 * component go through the default binding unchanged.
 */
package jp.co.norvemex.j2g.omotenashiIoT;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Binding to one of the app's own services creates it and hands its binder to the connection, as
 * Android does (Robolectric alone hands a null binder).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowOwnServiceBinding extends ShadowContextImpl {
    /**
     * Static, so it outlives a test; an entry is reused only while its service's application is
     * the current one.
     */
    private static final Map<ComponentName, ServiceController<? extends Service>> bound = new HashMap<>();

    @Override
    @Implementation
    @SuppressWarnings("unchecked")
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = intent.getComponent();
        // Matched by package name only, so any component of the app's package counts as its own.
        if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            ServiceController<? extends Service> service = bound.get(component);
            // A controller left from an earlier application is replaced rather than reused.
            if (service == null || service.get().getApplication() != RuntimeEnvironment.getApplication()) {
                try {
                    // create() runs the service's onCreate before the first onBind.
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
                } catch (ClassNotFoundException e) {
                    // A component naming a class that cannot be found stops the bind with an
                    // exception.
                    throw new IllegalStateException(e);
                }
                bound.put(component, service);
            }
            // onBind is called again on every bind, and its binder is registered for this intent.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, component, service.get().onBind(intent));
        }
        // The default binding runs in every case and gives the result.
        return super.bindService(intent, connection, flags);
    }
}
