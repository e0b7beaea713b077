package com.lanmera.wdhyk.phone;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric's ShadowTabActivity (whose getTabHost() returns a new, detached TabHost)
 * with an empty shadow, so the real TabActivity code runs.
 */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class RealTabActivityShadow extends RealActivityGroupShadow {}
