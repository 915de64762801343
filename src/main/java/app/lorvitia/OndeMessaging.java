package app.lorvitia;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Firebase (FCM) push service. A data message with t = "w" is a wake
 * request: if the page cannot be woken, a neutral notification asks the
 * user to open Lorvitia.
 */
public class OndeMessaging extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        if (msg == null) return;
        // Any message whose "t" field is not "w" is ignored here.
        if (!"w".equals(msg.getData().get("t"))) return;
        // The page took the wake itself: no notification needed.
        if (OndePhonePlugin.wakePage()) return;
        // Group "wake" replaces any earlier wake notification, and ListenService.cancelWake
        // removes it.
        ListenService.ping(this, "Lorvitia",
                "Quelqu’un veut te joindre. Ouvre Lorvitia pour recevoir.", "wake");
    }

    @Override
    public void onNewToken(String token) {
        OndePhonePlugin.tokenChanged(token);
    }
}
