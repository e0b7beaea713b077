package com.lanmera.wdhyk.phone;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's ShadowTabHost (a fake that keeps TabSpecs in a list and never starts
 * the tab's Intent) with an empty shadow, so the real TabHost code runs.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {}
