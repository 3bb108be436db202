/*
 * Measures and limits the video cache folder. The user's limit is stored as an index into
 * sizeOptions under key "notify" in the "StorageUtil" preferences. getSizeLimitIndex checks that
 * index, limitBytesFor turns it into bytes, and getSizeLabel turns it into display text.
 * isCacheOverLimit walks the folder recursively with getDirSize and compares the total with the
 * byte limit, and index 0 means no limit.
 */
package app.helper;

import com.blankj.utilcode.util.Utils;
import com.quarero.app.StoragePaths;
import com.quarero.mkd.R;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {

    public static final String videoCacheDir = StoragePaths.ROOT_PATH + "dr/";
    /**
     * Index 0 is the localized close label, meaning no limit, and indexes 1 to 5 match
     * limitBytesFor's cases, so the two must change together.
     */
    public static final List<String> sizeOptions = new ArrayList<>();

    static {
        sizeOptions.add(Utils.getApp().getString(R.string.close));
        sizeOptions.add("2GB");
        sizeOptions.add("5GB");
        sizeOptions.add("10GB");
        sizeOptions.add("20GB");
        sizeOptions.add("30GB");
    }

    /**
     * Sums file lengths recursively. If listFiles returns null, for a path that is missing,
     * unreadable or not a directory, the exception is caught and the total so far is returned, so
     * a missing folder reports 0.
     */
    public static long getDirSize(File dir) throws Exception {
        long size = 0;
        try {
            File[] fileList = dir.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getDirSize(fileList[i]);

                } else {
                    size = size + fileList[i].length();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * The long literal keeps the product out of int overflow: 2048 * 1024 * 1024 is 2147483648,
     * one past Integer.MAX_VALUE. Index 0 and any unknown index give -1, which isCacheOverLimit
     * treats as no limit.
     */
    public static long limitBytesFor(int index) {
        switch (index) {
            case 1:
                return 2048L * 1024 * 1024;
            case 2:
                return 5120L * 1024 * 1024;
            case 3:
                return 10240L * 1024 * 1024;
            case 4:
                return 20480L * 1024 * 1024;
            case 5:
                return 30720L * 1024 * 1024;
            default:
                return - 1L;
        }
    }

    /**
     * Keeps dividing by 1024 until the value drops below 1, then prints the previous step with two
     * decimals rounded half up. For 1536 bytes, 1.5 is not below 1 but 1.5/1024 is, so the result
     * is "1.50KB". Anything under 1024 bytes gives "0KB".
     */
    public static String formatSize(double blockSize) {
        double formatFlag = 1024;
        double size = blockSize / formatFlag;
        if (size < 1) {
            return "0KB";
        }

        size = size / formatFlag;
        if (size < 1) {
            return new BigDecimal(Double.toString(blockSize / formatFlag))
                    .setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        size = size / formatFlag;
        if (size < 1) {// MB
            return new BigDecimal(Double.toString((blockSize / formatFlag
            )
                    / formatFlag))
                    .setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        size = size / formatFlag;
        if (size < 1) {// GB
            return new BigDecimal(Double.toString(((blockSize / formatFlag)
            )
                    / formatFlag
                    / formatFlag)).setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }
        return new BigDecimal((((blockSize / formatFlag)
        )
                / formatFlag)
                / formatFlag / formatFlag).setScale(2, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB";
    }

    public static int getSizeLimitIndex() {
        // With nothing stored the index is 2, which is 5GB, and values outside 0 to
        // sizeOptions.size()-1 become -1.
        int index = SharedPrefs.get("StorageUtil").getInt("notify", 2);
        if (index < 0 || index > sizeOptions.size() - 1) {
            return -1;
        }
        return index;
    }

    public static long getSizeLimitBytes() {
        return limitBytesFor(getSizeLimitIndex());
    }

    public static String getSizeLimitLabel() {
        return getSizeLabel(getSizeLimitIndex());
    }

    public static String getCacheSizeText() throws Exception {
        double result = getDirSize(new File(videoCacheDir));
        return formatSize(result);
    }

    public static long getCacheSize() throws Exception {
        return getDirSize(new File(videoCacheDir));
    }

    public static void setSizeLimitIndex(int index) {
        SharedPrefs.get("StorageUtil").putInt("notify", index);
    }

    /**
     * Null or non-numeric text prints the exception and yields 0.
     */
    public static double parseDoubleSafe(String s) {
        double result = 0;
        try {
            result = Double.parseDouble(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * An out-of-range index, -1 included, makes get throw and falls back to the close label.
     */
    public static String getSizeLabel(int index) {
        String select;
        try {
            select = sizeOptions.get(index);
        } catch (Exception e) {
            select = Utils.getApp().getString(R.string.close);
        }
        return select;
    }

    /**
     * A failure while reading the size counts as not over the limit.
     */
    public static boolean isCacheOverLimit() {
        long maxSize = getSizeLimitBytes();
        if (maxSize > 0) {
            try {
                long currentSize = getCacheSize();
                if (currentSize >= maxSize) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

}
