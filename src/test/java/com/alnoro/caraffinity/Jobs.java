package com.alnoro.caraffinity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alnoro.caraffinity.network.CarAffinityNetHelper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** What the job tests share: the backend, a signed-in session, and waiting for the app's tasks. */
public final class Jobs {

    /**
     * Starts the backend, keeps analytics in dry run and marks the brands database as freshly
     * updated, so Home's refresh waits.
     */
    public static Context app() throws Exception {
        Backend.ensureStarted();
        Context app = RuntimeEnvironment.getApplication();
        // the app's analytics hits are built and dropped, never sent
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(app).setDryRun(true);
        app.getSharedPreferences("generalPreferences", Context.MODE_PRIVATE).edit()
                .putLong("timestampLastUpdateDB", System.currentTimeMillis()).commit();
        return app;
    }

    /** Logs in through the app's network helper and stores the session as LoginActivity does. */
    public static CarAffinityNetHelper signIn(String email, String password) throws Exception {
        Context app = app();
        CarAffinityNetHelper net = CarAffinityNetHelper.getInstance(app);
        net.login(email, password);
        app.getSharedPreferences("carAffPrefs", Context.MODE_PRIVATE).edit().putBoolean("userAuthenticated", true)
                .putString("token", net.getToken()).putInt("user_id", net.getUserId())
                .putString("confirmation_code", net.getConfirmationCode()).commit();
        net.setCurrentToken(net.getToken());
        return net;
    }

    /** The next activity started for the given screen, passing over others (such as permission requests). */
    public static Intent started(Class<?> screen) throws InterruptedException {
        final Intent[] found = new Intent[1];
        await(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Holds back the app's background tasks, queued one after another, until the latch is let go. */
    public static CountDownLatch holdTasks() {
        final CountDownLatch hold = new CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    /** Lets the held tasks go and waits until they, and what they hand to the main thread, have run. */
    public static void release(CountDownLatch hold) throws InterruptedException {
        hold.countDown();
        CountDownLatch done = new CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A cancelled timer takes no more tasks. */
    public static void assertCancelled(java.util.Timer timer) {
        org.junit.Assert.assertThrows(IllegalStateException.class, () -> timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }

    /** Takes the device's network away, or gives it back. */
    public static void online(boolean connected) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }
}
