/*
 * Callback interface with one method that hands an android.os.Message to the receiver.
 */
package messaging.intent;

import android.os.IInterface;
import android.os.Message;

interface MessageCallback extends IInterface {
    void deliver(Message message);
}
