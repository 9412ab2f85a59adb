/*
 * Static helpers for a device-info and storage-test screen. They read text files into strings,
 * keep per-type, per-position history files and a replacement SoC name under a shared storage
 * directory, and run a command to capture its stdout. They also report internal and external
 * storage sizes through StatFs, and detect a 64-bit OS by reading the ELF class byte of the system
 * libc. Call setStoragePath before any history, getSDCardPath, getDiskTestPath or getFreeSpace
 * call, because all of their paths are built from storagePath.
 */
package org.soldanex.memory;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Helper {
    private static final String TAG = "EPC(>_<)";
    /**
     * Shared directory for every history file and for getFreeSpace; it is only replaced by
     * setStoragePath.
     */
    private static String storagePath = "";

    public static void setStoragePath(String path) {
        storagePath = path;
    }

    /**
     * 获取一行字符串
     */
    public static String getLineFromMutiline(String record, String key) {
        // Uses only the first match, and the result starts at the key itself. For example, record
        // "a: 1\nkey: 2\nb: 3" with key "key" gives "key: 2". When no newline follows, the rest of
        // the record is returned; when the key is absent, the result is "".
        int index = record.indexOf(key);
        if (index >= 0) {
            String ret = record.substring(index);
            int endline = ret.indexOf("\n");
            if (endline > 0) {
                ret = ret.substring(0, endline);
            }
            return ret;
        } else {
            return "";
        }
    }

    /**
     * 获取sys记录成字符串
     */
    public static String loadSYS(String path) {
        InputStream inputStream;
        // Lines are rejoined with "\n", and one is added after the last line too, so CRLF files
        // come back with plain "\n" endings. On a missing or unreadable file, the error is only
        // logged and the text read so far is returned.
        String inputString = "";
        try {
            inputStream = new FileInputStream(path);
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;

            while ((line = buffreader.readLine()) != null) {
                inputString += line + "\n";
            }
            inputStream.close();
            buffreader.close();
        } catch (Exception e) {
            Log.e(TAG, "ERR FOR LOADING FILE " + path);
        }
        return inputString;
    }

    /**
     * 保存相关记录（只保留最后50行）
     */
    public static void WriteHistory(int type, int position, String content) {
        // String.split drops trailing empty strings, so length 0 happens only when content is made
        // of newlines alone; an empty string splits into one empty element and writes a single
        // "\n".
        String[] listrecord = content.split("\n");
        if (listrecord.length == 0) {
            return;
        }

        int startindex = 0;
        if (listrecord.length > 50) {
            startindex = listrecord.length - 50;
        }
        String tocontent = "";
        for (int i = startindex; i < listrecord.length; ++i) {
            tocontent += listrecord[i] + "\n";
        }
        // FileWriter replaces any existing file. For type 2 and position 3 the name is
        // "newhis_type_2_position_3". An IOException is printed and not rethrown.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(getSDCardPath() + File.separator + "newhis_type_" + type + "_position_" + position))) {
            bw.write(tocontent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载记录
     */
    public static String LoadHistory(int type, int position) {
        // Reads the same name WriteHistory builds. A missing file yields "" through loadSYS's
        // catch.
        return loadSYS(getSDCardPath() + File.separator + "newhis_type_" + type + "_position_" + position);
    }

    /**
     * 保存替换的cpu名字
     */
    public static void WriteHistorySpecialCPUName(String socname) {
        // Overwrites the single "socreplace" file that LoadHistorySpecial reads back.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(getSDCardPath() + File.separator + "socreplace"))) {
            bw.write(socname);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载替换的cpu名字
     */
    public static String LoadHistorySpecial() {
        String inputString = "";
        String path = getSDCardPath() + File.separator + "socreplace";
        try {
            InputStream inputStream = new FileInputStream(path);
            InputStreamReader inputreader = new InputStreamReader(inputStream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;

            while ((line = buffreader.readLine()) != null) {
                // Unlike loadSYS, lines are joined with no separator, so a multi-line file comes
                // back as one line.
                inputString += line;
            }
            inputStream.close();
            buffreader.close();
        } catch (Exception e) {
            Log.e(TAG, "ERR FOR LOADING FILE " + path);
        }
        return inputString;
    }

    /**
     * 执行相关命令
     */
    public static String shellExec(String cmd) {
        // Runtime.exec(String) splits cmd on whitespace and starts the program directly, not
        // through a shell, so pipes, quotes and redirection are not interpreted.
        Runtime run = Runtime.getRuntime();
        Process p = null;
        try {
            // Only stdout is read; stderr is never drained, so a failed command usually returns an
            // empty or partial string. The process is destroyed at the end, which closes its streams.
            p = run.exec(cmd);// 启动另一个进程来执行命令
            BufferedReader inBr = new BufferedReader(new InputStreamReader(p.getInputStream()));

            StringBuffer sb = new StringBuffer();
            char[] buff = new char[1024];
            int count = 0;
            // Blocks until the process closes its stdout, so a command that never exits hangs the
            // caller.
            while ((count = inBr.read(buff)) != -1) {
                sb.append(buff, 0, count);
            }
            inBr.close();
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including a program that can't be started, is reported as an empty
            // string.
            return "";
        } finally {
            if (p != null)
                p.destroy();
        }
    }

    /**
     * 获得系统总内存
     */
    public static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // blockSize is a long, so the product is computed in long and the byte count doesn't wrap
        // at the int range.
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * 获得系统剩余内存
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        // Available blocks are those usable by apps, so this can be less than the free block
        // count.
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * 判断SDCard是否可用
     */
    public static boolean isSDCardEnable() {
        // Only the fully mounted state counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 获得sd卡总内存
     */
    public static long getTotalExternalMemorySize() {
        if (isSDCardEnable()) {
            // Measures the platform's external storage directory, not storagePath, and returns
            // bytes, or 0 when not mounted.
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        } else {
            return 0;
        }
    }

    public static String getSDCardPath() {
        return storagePath;
    }

    /**
     * 获得可用的SD卡空间（KB）
     */
    public static long getFreeSpace() {
        // Mount state is checked on external storage, but the size is measured at storagePath.
        if (!isSDCardEnable()) {
            return 0;
        } else {
            StatFs sf = new StatFs(getSDCardPath());
            long blockSize;
            long bAvailable_ext;
            // The long getters exist from API 18; older releases fall back to the int getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = sf.getBlockSizeLong();
                bAvailable_ext = sf.getAvailableBlocksLong();
            } else {
                blockSize = sf.getBlockSize();
                bAvailable_ext = sf.getAvailableBlocks();
            }
            // The result is in KB: 1000 available blocks of 4096 bytes give 4096000 / 1024 = 4000.
            return bAvailable_ext * blockSize / 1024;
        }
    }

    /**
     * 获得测试文件路径
     */
    public static String getDiskTestPath() {
        return getSDCardPath();
    }

    /**
     * 若无sd卡会获取系统总内存
     */
    public static long getFreeSpaceAuto() {
        if (!isSDCardEnable()) {
            // When not mounted, this is the total data-partition size in bytes, from
            // getTotalInternalMemorySize.
            return getTotalInternalMemorySize();
        } else {
            // When mounted, this is getFreeSpace's available space at storagePath in KB.
            return getFreeSpace();
        }
    }

    /**
     * In the 16-byte ELF e_ident header, byte 4 holds the file class: 1 means 32-bit objects and 2
     * means 64-bit.
     */
    private static final int EI_CLASS = 4;
    private static final int ELFCLASS32 = 1;
    private static final int ELFCLASS64 = 2;

    /**
     * Returns the first 16 bytes of the file, or null if the file is null or missing, a read
     * fails, or fewer than 16 bytes arrive.
     */
    private static byte[] readELFHeadrIndentArray(File file) {
        byte[] e_indent_array = null;
        if (null == file || !file.exists()) {
            return e_indent_array;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            e_indent_array = new byte[16];
            // A single read call is trusted: any short count is treated as failure rather than
            // retried.
            int len = fis.read(e_indent_array, 0, 16);
            if (len != e_indent_array.length) {
                Log.e("readELFHeadrIndentArray", "Error: e_indent lenght should be 16, but actual is " + len);
                e_indent_array = null;
            }
        } catch (Throwable e) {
            Log.e("readELFHeadrIndentArray", "Error:" + e.toString());
            e_indent_array = null;
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return e_indent_array;
    }

    private static final String SYSTEM_LIB_C_PATH = "/system/lib/libc.so";
    private static final String SYSTEM_LIB_C_PATH_64 = "/system/lib64/libc.so";

    public static boolean isOS64() {
        // The 32-bit library path is checked first, then the lib64 one. The first libc whose class
        // byte is 2 gives true, and false means neither file exists or shows class 2.
        File libc = new File(SYSTEM_LIB_C_PATH);
        if (libc.exists()) {
            byte[] e_indent_array = readELFHeadrIndentArray(libc);
            if (null != e_indent_array && e_indent_array[EI_CLASS] == ELFCLASS64) {
                Log.d("isLibc64()", SYSTEM_LIB_C_PATH + " is 64bit");
                return true;
            }
        }

        File libc_64 = new File(SYSTEM_LIB_C_PATH_64);
        if (libc_64.exists()) {
            byte[] e_indent_array = readELFHeadrIndentArray(libc_64);
            if (null != e_indent_array && e_indent_array[EI_CLASS] == ELFCLASS64) {
                Log.d("isLibc64()", SYSTEM_LIB_C_PATH_64 + " is 64bit");
                return true;
            }
        }
        return false;
    }

}
