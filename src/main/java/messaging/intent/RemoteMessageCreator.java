/*
 * Parcelable creator for RemoteMessage built on SafeParcelReader. It walks the fields inside one
 * object header, keeps field 1 as the Intent and skips all other fields.
 */
package messaging.intent;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads back what RemoteMessage.writeToParcel writes: the Intent as field 1.
 */
public class RemoteMessageCreator implements Parcelable.Creator<RemoteMessage> {

    @Override
    public RemoteMessage createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Intent intent = null;
        // Unknown field ids are skipped rather than rejected, so parcels with extra fields still
        // read. Without a field 1 the Intent stays null.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            if (SafeParcelReader.getFieldId(header) == 1) {
                intent = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
            } else {
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Checks that reading stopped exactly at the object's end position.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new RemoteMessage(intent);
    }

    @Override
    public RemoteMessage[] newArray(int size) {
        return new RemoteMessage[size];
    }
}
