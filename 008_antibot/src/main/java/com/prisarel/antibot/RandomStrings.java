/*
 * Sets up RandomUtil's constants, string caches and random sources in a static block, then offers
 * helpers for a bounded random index, a method-handle call site bound to RandomUtil, and random
 * strings drawn from a character pool. Every helper relies on RandomUtil state set in that block.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;

public class RandomStrings {
    private static int limit;
    private static long step;
    private static int size;
    private static long mask;
    private static int start;
    private static String[] strings;
    private static String[] keys;
    private static long counter;
    static {
        RandomUtil.zeroValue = (0 >>> 209 | 0 << ~209 + 1) & ~0;
        RandomUtil.errorTypeC = Integer.reverse(0);
        RandomUtil.keyPartA = Long.reverse(-2888761711335795086L);
        RandomUtil.keyPartB = Long.reverse(1008806316530991104L);
        RandomUtil.errorTypeB = (67108864 >>> 58 | 67108864 << ~58 + 1) & ~0;
        RandomUtil.keyPartC = Long.reverse(-2888761711335795086L);
        RandomUtil.keyPartD = Long.reverse(1008806316530991104L);
        RandomUtil.errorTypeA = Integer.reverse(1073741824);
        RandomUtil.keyPartE = Long.reverse(-2888761711335795086L);
        RandomUtil.keyPartF = Long.reverse(1008806316530991104L);
        RandomUtil.minIndex = Integer.reverse(0);
        // Integer.reverse of -1073741824 sets bits 0 and 1, so the decrypted cache has 3 slots;
        // encryptedCount below rotates right by 21 to 3 as well.
        RandomUtil.cacheSize = Integer.reverse(-1073741824);
        RandomUtil.encryptedCount = (6291456 >>> 181 | 6291456 << ~181 + 1) & ~0;
        RandomUtil.decryptedCache = new String[RandomUtil.cacheSize];
        RandomUtil.encryptedStrings = new String[RandomUtil.encryptedCount];
        // Called only after both arrays are created, so it sees them non-null and already sized.
        RandomUtil.initEncryptedStrings();
        RandomUtil.random = new Random();
        RandomUtil.secureRandom = new SecureRandom();
    }
    private static long nonce;
    private static long state;
    private static SecureRandom secureRandom;
    private static int offset;
    private static Random random;
    private static int bound;
    private static int bias;

    /**
     * A bound of 0 returns zeroValue, which is 0, instead of calling nextInt, which rejects
     * non-positive bounds; a negative bound still throws IllegalArgumentException.
     */
    public static int nextIndex(int bound) {
        return bound == 0 ? RandomUtil.zeroValue : RandomUtil.random.nextInt(bound);
    }

    /**
     * Links a call site to RandomUtil's static method a, resolving its descriptor through
     * RandomUtil's class loader, and adapts it to the requested type; any lookup failure becomes a
     * RuntimeException that carries the call name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {

        try {
            return new MutableCallSite(
                    caller.findStatic(
                            RandomUtil.class,
                            new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringEncryptor3.decrypt("\u0461\u0483\u0485\u0465\u0489\u04a8\u04a0\u04b6\u04a2\u0471\u04af\u04a5\u04b3\u04ad\u0476\u049b\u04bd\u04bc\u04b4\u04ba\u04b4\u0489", (byte) 44, 67), RandomUtil.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringEncryptor2.decrypt("\u049c\u04a9\u04a8\u046b\u04ab\u04a7\u04a2\u04ab\u04b6\u04a5\u0472\u04a5\u04b3\u04ba\u04b0\u04aa\u04b8\u04be\u047a\u0804\u0812\u0813\u07e3\u07e3\u07f9\u080f\u0808\u0814\u0817\u0490", (byte) 44, 67) + name + StringEncryptor4.decrypt("\u0522", (byte) 44, 70) + type.toString(), e);
        }
    }

    public static String randomString(String src, int length) {
        char[] chars = src.toCharArray();
        return RandomUtil.randomString(chars, length);
    }

    /**
     * Each character is drawn on its own from SecureRandom, so repeats are possible; a length of 0
     * or less gives an empty string, and an empty pool throws once length is positive.
     */
    public static String randomString(char[] src, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = RandomUtil.minIndex; i < length; ++i) {
            builder.append(src[RandomUtil.secureRandom.nextInt(src.length)]);
        }
        return builder.toString();
    }

}
