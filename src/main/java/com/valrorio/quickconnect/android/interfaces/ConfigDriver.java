/*
 * Defines platform operations a configuration flow relies on, such as Wi-Fi toggling, connection
 * waiting, dialogs, intents and keystore unlocking; several report back through a ResultCallback.
 */
package com.valrorio.quickconnect.android.interfaces;

import android.content.Intent;

public interface ConfigDriver {
    void enableWifi(ResultCallback callback);
    void disableWifi(ResultCallback callback);
    void runDelayed(Runnable runnable, long delayMillis);
    void waitNetworkConnect(ResultCallback callback);
    void showInfoDialog(String message, ResultCallback callback);
    CertificateInstaller getCertificateInstaller();
    void triggerIntent(Intent intent, ResultCallback callback);
    void raiseAlertToForgetNetwork(String ssid);
    void updateStatusMessage(String message);
    /**
     * Outcome signals for the whole configuration; unlike the callback methods, neither reports
     * back.
     */
    void configSuccess();
    void configFailure();
    void unlockKeyStore(ResultCallback callback);
    void startConfigurationConnectTimeout();
    void retryConfiguration();
    String getResourceString(int resourceId);
}
