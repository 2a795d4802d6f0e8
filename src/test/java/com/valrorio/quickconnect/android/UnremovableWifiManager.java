package com.valrorio.quickconnect.android;

import android.net.wifi.WifiManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/** A device on which profiles that another app created can't be removed by this one */
@Implements(WifiManager.class)
public class UnremovableWifiManager extends ShadowWifiManager {
    static final Set<Integer> locked = new HashSet<Integer>();

    @Implementation
    @Override
    protected boolean removeNetwork(int netId) {
        return !locked.contains(netId) && super.removeNetwork(netId);
    }
}
