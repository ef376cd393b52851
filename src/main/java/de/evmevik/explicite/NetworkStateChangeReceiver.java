/*
 * Sends the AUTO_EXPORT action as a broadcast limited to this app's package whenever a network
 * change arrives with a connection; without a connection it does nothing.
 */
package de.evmevik.explicite;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectionHelper.ConnectionType connectionType = ConnectionHelper.getConnectionType(context);
        if (connectionType == ConnectionHelper.ConnectionType.NOT_CONNECTED) {

            return;
        }


        Intent fooIntent = new Intent();

        // Only this app's receivers registered for this action get the broadcast.
        fooIntent.setAction("de.evmevik.explicite.AUTO_EXPORT").setPackage(context.getPackageName());

        context.sendBroadcast(fooIntent);
    }
}
