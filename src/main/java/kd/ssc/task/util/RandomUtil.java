/*
 * Random integers for sampling, drawn from one SecureRandom shared by all callers.
 */
package kd.ssc.task.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Random;
import java.util.Set;

/**
 * 随机数工具：抽样用的随机下标
 */
public class RandomUtil {

    private static Random rand;

    static {
        try {
            // Where the platform lacks that algorithm the default SecureRandom is used.
            rand = SecureRandom.getInstance("NativePRNGNonBlocking");
        } catch (NoSuchAlgorithmException e) {
            rand = new SecureRandom();
        }
    }

    /**
     * [0, bound) 内的随机整数
     */
    public static int nextInt(int bound) {
        // Random.nextInt rejects a bound of 0 or less with IllegalArgumentException.
        return rand.nextInt(bound);
    }

    /**
     * [min, max) 内 count 个互不相同的随机整数；count 不小于区间大小时取区间内全部整数
     */
    public static Set<Integer> generateRandom(int min, int max, int count) {
        Set<Integer> result = new LinkedHashSet<>(Math.max(count, 0) * 2);
        int size = max - min;
        if (count >= size) {
            for (int i = min; i < max; i++) {
                result.add(i);
            }
            return result;
        }
        // The loop ends because count is below the range size here; duplicates are redrawn, e.g.
        // min 0, max 5, count 3 gives three distinct values from 0 to 4 in draw order.
        while (result.size() < count) {
            result.add(min + rand.nextInt(size));
        }
        return result;
    }
}
