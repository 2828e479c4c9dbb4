/*
 * Static checks look for signs that the app runs on an emulator, a rooted or test-signed build, or
 * under a hooking or cloning tool, and they report a short label for the first sign found.
 * detectEmulator runs the checks in a fixed order and returns at the first hit, so earlier checks
 * win. It returns null when nothing matches and the exception text when a check throws. The two
 * stack-based hook checks cache a positive result in static flags. preload runs them early and
 * records the call stack into callerChain, so a hit seen at startup is reused by later
 * detectEmulator calls.
 */
package com.cyvanor.soldanor.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.cyvanor.soldanor.MainActivity;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * The class is abstract and has only static members, so it is used without instances.
 */
public abstract class DeviceChecker {
    /**
     * Once isXposedInstalled sets this flag to true, it stays true for the process, and later
     * calls skip the stack scan.
     */
    private static boolean xposedDetected = false;
    private static boolean parallelSpaceDetected = false;
    /**
     * Written by recordCallerChain through preload; it stays null until preload has run.
     */
    public static String callerChain;

    /**
     * Order of checks: the hook check, then Build field matches, a network interface address,
     * installed launchable packages, marker files, driver and CPU text, a property count, and a
     * battery/DNS property pair. Last come the parallel-space, missing-store, root and test-key
     * checks; the label from these can gain a serial number.
     */
    public static String detectEmulator(Context context) {
        try {
            if (isXposedInstalled(context)) return "Xpose";
            // Some Build checks lowercase the field first and so ignore case, while the others
            // compare case-sensitively.
            if (Build.MODEL.contains("google_sdk")) {
                return "google_sdk";
            } else if (Build.MODEL.contains("AndyOS") || Build.PRODUCT.contains("AndyOS") || Build.BRAND.contains("AndyOS") || Build.DEVICE.contains("AndyOS")) {
                return "Andy";
            } else if (Build.MODEL.toLowerCase().contains("windroy") || Build.PRODUCT.toLowerCase().contains("windroy") || Build.BRAND.toLowerCase().contains("windroy") || Build.DEVICE.toLowerCase().contains("windroy")) {
                return "Windroy";
            } else if (Build.DEVICE.equals("DuOS") || Build.PRODUCT.equals("duos_native")) {
                return "DuOS";
            } else if (Build.MODEL.toLowerCase().contains("droid4x")) {
                return "droid4x";
            } else if (Build.MODEL.contains("Emulator")) {
                return "Emulator";
            } else if (Build.MODEL.contains("Android SDK built for x86")) {
                return "SDK";
            } else if (Build.MANUFACTURER.contains("Genymotion")) {
                return "Genymotion";
            } else if (Build.HARDWARE.equals("goldfish")) {
                return "goldfish";
            } else if (Build.HARDWARE.equals("vbox86")) {
                return "vbox86";
            } else if (Build.PRODUCT.equals("sdk")) {
                return "sdk";
            } else if (Build.PRODUCT.equals("google_sdk")) {
                return "google_sdk";
            } else if (Build.PRODUCT.equals("sdk_x86")) {
                return "sdk_x86";
            } else if (Build.PRODUCT.equals("vbox86p")) {
                return "vbox86p";
            } else if (Build.BOARD.toLowerCase().contains("nox") || Build.BOOTLOADER.toLowerCase().contains("nox") || Build.HARDWARE.toLowerCase().contains("nox") || Build.PRODUCT.toLowerCase().contains("nox")) {
                return "nox";
            } else if (Build.FINGERPRINT.startsWith("generic")) {
                return "generic";
            } else if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
                return "generic2";
            } else if (findEmulatorIp() != null) {
                return findEmulatorIp();
            } else if (isPackageInstalled(context, "com.google.android.launcher.layouts.genymotion")) {
                return "GenyClasses";
            } else if (isPackageInstalled(context, "com.bluestacks") || isPackageInstalled(context, "com.bluestacks.appmart") || isPackageInstalled(context, "com.bluestacks.settings") || (isPackageInstalled(context, "com.uncube.account") && getSystemProperty("status.battery.level_raw") != null && getSystemProperty("status.battery.level_raw").equals("50"))) {
                return "BluestacksClasses";
            } else if (isPackageInstalled(context, "com.microvirt.installer") || isPackageInstalled(context, "com.microvirt.guide") || isPackageInstalled(context, "com.microvirt.tools") || isPackageInstalled(context, "com.microvirt.download") || isPackageInstalled(context, "com.microvirt.memuime") || isPackageInstalled(context, "com.microvirt.launcher")) {
                return "MemuClasses";
            } else if (isPackageInstalled(context, "com.bignox.app") || isPackageInstalled(context, "com.vphone.helper")) {
                return "NoxClasses";
            } else if (isPackageInstalled(context, "com.android.ld.appstore")) {
                return "LDPlayerClasses";
            } else if (anyFileExists(new String[]{"/dev/socket/genyd", "/dev/socket/baseband_genyd"})) {
                return "GenyFiles";
            } else if (anyFileExists(new String[]{"fstab.andy", "ueventd.andy.rc"})) {
                return "AndyFiles";
            } else if (anyFileExists(new String[]{"fstab.nox", "init.nox.rc", "ueventd.nox.rc"})) {
                return "NoxFiles";
            } else if (anyFileExists(new String[]{"/dev/socket/qemud", "/dev/qemu_pipe"})) {
                return "PipeFiles";
            } else if (anyFileExists(new String[]{"sdcard/Android/data/com.bluestacks.home", "mnt/windows/BstSharedFolder"})) {
                return "BluestacksFiles";
            } else if (hasGoldfishCpu()) {
                return "EmuDrivers";
            } else if (countEmulatorProps() >= 5 && anyFileExists(new String[]{"ueventd.android_x86.rc", "x86.prop", "ueventd.ttVM_x86.rc", "init.ttVM_x86.rc", "fstab.ttVM_x86", "fstab.vbox86", "init.vbox86.rc", "ueventd.vbox86.rc"})) {
                return "X86Props" + countEmulatorProps();
            } else if (getSystemProperty("status.battery.level_raw") != null && getSystemProperty("status.battery.level_raw").equals("50") && getSystemProperty("net.dns1") != null && getSystemProperty("net.dns1").startsWith("10.0.")) {
                return "FakeDNS";
            } else {
                // From here on, only parallel space returns at once. The missing-store, root and
                // test-key checks just set result, and Root or TestKeys replaces NoMarket.
                if (isParallelSpaceDetected()) return "Parallel";
                String result = null;
                // NoMarket is set when neither store package has a launch activity.
                if (!isPackageInstalled(context, "com.android.vending") && !isPackageInstalled(context, "com.google.market") && !isPackageInstalled(context, "com.android.vending")) {
                    result = "NoMarket";
                }
                if (hasSuBinary()) {
                    result = "Root";
                } else if (hasTestKeys()) {
                    result = "TestKeys";
                }
                // Is the serial number consistent with real devices?
                String featureMS = getSystemProperty("ro.boot.serialno");
                // A boot serial that is set, differs from Build.SERIAL, is not unknown in any
                // case, and does not start with 0123456789 is appended with a Fake: suffix. For
                // example, result Root and serial ABC give Root|ABC|Fake:, and a null result gives
                // ABC|Fake:.
                if (featureMS != null && !featureMS.isEmpty() && !featureMS.equals(Build.SERIAL) && !featureMS.equalsIgnoreCase("unknown") && !featureMS.startsWith("0123456789")) {
                    return (result != null ? result + "|" : "") + featureMS + "|Fake:";
                }
                // Is the serial number consistent with real devices?
                featureMS = getSystemProperty("ro.serialno");
                if (featureMS != null && !featureMS.isEmpty() && !featureMS.equals(Build.SERIAL) && !featureMS.equalsIgnoreCase("unknown") && !featureMS.startsWith("0123456789")) {
                    return (result != null ? result + "|" : "") + featureMS + "|Fake:";
                }
                // Null when no check matched, otherwise NoMarket, Root or TestKeys.
                return result;
            }
        } catch (Exception c) {
            // A check that throws ends the whole run, and the exception's toString is returned in
            // place of a label.
            return c.toString();
        }
    }

    /*
     * Reads a system property through reflection; always null from API 26 on
     */
    private static String getSystemProperty(String name) {
        if (Build.VERSION.SDK_INT >= 26)
            return null;
        // SystemProperties is a hidden platform class, so it is reached through reflection; any
        // failure, including a missing class or method, yields null.
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method method = c.getMethod("get", String.class);
            // get is static, so the receiver argument passed to invoke is ignored.
            return (String) method.invoke(c, name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only when the package has a launch intent that resolves to at least one activity. An
     * installed package without a launcher activity counts as absent.
     */
    private static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        Intent appStartIntent = pm.getLaunchIntentForPackage(packagename);
        if (null != appStartIntent) {
            List<ResolveInfo> ril = pm.queryIntentActivities(appStartIntent, PackageManager.MATCH_DEFAULT_ONLY);
            return !ril.isEmpty();
        }
        return false;
    }

    /**
     * Tests existence only. It returns true at the first path found and false for an empty array.
     */
    private static boolean anyFileExists(String[] files) {
        for (String file : files) {
            if (new File(file).exists())
                return true;
        }
        return false;
    }

    /**
     * Properties are listed as name/expected pairs. A null expected value counts the property
     * whenever it is set, otherwise the value must contain the expected text; for example,
     * ro.hardware reading goldfish_arm adds one. Each read is null from API 26, so the count is
     * then 0.
     */
    private static int countEmulatorProps() {
        String[] values = new String[]{"init.svc.qemud", null, "init.svc.qemu-props", null, "qemu.hw.mainkeys", null, "qemu.sf.fake_camera", null, "qemu.sf.lcd_density", null, "ro.bootloader", "unknown", "ro.bootmode", "unknown", "ro.hardware", "goldfish", "ro.kernel.android.qemud", null, "ro.kernel.qemu.gles", null, "ro.kernel.qemu", "1", "ro.product.device", "generic", "ro.product.model", "sdk", "ro.product.name", "sdk", "ro.serialno", null};
        int count = 0;
        // Steps by two, so the array must keep an even length, or values[i + 1] would run past the
        // end.
        for (int i = 0; i < values.length; i += 2) {
            String value = getSystemProperty(values[i]);
            if (values[i + 1] == null && value != null) {
                ++count;
            }
            if (values[i + 1] != null && value != null && value.contains(values[i + 1]))
                ++count;
        }
        return count;
    }

    /**
     * Searches only the first 1024 bytes of each readable file. If the read fails, the buffer
     * stays all zero and cannot contain the marker.
     */
    private static boolean hasGoldfishCpu() {
        File[] files = new File[]{new File("/proc/tty/drivers"), new File("/proc/cpuinfo")};
        for (File file : files) {
            if (file.exists() && file.canRead()) {
                byte[] buffer = new byte[1024];
                try {
                    InputStream in = new FileInputStream(file);
                    in.read(buffer);
                    in.close();
                } catch (Exception e) {
                }
                // Decodes with the default charset. Unused trailing bytes stay zero and do not
                // affect contains.
                String driver = new String(buffer);
                if (driver.contains("goldfish"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Runs netcfg with stderr merged into stdout and checks the output line by line. It returns
     * WrongIP when a wlan0, tunl0 or eth0 line shows the fixed address, and null otherwise,
     * including when the command cannot start.
     */
    private static String findEmulatorIp() {
        StringBuilder log = new StringBuilder();
        try {
            ProcessBuilder builder = new ProcessBuilder("/system/bin/netcfg");
            builder.directory(new File("/system/bin/"));
            builder.redirectErrorStream(true);
            Process process = builder.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];
            while (in.read(re) > 0) {
                log.append(new String(re));
            }
            in.close();
        } catch (Exception e) {
            // ignore
        }

        String result = log.toString();
        if (result != null && !result.isEmpty()) {
            String deviceList[] = result.split("\n");
            for (String device : deviceList) {
                if (device.contains("wlan0")
                        || device.contains("tunl0")
                        || device.contains("eth0")) {
                    if (device.contains("10.0.2.15")) return "WrongIP";
                }
            }
        }
        return null;
    }

    /**
     * Looks for a file named su in each PATH directory. Its existence alone counts; permissions
     * are not checked.
     */
    private static boolean hasSuBinary() {
        String[] places = System.getenv("PATH").split(":");

        for (String place : places) {
            if (new File(place, "su").exists())
                return true;
        }
        return false;
    }

    /**
     * The check only looks for test-keys inside Build.TAGS, and a null TAGS gives false.
     */
    private static boolean hasTestKeys() {
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    /*
     * Runs the hook checks early and records the current call chain
     */
    public static void preload(Context context) {
        // Exceptions are swallowed, so startup goes on, and any hit found here stays cached in the
        // static flags.
        try {
            isXposedInstalled(context);
            isParallelSpaceDetected();
            recordCallerChain();
        } catch (Exception ignored) {
        }

    }

    /**
     * Builds callerChain with the outermost frame first. Each kept frame is prepended as its
     * toString plus >, and each ignored frame prepends only > once the chain has content. For
     * example, frames DeviceChecker, Foo, Activity (innermost first) give >Foo…>. When no frame is
     * kept, the chain is a single >.
     */
    private static void recordCallerChain() {
        StackTraceElement[] traces = (new Exception()).getStackTrace();
        List<String> ignoreNames = Arrays.asList(
                "android.app.Activity", "android.app.ActivityThread", "android.app.Instrumentation",
                "android.app.servertransaction.LaunchActivityItem", "android.app.servertransaction.TransactionExecutor",
                "android.app.servertransaction.ActivityRelaunchItem",
                "android.os.Handler", "android.os.Looper",
                "com.android.internal.os.RuntimeInit", "com.android.internal.os.Zygote", "com.android.internal.os.ZygoteInit",
                "dalvik.system.NativeStart",
                "java.lang.reflect.Method", DeviceChecker.class.getName(), MainActivity.class.getName());
        callerChain = "";
        for (StackTraceElement t : traces) {
            String name = t.getClassName();
            // Nested class names are cut at the first $ so they match their outer class. A $ at
            // index 0 leaves the name whole.
            if (name != null && name.indexOf('$') > 0)
                name = name.substring(0, name.indexOf('$'));
            if (name != null && ignoreNames.contains(name)) {
                if (!callerChain.isEmpty())
                    callerChain = ">" + callerChain;
            } else
                callerChain = t + ">" + callerChain;
        }
        if (callerChain.isEmpty())
            callerChain = ">";
    }

    /**
     * Reverses every second group of four characters and keeps the others in place. For example,
     * ABCDEFGHIJ gives ABCDHGFEIJ. In a partial reversed group, a character whose mirror index
     * falls past the end stays where it is.
     */
    private static String unshuffle(final String in) {
        String out = "";
        for (int i = 0; i < in.length(); i += 1) {
            // ABCDEFGH -> ABCDHGFE
            int j = (((i / 4) % 2) == 0) ? (i) : (i + 3 - (i % 4) * 2);
            if (j < in.length())
                out += in.charAt(j);
            else
                out += in.charAt(i);
        }
        return out;
    }

    /**
     * Scans the current stack for a class or file name containing doubleagent. A hit is cached but
     * a miss is not, so each later call scans again.
     */
    private static boolean isParallelSpaceDetected() {
        if (parallelSpaceDetected)
            return true;

        boolean is = false;
        for (StackTraceElement t : (new Exception()).getStackTrace()) {
            if (t.getClassName() != null && t.getClassName().contains("doubleagent")) {
                is = true;
                break;
            }
            if (t.getFileName() != null && t.getFileName().contains("doubleagent")) {
                is = true;
                break;
            }
        }
        if (is) {
            parallelSpaceDetected = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Works in two stages. It first scans the current stack for a class or file name containing
     * the restored marker and caches a hit. Otherwise, if a jar with that name exists in
     * /system/framework, it tries to load the matching class through a DexClassLoader that uses an
     * app-private dex directory. The jar result is not cached, and any Throwable there gives
     * false.
     */
    public static boolean isXposedInstalled(Context context) {
        if (xposedDetected)
            return true;

        // The marker is stored shuffled and restored by unshuffle on each call.
        String obfuscated = unshuffle("XposrBdeidge");

        boolean is = false;
        for (StackTraceElement t : (new Exception()).getStackTrace()) {
            if (t.getClassName() != null && t.getClassName().contains(obfuscated)) {
                is = true;
                break;
            }
            if (t.getFileName() != null && t.getFileName().contains(obfuscated)) {
                is = true;
                break;
            }
        }
        if (is) {
            xposedDetected = true;
            return true;
        }

        try {
            File xposedJar = new File("/system/framework/" + obfuscated + ".jar");
            if (xposedJar.exists()) {
                File dexStore = context.getDir("dex", 0);
                ClassLoader classloader = new DexClassLoader(xposedJar.getPath(), dexStore.getPath(), null, ClassLoader.getSystemClassLoader());
                if (classloader.loadClass("de.robv.android.xposed." + obfuscated) != null) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
