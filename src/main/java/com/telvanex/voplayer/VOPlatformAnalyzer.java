/*
 * Gathers device and platform facts for the player from three kinds of source: native methods
 * whose results are passed through unchanged, a benchmark file named HWBenchmark.txt in the app's
 * files directory, and Linux sysfs entries for CPU count and maximum CPU frequency. The two
 * benchmark getters share static caches, so the native file read runs only until it first returns
 * a usable value and every later call in the process reuses it. The sysfs readers report failure
 * as -1. A fixed list of device models decides whether the device is supported.
 */
package com.telvanex.voplayer;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

class VOPlatformAnalyzer {
    /**
     * Null means the string has not been read yet; a null result from the native read leaves it
     * null, so the next call with a context tries again.
     */
    private static String cachedBenchmarkString = null;
    /**
     * A negative value means the benchmark number has not been read; a negative native result
     * keeps it unset, so only a value of zero or more is cached.
     */
    private static int cachedBenchmarkInt = -1;
    /**
     * Matched against Build.MODEL whole and ignoring case; the next array holds prefixes instead.
     */
    private static final String[] EXCLUDED_MODELS = {"2710E", "X315", "Z710E"};
    private static final String[] EXCLUDED_MODEL_PREFIXES = {"HTC Sensation"};

    private static native boolean QTJGMUIwQkRGNThENDRCREIyNzU1QzkyNDRCRkRBMEU();

    private static native String QUQ3NEY3RUJFMjVCNEE3ODlDOEEyNkUxN0JCNkRFNTc(String benchmarkFilePath);

    private static native int MTRBMEU0NTFGRTc0NDAxMDkzMUQ1NDgzNUVDQzc3RTI(String benchmarkFilePath);

    /**
     * Forwards to a native method, and the value is not checked or interpreted here; the other
     * native getters below follow the same pattern.
     */
    protected static int getNativeScore() {
        return ODVFQ0E4OTNCMjM1NDBCMjg0QUVEOTYwRkM2NkI5RjM();
    }

    private static native int ODVFQ0E4OTNCMjM1NDBCMjg0QUVEOTYwRkM2NkI5RjM();

    /**
     * With a null context or files directory, nothing is read and the cached value is returned,
     * which is -1 before any successful read.
     */
    protected static int getBenchmarkInt(Context context) {
        if (cachedBenchmarkInt < 0 && context != null) {
            File filesDir = context.getFilesDir();
            if (filesDir != null) {
                cachedBenchmarkInt = readBenchmarkInt(filesDir.getAbsolutePath() + "/HWBenchmark.txt");
            }
        }
        return cachedBenchmarkInt;
    }

    private static int readBenchmarkInt(String benchmarkFilePath) {
        return MTRBMEU0NTFGRTc0NDAxMDkzMUQ1NDgzNUVDQzc3RTI(benchmarkFilePath);
    }

    protected static int getNativeLevel() {
        return NTZGQUE4OUY3NTdDNEE3NkJBNkQ0QjY2QUUwRTQzN0Y();
    }

    private static native int NTZGQUE4OUY3NTdDNEE3NkJBNkQ0QjY2QUUwRTQzN0Y();

    /**
     * Unlike the int variant, a null result here also means the file could not be read or no
     * context was ever given.
     */
    protected static String getBenchmarkString(Context context) {
        if (cachedBenchmarkString == null && context != null) {
            File filesDir = context.getFilesDir();
            if (filesDir != null) {
                cachedBenchmarkString = readBenchmarkString(filesDir.getAbsolutePath() + "/HWBenchmark.txt");
            }
        }
        return cachedBenchmarkString;
    }

    private static String readBenchmarkString(String benchmarkFilePath) {
        return QUQ3NEY3RUJFMjVCNEE3ODlDOEEyNkUxN0JCNkRFNTc(benchmarkFilePath);
    }

    protected static int getNativeCode() {
        return MzZFODg3NTdBQjlGNEFBMTkwQUY2RkFERDI2OTc0NkU();
    }

    private static native int MzZFODg3NTdBQjlGNEFBMTkwQUY2RkFERDI2OTc0NkU();

