/*
 * Starts the car service through its static starter on any broadcast, whatever its action.
 */
package app.teldetia.car.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts the background service when the broadcast arrives. */
public final class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        CarService.start(context);
    }
}
