/*
 * Posts a notification carried by an ordered broadcast. It does nothing unless the result code is
 * still RESULT_OK, takes the id from REQUEST_CODE (0 if missing) and the Notification from
 * NOTIFICATION, makes sure the high-importance "Conversions" channel exists, and then posts it.
 */
package com.cyvetix.pdftotext.receivers;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

public class NetworkNotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
        // An earlier receiver in the ordered broadcast can set a different result code to stop
        // this one from posting.
        if ( getResultCode() != Activity.RESULT_OK ) return;

        int notificationId = intent.getIntExtra( "REQUEST_CODE", 0 );
        Notification notification = intent.getParcelableExtra( "NOTIFICATION" );
        if ( notification != null )
        {
            // Without the "Conversions" channel (API 26+) the notification would be dropped.
            NotificationManagerCompat.from( context ).createNotificationChannel( new NotificationChannelCompat.Builder(
                    "Conversions", NotificationManagerCompat.IMPORTANCE_HIGH ).setName( "Conversions" ).build() );
            NotificationManagerCompat.from( context ).notify( notificationId, notification );
        }
    }
}
