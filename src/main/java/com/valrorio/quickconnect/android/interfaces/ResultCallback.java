/*
 * Single-method callback, so a method reference such as a list's add can serve as one.
 */
package com.valrorio.quickconnect.android.interfaces;

/**
 * Receives the outcome of an asynchronous step. Installers report an Integer result code.
 */
public interface ResultCallback {
    void processResult(Object result);
}
