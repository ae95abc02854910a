/*
 * Sends each bindService and unbindService call to the ServiceHost of the running test, so bound
 * services run inside the test, and falls back to Robolectric's recording shadow when
 * ServiceHost.current() is null.
 */
package com.mivorio.dev128364.app130670;

import android.content.Intent;
import android.content.ServiceConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Hands binds to the ServiceHost of the running test, where there is one; Robolectric only records them. */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {

    @Override
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ServiceHost host = ServiceHost.current();
        // Only the shadow fallback receives the flags; the host is given just the intent and the
        // connection.
        return host != null ? host.bind(intent, connection) : super.bindService(intent, connection, flags);
    }

    @Override
    @Implementation
    protected void unbindService(ServiceConnection connection) {
        ServiceHost host = ServiceHost.current();
        if (host != null) {
            host.unbind(connection);
        } else {
            super.unbindService(connection);
        }
    }
}
