/*
 * Counts bytes in two atomic totals and turns them into text on each flush. addPrimary and
 * addSecondary add to the totals from any thread. flush reads and zeroes each total, then appends
 * a suffix string. Each suffix comes from a call site that is linked once on first use and cached
 * in CallSiteCache. The call site's target decrypts, at a fixed index, an entry of the
 * encodedStrings table filled by the static initializer, and caches the plain text in
 * decodedStrings.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Lombok generates getters only for the four instance fields (primaryCount, secondaryCount,
 * lastSummary, lastDetail), so callers read the last flushed texts through getLastSummary and
 * getLastDetail.
 */
@Getter
public class RequestCounter {

    private static final LongBinaryOperator sumOperator = Long::sum;
    /**
     * Integer.reverse(0) is 0, so flush builds the summary suffix from string index 0.
     */
    private static int firstSeed = Integer.reverse(0);
    private static long firstKeyMain = Long.reverse(4300164367520589503L);
    private static long firstKeySalt = Long.reverse(-7061644215716937728L);
    private final AtomicLong primaryCount = new AtomicLong();
    private final AtomicLong secondaryCount = new AtomicLong();
    private String lastSummary;
    private String lastDetail;
    /**
     * Integer.reverse(-2147483648) moves the single top bit to bit 0, giving 1, so the detail
     * suffix uses string index 1.
     */
    private static int secondSeed = Integer.reverse(-2147483648);
    /**
     * These two values equal firstKeyMain and firstKeySalt, so both suffix lookups pass the same
     * key argument.
     */
    private static long secondKeyMain = Long.reverse(4300164367520589503L);
    private static long secondKeySalt = Long.reverse(-7061644215716937728L);
    private static long cipherKey;
    /**
     * Integer.reverse(1073741824) moves bit 30 to bit 1, giving 2, so both string tables hold
     * exactly two slots, indices 0 and 1.
     */
    private static int decodedCacheSize = Integer.reverse(1073741824);
    private static String[] decodedStrings = new String[decodedCacheSize];
    private static int encodedCacheSize = Integer.reverse(1073741824);
    private static String[] encodedStrings = new String[encodedCacheSize];

