/*
 * Wraps an Intent so its message and product ids can be read and so it can be written to a Parcel
 * in the SafeParcel layout. The Intent is kept as given and returned unchanged by getIntent, and
 * writeToParcel stores it as field 1 inside an object header.
 */
package messaging.intent;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class RemoteMessage extends AbstractSafeParcelable {

    public static final Parcelable.Creator<RemoteMessage> CREATOR = new RemoteMessageCreator();

    final Intent intent;

    public RemoteMessage(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public String getMessageId() {
        // Prefers the google.message_id extra and falls back to message_id, returning null when
        // neither is present.
        String messageId = intent.getStringExtra("google.message_id");

        if (messageId == null) {
            messageId = intent.getStringExtra("message_id");
        }

        return messageId;
    }

    /**
     * Returns null rather than 0 when the extra is absent, so a stored 0 can be told apart from a
     * missing id.
     */
    final Integer getProductId() {
        if (intent.hasExtra("google.product_id")) {
            return intent.getIntExtra("google.product_id", 0);
        }

        return null;
    }

    @Override
    public void writeToParcel(Parcel parcel,
                              int flags) {
        // The index returned here must be passed to SafeParcelWriter.finishObjectHeader after the
        // intent is written as field 1.
        int clientPrefixIndex = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeParcelable(
                parcel,
                1,
                intent,
                flags,
                false);
        SafeParcelWriter.finishObjectHeader(parcel, clientPrefixIndex);
    }
}
