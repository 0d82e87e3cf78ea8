/*
 * Holds a table of Base64 strings that are decrypted on demand and cached, and exposes the first
 * decrypted entry as sessionTag. The static initializer sizes both arrays, fills the encrypted
 * table, then resolves sessionTag through a call site. callSiteFor builds that call site from
 * handleFor and typeForSite; its bootstrap, bootstrapCallSite, looks up method a and wraps it in a
 * MutableCallSite. a derives a DES key from its long argument, decrypts the entry at the given
 * index and stores it in decryptedCache. CallSiteLinkage keeps each resolved handle or call site,
 * or the LinkageError met while resolving it, in a two-slot atomic array so later calls reuse the
 * first stored outcome.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedStringTable {

    /**
     * Indexed like encryptedStrings; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    public static final String sessionTag;

    /**
     * Rotation distance 110 is taken mod 32, giving 14, so 1 << 14 rotates back to 1 and the cache
     * has one slot.
     */
    private static int cacheSize = Integer.rotateRight(1 << 14, 110);
    private static int flagBitsPrivate;
    private static long keyHigh = Long.reverse(-5225530247426708462L);
    private static long keyLow = Long.reverse(6052837899185946624L);
    /**
     * Integer.MIN_VALUE has only the top bit set, so reversing its bits gives 1, one encrypted
     * entry.
     */
    private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);
    private static int hashSeedB;
    public static final int hashSeedA;
    public static final int flagBits;
    public static final long startTimeMillis;

    private static long cipherKey;
    /**
     * Both shifted terms shift zero, so saltIndex is 0, the only table slot.
     */
    private static int saltIndex = (0 >>> 209 | 0 << ~209 + 1) & ~0;

    static {
        // 1610612736 has bits 29 and 30 set; reversed they land on bits 2 and 1, giving 6.
        hashSeedB = Integer.reverse(1610612736);
        // 107 mod 32 is 11, so 2048 >>> 11 is 1; ~107 + 1 is -107, which is 21 mod 32, and 2048 <<
        // 21 pushes the bit past bit 31 to 0, so the result is 1.
        flagBitsPrivate = 2048 >>> 107 | 2048 << ~107 + 1;
        // Both arrays must exist before initEncryptedStrings writes them and callSiteFor reads
        // them, so this order cannot change.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        // The XOR of the two key halves is the caller key that a mixes again before building its
        // DES key.
        sessionTag = callSiteFor(saltIndex, keyHigh ^ keyLow);
        hashSeedA = hashSeedB;
        flagBits = flagBitsPrivate;
        // Taken only after sessionTag has resolved, so it follows all decryption done during class
        // setup.
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Fills encryptedStrings with its Base64 ciphertext; any failure is rethrown unwrapped.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKey = 5203426618188816109L;
            // Same constant that a XORs in, so both derive their key bytes the same way.
            long key = cipherKey ^ 0xb03aa7c22226bae3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // Spread the 64-bit key into 8 bytes, most significant first
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i * 8 drops the i higher bytes, then >>> 56 keeps the next one;
                // for i = 1 that is the second byte from the top.
                byArray[i] = (byte) (key << i * 8 >>> 56);
            }
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(byArray)), ivParameterSpec);
            // With count at 1 only the case 0 branch runs, filling the single slot.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC.decode("", (byte) 66, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = LiteralDecoderTwo.decode("", (byte) 66, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessages.decode("", (byte) 66, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageTextV.decode("", (byte) 66, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow hands back the original throwable, checked or not, instead of wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * Its parameters and return type match typeForHandle, so handleFor can use it as the bootstrap
     * handle.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            String bsmMethodName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodType bsmTypes = MethodType.fromMethodDescriptorString(MessageTextD.decode("", (byte) 106, 70), EncryptedStringTable.class.getClassLoader());
            MethodHandle bootstrap = lookup.findStatic(EncryptedStringTable.class, bsmMethodName, bsmTypes);
            // asType adapts the found handle to the requested type and throws
            // WrongMethodTypeException if they cannot be matched, which the catch reports.
            bootstrap = bootstrap.asType(methodType);
            return new MutableCallSite(bootstrap);
        } catch (Exception exception) {
            // The message carries the call-site name and the requested type to show which link
            // failed.
            throw new RuntimeException(MessageTextQ.decode("", (byte) 106, 65) + string + MessageTextT.decode("", (byte) 106, 69) + methodType.toString(), exception);
        }
    }

    // Looked up by name from bootstrapCallSite
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] byArray;
        SecretKeyFactory keyFactory;
        Cipher cipher;
        // The caller key is XORed with 0x2A and the shared constant before it is split into key
        // bytes.
        long key2 = key ^ 0x2AL ^ 0xB03AA7C22226BAE3L;
        // Only the first call for an index runs the cipher; later calls return the cached string.
        if (decryptedCache[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                RuntimeException runtimeException = new RuntimeException(MessageTextG.decode("", (byte) 12, 67));
                throw runtimeException;
            }
            byArray = new byte[8];
            byArray[0] = (byte) (key2 >>> 56);
            for (int i = 1; i < 8; i++) {
                byArray[i] = (byte) (key2 << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The table holds Base64 text; the decoded bytes are the ciphertext, and doFinal
            // strips padding or throws BadPaddingException when the key is wrong.
            byte[] byArray2 = Base64.getDecoder().decode(encryptedStrings[index]);
            decryptedCache[index] = new String(cipher.doFinal(byArray2), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable leaves as is; the RuntimeException return type
        // lets callers write throw rethrow(...) so the compiler treats the branch as ended.
        throw (T) thrown;
    }

    /**
     * Resolves slot 0 to a call site once, then calls its target with the salt as index and the
     * key.
     */
    private static String callSiteFor(int salt, long key) {
        MethodHandle mh;
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        String result;
        if (site == null) {
            try {
                // Runs the bootstrap from handleFor with a lookup, a name and the (int, long)
                // String type; site checks what it returns.
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(handleFor(), MethodHandles.lookup(), "", typeForSite()), null);
            } catch (LinkageError error) {
                // A stored error makes every later call rethrow that same LinkageError rather than
                // retry.
                site = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            mh = ((CallSite) site.get()).getTarget();
            // invokeExact needs the exact (int, long) String type, which the int and long
            // arguments and the String cast supply.
            result = (String) mh.invokeExact(salt, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }

        return result;
    }

    /**
     * Resolves slot 1 to the bootstrap handle once, keeping the handle or the resolution error.
     */
    private static MethodHandle handleFor() {
        CallSiteLinkage site = CallSiteLinkage.cells.get(1);

        if (site == null) {
            try {
                site = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStringTable.class, "", typeForHandle()), null);
            } catch (ReflectiveOperationException refl) {
                // failure turns the reflective exception into a LinkageError so keep can store it.
                site = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(refl));
            } catch (LinkageError linkage) {
                site = CallSiteLinkage.keep(1, null, linkage);
            }
        }
        // get throws the stored error, if any, instead of returning a value.
        return (MethodHandle) site.get();
    }

    /**
     * Builds (Lookup, String, MethodType) Object, the shape of bootstrapCallSite.
     */
    private static MethodType typeForHandle() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Builds (int, long) String, the shape of a, used as the call-site type.
     */
    private static MethodType typeForSite() {
        Class<?>[] targetTypes = new Class<?>[2];
        targetTypes[0] = int.class;
        targetTypes[1] = long.class;
        return MethodType.methodType(String.class, targetTypes);
    }

    /**
     * One resolved outcome: a value, or the LinkageError that get rethrows.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so when two threads race the first
            // stored entry wins and both return it.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap and accepts only a CallSite whose target type equals the requested
         * type in args[2].
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through identity of type args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError; a NoSuchMethodException
         * becomes NoSuchMethodError with the same message and its cause, or itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException refl) {
            if (refl.getCause() instanceof LinkageError) return (LinkageError) refl.getCause();
            LinkageError linkage = new IncompatibleClassChangeError(refl.getMessage());
            if (refl instanceof IllegalAccessException) linkage = new IllegalAccessError(refl.getMessage());
            if (refl instanceof NoSuchMethodException) linkage = new NoSuchMethodError(refl.getMessage());
            if (refl instanceof NoSuchFieldException) linkage = new NoSuchFieldError(refl.getMessage());
            linkage.initCause(refl.getCause() == null ? refl : refl.getCause());
            return linkage;
        }

        /**
         * Same unchecked pass-through as rethrow, for throwables from the call-site target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
