package com.lanmera.wdhyk.phone;

import android.app.ActivityGroup;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Replaces Robolectric's ShadowActivityGroup (whose getCurrentActivity() returns a field that is
 * only set by hand) with an empty shadow, so the real ActivityGroup/LocalActivityManager code runs.
 */
@Implements(ActivityGroup.class)
public class RealActivityGroupShadow extends ShadowActivity {}
