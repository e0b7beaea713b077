package com.lanmera.wdhyk.phone;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowTabHost.ShadowTabSpec with an empty shadow (real TabSpec code). */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {}
