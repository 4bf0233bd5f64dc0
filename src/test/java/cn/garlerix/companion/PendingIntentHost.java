package cn.garlerix.companion;

import android.app.PendingIntent;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The host's part that Robolectric 4.18.1 leaves out: PendingIntent.getCreatorUserHandle, which
 * the platform derives from the creator's uid. Registered in robolectric.properties.
 */
@Implements(PendingIntent.class)
public class PendingIntentHost extends ShadowPendingIntent {
    @Implementation protected UserHandle getCreatorUserHandle() {
        return UserHandle.getUserHandleForUid(getCreatorUid());
    }
}