    // Fills the table of encoded strings that a(int, long) decrypts on demand.
    static {
        try {
            cipherKey = -187220984489396772L;
            long cipherKey2 = cipherKey ^ 0xbae66a485106edabL;
            Cipher cipher = Cipher.getInstance(new String(
                    new byte[]{(byte) (8 + 60), (byte) (6 + 63), (byte) (46 + 37), (byte) (27 + 20), (byte) (51 + 16), (byte) (43 + 23), (byte) (45 + 22), (byte) (3 + 44), (byte) (7 + 73), (byte) (35 + 40), (byte) (39 + 28), (byte) (3 + 80), (byte) (-15 + 68), (byte) (20 + 60), (byte) (21 + 76), (byte) (80 + 20), (byte) (77 + 23), (byte) (49 + 56), (byte) (74 + 36), (byte) (-25 + 128)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(
                    new byte[]{(byte) (0 + 68), (byte) (21 + 48), (byte) (5 + 78)}, StandardCharsets.UTF_8));
            // Packs the 64-bit key big-endian into keyBytes: byte 0 takes bits 63..56.
            keyBytes[0] = (byte) (cipherKey2 >>> 56);
            byte pos = 1;
            while (true) {
                if (pos < 8) {
                    // Shifting left by pos*8 and then unsigned right by 56 isolates byte pos; for
                    // pos = 1, bits 55..48 end up in the low byte.
                    keyBytes[pos] = (byte) (cipherKey2 << (pos * 8) >>> 56);
                    pos = (byte) (pos + 1);
                } else {
                    // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the first eight bytes of
                    // keyBytes.
                    cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                    int stringCount = 1;
                    for (int index = 0; index < stringCount; index++) {
                        switch (index) {
                            case 0:
                                // With stringCount set to 1, only case 0 runs, so slot 0 and slot
                                // 1 are filled before any lookup reads them.
                                encodedStrings[0] = MessageDecoder6.decode(
                                        "\u0532\u0521\u0559\u0526\u0518\u054e\u0535\u054a\u0556\u055d\u051c\u0526",
                                        (byte) 34, 70);
                                encodedStrings[1] = StringDecoderD.decode(
                                        "\u0117\u0106\u013e\u010b\u00fd\u0133\u011a\u012f\u013b\u0142\u0101\u010b",
                                        (byte) 34, 66);
                                break;
                            case 1:
                                encodedStrings[0] = DecoderEight.decode(
                                        "\u0512\u052f\u0528\u0519\u055c\u054e\u055e\u0550\u053f\u054c\u054f\u0526",
                                        (byte) 34, 70);
                                encodedStrings[1] = StringDecoder152.decode(
                                        "\u054d\u0525\u0516\u0554\u0525\u052e\u053d\u055d\u051c\u053e\u0531\u0526",
                                        (byte) 34, 69);
                                break;
                            case 2:
                                encodedStrings[0] = ConfigStrings.decode(
                                        "\u046e\u0470\u047f\u0496\u0465\u0498\u048b\u0475\u0457\u046a\u0490\u0463",
                                        (byte) 34, 68);
                                break;
                            case 4:
                                encodedStrings[0] = StringDecoderE2.decode(
                                        "\u0542\u0517\u0514\u0558\u0557\u051c\u052c\u0558\u0530\u055d\u051a\u054d\u0540\u0562\u0565\u0554\u0534\u0546\u0557\u055e\u0541\u0544\u0531\u0532",
                                        (byte) 34, 69);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked Throwable from the cipher setup escape the initializer
            // unwrapped. Writing it as throw tells the compiler the block cannot complete
            // normally.
            throw rethrow(thrown);
        }
    }

    public void addPrimary(long byteCount) {
        // Skipping zero avoids a needless atomic update. Negative counts are added as well and
        // lower the total, and sums past Long.MAX_VALUE wrap as long arithmetic does.
        if (byteCount != 0) {
            primaryCount.accumulateAndGet(byteCount, sumOperator);
        }
    }

    public void addSecondary(long byteCount) {
        if (byteCount != 0) {
            // The update is atomic either way, so the choice of getAndAccumulate here over
            // accumulateAndGet has no effect, because the result is ignored.
            secondaryCount.getAndAccumulate(byteCount, sumOperator);
        }
    }

    public void flush() {
        // getAndSet(0) reads and clears the total in one atomic step, so bytes added during the
        // flush count toward the next flush instead of being lost. The text is whatever
        // ByteSizeFormatter2.formatBytes returns for the count, followed by the decrypted suffix
        // for index 0.
        lastSummary = ByteSizeFormatter2.formatBytes(primaryCount.getAndSet(0)) + linkDecrypt(firstSeed,
                firstKeyMain ^ firstKeySalt);
        lastDetail = ByteSizeFormatter2.formatBytes(secondaryCount.getAndSet(0)) + linkDecryptSecond(secondSeed,
                secondKeyMain ^ secondKeySalt);
    }

    // Decrypts the encoded string at the given index once and caches the result; looked up by name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decryption runs only while the slot is empty. An index outside 0..1 throws
        // ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            // The key mixes the caller's seed with the same constant that the static initializer
            // applies to cipherKey.
            long cipherKey2 = seed ^ 0x79 ^ 0xbae66a485106edabL;
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(
                        new byte[]{(byte) (44 + 24), (byte) (55 + 14), (byte) (28 + 55), (byte) (15 + 32), (byte) (55 + 12), (byte) (6 + 60), (byte) (63 + 4), (byte) (5 + 42), (byte) (55 + 25), (byte) (32 + 43), (byte) (27 + 40), (byte) (81 + 2), (byte) (38 + 15), (byte) (23 + 57), (byte) (11 + 86), (byte) (35 + 65), (byte) (2 + 98), (byte) (69 + 36), (byte) (42 + 68), (byte) (40 + 63)},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(
                        new byte[]{(byte) (0 + 68), (byte) (15 + 54), (byte) (4 + 79)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to get the cipher or key factory becomes an unchecked exception, so
                // callers see only the declared key and padding exceptions.
                throw new RuntimeException(StringDecoderC2.decrypt(
                        "\u0196\u01a3\u01a2\u0165\u01a5\u01a1\u019c\u01a5\u01b0\u019f\u016c\u019f\u01ad\u01b4\u01aa\u01a4\u01b2\u01b8\u0174\u04e6\u050a\u04fc\u050e\u04ed\u050e\u0514\u04ff\u050f\u0513\u04f6\u0505\u0511\u04e7\u0519",
                        (byte) 90,
                        66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKey2 >>> 56);
            for (byte pos = 1; pos < 8; pos = (byte) (pos + 1)) {
                keyBytes[pos] = (byte) (cipherKey2 << (pos * 8) >>> 56);
            }
            byte[] key = keyBytes;
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text. It is decoded to bytes, decrypted, and read as
            // UTF-8; a wrong key surfaces as BadPaddingException.
            decodedStrings[index] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap for the linked call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class whose name and descriptor are built from encoded
            // data. It resolves the descriptor's types with this class's loader and adapts the
            // handle with asType to the requested type, so the call site's target type equals
            // type, as CallSiteCache.site requires.
            return new MutableCallSite(
                    lookup.findStatic(RequestCounter.class, new String(new byte[]{(byte) (54 + 43)}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderK.decode(
                                    "\u00df\u0101\u0103\u00e3\u0107\u0126\u011e\u0134\u0120\u00ef\u012d\u0123\u0131\u012b\u00f4\u0119\u013b\u013a\u0132\u0138\u0132\u0107",
                                    (byte) 28, 66),
                                    RequestCounter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message ends with
            // the requested name and type; the original exception is kept as the cause.
            throw new RuntimeException(MessageDecoder.decode(
                    "\u046c\u0479\u0478\u043b\u047b\u0477\u0472\u047b\u0486\u0475\u0442\u0475\u0483\u048a\u0480\u047a\u0488\u048e\u044a\u07bc\u07e0\u07d2\u07e4\u07c3\u07e4\u07ea\u07d5\u07e5\u07e9\u07cc\u07db\u07e7\u07bd\u07ef\u0465",
                    (byte) 28, 68)
                    + name + StringDecoderC2.decode("\u0512",
                    (byte) 28,
                    70)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Generic inference makes T RuntimeException at the call site, so any Throwable, checked
        // or not, is thrown without being wrapped or declared.
        throw (T) thrown;
    }

    private static String linkDecrypt(int index, long key) {
        // Slot 0 caches the call site for the summary suffix. The first caller links it through
        // the bootstrap handle, passing a lookup, a name and the type (int, long) String.
        CallSiteCache<?> linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // A link failure is cached as well, so every later call throws the same
                // LinkageError without linking again.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long) String, which the int and long
            // arguments plus the String cast provide. Anything the target throws goes out
            // unwrapped through pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle for the bootstrap method c. All call sites share it, and it is
        // looked up only once.
        CallSiteCache<?> newHandle = CallSiteCache.cells.get(1);
        if (newHandle == null) {
            try {
                newHandle = CallSiteCache.keep(1, MethodHandles.lookup().
                                findStatic(RequestCounter.class,
                                        "c",
                                        bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is turned into the matching LinkageError before it is
                // cached.
                newHandle = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError error) {
                newHandle = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) newHandle.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's parameters: lookup, call-site name and requested type.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptType() {
        // Both call sites use this type, so their targets take (int index, long key) and return
        // String.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String linkDecryptSecond(int index, long key) {
        // Same scheme as linkDecrypt, but it uses slot 2 and a different call-site name, so the
        // two suffixes link on their own.
        CallSiteCache<?> linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.
                        site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "\u3e83",
                                decryptType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    // Holds a linked call site or method handle, or the error raised while linking it.
    private static final class CallSiteCache<T> {
        /**
         * Three slots: 0 holds the summary call site, 1 the bootstrap handle and 2 the detail call
         * site. An empty slot means not linked yet.
         */
        static final AtomicReferenceArray<CallSiteCache<?>> cells = new AtomicReferenceArray<>(3);
        final T value;
        final LinkageError error;

        CallSiteCache(T value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static <U> CallSiteCache<U> keep(int id,
                                                 U value,
                                                 LinkageError error) {
            // compareAndSet stores a cell only into an empty slot. Reading the slot back
            // afterwards means racing threads all get whichever cell won.
            cells.compareAndSet(id, null, new CallSiteCache<>(value, error));
            return (CallSiteCache<U>) cells.get(id);
        }

        private static Object site(MethodHandle boot, Object... args) {
            try {
                Object result;
                // args are (lookup, name, type). The result must be a CallSite whose target type
                // equals args[2]; otherwise linking fails.
                result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                // Errors pass through unchanged, and any other Throwable is wrapped in
                // BootstrapMethodError, so callers only ever see a LinkageError from linking.
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static <T> Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 ||
                        boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = boot.invokeWithArguments(args);
                return MethodHandles.identity((Class<T>) args[2]).invoke(value);
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static LinkageError failure(ReflectiveOperationException linkageFailure) {
            // A LinkageError already carried as the cause is returned directly rather than wrapped
            // again.
            if (linkageFailure.getCause() instanceof LinkageError)
                return (LinkageError) linkageFailure.getCause();
            // IncompatibleClassChangeError is the default. The checks below replace it with a
            // specific error; for example, a NoSuchMethodException becomes a NoSuchMethodError
            // with the same message.
            LinkageError result = new IncompatibleClassChangeError(linkageFailure.getMessage());
            if (linkageFailure instanceof IllegalAccessException)
                result = new IllegalAccessError(linkageFailure.getMessage());
            if (linkageFailure instanceof NoSuchMethodException)
                result = new NoSuchMethodError(linkageFailure.getMessage());
            if (linkageFailure instanceof NoSuchFieldException)
                result = new NoSuchFieldError(linkageFailure.getMessage());
            // The cause is set to the exception's own cause when it has one, else to the exception
            // itself, so the reflective detail stays in the trace.
            result.initCause(linkageFailure.getCause() != null ?
                    linkageFailure.getCause() : linkageFailure);
            return result;
        }

        private T get() {
            // A cell that recorded a failure throws the same error object on every read.
            if (error != null)
                throw error;
            return value;
        }

        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Works like rethrow above: it lets a checked Throwable from invokeExact leave the
            // linking methods without being declared.
            throw (T) throwable;
        }
    }
}