    /**
     * The sysfs file lists CPU indices as a range, such as "0-7", and the count is the last index
     * plus one.
     */
    protected static int getCpuCount() {
        File file = new File("/sys/devices/system/cpu/present");
        int cpuCount = -1;
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line = bufferedReader.readLine();
            if (line != null) {
                String[] split = line.split("-");
                if (split != null) {
                    // Trace for "0-7": the split gives ["0", "7"], the last part "7" parses to 7,
                    // and the result is 8; for a single CPU, "0" gives 1, and "0-3,5-7" splits on
                    // the dashes to a last part of "7", also giving 8.
                    cpuCount = Integer.parseInt(split[split.length - 1].replaceAll("[^\\d.]", "")) + 1;
                }
            }
            bufferedReader.close();
            fileReader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays -1 when the file is missing, is empty or holds a part that does not parse as an
        // integer.
        return cpuCount;
    }

    /**
     * Averages cpuinfo_max_freq, the sysfs maximum frequency in kHz, over CPUs cpu0, cpu1 and so
     * on, one file per CPU, and returns -1 when nothing could be summed.
     */
    protected static int getAverageMaxCpuFreq() {
        int cpuCount = 0;
        int freqSum = 0;
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try {
            // If listFiles returns null, the length read throws, the catch block swallows it and
            // the method returns -1 with cpuCount still 0.
            File[] listFiles = new File("/sys/devices/system/cpu/").listFiles(new CpuDirectoryFilter());
            while (cpuCount < listFiles.length) {
                // The path uses the loop counter, not the listed names, so the listing only sets
                // how many CPUs are tried, in index order from cpu0.
                fileReader = new FileReader(new File("/sys/devices/system/cpu/cpu" + cpuCount + "/cpufreq/cpuinfo_max_freq"));
                bufferedReader = new BufferedReader(fileReader);
                String readLine = bufferedReader.readLine();
                if (readLine != null) {
                    // Non-digits are stripped before parsing; a line such as "1800000" adds
                    // 1800000 kHz to the sum.
                    freqSum += Integer.parseInt(readLine.trim().replaceAll("[^\\d.]", ""));
                }
                bufferedReader.close();
                fileReader.close();
                cpuCount++;
            }
        } catch (Exception e) {
            // stop at the first CPU that cannot be read; the ones read so far are averaged
        } finally {
            // Closes the reader left open if the loop stopped mid-iteration; closing one that the
            // loop already closed does no harm.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (Exception e) {
                }
            }
        }
        // Integer division: if cpu0 reads 2000000 and cpu1 reads 1500000 and then cpu2 fails, the
        // result is 3500000 / 2 = 1750000.
        return cpuCount > 0 && freqSum != 0 ? freqSum / cpuCount : -1;
    }

    private static class CpuDirectoryFilter implements FileFilter {
        CpuDirectoryFilter() {
        }

        @Override // java.io.FileFilter
        public boolean accept(File file) {
            // Pattern.matches must match the whole name, so "cpu0" to "cpu9" pass while "cpufreq",
            // "cpuidle" and two-digit names like "cpu10" do not.
            return Pattern.matches("cpu[0-9]", file.getName());
        }
    }

    protected static String getNativeName() {
        return QzI2NDNCRTgzMzIzNEZFMEJCRUZENzhBQTJBODkzNjc();
    }

    private static native String QzI2NDNCRTgzMzIzNEZFMEJCRUZENzhBQTJBODkzNjc();

    protected static boolean isDeviceSupported() {
        return !isExcludedDevice();
    }

    /**
     * A model is excluded if it equals a listed model ignoring case, or starts with a listed
     * prefix after both are lower-cased.
     */
    private static boolean isExcludedDevice() {
        String model = Build.MODEL;
        for (String excludedModel : EXCLUDED_MODELS) {
            if (model.equalsIgnoreCase(excludedModel)) {
                return true;
            }
        }
        for (String excludedPrefix : EXCLUDED_MODEL_PREFIXES) {
            // Locale.US keeps lower-casing independent of the device language, where locale rules
            // such as the Turkish dotted i would change the letters.
            if (model.toLowerCase(Locale.US).startsWith(excludedPrefix.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    protected static boolean isNativeFlagSet() {
        return QTJGMUIwQkRGNThENDRCREIyNzU1QzkyNDRCRkRBMEU();
    }
}
