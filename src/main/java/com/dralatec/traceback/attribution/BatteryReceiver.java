/*
 * Receives broadcasts and passes each intent unchanged to DeviceInfo.updateBatteryInfo, which
 * reads the battery state from that intent.
 */
package com.dralatec.traceback.attribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BatteryReceiver extends BroadcastReceiver {
    private TracebackImpl owner;

    BatteryReceiver(TracebackImpl tracebackImpl) {
        this.owner = tracebackImpl;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        DeviceInfo.updateBatteryInfo(intent);
    }
}
