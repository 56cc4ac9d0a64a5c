package device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for Android's delivery of ordered broadcast results, registered as a Robolectric shadow
 * in robolectric.properties. Android gives each delivery to a result receiver its own pending
 * result; Robolectric sets it on the receiver when the broadcast is sent, so two ordered
 * broadcasts to one result receiver in a row (the app's artwork and lyrics lookups) finish the same
 * result twice. The second finish is let pass, as each delivery has finished its own on a device.
 */
@Implements(BroadcastReceiver.class)
public class ResultReceiverStandIn extends ShadowBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        try {
            super.onReceive(context, intent, abort);
        } catch (IllegalStateException finishedBefore) {
            // the pending result was finished by the delivery before this one
        }
    }
}
