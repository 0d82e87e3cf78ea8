/*
 * A sharable Netty inbound handler that replaces ReferenceCountedByteBuf messages with their inner
 * buffer before forwarding them down the pipeline. Class loading allocates the string tables,
 * fills them through initStrings, and then resolves TAG through a call site. That call site is
 * linked by bootstrap to the static method a, which DES-decrypts a Base64 entry and caches the
 * plaintext. LinkageCache keeps the bootstrap handle and the call site in a two-cell atomic array,
 * so each is resolved once and shared by all callers.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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

/**
 * Marked Sharable because the single INSTANCE can be added to many pipelines. It holds no
 * per-channel state, only static tables filled at class load.
 */
@ChannelHandler.Sharable
public class PacketUnwrapHandler extends ChannelInboundHandlerAdapter {

    /**
     * Obtained through callSite in the static block. Resolving it needs strings and decodedCache
     * to be allocated first.
     */
    public static final String TAG;
    public static final PacketUnwrapHandler INSTANCE;
    /**
     * Base64 ciphertexts stored by initStrings; entry i pairs with decodedCache[i].
     */
    private static String[] strings;
    private static int keyIndex = Integer.reverse(0);
    /**
     * Assigned in initStrings and XORed there with a fixed mask to form that method's DES key
     * bytes.
     */
    private static long keyValue;
    /**
     * Passed with keyIndex to callSite when TAG is resolved. The method a then mixes it with its
     * own masks to derive its DES key.
     */
    private static long cacheKey;
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    private static int stringCount = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Plaintexts filled lazily by a; a null slot means that index has not been decrypted yet.
     */
    private static String[] decodedCache;

    /**
     * Bootstrap method in the standard (Lookup, String, MethodType) shape. It finds the static
     * decrypt method, adapts it to the requested type with asType, and wraps it in a
     * MutableCallSite. Any lookup failure becomes a RuntimeException that carries the requested
     * name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketUnwrapHandler.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CaptchaTexts.decode("", (byte)113, 65), PacketUnwrapHandler.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextsA.decode("", (byte)113, 67) + string + DescriptorTexts.decode("", (byte)113, 67) + methodType.toString(), e);
        }
    }

    // Resolved by its name "a" from the bootstrap method, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from the key argument, not from keyValue. Each index must therefore be
        // called with the key that matches its entry.
        long desKey = key ^ 0x52L ^ 0x50e80e918ca24deeL;
        // Only the first call for an index sets up a cipher and decrypts; later calls return the
        // cached string.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(DescriptorTexts.decodeMessage("", (byte)45, 70));
            }
            // Splits the 64-bit key big-endian into eight bytes. Byte 0 is the top eight bits. For
            // i >= 1, shifting left by 8*i and then unsigned right by 56 isolates byte i; for
            // example, i = 1 yields bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the eight-byte IV matches the DES block size.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object object) {
        // Downstream handlers receive the wrapped buffer itself; any other message passes through
        // unchanged. super.channelRead forwards to the next inbound handler.
        if (object instanceof ReferenceCountedByteBuf) {
            object = ((ReferenceCountedByteBuf)object).buffer;
        }
        super.channelRead(channelHandlerContext, object);
    }

    /**
     * Must run after strings has been allocated in the static block.
     */
    private static void initStrings() {
        try {
            keyValue = -1978700638839752036L;
            long desKey = keyValue ^ 0x50e80e918ca24deeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(desKey << i * 8 >>> 56);
                ++i;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs once and only case 0 stores a value, into strings[0].
            int count = 1;
            int index = 0;
            while (index < count) {
                switch (index) {
                    case 0: {
                        strings[0] = ConfigStringD.decode("", (byte)34, 68);
                        break;
                    }
                    case 4: {
                        strings[0] = EncodedStrings03.decode("", (byte)34, 66);
                        break;
                    }
                    case 2: {
                        strings[0] = ChecksumDecoder.decode("", (byte)34, 65);
                        break;
                    }
                    case 1: {
                        strings[0] = ByteStringReader.decode("", (byte)34, 69);
                    }
                }
                ++index;
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable without wrapping it, so the failure surfaces from
            // the static initializer and class loading fails.
            throw PacketUnwrapHandler.rethrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * On first use, builds the call site by invoking the bootstrap handle with a lookup, an empty
     * name and decryptType, then stores it in cell 0. A LinkageError raised during linking is
     * cached too, so later calls rethrow it instead of retrying.
     */
    private static String callSite(int index, long key) {
        LinkageCache linkageCache = LinkageCache.cells.get(0);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.keep(0, LinkageCache.site(PacketUnwrapHandler.bootstrapHandle(), (Object)MethodHandles.lookup(), (Object)"", (Object)PacketUnwrapHandler.decryptType()), null);
            } catch (LinkageError linkageError) {
                linkageCache = LinkageCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, so the argument types
            // and the String cast must match decryptType.
            return (String)((CallSite)linkageCache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw LinkageCache.pass(throwable);
        }
    }

    /**
     * Looks up the bootstrap method once and keeps it in cell 1. Reflective failures are converted
     * by failure and cached, just as in callSite.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache linkageCache = LinkageCache.cells.get(1);
        if (linkageCache == null) {
            try {
                linkageCache = LinkageCache.keep(1, MethodHandles.lookup().findStatic(PacketUnwrapHandler.class, "", PacketUnwrapHandler.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkageCache = LinkageCache.keep(1, null, LinkageCache.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkageCache = LinkageCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkageCache.get();
    }

    /**
     * Must match bootstrap's parameter list, or findStatic cannot locate it.
     */
    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Target type (int, long) returning String. site checks the returned call site against it, and
     * invokeExact depends on it.
     */
    private static MethodType decryptType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    static {
        // Order matters here. Both arrays must exist before initStrings and callSite run, and TAG
        // is resolved before INSTANCE is created.
        decodedCache = new String[cacheSize];
        cacheKey = Long.reverse(8312651593606254887L);
        strings = new String[stringCount];
        PacketUnwrapHandler.initStrings();
        TAG = PacketUnwrapHandler.callSite(keyIndex, cacheKey);
        INSTANCE = new PacketUnwrapHandler();
    }

    /**
     * Holds either a resolved value or the LinkageError from resolving it, one entry per cell of
     * the shared array.
     */
    private static final class LinkageCache {
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        LinkageCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkageCache keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet keeps whichever entry was stored first. A thread that loses the race
            // returns the winner's entry, so every caller sees the same value or error.
            cells.compareAndSet(n, null, new LinkageCache(object, linkageError));
            return cells.get(n);
        }

        /**
         * A cached Error is rethrown as is; any other throwable would be wrapped in
         * BootstrapMethodError.
         */
        Object get() {
            if (this.error != null) {
                try {
                    throw this.error;
                } catch (Error error) {
                    throw error;
                } catch (Throwable throwable) {
                    throw new BootstrapMethodError(throwable);
                }
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type). It rejects a result that is not
         * a CallSite with ClassCastException, and a target whose type differs from objectArray[2]
         * with WrongMethodTypeException. Other checked throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                Object object2 = object;
                return object2;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Constant-bootstrap variant. It requires a handle with at least two parameters whose
         * first is Lookup, then passes the result through an identity handle for the class in
         * objectArray[2], which converts it to that type.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * An existing LinkageError cause is returned directly. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else maps to IncompatibleClassChangeError. The underlying cause is attached in
         * every case.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
