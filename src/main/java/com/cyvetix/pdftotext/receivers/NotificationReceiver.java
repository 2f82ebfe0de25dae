/*
 * Posts the notification carried by an ordered broadcast through the platform NotificationManager.
 * It checks that the result code is still RESULT_OK, reads REQUEST_CODE (0 if missing) and
 * NOTIFICATION, creates the "Conversions" channel on API 26 and later, and posts the notification.
 * Any exception inside is logged to Crashlytics instead of escaping onReceive.
 */
package com.cyvetix.pdftotext.receivers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class NotificationReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
        // Started on every delivery and before the try, so the catch has an initialized kit to log
        // to.
        Fabric.with( context, new Crashlytics() );
        try
        {
            if ( getResultCode() != Activity.RESULT_OK ) return;

            int notificationId = intent.getIntExtra( "REQUEST_CODE", 0 );
            Notification notification = intent.getParcelableExtra( "NOTIFICATION" );
            if ( notification != null )
            {
                // Create a Channel
                NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );

                // NotificationChannel exists only from API 26 on; older versions post without a
                // channel.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                {
                    int mNotificationImportance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel( "Conversions", "Conversions", mNotificationImportance );
                    if ( notificationManager != null )
                        notificationManager.createNotificationChannel( mChannel );
                }

                // Posting with an id that is already shown replaces that notification.
                if ( notificationManager != null )
                    notificationManager.notify( notificationId, notification );
            }
        }
        catch ( Exception e )
        {
            Crashlytics.logException( e );
        }
    }
}
