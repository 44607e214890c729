package com.calvoro.driver.iambob.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

/**
 * Reads incoming SMS (action SMS_RECEIVED) and logs who sent them. The home screen keeps one but
 * never registers it, so as the app stands it receives nothing.
 */
public class smsReadMSG extends BroadcastReceiver {

    private static final String TAG = smsReadMSG.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        for (SmsMessage message : messages) {
            if (message != null) {
                Log.d(TAG, "SMS received from " + message.getDisplayOriginatingAddress());
            }
        }
    }
}
