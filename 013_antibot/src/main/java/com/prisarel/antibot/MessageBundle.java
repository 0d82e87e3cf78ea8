/*
 * Renders a kind, an optional text and a source through toString, between four label strings
 * produced at run time. Each label comes from a callStr helper that links a call site through
 * bootstrapHandle and bootstrap on first use, then invokes it with an int and a long. a() decrypts
 * one entry of encryptedStrings with a key derived from its long argument and keeps the plain text
 * in decryptedCache. The static initializer must allocate both arrays before initStrings fills
 * encryptedStrings. IndyLinkage caches every link result, good or failed.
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

public class MessageBundle {
    final AddressKeys kind;
    /**
     * May be null; toString then prints the word null through string concatenation.
     */
    @Nullable
    final String text;
    final MessageSource source;

    public MessageSource getSource() {
        return this.source;
    }

    public MessageBundle(AddressKeys kind, @Nullable String text, MessageSource source) {
        this.kind = kind;
        this.text = text;
        this.source = source;
    }
    @Nullable
    public String getText() {
        return this.text;
    }

    public AddressKeys getKind() {
        return this.kind;
    }

    public String toString() {
        // Each callStr reads its own IndyLinkage slot, so the first toString links all four call
        // sites and later calls reuse them.
        return callStr0(shiftA, keyB ^ keyD) + getKind() + callStr1(shiftE & mask, keyG) + getText() + callStr2(shiftH, keyI ^ keyJ) + getSource() + callStr3(maskK, keyL ^ keyM);
    }
    // Decrypts the string at the given index once and caches it; resolved by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORs the caller's key with a fixed 64-bit value built from two 32-bit halves, so the key
        // depends on both the call arguments and this constant.
        long derivedKey = key ^ (long)0x2d ^ ((long)0xf52bcb6c << 32 | 0x38597949);
        // Decryption happens only on the first request for an index; later calls return the cached
        // String, so an index keeps whatever result its first caller's key produced.
        if (MessageBundle.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.decode("", (byte)104, 69));
            }
            // Spreads the derived long into 8 key bytes, most significant first: for
            // 0x0102030405060708, byte 0 is 0x01 from >>>56, and byte 3 is 0x04 because <<24 drops
            // the top three bytes before >>>56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec reads the 8 bytes built above.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8. An index
            // outside the arrays throws ArrayIndexOutOfBoundsException at the cache check, before
            // any cipher work.
            MessageBundle.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(MessageBundle.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return MessageBundle.decryptedCache[index];
    }

    /**
     * Fills encryptedStrings, the Base64 inputs that a() reads later; it runs once from the static
     * initializer, after both arrays exist.
     */
    private static void initStrings() {
        try {
            MessageBundle.seed = 4606948045731144531L;
            long derivedKey = MessageBundle.seed ^ 0xf52bcb6c38597949L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // The loop walks steps 0 to count minus 1, and the switch picks the assignments for
            // each step; with count at 1, step 0 writes slots 0 through 3.
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte)19, 66);
                        encryptedStrings[1] = MessageCatalogV.decode("", (byte)19, 69);
                        encryptedStrings[2] = MessageCatalogC.decode("", (byte)19, 70);
                        encryptedStrings[3] = ExceptionMessages.decode("", (byte)19, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderG.decode("", (byte)19, 68);
                        encryptedStrings[1] = StringDecoderTwo.decode("", (byte)19, 65);
                        encryptedStrings[2] = StringDecoder08.decode("", (byte)19, 67);
                        encryptedStrings[3] = StringDecoderA.decodeAlternate("", (byte)19, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageCatalogQ.decode("", (byte)19, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogG.decode("", (byte)19, 66);
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Any Throwable leaves unchanged through rethrow. From the static initializer, an
            // exception that is not an Error becomes ExceptionInInitializerError, and the class
            // fails to initialize.
            throw rethrow(thrown);
        }
    }
    /**
     * The cast to the generic T is erased, so the compiler treats a checked Throwable as unchecked
     * and the original object is thrown as is; the return type only lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    static {
        // Int shift distances use only their low 5 bits, so 78 below acts as 14. Each value is
        // computed once, before any toString can run.
        MessageBundle.shiftA = 0 >>> 19 | 0 << -19;
        MessageBundle.keyB = Long.reverse(-3835872660767311876L);
        MessageBundle.keyD = Long.reverse(-5476377146882523136L);
        MessageBundle.shiftE = 64 >>> 70 | 64 << -70;
        MessageBundle.mask = -1 >>> 159 | -1 << ~159 + 1;
        MessageBundle.keyG = Long.reverse(9134494266059716604L);
        MessageBundle.shiftH = 512 >>> 168 | 512 << ~168 + 1;
        MessageBundle.keyI = Long.reverse(-3835872660767311876L);
        MessageBundle.keyJ = Long.reverse(-5476377146882523136L);
        MessageBundle.maskK = (6291456 >>> 181 | 6291456 << ~181 + 1) & ~0;
        MessageBundle.keyL = Long.reverse(-3835872660767311876L);
        MessageBundle.keyM = Long.reverse(-5476377146882523136L);
        // 65536 >>> 14 is 4 and 65536 << 18 overflows to 0, so the cache holds 4 entries;
        // encryptedSize reverses bit 29 into bit 2, which is also 4.
        MessageBundle.cacheSize = 65536 >>> 78 | 65536 << -78;
        MessageBundle.encryptedSize = Integer.reverse(536870912);
        // Both arrays must exist before initStrings, which writes encryptedStrings, and before any
        // a() call, which reads both.
        MessageBundle.decryptedCache = new String[MessageBundle.cacheSize];
        MessageBundle.encryptedStrings = new String[MessageBundle.encryptedSize];
        MessageBundle.initStrings();
    }
    /**
     * Caches one link result per slot, either a value or the LinkageError raised while producing
     * it. Slot 1 holds the bootstrap handle, and slots 0, 2, 3 and 4 hold the call sites of
     * callStr0 to callStr3.
     */
    private static final class IndyLinkage {
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        /**
         * compareAndSet lets only the first writer fill a slot, so threads that link at the same
         * time all read back the same winning entry.
         */
        static IndyLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new IndyLinkage(value, error));
            return cells.get(index);
        }
        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * A cached failure is thrown again on every use, so a slot that failed once never retries
         * linking.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        /**
         * Maps a reflective exception to the matching LinkageError subclass. A LinkageError
         * already held as the cause is returned directly, other cases default to
         * IncompatibleClassChangeError, and the original cause is attached.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * has exactly the MethodType in arguments[2]. Errors pass through, and any other Throwable
         * becomes BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
    }
    /**
     * The (int, long) to String shape of every callStr site; invokeExact in those helpers needs
     * exactly this type.
     */
    private static MethodType stringCallType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    /**
     * Resolves the bootstrap handle once and caches it in slot 1; a lookup failure is cached too
     * and thrown again on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linkage = IndyLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(MessageBundle.class, "", bootstrapType());
                linkage = IndyLinkage.keep(1, handle, null);
            }
            catch (ReflectiveOperationException e) {
                linkage = IndyLinkage.keep(1, null, IndyLinkage.failure(e));
            }
            catch (LinkageError e) {
                linkage = IndyLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }
    /**
     * Links on first use through bootstrapHandle and slot 0, then invokes the target with the
     * shift and key. Two concurrent first calls may both link, but keep stores only one site.
     */
    private static String callStr0(int shift, long key) {
        IndyLinkage linkage = IndyLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object site = IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType());
                linkage = IndyLinkage.keep(0, site, null);
            }
            catch (LinkageError e) {
                linkage = IndyLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types int, long and the String cast to match
            // stringCallType exactly, or it throws WrongMethodTypeException.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(shift, key);
        }
        catch (Throwable throwable) {
            // pass rethrows any failure from the target, checked or not, without wrapping it.
            throw IndyLinkage.pass(throwable);
        }
    }
    /**
     * Same pattern as callStr0 but on slot 2; each helper owns a separate slot, so its call site
     * is linked independently.
     */
    private static String callStr1(int shift, long key) {
        IndyLinkage linkage = IndyLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object site = IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType());
                linkage = IndyLinkage.keep(2, site, null);
            }
            catch (LinkageError e) {
                linkage = IndyLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(shift, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }
    /**
     * Same pattern on slot 3.
     */
    private static String callStr2(int shift, long key) {
        IndyLinkage linkage = IndyLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object site = IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType());
                linkage = IndyLinkage.keep(3, site, null);
            }
            catch (LinkageError e) {
                linkage = IndyLinkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(shift, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }
    /**
     * Same pattern on slot 4, used for the closing label of toString.
     */
    private static String callStr3(int shift, long key) {
        IndyLinkage linkage = IndyLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Object site = IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType());
                linkage = IndyLinkage.keep(4, site, null);
            }
            catch (LinkageError e) {
                linkage = IndyLinkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(shift, key);
        }
        catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }
    // Links a call site to the string decryptor a(int, long), looked up by its name.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The target's type comes from a descriptor string resolved with this class's loader,
            // and asType then adapts the found handle to the type the call site requests.
            MethodType targetType = MethodType.fromMethodDescriptorString(StringDecoderTwo.decode("", (byte)126, 65), MessageBundle.class.getClassLoader());
            MethodHandle handle = caller.findStatic(MessageBundle.class, new String(new byte[]{97}, StandardCharsets.UTF_8), targetType);
            // A MutableCallSite allows its target to be replaced; here one is created per slot and
            // cached by IndyLinkage.
            return new MutableCallSite(handle.asType(type));
        }
        catch (Exception e) {
            // Failures become a RuntimeException naming the requested name and type, which
            // IndyLinkage.site then wraps in BootstrapMethodError.
            throw new RuntimeException(BootstrapErrorStrings.decode("", (byte)126, 66) + name + CallSiteTypeStrings.decode("", (byte)126, 69) + type.toString(), e);
        }
    }
    /**
     * Arguments for the four callStr calls in toString; they are set only in the static
     * initializer and combined there with ^ and &.
     */
    private static int shiftA;
    private static long keyB;
    private static long keyD;
    private static int shiftE;
    private static long keyG;
    private static int shiftH;
    private static long keyI;
    private static long keyJ;
    private static int maskK;
    private static long keyL;
    private static long keyM;
    private static int mask;
    private static long seed;
    private static String[] decryptedCache;
    private static int encryptedSize;
    private static String[] encryptedStrings;
    private static int cacheSize;
}
