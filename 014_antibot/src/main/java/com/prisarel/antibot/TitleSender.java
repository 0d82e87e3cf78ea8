/*
 * Shows and clears titles for a Bukkit Player, and on construction checks that Player has two
 * methods whose names are kept encrypted in the class, as are two fallback texts. Each encrypted
 * string is read through one of four decryptLinked methods, which links a call site once per cell
 * of the shared CallSiteCache array and invokes its (int, long) to String target. The target a
 * Base64-decodes and DES-decrypts an entry of encodedStrings and caches it in decodedStrings. The
 * static block must fill encodedStrings before any decryption runs. Linking failures are stored
 * and rethrown on every later call.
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

import org.bukkit.entity.Player;

public class TitleSender implements PlayerNotifier {

    @Override
    public void hide(Player p) {
        p.resetTitle();
    }

    /**
     * Looks up two Player methods whose names are decrypted through cells 0 and 2 of the call-site
     * cache. If either is missing, getMethod throws NoSuchMethodException and no notifier is
     * built, so a server without them fails here rather than at the first title.
     */
    public TitleSender() throws NoSuchMethodException {
        String methodName = decryptLinked0(maskA2 & maskAll, seedD);
        // The array length and slot indices come from the static fields below. Two slots are typed
        // String and three int, which is the parameter list the lookup must match.
        Class<?>[] parameterTypes = new Class[countE];
        parameterTypes[indexF] = String.class;
        parameterTypes[indexG] = String.class;
        parameterTypes[intMaskA] = int.class;
        parameterTypes[indexI] = int.class;
        parameterTypes[indexJ] = int.class;
        Player.class.getMethod(methodName, parameterTypes);
        Player.class.getMethod(decryptLinked1(indexK, seedB), new Class[indexM]);
    }

    @Override
    public void showTitle(Player p, String title, String subtitle, int in, int stay, int out) {
        if (title.isEmpty() && subtitle.isEmpty()) {
            hide(p);
            return;
        }
        if (title.isEmpty()) {
            title = decryptLinked2(maskN & maskB, seedP);
        }
        if (subtitle.isEmpty()) {
            subtitle = decryptLinked3(maskC & maskR, seedS);
        }
        p.sendTitle(title, subtitle, in, stay, out);
    }

    /**
     * These static ints and longs are passed to the decrypt calls as indices and keys, and some of
     * them size arrays. Each is computed by shifts, masks or bit reversal when the class
     * initializes.
     */
    private static int maskA2 = 0 >>> 4 | 0 << -4;

    private static int maskR = Integer.reverse(-1);

    private static int intMaskA = 16777216 >>> 151 | 16777216 << ~151 + 1;

    private static long seedS = Long.reverse(-3042043193280689216L);

    private static int indexF = Integer.reverse(0);

    private static long seedD = Long.reverse(-3042043193280689216L);

    private static int indexG = Integer.reverse(Integer.MIN_VALUE);

    private static int indexI = 402653184 >>> 187 | 402653184 << ~187 + 1;

    private static int indexJ = 16 >>> 162 | 16 << ~162 + 1;

    private static int countE = Integer.reverse(-1610612736);

    private static int maskAll = Integer.reverse(-1);

    private static long seedA;

    private static int indexK = Integer.reverse(Integer.MIN_VALUE);

    private static long seedB = Long.reverse(-3042043193280689216L);

    private static int indexM = Integer.reverse(0);
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long seedP = Long.reverse(-3042043193280689216L);
    private static int maskB = (-1 >>> 33 | -1 << ~33 + 1) & ~0;
    private static int maskN = 4096 >>> 11 | 4096 << ~11 + 1;
    private static int countT = 32 >>> 67 | 32 << ~67 + 1;
    private static int countU = Integer.reverse(536870912);
    private static int maskC = Integer.reverse(-1073741824);

    static {
        // Java runs static initializers in textual order, so this block comes after every field
        // above and countT and countU are already set when the arrays are sized.
        // loadEncodedStrings must fill encodedStrings before any decrypt call reads from it.
        decodedStrings = new String[countT];
        encodedStrings = new String[countU];
        loadEncodedStrings();
    }

    // Bootstrap method: links a call site to the string decryptor "a"
    private static Object createCallSite(MethodHandles.Lookup paramLookup, String paramString, MethodType paramMethodType) {
        try {
            // asType adapts the found handle to the type the call site asked for, so the lookup
            // fails here if the two aren't convertible.
            return new MutableCallSite(paramLookup.findStatic(TitleSender.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder1.decrypt("", (byte) 69, 69),
                            TitleSender.class.getClassLoader()))
                    .asType(paramMethodType));
        } catch (final Exception exception) {
            // Any lookup or adaptation failure is wrapped in a RuntimeException whose message
            // carries the requested name and method type.
            throw new RuntimeException(MessageCodec.decode("", (byte) 69, 68) + paramString + StringDecoder.decode("", (byte) 69, 68) + paramMethodType.toString(), exception);
        }
    }

    /**
     * Sets seedA, derives a DES key from it, initializes a cipher for decryption, and then fills
     * encodedStrings. The loop runs with count 1, so case 0 supplies four entries. Any failure,
     * checked or not, escapes through rethrow and so surfaces as a class initialization error.
     */
    private static void loadEncodedStrings() {
        try {
            seedA = 274781779867341813L;
            long key = seedA ^ 0xf100816068bb2569L;
            Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            // Splits the long into eight bytes, most significant first; for 0x0102030405060708 the
            // array becomes 1, 2, 3, 4, 5, 6, 7, 8.
            array[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = StringDecoder9.reveal("", (byte) 33, 70);
                        encodedStrings[1] = StringDecoder3.decode("", (byte) 33, 68);
                        encodedStrings[2] = StringDecoder14.decrypt("", (byte) 33, 69);
                        encodedStrings[3] = StringDecoder104.decode("", (byte) 33, 68);
                        continue;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder05.unmask("", (byte) 33, 67);
                        encodedStrings[1] = StringDecoder7.unscramble("", (byte) 33, 66);
                        encodedStrings[2] = StringDecoderL.decode("", (byte) 33, 68);
                        encodedStrings[3] = ResourceKeyTable.decrypt("", (byte) 33, 69);
                        continue;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoder1.reveal("", (byte) 33, 70);
                        continue;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoder7.decrypt("", (byte) 33, 69);
                        continue;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Looked up by name from createCallSite; decrypts and caches the string at the given index
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long derivedKey = key ^ 0x5eL ^ 0xf100816068bb2569L;
        if (decodedStrings[index] == null) {
            Cipher instance;
            SecretKeyFactory keyFactory;
            try {
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(ErrorMessages.reveal("", (byte) 93, 70));
            }
            final byte[] array = new byte[8];
            // This is the same most-significant-first byte split that loadEncodedStrings uses.
            array[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The text is Base64-decoded, decrypted, then read as UTF-8. If this throws, the cell
            // stays null and the next call tries again.
            decodedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Generic erasure makes the cast a no-op, so any Throwable, checked ones included, propagates
     * unwrapped. The return type lets callers write throw rethrow(t) to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * On first use, gets the bootstrap from bootstrapHandle and runs it through toCallSite with a
     * Lookup on this class and the decryptType signature, then stores the call site in cell 0.
     * decryptLinked1, 2 and 3 do the same with cells 2, 3 and 4, while cell 1 belongs to
     * bootstrapHandle.
     */
    private static String decryptLinked0(int index, long key) {
        CallSiteCache linked = CallSiteCache.operatorCache.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.toCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String with a String
            // cast on the result, which toCallSite has already checked. pass rethrows whatever the
            // target throws unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Resolves, once and in cell 1, a static method of this class whose type comes from
     * bootstrapType. failure turns a ReflectiveOperationException into a LinkageError, so both
     * kinds of lookup failure are cached and rethrown by get.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.operatorCache.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(TitleSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This matches createCallSite's parameter list and Object result.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This is the type every linked target must have and every invokeExact call relies on, and it
     * matches a's parameters and String result.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decryptLinked0, but cached in cell 2.
     */
    private static String decryptLinked1(int index, long key) {
        CallSiteCache linked = CallSiteCache.operatorCache.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.toCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same as decryptLinked0, but cached in cell 3.
     */
    private static String decryptLinked2(int index, long key) {
        CallSiteCache linked = CallSiteCache.operatorCache.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.toCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same as decryptLinked0, but cached in cell 4.
     */
    private static String decryptLinked3(int index, long key) {
        CallSiteCache linked = CallSiteCache.operatorCache.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.toCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // One lazily linked value per cell; a failed link is remembered and rethrown on every use
    private static final class CallSiteCache {
        /**
         * Cells 0, 2, 3 and 4 hold the decryptLinked call sites and cell 1 holds the bootstrap
         * handle. Under concurrent access, the first value stored in a cell wins.
         */
        static final AtomicReferenceArray<CallSiteCache> operatorCache = new AtomicReferenceArray<>(5);
        /**
         * get throws error when it is non-null and otherwise returns value.
         */
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only while the cell is still null, and the re-read returns
         * whichever entry won, so threads that link at the same moment all end up with the same
         * call site or error.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            operatorCache.compareAndSet(cell, null, new CallSiteCache(value, error));
            return operatorCache.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2]. Errors pass through as they are, and any other throwable is
         * wrapped in BootstrapMethodError, the type the JVM uses for invokedynamic bootstrap
         * failures.
         */
        static Object toCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callsite = bootstrap.invokeWithArguments(arguments);
                if (!(callsite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callsite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callsite;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first being Lookup. Its result
         * then goes through MethodHandles.identity for the Class in arguments[2], which casts it
         * to that class; a failed cast becomes a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the error type follows the
         * exception type, so a NoSuchMethodException becomes NoSuchMethodError, and unlisted types
         * fall back to IncompatibleClassChangeError. The cause is set to the original cause, or to
         * the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * This is the same unchecked rethrow as rethrow, so call-site failures reach callers
         * without being wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
