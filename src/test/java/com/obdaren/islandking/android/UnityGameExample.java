package com.obdaren.islandking.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part, which is not to be had here: launches MainActivity in Robolectric
 * (Android's stand-in), then calls the activity's methods by name, one line of the file that
 * -Dcalls names at a time, as the game does. Each line is a method's name, then its arguments split
 * by " | " (String, int, boolean, comma-separated String[] and int[]; for byte[] a file's path);
 * "onNewIntent uri" delivers a link. Prints each result, each message to the game and each activity
 * started; an activity started for a result is answered RESULT_OK, as by the user.
 * Run: mvn -q test -Dtest=UnityGameExample -Dcalls=calls.txt [-Dlink=uri]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = launch(System.getProperty("link"));
        MainActivity activity = controller.get();
        report(activity);
        trapExit();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    call(controller, line.split(" ", 2));
                    report(activity);
                }
            }
        } finally {
            System.setSecurityManager(null);
        }
    }

    private static void call(ActivityController<MainActivity> controller, String[] line) throws Exception {
        if (line[0].equals("onNewIntent")) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line[1])));
            return;
        }
        if (line[0].equals("onDestroy")) {
            controller.pause().stop().destroy();
            return;
        }
        List<String> args = line.length == 1 ? List.of() : Arrays.asList(line[1].split(" \\| ", -1));
        Method method = find(controller.get().getClass(), line[0], args.size());
        try {
            Object result = method.invoke(controller.get(), convert(method.getParameterTypes(), args));
            if (method.getReturnType() != void.class) {
                System.out.println("  returned: " + result);
            }
        } catch (InvocationTargetException e) {
            System.out.println("  threw: " + e.getCause());
        }
    }

    /** Starts MainActivity as Android does, with the launch link when one is given. */
    public static ActivityController<MainActivity> launch(String link) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (link != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** Lets the activity's background thread, until onDestroy quits it, and the main looper run until
     * both are quiet. */
    public static void settle(MainActivity activity) {
        for (int i = 0; i < 10; i++) {
            if (!activity.isDestroyed()) {
                shadowOf(activity.getBackgroundThreadHandler().getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Turns System.exit into a SecurityException, so that the run goes on and a test sees it, until
     * System.setSecurityManager(null). */
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("the process ends: exit(" + status + ")");
            }
        });
    }

    private static void report(MainActivity activity) {
        settle(activity);
        ShadowActivity shadow = shadowOf(activity);
        for (Intent started = shadow.getNextStartedActivity(); started != null; started = shadow.getNextStartedActivity()) {
            System.out.println("  started: " + describe(started));
        }
        for (ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult(); started != null;
                started = shadow.getNextStartedActivityForResult()) {
            if (started.requestCode >= 0) {
                shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
                settle(activity);
            }
        }
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent + " " + intent.getExtras() + (inner == null ? "" : " of " + describe(inner));
    }

    private static Method find(Class<?> type, String name, int arity) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == arity) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + arity + " arguments");
    }

    private static Object[] convert(Class<?>[] types, List<String> args) throws Exception {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String arg = args.get(i);
            if (types[i] == int.class) {
                values[i] = Integer.parseInt(arg);
            } else if (types[i] == boolean.class) {
                values[i] = Boolean.parseBoolean(arg);
            } else if (types[i] == byte[].class) {
                values[i] = Files.readAllBytes(Paths.get(arg));
            } else if (types[i] == String[].class) {
                values[i] = arg.split(",");
            } else if (types[i] == int[].class) {
                values[i] = Arrays.stream(arg.split(",")).mapToInt(Integer::parseInt).toArray();
            } else {
                values[i] = arg;
            }
        }
        return values;
    }
}
