package com.lanmera.wdhyk.phone;

import android.content.Intent;
import android.os.Build;
import android.util.Log;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric 4.18.1's ShadowContextImpl.validateServiceIntent throws "Service Intent must be
 * explicit" for every implicit service intent, whatever the app's targetSdkVersion. Real Android
 * (ContextImpl.validateServiceIntent) only throws for targetSdkVersion >= 21 and merely logs a
 * warning below that. This shadow restores the real behaviour.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class TargetSdkAwareShadowContextImpl extends ShadowContextImpl {
    @Implementation
    @Override
    protected void validateServiceIntent(Intent service) {
        // An intent counts as explicit if it names a component or a package. Only an implicit
        // intent from an app targeting below 21 takes the lenient path.
        if (service.getComponent() == null
                && service.getPackage() == null
                && RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion
                        < Build.VERSION_CODES.LOLLIPOP) {
            Log.w("ContextImpl", "Implicit intents with startService are not safe: " + service);
            // Returning here skips the parent check, which would throw.
            return;
        }
        // Explicit intents, and every intent from an app targeting 21 or above, get the parent's
        // check.
        super.validateServiceIntent(service);
    }
}
