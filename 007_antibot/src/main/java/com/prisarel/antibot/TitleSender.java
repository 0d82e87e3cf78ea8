/*
 * Sends a title and subtitle to a Bukkit player, or clears them, as an AntiBotHandler. Some text
 * comes from Base64 ciphertexts in encodedStrings, which loadStrings fills at class load. Method a
 * decrypts these on first request and caches them per index. The four decode wrappers reach that
 * method through call sites built by bootstrap. These are linked lazily and kept in the shared
 * five-slot CallSiteCache array, so each wrapper links only once. The constructor checks by
 * reflection that Player declares the methods it needs.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

public class TitleSender implements AntiBotHandler {
    /**
     * These int and long fields are computed once at class load. They serve only as table indices,
     * array sizes and key inputs for the decode wrappers.
     */
    private static int zeroPad = Integer.rotateRight(Integer.reverse(0b00000000000000000000000000000000), 0);
    /**
     * Holds the Base64 ciphertexts that method a decrypts; it is allocated in the static block
     * before loadStrings writes to it.
     */
    private static String[] encodedStrings;
    private static long keyMaskA = Long.reverse(Long.MIN_VALUE);
    private static int sizeE = Integer.reverse(0xA0000000);
    private static int indexF = Integer.rotateRight(Integer.rotateLeft(0b00000000000000000000000000000000, 172), 172);
    private static int indexG = Integer.rotateRight(8192, 77) & ~0;
    private static int indexH = Integer.reverse(0x40000000);
    private static int slotI = Integer.rotateRight(Integer.rotateLeft(0b11, 224), 224);
    private static int indexJ = Integer.rotateRight(0x10000000, 122);
    private static int indexK = Integer.rotateRight(8, 67);
    private static long keyMaskB = Long.reverse(8346390664949596339L);
    private static int zeroCount = Integer.reverse(0b00000000000000000000000000000000);
    private static int indexN = Integer.reverse(0x40000000);
    private static int maskO = Integer.rotateRight(-1, 220) & ~0;
    private static long keyMaskC = Long.reverse(8346390664949596339L);
    private static int indexQ = Integer.reverse(0xC0000000);
    private static long keyMaskD = Long.reverse(-876981371905179469L);
    private static long keyMaskE = Long.reverse(Long.MIN_VALUE);
    private static long keyMaskF = Long.reverse(-876981371905179469L);
    private static int cacheSize =
            Integer.rotateRight(65536, 14) & ~0;
    private static int encodedSize = Integer.reverse(0x20000000);
    /**
     * Caches decrypted text per index; a null slot means not yet decrypted. Any index passed to a
     * must be below both this array's length and encodedStrings' length.
     */
    private static String[] decodedCache = new String[cacheSize];
    private static long keyLong;

    static {
        encodedStrings = new String[encodedSize];
        loadStrings();
    }

    @Override
    public void reset(Player player) {
        player.resetTitle();
    }

    /**
     * Builds a decrypting cipher from keyLong, then fills encodedStrings.
     */
    private static void loadStrings() {
        try
        {
            keyLong = -3674744686374147121L;
            // Uses the same mask as method a, so both derive key bytes the same way.
            long keyXor = keyLong ^ 0xF003D63A48CC52D0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));

            byte[] secretKey = new byte[8];
            // Splits the 64-bit value into 8 bytes, most significant first. Shifting left by
            // 8*index and then right by 56 moves byte index to the bottom; for index 1, bits 55 to
            // 48 become secretKey[1].
            secretKey[0] = (byte) (keyXor >>> 56);
            for (int index = 1; index < secretKey.length; index++) {
                long key = (keyXor << (index * 8));
                secretKey[index] = (byte) (key >>> 56);
            }

            SecretKey key = factory.generateSecret(new DESKeySpec(secretKey));
            // The IV is eight zero bytes, matching the one used in method a.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

            byte randomBytesLength = 1;
            // With randomBytesLength 1, the loop body runs once, with randomIndex 0.
            for (byte randomIndex = 0; randomIndex < randomBytesLength; randomIndex ++) {
                switch (randomIndex) {
                    case 0:
                        encodedStrings[0] = EncodedStringTable11.decode("",
                                (byte) 36, 65);
                        encodedStrings[1] = EncodedStringTable11.decode("",
                                (byte) 36, 65);
                        encodedStrings[2] = EncodedStringsL.decode("",
                                (byte) 36, 66);
                        encodedStrings[3] = StringCipherI.decode("",
                                (byte) 36, 68);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedStringsF.decode("",
                                (byte) 36, 67);
                        encodedStrings[1] = EncodedStringTable7.decode("",
                                (byte) 36, 65);
                        encodedStrings[2] = EncodedStringTable4.decode("",
                                (byte) 36, 65);
                        encodedStrings[3] = EncodedStringsC.decode("",
                                (byte) 36, 67);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedStringTable1.decode("",
                                (byte) 36, 70);
                        break;

                    default:
                        break;
                    case 4:
                        encodedStrings[0] = PoolTexts.decode("",
                                (byte) 36, 69);
                        break;
                }
            }

        } catch (Throwable throwable) {
            // Rethrows checked exceptions without wrapping them. Since this runs during static
            // initialization, the class load then fails with ExceptionInInitializerError.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public void sendAlert(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Title and subtitle must be non-null. When both are empty, the current title is cleared
        // and nothing is sent.
        if (title.isEmpty() && subtitle.isEmpty()) {
            reset(player);
            return;
        }

        if (title.isEmpty()) {
            // An empty title is replaced by decrypted text from the table index indexN & maskO. An
            // empty subtitle is replaced the same way, from index indexQ.
            title = decodeTitle(indexN & maskO, keyMaskC);
        }
        if (subtitle.isEmpty()) {
            subtitle = decodeSubtitle(indexQ, keyMaskD ^ keyMaskE);
        }
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    /**
     * Looks up a static method of TitleSender whose descriptor comes from a decode call. It adapts
     * the method to the requested type with asType, so CallSiteCache.site's type check passes, and
     * wraps it in a MutableCallSite.
     */
    private static Object bootstrap(
            MethodHandles.Lookup lookup,
            String name,
            MethodType methodType) {
        try {
            MethodHandle mh = lookup.findStatic(
                    TitleSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),

                    MethodType.fromMethodDescriptorString(StringDecoderA.decode("",
                            (byte) 105, 66),
                           TitleSender.class.getClassLoader()));
            return new MutableCallSite(mh.asType(methodType));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message carries the requested
            // name and type.
            throw new RuntimeException(DescriptorDecoder3.decode("",
                    (byte) 105, 67) + name + EncodedStringTable10.decode("", (byte) 105, 68) + methodType.toString(), e);
        }
    }

    /**
     * Verifies that Player has the two public methods whose names are decoded here; getMethod
     * throws NoSuchMethodException otherwise. The returned Method objects are discarded.
     */
    public TitleSender() throws NoSuchMethodException {
        String methodName = decodeMethodNameA(zeroPad, keyMaskF ^ keyMaskA);
        // The slots named by the index fields are filled with String, String, int, int, int to
        // form the first method's parameter list.
        Class<?>[] parameterTypes = new Class<?>[sizeE];
        parameterTypes[indexF] = String.class;
        parameterTypes[indexG] = String.class;
        parameterTypes[indexH] = int.class;
        parameterTypes[slotI] = int.class;
        parameterTypes[indexJ] = int.class;
        Player.class.getMethod(methodName, parameterTypes);
        Player.class.getMethod(
                decodeMethodNameB(indexK, keyMaskB),
                new Class<?>[zeroCount]
        );
    }

    // Resolved by name through bootstrap.
    private static String a(int index, long user)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        long mask = 0xF003D63A48CC52D0L;
        // The key is user ^ 1 ^ mask, so a caller's long must already hold the other bits of the
        // key.
        long key = user ^ 1L ^ mask;
        // Decryption and caching happen only on the first request for an index; later calls return
        // the cached string.
        if (decodedCache[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try
            {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes a RuntimeException without
                // the original cause.
                throw new RuntimeException(PoolTexts.decodeMessage("",
                        (byte) 98, 65));
            }

            byte[] secretKey = new byte[8];
            secretKey[0] = (byte) (key >>> 56);
            for (int counter = 1; counter < secretKey.length; counter++) {
                long currKey = (key << (counter * 8));
                secretKey[counter] = (byte) (currKey >>> 56);
            }

            SecretKey dKey = factory.generateSecret(new DESKeySpec(secretKey));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE,
                    dKey,
                    iv);

            // Requires encodedStrings[index] to be non-null, valid Base64 text. A decoding or
            // padding error propagates as a checked exception.
            String decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
            decodedCache[index] = decrypted;
        }
        return decodedCache[index];
    }

    /**
     * The cast to the erased type parameter lets any Throwable leave undeclared. The return type
     * lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decodeTitle(int p0, long p1) {
        // Cell 0 caches this call site. The first call builds it through bootstrapHandle and
        // CallSiteCache.site. A LinkageError is stored as well, so every later call rethrows the
        // same error.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which decodeType supplies at
            // link time.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method that the other four cells share. A
        // reflective failure is turned into a matching LinkageError by failure and stored.
        CallSiteCache linked = CallSiteCache.cells.get(1);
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

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        // Matches method a's signature (int, long) returning String; each wrapper's invokeExact
        // relies on this.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSubtitle(int p0, long p1) {
        // Same lazy linking as decodeTitle, in cell 2.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeMethodNameA(int p0, long p1) {
        // Same lazy linking as decodeTitle, in cell 3.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String decodeMethodNameB(int p0, long p1) {
        // Same lazy linking as decodeTitle, in cell 4.
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError hit while linking it. The cells array has
     * five slots: 0 and 2 to 4 for the decode wrappers, 1 for the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot. When threads race, the first result
            // wins and every caller gets that stored entry back.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on each call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls bootstrap with (lookup, name, type). It rejects a result that is not a CallSite,
         * or whose target type differs from arguments[2]. Errors pass through unchanged; any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. It passes the
         * result through an identity handle of the class in arguments[2], so a result of another
         * type fails the cast and becomes a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, with IncompatibleClassChangeError as the default.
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
            // For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError
            // whose cause is that exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like sneakyThrow, so the wrappers can rethrow whatever invokeExact raised.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
