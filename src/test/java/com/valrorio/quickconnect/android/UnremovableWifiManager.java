/*
 * A WifiManager shadow, installed through @Config(shadows = ...). Its removeNetwork fails for ids
 * that are missing from getConfiguredNetworks or placed in the static locked set. Otherwise it
 * removes through ShadowWifiManager.
 */
package com.valrorio.quickconnect.android;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/** A device on which profiles that another app created can't be removed by this one, nor profiles it does not hold */
@Implements(WifiManager.class)
public class UnremovableWifiManager extends ShadowWifiManager {
    /**
     * Static, so an id added here stays across tests until a test clears it.
     */
    static final Set<Integer> locked = new HashSet<Integer>();

    @Implementation
    @Override
    protected boolean removeNetwork(int netId) {
        boolean held = false;
        for (WifiConfiguration config : getConfiguredNetworks()) {
            held |= config.networkId == netId;
        }
        return held && !locked.contains(netId) && super.removeNetwork(netId);
    }
}
