/*
 * Supplies random integers from one shared Random and builds three fixed exception messages for
 * randomBetween's argument checks. Each message comes from a lazily linked call site whose
 * bootstrap method, c, binds a static method of this class. Links and linkage failures are cached
 * in CallSiteLinker's four atomic slots, so each site is bootstrapped at most once. The static
 * initializer runs initStringTable first; a security-provider failure there aborts class loading.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RandomUtils {

    private static final SecureRandom secureRandom;
    private static final Random random;
    /**
     * Each int errorType field pairs with two long keyPart fields; randomBetween passes the int
     * and the XOR of its pair to one of the callSiteText methods.
     */
    private static int errorTypeC = Integer.reverse(0);
    private static long keyPartA = Long.reverse(-2888761711335795086L);
    private static long keyPartB = Long.reverse(1008806316530991104L);
    private static int errorTypeB = (67108864 >>> 58 | 67108864 << ~58 + 1) & ~0;
    private static long keyPartC = Long.reverse(-2888761711335795086L);
    private static long keyPartD = Long.reverse(1008806316530991104L);
    private static int errorTypeA = Integer.reverse(1073741824);
    private static long keyPartE = Long.reverse(-2888761711335795086L);
    private static long keyPartF = Long.reverse(1008806316530991104L);
    /**
     * Evaluates to 0, since every shift or OR of 0 gives 0; nextBounded returns it for a zero
     * bound.
     */
    private static int zeroValue = (0 >>> 209 | 0 << ~209 + 1) & ~0;
    private static int minIndex = Integer.reverse(0);
    private static long cipherKey;
    /**
     * Integer.reverse of 0xC0000000 moves the two top bits to the bottom, so the cache holds 3
     * slots.
     */
    private static int cacheSize = Integer.reverse(-1073741824);
    private static String[] decryptedCache = new String[cacheSize];
    /**
     * Java masks int shift distances to 0..31, so 181 acts as 21 and -181 as 11. 6291456 is 3 <<
     * 21, so the right shift gives 3 and the left shift pushes every bit out, making the count 3.
     */
    private static int encryptedCount = (6291456 >>> 181 | 6291456 << ~181 + 1) & ~0;
    private static String[] encryptedStrings = new String[encryptedCount];

    static {
        try {
            initStringTable();
        } catch (GeneralSecurityException ex) {
            throw new ExceptionInInitializerError(ex);
        }
        random = new Random();
        secureRandom = new SecureRandom();
    }

    /**
     * Random.nextInt throws for a bound of 0, so zero is answered with zeroValue. A negative n
     * still reaches nextInt and throws IllegalArgumentException.
     */
    public static int nextBounded(final int n) {
        return (n == 0) ? zeroValue : random.nextInt(n);
    }

    // Bootstrap method, looked up by its name "c" in bootstrapHandle()
    private static Object c(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        // The requested name s is never used in the lookup; a fixed name and a runtime-decoded
        // descriptor pick the target, and asType adapts it to the type the call site asked for.
        try {
            return new MutableCallSite(lookup.findStatic(RandomUtils.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB2.decode("\u00ef\u0111\u0113\u00f3\u0117\u0136\u012e\u0144\u0130\u00ff\u013d\u0133\u0141\u013b\u0104\u0129\u014b\u014a\u0142\u0148\u0142\u0117", (byte) 36, 66), RandomUtils.class.getClassLoader())).asType(methodType));
        } catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message names the
            // requested name and type.
            throw new RuntimeException(StringDecoderA.decode("\u0484\u0491\u0490\u0453\u0493\u048f\u048a\u0493\u049e\u048d\u045a\u048d\u049b\u04a2\u0498\u0492\u04a0\u04a6\u0462\u07ec\u07fa\u07fb\u07cb\u07cb\u07e1\u07f7\u07f0\u07fc\u07ff\u0478", (byte) 36, 67) + s + StringDecoderB.decode("\u0101", (byte) 36, 66) + methodType.toString(), ex);
        }
    }

    /**
     * Returns a value in the half-open range from the smaller argument up to but excluding the
     * larger, in either argument order. Equal arguments, a negative first argument or a
     * non-positive second argument each throw with their own message.
     */
    public static int randomBetween(int res, int n) {
        if (res == n) {
            throw new IllegalArgumentException(callSiteText0(errorTypeC, keyPartA ^ keyPartB));
        }
        if (res < 0) {
            throw new IllegalArgumentException(callSiteText1(errorTypeB, keyPartC ^ keyPartD));
        }
        if (n <= 0) {
            throw new IllegalArgumentException(callSiteText2(errorTypeA, keyPartE ^ keyPartF));
        }
        // After the swap res < n holds, so n - res is at least 1 and nextBounded never gets zero
        // or a negative bound.
        if (res > n) {
            final int n2 = res;
            res = n;
            n = n2;
        }
        // Example: randomBetween(7, 3) swaps to res = 3, n = 7, so the result is 3 plus
        // nextInt(4), which is 3 to 6.
        return res + nextBounded(n - res);
    }

    public static String decode(final EncryptedStringTable encryptedStringTable, final int n) {
        return decryptFromTable(encryptedStringTable.encryptedStrings, n);
    }

    public static String decode(final String s, final int n) {
        return randomString(s.toCharArray(), n);
    }

    /**
     * Builds the cipher and fills the first three entries of encryptedStrings. It runs before
     * random and secureRandom are created, so it must not call nextBounded or getRandom.
     */
    private static void initStringTable() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        cipherKey = 5650092042163886059L;
        // Only this XORed value becomes key material; cipherKey itself stays stored in its static
        // field.
        final long n = cipherKey ^ 0xabf287181f9079b1L;
        final Cipher instance = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
        final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
        final byte[] array = new byte[8];
        // Splits n big-endian into the 8 bytes DESKeySpec requires: the left shift by 8*i moves
        // byte i to the top and the unsigned right shift by 56 isolates it.
        array[0] = (byte) (n >>> 56);
        for (int i = 1; i < 8; ++i) {
            array[i] = (byte) (n << i * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE.
        instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
        // Only the first case runs; the loop bound is fixed at one pass
        int count = 1;
        for (int j = 0; j < count; ++j) {
            switch (j) {
                case 0:
                    RandomUtils.encryptedStrings[0] = ChatStrings.decode("\u051b\u04f9\u053d\u0510\u0521\u0525\u053a\u051b\u0518\u0518\u0516\u050b\u051a\u051a\u052e\u0523\u051c\u0544\u0531\u050c\u0552\u0510\u0525\u0548\u054f\u0558\u0550\u0525\u0547\u052e\u054a\u052b\u0563\u053b\u0551\u055d\u0561\u052f\u0541\u0566\u0548\u0567\u0562\u0531", (byte) 13, 70);
                    RandomUtils.encryptedStrings[1] = StringDecryptor7.decode("\u0441\u043f\u0430\u042f\u0421\u0433\u0423\u0414\u0435\u044e\u0428\u042d\u044a\u0414\u045b\u043c\u0417\u0440\u0463\u0437\u0429\u0420\u043a\u0436\u0469\u042e\u0427\u044b\u0428\u0451\u045f\u0464\u043f\u0454\u0474\u0477\u0448\u0464\u0457\u043b\u044b\u0455\u0475\u0444", (byte) 13, 68);
                    RandomUtils.encryptedStrings[2] = StringDecoder1.decode("\u0111\u00ec\u0104\u00f5\u00ce\u0113\u00f8\u0109\u0118\u0104\u00ea\u010c\u0115\u010a\u0118\u00ee\u0100\u010c\u00f7\u0115\u0104\u0114\u0108\u00e7\u00f6\u0124\u011e\u0107\u0121\u0103\u011e\u012d\u00f2\u010c\u00ea\u0114\u012c\u0121\u0128\u0139\u010e\u0139\u00fb\u0101", (byte) 13, 66);
                    break;
                case 1:
                    RandomUtils.encryptedStrings[0] = StringDecoderN.decode("\u00eb\u00c9\u010d\u00e0\u00f1\u00f5\u010a\u00eb\u00e8\u00e8\u00e6\u00db\u00ea\u00ea\u00fe\u00f3\u00ec\u0114\u0101\u00dc\u0122\u00e0\u00f5\u0118\u011f\u0128\u0120\u00f5\u0117\u00fe\u011a\u00fb\u011f\u010b\u00f1\u012f\u0105\u00f4\u0111\u0105\u0135\u0139\u0116\u0115\u012e\u00f9\u012f\u0100\u0102\u011a\u0119\u0105\u0102\u011f\u010c\u010d", (byte) 13, 66);
                    RandomUtils.encryptedStrings[1] = DescriptorDecoder.decode("\u052e\u052c\u051d\u051c\u050e\u0520\u0510\u0501\u0522\u053b\u0515\u051a\u0537\u0501\u0548\u0529\u0504\u052d\u0550\u0524\u0516\u050d\u0527\u0523\u0556\u051b\u0514\u0538\u0515\u053e\u054c\u0551\u0555\u054f\u0552\u051c\u053e\u0562\u0533\u0567\u0556\u0566\u0567\u0523\u055e\u0549\u0528\u0565\u055c\u0572\u054f\u052d\u052c\u0565\u053c\u053d", (byte) 13, 69);
                    RandomUtils.encryptedStrings[2] = StringDecoderF.decode("\u0454\u042f\u0447\u0438\u0411\u0456\u043b\u044c\u045b\u0447\u042d\u044f\u0458\u044d\u045b\u0431\u0443\u044f\u043a\u0458\u0447\u0457\u044b\u042a\u0439\u0467\u0461\u044a\u0464\u0446\u0461\u0470\u044d\u044f\u0463\u0437\u0453\u0471\u045b\u045d\u0438\u0469\u045b\u0444", (byte) 13, 67);
                    break;
                case 2:
                    RandomUtils.encryptedStrings[0] = StringDecoderF3.decode("\u050d\u0541\u0532\u04ff\u0525\u0536\u053c\u04ff\u053d\u0516\u0508\u050c\u0548\u052c\u0539\u050d\u0529\u0530\u0529\u054f\u050e\u0555\u051c\u051d", (byte) 13, 69);
                    break;
                case 4:
                    RandomUtils.encryptedStrings[0] = StringDecoderFive.decode("\u04f8\u0511\u0502\u0523\u0542\u0507\u0514\u0531\u0525\u0518\u0545\u050d\u053e\u054a\u0520\u053d\u053e\u054d\u050a\u0525\u0523\u052f\u051c\u051d", (byte) 13, 69);
                    break;
                default:
                    break;
            }
        }
    }

    public static Random getRandom() {
        return RandomUtils.random;
    }

    /**
     * Slot 0 caches this site. Only the first call bootstraps; later calls reuse the stored site
     * or rethrow the stored LinkageError.
     */
    private static String callSiteText0(final int n, final long n2) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                // The name and type arguments go to the bootstrap as its second and third
                // parameters; site() checks the returned target against textSiteType.
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", textSiteType()), null);
            }
            catch (LinkageError linkageError) {
                // The failure is stored instead of retried, so every later call throws the same
                // error.
                callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, which the String cast supplies;
            // a thrown Throwable leaves through pass without being wrapped.
            return (String)((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Caches the handle to c in slot 1, which callSiteText0, 1 and 2 share; a failed lookup is
     * stored as a LinkageError and rethrown by get() on each call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(RandomUtils.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // The reflective exception is converted because slots hold only LinkageError
                // failures.
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinker.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's signature (Lookup, String, MethodType) returning Object.
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType textSiteType() {
        // Type of the message call sites: (int, long) returning String.
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    private static String callSiteText1(final int n, final long n2) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", textSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String callSiteText2(final int n, final long n2) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(3);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", textSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * One cached link result: either the linked object or the LinkageError from linking it, and
     * get() returns or rethrows it.
     */
    private static final class CallSiteLinker
    {
        final Object value;
        final LinkageError error;
        /**
         * Four slots: 0, 2 and 3 hold the message call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;

        static {
            cells = new AtomicReferenceArray<CallSiteLinker>(4);
        }

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored in a slot, so when threads race every
         * caller gets that same winner, even one whose own attempt differed.
         */
        static CallSiteLinker keep(final int n, final Object o, final LinkageError linkageError) {
            CallSiteLinker.cells.compareAndSet(n, null, new CallSiteLinker(o, linkageError));
            return CallSiteLinker.cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals the third argument. Errors pass through unchanged and other throwables become
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Passes a LinkageError cause straight through. Otherwise the checks run in order and a
         * later match overrides, defaulting to IncompatibleClassChangeError. The cause is set to
         * the original cause, or to the exception itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Erasure turns the cast to T into a no-op, so any Throwable, checked ones included, is
         * rethrown unwrapped. The RuntimeException return type only lets callers write throw
         * pass(t).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable exceptionForUnsignedShortValue) throws T {
            throw (T) exceptionForUnsignedShortValue;
        }
    }
}
