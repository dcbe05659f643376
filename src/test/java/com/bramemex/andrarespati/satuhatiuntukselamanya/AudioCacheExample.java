package com.bramemex.andrarespati.satuhatiuntukselamanya;

import static com.bramemex.andrarespati.satuhatiuntukselamanya.ServiceHost.PACKAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs AudioCacheService hosted as Android hosts it (ServiceHost), handed the steps of the
 * system property "steps", separated by ';', each run to its end before the next. A step is one
 * or more commands joined by '&': BIND, SWITCH name (a bound switchCache(name, false)), an
 * ACTION_ of the service without its prefix, or the simple name of another service of the
 * package, followed by extras as NAME=value (true and false are booleans; AUTOPLAY=true adds an
 * AUTOPLAY_INTENT). Every local broadcast is printed as it arrives; the run ends with onDestroy.
 * Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    @Test
    public void run() {
        ServiceHost host = new ServiceHost(true);
        for (String step : System.getProperty("steps", "START; BIND").split(";")) {
            System.out.println("step " + step.trim());
            for (String command : step.split("&"))
                run(host, command.trim().split("\\s+"));
            host.settle();
            if (step.trim().startsWith("START")) {
                NotificationChannel channel = ((NotificationManager) host.app
                    .getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache");
                System.out.println("started, channel " + channel.getId() + ": " + channel.getName());
            }
        }
        host.destroyAll();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents())
            System.out.println("autoplay intent sent: " + sent.getAction());
    }

    @SuppressWarnings("unchecked")
    private static void run(ServiceHost host, String[] words) {
        if (words[0].equals("BIND")) {
            AudioCacheService service =
                ((ServiceBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();
            System.out.println("bound: ServiceBinder.getService() is " + service);
        } else if (words[0].equals("SWITCH")) {
            ((ServiceBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService()
                .switchCache(words[1], false);
        } else {
            Intent intent = words[0].matches("[A-Z_]+")
                ? host.action(words[0])
                : new Intent().setClassName(host.app, PACKAGE + words[0]);
            for (int i = 1; i < words.length; i++) {
                String[] extra = words[i].split("=", 2);
                if (extra[1].matches("true|false"))
                    intent.putExtra(ServiceHost.extra(extra[0]), Boolean.parseBoolean(extra[1]));
                else
                    intent.putExtra(ServiceHost.extra(extra[0]), extra[1]);
            }
            if (intent.getBooleanExtra(ServiceHost.extra("AUTOPLAY"), false))
                intent.putExtra(ServiceHost.extra("AUTOPLAY_INTENT"), PendingIntent.getBroadcast(
                    host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE));
            host.start(intent);
        }
    }
}
