// Part of the stand-in phone under Robolectric; not part of the app.
package standin;

import android.content.Intent;
import android.content.ServiceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashSet;
import java.util.Set;

/**
 * Part of the stand-in phone (not part of the app): binding again with a connection that is
 * already bound connects nothing new, as on Android, where the service dispatcher drops the
 * repeated connection instead of calling onServiceConnected a second time.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowBindOnce extends ShadowContextImpl {

    private static final Set<ServiceConnection> bound = new HashSet<>();

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        return !bound.add(connection) || super.bindService(intent, connection, flags);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        bound.remove(connection);
        super.unbindService(connection);
    }

    @Resetter
    public static void reset() {
        bound.clear();
    }
}
