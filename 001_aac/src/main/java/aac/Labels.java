/*
 * Prints one line per package name given as an argument: the name, a tab, then its user-visible
 * label, in UTF-8. main gets one PackageManager through packageManager() before the loop, then
 * looks up each package. Any failure leaves that label empty instead of stopping the loop.
 */
package aac;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class Labels {
    public static void main(String[] packages) throws Exception {
        // Autoflush is on, so each line is written as soon as it is printed.
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        PackageManager packageManager = packageManager();

        for (String pkg : packages) {
            String label = "";
            try {
                ApplicationInfo info = packageManager.getApplicationInfo(pkg, 0);
                CharSequence value = packageManager.getApplicationLabel(info);
                if (value != null) {
                    // Runs of tabs and line breaks become one space, so a label cannot split the
                    // tab-separated, one-line output; "My\r\nApp" becomes "My App".
                    label = value.toString().replaceAll("[\\t\\r\\n]+", " ").trim();
                }
            } catch (Throwable ignored) {
            }

            out.println(pkg + "\t" + label);
        }
    }

    // Builds an ActivityThread by reflection so a system context, and its
    // PackageManager, can be obtained outside of a regular app process.
    private static PackageManager packageManager() throws Exception {
        // prepareMainLooper throws if a main looper already exists, hence the check.
        if (Looper.getMainLooper() == null) {
            Looper.prepareMainLooper();
        }

        Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
        Constructor<?> constructor = activityThreadClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object activityThread = constructor.newInstance();

        Field field = activityThreadClass.getDeclaredField("sCurrentActivityThread");
        field.setAccessible(true);
        // The static field is set so lookups of the current ActivityThread return this instance.
        field.set(null, activityThread);

        Method method = activityThreadClass.getDeclaredMethod("getSystemContext");
        Context context = (Context) method.invoke(activityThread);
        return context.getPackageManager();
    }
}
