/*
 * Holds an IpAddress, an optional text and a Metadata, and renders them in toString between four
 * labels that are decrypted at runtime. The static initializer derives slot indices and key seeds
 * with bit operations, sizes two four-slot string arrays, then fills the encoded array through
 * initStrings. Each decryptSite method lazily links a MutableCallSite through bootstrap, and that
 * call site's target, the method a, decrypts one slot and caches the result. CallLinkage keeps
 * each linking outcome, either a value or a LinkageError, in a shared atomic array, so the first
 * outcome stored is the one every later call reuses.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConfigSnapshot {

    /**
     * Set once by the constructor and returned unchanged by getHeader.
     */
    final IpAddress header;

    /**
     * May be null; string concatenation in toString then inserts the text "null".
     */
    @Nullable
    final String text;

    final Metadata metadata;
    /**
     * Shifting zero either way stays zero, so maskA is 0 and the first label index in toString is
     * 0.
     */
    private static int maskA = 0 >>> 201 | 0 << -201;
    private static int indexE;
    private static long keyF;
    private static int keyK;
    private static long keyD;
    private static long keyG;

    private static int maskH;
    private static int maskB;
    private static long keyC;

    private static int maskI;
    private static int encodedSize;

    private static long keyJ;
    private static int cacheSize;
    private static String[] decodedCache;
    private static String[] encodedStrings;
    private static long keyL;

    static {
        // Reversing the bits of -1 (all ones) leaves -1, so maskB keeps every bit of what it is
        // ANDed with.
        maskB = Integer.reverse(-1);
        // Shift distances use only their low five bits: 43 gives 11, so 2048>>>11 is 1, while
        // ~43+1 is -43, which gives 21, and 2048<<21 overflows to 0, so indexE is 1.
        indexE = (2048 >>> 43 | 2048 << ~43 + 1) & ~0;
        keyF = Long.reverse(8518182633853896302L);
        keyG = Long.reverse(6629298651489370112L);
        // 25 and -25 give shifts of 25 and 7: 2^26>>>25 is 2 and 2^26<<7 overflows to 0, so maskH
        // is 2.
        maskH = (67108864 >>> 25 | 67108864 << ~25 + 1) & ~0;
        maskI = Integer.reverse(-1);
        keyJ = Long.reverse(3041805486971373166L);
        // -1073741824 has only its top two bits set; reversed, they become the bottom two, so keyK
        // is 3.
        keyK = Integer.reverse(-1073741824);
        keyL = Long.reverse(3041805486971373166L);
        // 536870912 is 2^29; bit reversal moves that bit to position 2, so the decoded cache holds
        // 4 slots.
        cacheSize = Integer.reverse(536870912);
        // 145 gives a shift of 17 and -145 a shift of 15: 2^19>>>17 is 4 and 2^19<<15 overflows to
        // 0, so the encoded array also has 4 slots.
        encodedSize = (524288 >>> 145 | 524288 << -145) & ~0;
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        keyD = Long.reverse(3041805486971373166L);
        // Must run after both arrays are allocated, because it writes into encodedStrings, and
        // before any call to a, which reads from it.
        ConfigSnapshot.initStrings();
    }

    /**
     * Stores the three references as given, with no null or validity checks.
     */
    public ConfigSnapshot(IpAddress header, @Nullable String text, Metadata metadata) {
        this.header = header;
        this.text = text;
        this.metadata = metadata;
    }

    private static void initStrings() {
        try {
            keyC = 8530595489724591214L;
            // The same constant is XORed into the seed in a, so both methods derive keys the same
            // way.
            long key = keyC ^ 0xe8a03e055566500bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first: byte i is taken by
            // shifting left 8*i bits and then right 56.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1, the loop runs once, and step 0 fills all four encoded slots.
            int count = 1;
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0 -> {
                        encodedStrings[0] = StringDecoderB2.reveal("",
                                (byte) 77,
                                70);
                        encodedStrings[1] = Cipher13.reveal("", (byte) 77, 70);
                        encodedStrings[2] = Cipher24.decrypt("",
                                (byte) 77,
                                67);
                        encodedStrings[3] = Cipher16.decrypt("",
                                (byte) 77,
                                67);
                        continue;
                    }
                    case 1 -> {
                        encodedStrings[0] = ProtocolStrings.decrypt("",
                                (byte) 77,
                                67);
                        encodedStrings[1] = Cipher24.unmask("",
                                (byte) 77,
                                65);
                        encodedStrings[2] = Cipher11.decode("",
                                (byte) 77,
                                68);
                        encodedStrings[3] = Cipher3.reveal("", (byte) 77, 70);
                        continue;
                    }
                    case 2 -> {
                        encodedStrings[0] = ChannelTextDecoder.reveal("",
                                (byte) 77,
                                70);
                        continue;
                    }
                    case 4 -> {
                        encodedStrings[0] = StringDecoderB2.decode("",
                                (byte) 77,
                                68);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure, checked or not, out of the static initializer unwrapped.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Seeds passed by toString are combined with 0x3a and the same constant used in
        // initStrings to give the DES key.
        long key = seed ^ 0x3aL ^ 0xe8a03e055566500bL;
        // Once a slot is decoded, later calls for that index return the cached string and ignore
        // the seed.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ChannelTextDecoder.decrypt("", (byte) 106, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and reads the plaintext as UTF-8; a
            // bad key or padding surfaces as the declared checked exceptions.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Override
    public String toString() {
        // The label indices trace to 0&-1 = 0, indexE = 1, 2&-1 = 2 and keyK = 3, so the four
        // decrypted labels come from slots 0 to 3 in order.
        return ConfigSnapshot.decryptSite0(maskA & maskB, keyD) + this.getHeader() + ConfigSnapshot.decryptSite1(indexE, keyF ^ keyG) + this.getS() + ConfigSnapshot.decryptSite2(maskH & maskI, keyJ) + this.getMetadata() + ConfigSnapshot.decryptSite3(keyK, keyL);
    }

    public Metadata getMetadata() {
        return this.metadata;
    }

    @Nullable
    public String getS() {
        return this.text;
    }

    public IpAddress getHeader() {
        return this.header;
    }

    /**
     * Looks up a static method of this class by a name built from a byte array, with a type parsed
     * from a descriptor string, adapts it to the requested type with asType, and wraps it in a
     * MutableCallSite; any lookup failure becomes a RuntimeException that quotes the name and
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConfigSnapshot.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher20.unscramble("", (byte) 87, 69), ConfigSnapshot.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(Cipher12.decode("", (byte) 87, 68) + name + StringDecoderB2.decode("", (byte) 87, 68) + type.toString(), exception);
        }
    }

    /**
     * The unchecked cast lets T be inferred as RuntimeException at the call site, so checked
     * exceptions escape without wrapping; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    private static String decryptSite0(int index, long seed) {
        // Cell 0 caches this site; the first thread to store an outcome wins, and a stored
        // LinkageError is rethrown on every later call.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(ConfigSnapshot.bootstrapHandle(), MethodHandles.lookup(), "", ConfigSnapshot.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) to String, which site has already
            // checked against decryptType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that all four decryptSite methods share.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ConfigSnapshot.class, "", ConfigSnapshot.bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // Converts the reflective failure into the matching LinkageError so it can be
                // stored and replayed.
                linked = CallLinkage.keep(1, null, CallLinkage.failure(exception));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long seed) {
        // Same linking pattern as decryptSite0, using cell 2.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(ConfigSnapshot.bootstrapHandle(), MethodHandles.lookup(), "", ConfigSnapshot.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite2(int index, long seed) {
        // Same linking pattern as decryptSite0, using cell 3.
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(ConfigSnapshot.bootstrapHandle(), MethodHandles.lookup(), "", ConfigSnapshot.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String decryptSite3(int index, long seed) {
        // Same linking pattern as decryptSite0, using cell 4.
        CallLinkage linked = CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(4, CallLinkage.site(ConfigSnapshot.bootstrapHandle(), MethodHandles.lookup(), "", ConfigSnapshot.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static final class CallLinkage {
        /**
         * Five slots: 0, 2, 3 and 4 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only replaces null, so when threads race, the first result stored is
            // the one every caller gets back.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each access instead of a retry.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by the caller, so a site whose target has
                // another type is rejected here and never reaches invokeExact.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Accepts only a bootstrap taking at least two parameters with a Lookup first; its
                // result is passed through an identity handle of the class in arguments[2], which
                // converts or casts it to that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // A LinkageError cause is returned directly; otherwise the default
            // IncompatibleClassChangeError is replaced by the error matching an access, method or
            // field failure.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original cause if present, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the call-site methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

}
