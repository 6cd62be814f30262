/*
 * A pair of calls for a helper that registers its receivers and later unregisters them.
 */
package com.evrinix.recovery.check;

public interface IBroadcastReceiver {
    void registerBroadcastReceiver();

    void unregisterBroadcastReceiver();
}
