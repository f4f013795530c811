// Stand-in for the vendor Open SDK's device probe (com.videogo.util.TeleDeviceManager): CPU and
// memory readings from /proc, with the Android or JVM figures where /proc cannot be read.
package com.videogo.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class TeleDeviceManager {

    public static class CPUUsage {
        /** share of the machine's CPU time that was idle, in percent */
        public int idlePercent;
        /** share of the machine's CPU time this process used, in percent */
        public int processUsedPercent;
    }

    private static long sLastTotal;
    private static long sLastIdle;
    private static long sLastProcess;

    /**
     * CPU usage since the previous call (since boot on the first call); zeros where /proc cannot
     * be read.
     */
    public static synchronized CPUUsage getCPU() {
        CPUUsage usage = new CPUUsage();
        try {
            String[] cpu = firstLine("/proc/stat").trim().split("\\s+");
            long total = 0;
            for (int i = 1; i <= 8 && i < cpu.length; i++) {
                total += Long.parseLong(cpu[i]);
            }
            long idle = Long.parseLong(cpu[4]) + Long.parseLong(cpu[5]);
            String self = firstLine("/proc/self/stat");
            String[] fields = self.substring(self.lastIndexOf(')') + 2).split(" ");
            long process = Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
            long dTotal = total - sLastTotal;
            if (dTotal > 0) {
                usage.idlePercent = (int) (100 * (idle - sLastIdle) / dTotal);
                usage.processUsedPercent = (int) (100 * (process - sLastProcess) / dTotal);
            }
            sLastTotal = total;
            sLastIdle = idle;
            sLastProcess = process;
        } catch (IOException | RuntimeException e) {
            LogUtil.w("TeleDeviceManager", "no CPU reading: " + e);
        }
        return usage;
    }

    /**
     * @return the memory available to new work, in MB
     */
    public static long getIdleMemory(Context context) {
        long kb = procValueKb("/proc/meminfo", "MemAvailable:");
        if (kb >= 0) {
            return kb / 1024;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.availMem / (1024 * 1024);
    }

    /**
     * @return the memory this process holds, in MB
     */
    public static long getTempMemory() {
        long kb = procValueKb("/proc/self/status", "VmRSS:");
        if (kb >= 0) {
            return kb / 1024;
        }
        Runtime runtime = Runtime.getRuntime();
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
    }

    private static String firstLine(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            if (line == null) {
                throw new IOException(path + " is empty");
            }
            return line;
        }
    }

    /** the number after key in a "key value kB" file, or -1 */
    private static long procValueKb(String path, String key) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith(key)) {
                    return Long.parseLong(line.substring(key.length()).trim().split("\\s+")[0]);
                }
            }
        } catch (IOException | RuntimeException e) {
            LogUtil.w("TeleDeviceManager", "no reading of " + path + ": " + e);
        }
        return -1;
    }
}
