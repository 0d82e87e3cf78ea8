/*
 * Writes a configuration-phase string followed by raw payload bytes. On NAME_REPLACEMENT and
 * later, the string is swapped for a second stored text when it equals a first one. Stored texts
 * sit Base64-encoded in encodedStrings, are decrypted on first use by a() and are cached in
 * decryptedStrings. write reaches a() through call sites built by a bootstrap method. Those call
 * sites are kept, together with any linkage error, in the three CallSiteCache slots.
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

public class EncryptedStringPacket implements SessionHandler {

    private static String[] encodedStrings;
    private static int mask = Integer.reverse(-1);

    private static long keyMask = Long.reverse(6995409149283319496L);

    private static int siteOffset = Integer.reverse(Integer.MIN_VALUE);

    private static long keyLowBits = Long.reverse(366110497793949384L);

    private static long keyHighBits = Long.reverse(7205759403792793600L);

    private final String plainText;
    private static int siteIndex = 0 >>> 23 | 0 << -23;

    /**
     * A null slot means that site id has not been decrypted yet.
     */
    private static String[] decryptedStrings;

    private static int decryptedCapacity = Integer.reverse(1073741824);

    private static long cipherKey;

    private static int encodedCapacity = Integer.reverse(1073741824);

    private final byte[] payload;

    public EncryptedStringPacket(String plainText, byte[] payload) {
        this.plainText = plainText;
        this.payload = payload;
    }

    @Override
    public PacketType2 openSession() {
        return PacketType2.CONFIGURATION;
    }

    // Links a dynamic call site to the string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String dynamicName, MethodType dynamicType) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedStringPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderI.decrypt("", (byte)59, 70), EncryptedStringPacket.class.getClassLoader())).asType(dynamicType));
        } catch(Exception exception) {
            throw new RuntimeException(StringDecoderA3.decipher("", (byte)59, 67) + dynamicName + StringDecoderD2.decrypt("", (byte)59, 70) + dynamicType.toString(), exception);
        }
    }
    /**
     * The unchecked cast to a generic exception type lets a checked Throwable propagate
     * undeclared. The RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }
    static {
        // Both arrays must exist before initTables fills them. Their capacity fields are declared
        // above, so they are already set, because static initialization runs in textual order.
        decryptedStrings = new String[decryptedCapacity];
        encodedStrings = new String[encodedCapacity];
        initTables();
    }

    /**
     * Fills encodedStrings during class initialization. Any failure is thrown unchanged, so
     * loading the class fails.
     */
    private static void initTables() {
        try {
            cipherKey = 1404333202511046816L;
            long key = cipherKey ^ 0x2630d158ed295a1aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int i = 1;
            while(i < 8) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int index = 0;
            int limit = 1;
            // Stores the Base64 texts that a() later decrypts for site ids 0 and 1.
            while(index < limit) {
                switch(index) {
                    case 0:
                    EncryptedStringPacket.encodedStrings[0] = MessageKeys.decode("", (byte)29, 69);
                    EncryptedStringPacket.encodedStrings[1] = DebugMessages.decrypt("", (byte)29, 70);
                    break;
                    case 1:
                    EncryptedStringPacket.encodedStrings[0] = StringDecoderD.unmask("", (byte)29, 65);
                    EncryptedStringPacket.encodedStrings[1] = StringDecoderD.decipher("", (byte)29, 67);
                    break;
                    case 2:
                    EncryptedStringPacket.encodedStrings[0] = StringDecoderE2.unscramble("", (byte)29, 66);
                    break;
                    case 4:
                    EncryptedStringPacket.encodedStrings[0] = StringDecoderD2.unscramble("", (byte)29, 66);
                    break;
                }
                ++index;
            }
        } catch(Throwable throwable) {
            throw EncryptedStringPacket.rethrow(throwable);
        }
    }
    @Override
    public void write(ByteBuf buf, ProtocolVersion context) {
        // The && short-circuits, so older protocols send plainText without any decryption. On
        // newer ones, only an exact match with the first decrypted text is replaced by the text
        // from site siteOffset.
        PacketWriter.writeString(buf, context.isAtLeast(ProtocolVersion.NAME_REPLACEMENT) && EncryptedStringPacket.callDecrypt(siteIndex & mask, keyMask).equals(plainText) ? EncryptedStringPacket.callDecryptOffset(siteOffset, keyLowBits ^ keyHighBits) : plainText);
        // No length prefix is written, so the reader must already know the payload size.
        buf.writeBytes(payload);
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap.
    private static String a(int siteId, long keyId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key only matters on the first call for a siteId. Later calls return the cached text
        // whatever keyId is passed.
        long key = keyId ^ 0x26L ^ 0x2630d158ed295a1aL;
        if(decryptedStrings[siteId] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch(Exception ignored) {
                throw new RuntimeException(StringDecoderD.decipher("", (byte)118, 67));
            }
            // Splits the 64-bit key into eight bytes, most significant first. For example,
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int i = 1;
            while(i < 8) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A wrong key or corrupt text surfaces as BadPaddingException or
            // IllegalBlockSizeException. In that case nothing is cached, and the next call tries
            // again.
            EncryptedStringPacket.decryptedStrings[siteId] = new String(cipher.doFinal(Base64.getDecoder().decode(EncryptedStringPacket.encodedStrings[siteId])), StandardCharsets.UTF_8);
        }
        return EncryptedStringPacket.decryptedStrings[siteId];
    }
    /**
     * Invokes a() through the call site in slot 0, linking it on first use. A LinkageError is
     * cached, so later calls rethrow it instead of relinking.
     */
    private static String callDecrypt(int siteIndex, long keyId) {
        CallSiteCache cache = (EncryptedStringPacket.CallSiteCache)EncryptedStringPacket.CallSiteCache.cells.get(0);
        if(cache == null) {
            try {
                cache = EncryptedStringPacket.CallSiteCache.store(0, EncryptedStringPacket.CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch(LinkageError error) {
                cache = EncryptedStringPacket.CallSiteCache.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to be exactly (int, long)String. That type
            // comes from the String cast and the int and long arguments, matching decryptType.
            return (String)((CallSite)cache.resolve()).getTarget().invokeExact(siteIndex, keyId);
        } catch(Throwable throwable) {
            throw EncryptedStringPacket.CallSiteCache.rethrowUnchecked(throwable);
        }
    }
    /**
     * Same as callDecrypt but uses slot 2, so the two sites link and fail independently.
     */
    private static String callDecryptOffset(int o, long l) {
        CallSiteCache cache = (EncryptedStringPacket.CallSiteCache)EncryptedStringPacket.CallSiteCache.cells.get(2);
        if(cache == null) {
            try {
                cache = EncryptedStringPacket.CallSiteCache.store(2, EncryptedStringPacket.CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch(LinkageError error) {
                cache = EncryptedStringPacket.CallSiteCache.store(2, null, error);
            }
        }
        try {
            return (String)((CallSite)cache.resolve()).getTarget().invokeExact(o, l);
        } catch(Throwable throwable) {
            throw EncryptedStringPacket.CallSiteCache.rethrowUnchecked(throwable);
        }
    }
    // Holds lazily linked call sites, or the linkage error that occurred while linking them.
    private static final class CallSiteCache {

        /**
         * Slot 0 holds the callDecrypt site, slot 1 the bootstrap handle, and slot 2 the
         * callDecryptOffset site. Null means not yet linked.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(3);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet keeps only the first entry stored in a slot. The slot is read back, so
         * racing threads all use that winner even if this call's entry was dropped.
         */
        static CallSiteCache store(int index, Object value, LinkageError error) {
            EncryptedStringPacket.CallSiteCache.cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return EncryptedStringPacket.CallSiteCache.cells.get(index);
        }
        /**
         * Rethrows a cached linkage error on every call, so a failed link is never retried.
         */
        Object resolve() {
            if(this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        /**
         * Accepts only a CallSite whose target type equals the requested type args[2]. Errors pass
         * through, and anything else is wrapped in BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if(!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch(Error error) {
                throw error;
            } catch(Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. Its result then
         * passes through an identity handle of class args[2], which converts it to that class. Any
         * non-Error failure is wrapped as BootstrapMethodError.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch(Error error) {
                throw error;
            } catch(Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * An existing LinkageError cause is returned as is. The three listed reflective exceptions
         * map to their Error counterparts, and any other becomes IncompatibleClassChangeError. The
         * cause is set to the original cause, or to the exception itself when it has none.
         */
        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            if(exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if(exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if(exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if(exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return error;
        }
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

    /**
     * Resolves the bootstrap handle once into slot 1. Reflective failures are turned into a
     * LinkageError so they can be cached and rethrown like linking errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = (EncryptedStringPacket.CallSiteCache)EncryptedStringPacket.CallSiteCache.cells.get(1);
        if(cache == null) {
            try {
                cache = EncryptedStringPacket.CallSiteCache.store(1, MethodHandles.lookup().findStatic(EncryptedStringPacket.class, "", bootstrapType()), null);
            } catch(ReflectiveOperationException error) {
                cache = EncryptedStringPacket.CallSiteCache.store(1, null, EncryptedStringPacket.CallSiteCache.toLinkageError(error));
            } catch(LinkageError error) {
                cache = EncryptedStringPacket.CallSiteCache.store(1, null, error);
            }
        }
        return (MethodHandle)cache.resolve();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must equal a(int, long)'s type, because createSite rejects any other target type.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
}
