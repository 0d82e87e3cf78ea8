/*
 * Writes a string followed by fixed trailer bytes into a Netty buffer for the MESSAGE connection
 * state, swapping the text for a replacement string when the buffer type is at or past
 * ALT_TEXT_THRESHOLD and the text matches a stored string. Both stored strings come from a small
 * table of Base64 ciphertexts, decrypted on first use with a key derived from a long constant and
 * cached in decryptedStrings. They are reached through MutableCallSites that a bootstrap method
 * builds, linked lazily and kept in CallSiteCache slots. The static initializer must size both
 * string arrays before initStrings fills the encrypted table.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedMessageEncoder implements NetworkField {
    private static int decryptedCapacity;
    private static int encryptedCapacity;
    private static String[] encryptedStrings;
    private static long keyMaterial;
    private static String[] decryptedStrings;
    private final String plainText;
    private final byte[] trailer;
    private static long hashSeed;
    private static long encodeSeed;
    private static int mask;
    private static int encodeIndex;
    private static int offset;

    @Override
    public void write(ByteBuf byteBuf, PacketBufferType packetBufferType) {
        // The replacement happens only when the buffer type passes the threshold and the plain
        // text equals the string resolved through the first call site; in every other case the
        // plain text is written as given.
        ByteBufWriter.writeString(byteBuf, packetBufferType.isAtLeast(PacketBufferType.ALT_TEXT_THRESHOLD) ? (callSiteString(offset & mask, hashSeed).equals(this.plainText) ? callSiteStringAlt(encodeIndex, encodeSeed) : this.plainText) : this.plainText);
        // The trailer goes out raw after the string, with no length prefix, so the reader must
        // know its size.
        byteBuf.writeBytes(this.trailer);
    }

    @Override
    public ConnectionState getState() {
        return ConnectionState.MESSAGE;
    }

    /**
     * Looks up a static method of this class by a name and descriptor built at run time and wraps
     * it in a MutableCallSite adapted to the requested type; any failure is wrapped with that name
     * and type in the message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedMessageEncoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.decode("", (byte) 99, 67), EncryptedMessageEncoder.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringDecoder.decode("", (byte) 99, 67) + string + StringDecoderH.decrypt("", (byte) 99, 68) + methodType.toString(), e);
        }
    }

    public EncryptedMessageEncoder(String string, byte[] byArray) {
        this.plainText = string;
        this.trailer = byArray;
    }

    private static void initStrings() {
        try {
            keyMaterial = -5152044720581952202L;
            long l = keyMaterial ^ 0xeb1590a2201e5a76L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            // The eight key bytes are the long split big-endian: byte i holds bits 63-8i down to
            // 56-8i.
            byArray[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderB2.decrypt("", (byte) 69, 68);
                        encryptedStrings[1] = CipherStringDecoder.unmask("", (byte) 69, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = CommandTextDecoder.unshift("", (byte) 69, 70);
                        encryptedStrings[1] = TextDecoder.unscramble("", (byte) 69, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderG.unscramble("", (byte) 69, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderE.unshift("", (byte) 69, 70);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow propagates the original throwable unchanged, checked or not, instead of
            // wrapping it.
            throw EncryptedMessageEncoder.rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; found by name from bootstrap
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller's long argument, so a wrong seed gives a wrong key and the
        // decryption fails.
        long l2 = l ^ 0x14L ^ 0xeb1590a2201e5a76L;
        // Each index is decrypted at most once per slot fill; later calls return the cached
        // plaintext.
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderF.decrypt("", (byte) 50, 68));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (l2 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, then read as UTF-8; an index past the
            // array length throws ArrayIndexOutOfBoundsException.
            EncryptedMessageEncoder.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    /**
     * The cast to T is erased at run time, so any throwable escapes without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String callSiteString(int n, long l) {
        // Slot 0 holds the call site for this method; slot 1 holds the bootstrap handle and slot 2
        // the call site used by callSiteStringAlt.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                // A linkage failure is cached just like a success, so every later call rethrows
                // the same error instead of retrying.
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(EncryptedMessageEncoder.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedMessageEncoder.decryptType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which site has
            // already checked against decryptType.
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, without wrapping it.
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                // A reflective failure is turned into the matching LinkageError by failure before
                // caching, so callers only ever see errors from get.
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EncryptedMessageEncoder.class, "", EncryptedMessageEncoder.bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        // Matches the standard bootstrap shape: lookup, name and MethodType, returning Object.
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Does the same as callSiteString but keeps its own call site in slot 2, so the two call paths
     * link separately.
     */
    private static String callSiteStringAlt(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(EncryptedMessageEncoder.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedMessageEncoder.decryptType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    static {
        // Integer.reverse(-1) is -1, so mask keeps every bit; offset works out to 0, making offset
        // & mask select index 0.
        mask = Integer.reverse(-1);
        offset = (0 >>> 126 | 0 << -126) ^ 0;
        // Shift distances count mod 32: 512 >>> 9 is 1 and 512 << 23 overflows to 0, so
        // encodeIndex is 1.
        encodeIndex = (512 >>> 137 | 512 << -137) & -1;
        // Integer.reverse(1 << 30) is 2, so both string arrays hold two entries.
        decryptedCapacity = Integer.reverse(1073741824);
        encryptedCapacity = Integer.reverse(1073741824);
        // Both seeds get the same reversed value, which reaches the decrypting method as its long
        // argument.
        hashSeed = Long.reverse(4952995636124451101L);
        encodeSeed = Long.reverse(4952995636124451101L);
        // The arrays must exist before initStrings writes into encryptedStrings and before any
        // call site caches into decryptedStrings.
        decryptedStrings = new String[decryptedCapacity];
        encryptedStrings = new String[encryptedCapacity];
        EncryptedMessageEncoder.initStrings();
    }

    /**
     * A write-once holder for a linked value or the LinkageError raised while linking it, shared
     * through a fixed array of slots.
     */
    private static final class CallSiteCache {
        /**
         * Three slots, indexed 0 to 2 by the methods that link them.
         */
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet lets only the first thread fill a slot; a racing thread drops its own
            // result and gets back the stored one.
            cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return (CallSiteCache)cells.get(n);
        }

        Object get() {
            // A stored error is rethrown on every access, so a failed link never turns into a null
            // value.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object result = methodHandle.invokeWithArguments(objectArray);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // MethodType, the third argument; anything else becomes a BootstrapMethodError.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            // A LinkageError cause is returned as is; otherwise the exception type picks the error
            // class, and later checks override the IncompatibleClassChangeError default.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original cause when present, otherwise the reflective exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            cells = new AtomicReferenceArray<>(3);
        }
    }
}
