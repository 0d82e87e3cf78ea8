/*
 * Sends a plugin message whose leading string may be swapped on newer protocols; the string it
 * compares against and the one it substitutes are kept as Base64 DES ciphertext and decrypted
 * lazily. The static initializer fills the ciphertext table. write then reaches the decrypting
 * method a through two call sites that are built on first use from a bootstrap handle. The call
 * sites sit in CallSiteCache slots 0 and 2, and the handle in slot 1. Each plaintext is cached by
 * index in decryptedStrings, so later writes reuse it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class EncryptedStringPacket implements Packet {

    /**
     * XORed into every key before its bytes are taken, both in initStrings and in a.
     */
    private static final long STREAM_OFFSET = 0x57ed83817ff66af9L;

    /**
     * Set from the same expression as keyMaskHigh; write XORs it with keyHigh to form the key
     * variant passed to a for index siteIndex.
     */
    private static long keySeedMask = Long.reverse(-1551942484254370034L);
    private static long keyHigh;
    private static int keyLow;
    private static long keyMaskHigh;
    private static long keyMaskLow;
    private static int siteIndex = 0;
    private static long desKeySeed;

    /**
     * encryptedStrings and decryptedStrings are parallel tables indexed by the same int; a null
     * entry in decryptedStrings means that slot has not been decrypted yet.
     */
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    private static final int encryptedCount;
    private static final int decryptedCount;

    static {
        keyHigh = Long.reverse(4035225266123964416L);
        // Integer.MIN_VALUE has only bit 31 set, so reversing it gives 1, the table index write
        // uses for the replacement string.
        keyLow = Integer.reverse(Integer.MIN_VALUE);
        keyMaskHigh = Long.reverse(-1551942484254370034L);
        keyMaskLow = Long.reverse(4035225266123964416L);
        // Both tables get two slots, matching the two entries that case 0 of initStrings writes.
        decryptedCount = 2;
        encryptedCount = 2;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    // Prepares the DES key and fills the table of encrypted strings.
    private static void initStrings() {
        try {
            desKeySeed = 8136443624161701463L;
            long masked = desKeySeed ^ STREAM_OFFSET;
            Cipher des = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] raw = new byte[8];
            // Splits masked into eight bytes, most significant first; for j = 1, shifting left 8
            // and then unsigned right 56 leaves the original second-highest byte.
            raw[0] = (byte) (masked >>> 56);
            for (int j = 1; j < 8; ++j) {
                raw[j] = (byte) (masked << (j * 8) >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(raw);
            SecretKey key = factory.generateSecret(spec);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            des.init(2, key, new IvParameterSpec(new byte[8]));
            int index = 0;
            // With count at 1 the loop runs only for index 0, so case 0 alone fills both table
            // slots.
            int count = 1;
            while (index < count) {
                switch (index) {
                    case 0: {
                        encryptedStrings[0] = CipherTextStore.decode("", (byte) 42, 66);
                        encryptedStrings[1] = CipherTextTable.decode("", (byte) 42, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = CipherTextPool.decode("", (byte) 42, 68);
                        encryptedStrings[1] = CipherTextBank.decode("", (byte) 42, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = CipherTextVault.decode("", (byte) 42, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = CipherTextStore.decode("", (byte) 42, 66);
                        break;
                    }
                    default:
                        break;
                }
                ++index;
            }
        } catch (Throwable error) {
            // Rethrows the original throwable unchanged; thrown from the static initializer, it
            // reaches callers as ExceptionInInitializerError.
            throw rethrow(error);
        }
    }

    // Found by name through the bootstrap lookup, so it keeps the name "a".
    private static String a(int index, long variant) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from variant, so only the variant that write pairs with an index
        // decrypts that slot correctly; the plaintext is cached, so the cipher runs at most once
        // per slot.
        long key = variant ^ 0x1cL ^ STREAM_OFFSET;
        if (decryptedStrings[index] == null) {
            Cipher des = null;
            SecretKeyFactory factory = null;
            try {
                des = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("", (byte) 104, 69));
            }
            // Uses the same big-endian byte split as initStrings: each left shift moves the next
            // byte into the top eight bits before it is taken.
            byte[] raw = new byte[8];
            long tmp = key;
            raw[0] = (byte) (tmp >>> 56);
            for (int i = 1; i < 8; ++i) {
                tmp <<= 8;
                raw[i] = (byte) (tmp >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(raw);
            SecretKey desKey = factory.generateSecret(spec);
            des.init(2, desKey, new IvParameterSpec(new byte[8]));
            String encodedValue = encryptedStrings[index];
            // The stored ciphertext is Base64 text; the decoded bytes are decrypted, and the
            // result is read as UTF-8.
            byte[] bytes = Base64.getDecoder().decode(encodedValue);
            byte[] result = des.doFinal(bytes);
            decryptedStrings[index] = new String(result, StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private final byte[] payload;
    private final String text;

    public EncryptedStringPacket(String text, byte[] payload) {
        this.text = text;
        this.payload = payload;
    }

    @Override
    public void write(ByteBuf buffer, ProtocolVersion version) {
        // Swapping needs both a modern protocol and text equal to decrypted string 0; on older
        // versions the && short-circuits and a is never called.
        boolean swap = version.isAtLeast(ProtocolVersion.MODERN)
                && decryptCallA(siteIndex, keySeedMask ^ keyHigh).equals(text);
        // When swapping, decrypted string 1 is written in place of text; the payload bytes then
        // follow as-is, with no length prefix.
        PacketCodec.writeString(buffer, swap ? decryptCallB(keyLow, keyMaskHigh ^ keyMaskLow) : text);
        buffer.writeBytes(payload);
    }

    @Override
    public PacketType getType() {
        return PacketType.PLUGIN_MESSAGE;
    }
    /**
     * Throws any Throwable, checked or not, without declaring it; the RuntimeException return type
     * only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }
    private static String decryptCallA(int index, long variant) {
        // Slot 0 caches this call site; a link failure is cached as well, so every later call
        // rethrows the same LinkageError.
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        decryptType()
                ), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact types (int, long) returning String, which is why the
            // result is cast directly to String.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, variant);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }
    private static String decryptCallB(int index, long variant) {
        // Works like decryptCallA but uses slot 2, so the two calls link separate call sites.
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        decryptType()
                ), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, variant);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] {int.class, long.class});
    }
    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by both call sites; reflective lookup failures
        // are turned into LinkageError so they can be cached and rethrown like link errors.
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(
                        EncryptedStringPacket.class,
                        "",
                        bootstrapType()
                ), null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    /**
     * Builds a MutableCallSite whose target is method a, adapted with asType to the requested
     * type; site then checks that type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    EncryptedStringPacket.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 24, 69), EncryptedStringPacket.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message includes the requested
            // name and type.
            throw new RuntimeException(BootstrapTextsF.decode("", (byte) 24, 67) + name + BootstrapDetailText.decode("", (byte) 24, 69) + type.toString(), e);
        }
    }
    private static final class CallSiteCache {
        /**
         * There are three slots: 0 and 2 for the two decrypt call sites, and 1 for the bootstrap
         * handle.
         */
        private static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        private final Object value;
        private final LinkageError error;
        private CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        private static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first value stored in a slot; racing callers all get
            // back whatever was stored, so they share one call site.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }
        private Object get() {
            // A stored error is thrown on every access instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }
        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, name and type. The result must be a CallSite whose target
                // type equals args[2]; otherwise ClassCastException or WrongMethodTypeException is
                // raised and wrapped into BootstrapMethodError.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first; the
                // bootstrap result is passed through an identity handle of the type in args[2],
                // which casts it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }
        private static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as-is. Otherwise the exception kind picks the
            // matching error, defaulting to IncompatibleClassChangeError; for example,
            // NoSuchMethodException becomes NoSuchMethodError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                converted = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(error.getMessage());
            }
            // Keeps the cause so the reflective failure stays in the stack trace.
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }
        private static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
