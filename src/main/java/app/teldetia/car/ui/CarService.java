/*
 * Owns the process-wide CarHub and keeps it alive in the foreground. onCreate sends app log lines
 * to the Android log, posts the ongoing notification, registers a USB receiver, opens a media
 * session and only then starts the hub. USB attach broadcasts go to hub.usbAttached, and every
 * other received action goes to hub.poke. Media button callbacks become hub.phoneKey codes.
 * onDestroy unregisters the receiver and releases the session.
 */
package app.teldetia.car.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.view.KeyEvent;

import app.teldetia.car.core.Log;

/**
 * Foreground service that keeps the hub running, passes USB broadcasts and media buttons
 * to it, and asks to be restarted (START_STICKY) if the system kills it.
 */
public final class CarService extends Service
{
    /**
     * Notification channel id, also given to the notification builder on API 26 and later.
     */
    private static final String CHANNEL = "teldetia-car";
    private CarHub hub;

    /**
     * On API 26 and later a service started this way must call startForeground soon, which
     * onCreate does.
     */
    public static void start(Context ctx)
    {
        Intent it = new Intent(ctx, CarService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26)
                ctx.startForegroundService(it);
            else
                ctx.startService(it);
        } catch (Exception e) {
            // A denied start must not crash the caller.
            Log.w("Service start: " + e);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Levels E and W map to Android error and warning, and any other level is logged as info,
        // all under one tag.
        Log.setSink(new Log.Sink()
            {
                @Override
                public void line(char level, String line)
                {
                    if (level == 'E')
                        android.util.Log.e("TeldetiaCar", line);
                    else if (level == 'W')
                        android.util.Log.w("TeldetiaCar", line);
                    else
                        android.util.Log.i("TeldetiaCar", line);
                }
            });
        // Fetched first, because the receiver and session callbacks registered below call into it.
        hub = CarHub.get(this);
        NotificationManager nm =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; low importance posts the notification without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Teldetia Car",
                NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // Tapping the notification opens the main screen.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT |
            (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        Notification n = b
            .setContentTitle("Teldetia Car")
            .setContentText(L.t("Ждёт телефон или компьютер", "Waiting for a phone or a computer",
                "Așteaptă telefonul sau calculatorul", "Чекає телефон або комп'ютер"))
            .setSmallIcon(notificationIcon())
            .setContentIntent(pi)
            .setOngoing(true)
            .build();
        // The id must be nonzero; 1 is the only notification this service posts.
        startForeground(1, n);
        // Registered at run time, so these broadcasts arrive only while the service exists; the
        // first action is the app's own USB permission reply.
        IntentFilter f = new IntentFilter();
        f.addAction(CarHub.ACTION_USB_PERMISSION);
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usb, f);
        startMediaButtons();
        hub.start();
    }

    private int notificationIcon()
    {
        // The drawable is looked up by name at run time; 0 means there is none, and then the app
        // icon is used.
        int res = getResources().getIdentifier("ic_stat", "drawable", getPackageName());
        return res != 0 ? res : getApplicationInfo().icon;
    }

    /**
     * Null when the session could not be created.
     */
    private MediaSession media;

    /** Forwards play/pause, next and previous media buttons to the phone. */
    private void startMediaButtons()
    {
        try {
            media = new MediaSession(this, "TeldetiaCar");
            media.setCallback(new MediaSession.Callback()
                {
                    @Override
                    public boolean onMediaButtonEvent(Intent intent)
                    {
                        // Key-down events are only logged; super decodes the key and calls onPlay,
                        // onPause or the skip methods below.
                        KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN)
                            Log.i("Media button " +
                                KeyEvent.keyCodeToString(ke.getKeyCode()));
                        return super.onMediaButtonEvent(intent);
                    }

                    @Override
                    public void onPlay()
                    {
                        // Play and pause both send the same toggle key, so the phone decides which
                        // state results.
                        hub.phoneKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    }

                    @Override
                    public void onPause()
                    {
                        hub.phoneKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                    }

                    @Override
                    public void onSkipToNext()
                    {
                        hub.phoneKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                    }

                    @Override
                    public void onSkipToPrevious()
                    {
                        hub.phoneKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                    }
                });
            // The state is set once to playing and never updated, so the default handling turns a
            // play/pause key into onPause, which still sends the toggle.
            media.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                    PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                    PlaybackState.ACTION_PLAY_PAUSE)
                .setState(PlaybackState.STATE_PLAYING, 0, 1f)
                .build());
            // A session receives media buttons only while it is active.
            media.setActive(true);
        } catch (Exception e) {
            Log.w("Media buttons: " + e);
        }
    }

    private final BroadcastReceiver usb = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context ctx, Intent intent)
            {
                String action = intent.getAction();
                // The granted flag is shown only when the intent carries it, as on the permission
                // reply.
                Log.i("USB: " + action +
                    (intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED)
                        ? " granted=" + intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        : ""));
                // Detach broadcasts and permission replies both end in hub.poke.
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
                    hub.usbAttached();
                else
                    hub.poke();
            }
        };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The start intent is ignored; START_STICKY asks the system to recreate the service after
        // it kills it.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        try {
            // Throws if the receiver was never registered, for example when onCreate failed
            // earlier.
            unregisterReceiver(usb);
        } catch (Exception e) {
        }
        if (media != null) {
            media.release();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not offered.
        return null;
    }
}
