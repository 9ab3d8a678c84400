package app.export;

import android.app.NotificationChannel;

/**
 * Makes the notification channels of the recording and updating services.
 */
public class ChannelFactory {

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
