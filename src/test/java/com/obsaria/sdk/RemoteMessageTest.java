package com.obsaria.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import messaging.intent.RemoteMessage;

@RunWith(RobolectricTestRunner.class)
public class RemoteMessageTest {

    @Test
    public void messageIdAndParcelRoundTrip() {
        assertEquals("m-1", new RemoteMessage(new Intent().putExtra("message_id", "m-1")).getMessageId());
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.message_id", "g-1").putExtra("message_id", "m-1").putExtra("body", "Paid");
        RemoteMessage message = new RemoteMessage(intent);
        assertEquals("g-1", message.getMessageId());

        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        RemoteMessage back = RemoteMessage.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("g-1", back.getMessageId());
        assertEquals("Paid", back.getIntent().getStringExtra("body"));
        assertEquals(intent.getAction(), back.getIntent().getAction());
    }
}
