/*
 * Counts the bytes and messages arriving on a Netty channel into the shared stats object, then
 * forwards each message unchanged to the next inbound handler. Byte size comes from a ByteBuf's
 * readable bytes, a holder's content, or a FileRegion's count. Loading the class also fills the
 * static tag. The static block allocates the string tables and initStrings loads the encrypted
 * entry. smile then calls a cached call site built by bootstrap, whose target DES-decrypts that
 * entry once and caches it. CallSiteCache keeps each built handle, or the linkage failure met
 * while building it, so later calls reuse it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.FileRegion;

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
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ByteCountingHandler extends ChannelInboundHandlerAdapter {

    /**
     * Java masks shift distances to their low five bits, so these expressions are fixed constants.
     * cacheCapacity sizes decodedStrings and stringCount sizes encryptedStrings. keyOffset is 0
     * because reversing zero bits leaves zero.
     */
    private static int cacheCapacity = 524288 >>> 211 | 524288 << -211, stringCount = 8388608 >>> 215 | 8388608 << ~215 + 1, keyOffset = Integer.reverse(0), keyMask;
    private static String[] decodedStrings, encryptedStrings;
    /**
     * cipherKey is set in initStrings. seed is set in the static block and passed as the key input
     * l through smile to a.
     */
    private static long cipherKey, seed;

    /**
     * Assigned exactly once, as the last step of the static block, from the string that smile
     * returns.
     */
    public static final String tag;

    /**
     * The only final instance field, so it is the single argument of the Lombok-generated
     * constructor.
     */
    private final ChangeListener stats;

    /**
     * Messages of any other type count as 0 bytes, though channelRead still counts them as a
     * packet. readableBytes measures without moving the reader index.
     */
    private long byteCount(Object packet) {
        long l = 0L;

        if (packet instanceof ByteBuf) {
            l = (long) ((ByteBuf) packet).readableBytes();
        } else if (packet instanceof ByteBufHolder) {
            l = (long) ((ByteBufHolder) packet).content().readableBytes();
        } else if (packet instanceof FileRegion) {
            l = ((FileRegion) packet).count();
        }

        return l;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Counted before forwarding because a later handler may consume or release the buffer. The
        // operator only adds, so this behaves like adding the byte count to the running total.
        stats.getReceivedBytes().accumulateAndGet(byteCount(msg), new LongBinaryOperator() {
            @Override
            public long applyAsLong(long left, long right) {
                return Long.sum(left, right);
            }
        });
        stats.getReceivedPackets().incrementAndGet();
        // Forwarding hands the message on, and with it the duty to release it; this handler never
        // releases it.
        super.channelRead(ctx, msg);
    }

    /**
     * Resolves the static method a, using a descriptor decoded at runtime, and adapts it with
     * asType to the type the caller requests. It then wraps the result in a MutableCallSite. Any
     * failure becomes a RuntimeException carrying the requested name and type. CallSiteCache.site
     * later checks that the target's type equals the requested type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        CallSite callSite;
        try {
            Class c = ByteCountingHandler.class;
            String methodName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodType fromMethodDescriptorString = MethodType.fromMethodDescriptorString(ReflectionUtil.decode("", (byte) 11, 68), ByteCountingHandler.class.getClassLoader());
            MethodHandle methodHandle = lookup.findStatic(c, methodName, fromMethodDescriptorString);
            MethodHandle asType = methodHandle.asType(methodType);
            callSite = new MutableCallSite(asType);
        } catch (Exception e) {
            throw new RuntimeException(TextCodec.decode("", (byte) 11, 67) + name + CharCodec.decode("", (byte) 11, 68) + methodType.toString(), e);
        }
        return callSite;
    }

    // the name must stay "a": bootstrap looks this method up by name
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is derived from the caller's l mixed with two constants; initStrings uses
        // the same second constant.
        long key = l ^ 0x23L ^ 0xDEB4D21DE101CD16L;
        // Decryption runs only on the first request for index n; later calls return the cached
        // string.
        if (decodedStrings[n] == null) {
            final String transformation = new String(new byte[]{}, StandardCharsets.UTF_8);
            final String keyFactory = new String(new byte[]{}, StandardCharsets.UTF_8);
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(transformation);
                secretKeyFactory = SecretKeyFactory.getInstance(keyFactory);
            } catch (Exception e) {
                throw new RuntimeException(StringCodec.decrypt("", (byte) 108, 69));
            }
            // Writes the 64-bit key big-endian. Byte 0 is bits 63..56. For i = 1, shifting left by
            // 8 moves bits 55..48 to the top, and >>> 56 brings them down to the low byte.
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64; it is decoded to bytes before decryption, and the
            // plaintext bytes are read as UTF-8.
            decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    /**
     * Fills encryptedStrings before smile is first called, so it must run after the static block
     * allocates that array.
     */
    private static void initStrings() {
        try {
            cipherKey = -2302457369303867119L;
            long key = cipherKey ^ 0xDEB4D21DE101CD16L;
            final String transformation = new String(new byte[]{}, StandardCharsets.UTF_8);
            final String keyFactory = new String(new byte[]{}, StandardCharsets.UTF_8);
            final Cipher cipher = Cipher.getInstance(transformation);
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(keyFactory);
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // With n = 1 the loop runs once, so only case 0 executes.
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = SymbolCodec.decode("", (byte) 51, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringCodec.decode("", (byte) 51, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringCipher.decode("", (byte) 51, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringCipher.decrypt("", (byte) 51, 68);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Any Throwable, checked ones included, is rethrown unchanged. During class
            // initialization, a non-Error then surfaces as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is erased, so the original throwable leaves unwrapped while the compiler sees
     * only a possible T. The RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Builds the call site once and stores it in cell 0. It then invokes the target with the exact
     * (int, long) -> String type from decryptType, as invokeExact requires. A LinkageError from
     * building is stored as well, so every later call throws that same error instead of retrying.
     */
    private static String smile(int n, long l) {
        CallSiteCache h = CallSiteCache.cells.get(0);
        if (h == null) {
            try {
                h = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                h = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) h.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Looks up the bootstrap-shaped static method once and caches it in cell 1. failure converts
     * any reflective exception into a LinkageError, which is cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache h = CallSiteCache.cells.get(1);
        if (h == null) {
            try {
                h = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ByteCountingHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                h = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                h = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) h.get();
    }

    /**
     * Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        final Class[] clsArray = new Class[3];
        clsArray[0] = MethodHandles.Lookup.class;
        clsArray[1] = String.class;
        clsArray[2] = MethodType.class;
        return MethodType.methodType(Object.class, clsArray);
    }

    private static MethodType decryptType() {
        final Class[] clsArray = new Class[2];
        clsArray[0] = Integer.TYPE;
        clsArray[1] = Long.TYPE;
        return MethodType.methodType(String.class, clsArray);
    }

    static {
        keyMask = -1 >>> 178 | -1 << ~178 + 1;
        seed = Long.reverse(5513976171544457223L);
        // Order matters: both arrays must exist before initStrings writes encryptedStrings and
        // before smile reaches a, which reads and writes decodedStrings.
        decodedStrings = new String[cacheCapacity];
        encryptedStrings = new String[stringCount];
        ByteCountingHandler.initStrings();
        // keyOffset is 0, so 0 & keyMask is 0 and this always asks for entry 0, the one
        // initStrings filled.
        tag = smile(keyOffset & keyMask, seed);
    }

    /**
     * One-shot cache per cell index, holding either a value or the LinkageError met while making
     * it.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError linkageError) {
            this.value = value;
            error = linkageError;
        }

        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet installs only into an empty cell, so when two threads race, the first
            // stored entry wins and both return it.
            cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type). The result is accepted only if it is a
         * CallSite whose target type equals the type at argument index 2. Errors pass through;
         * anything else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object created = methodHandle.invokeWithArguments(objectArray);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. The bootstrap's result is then
         * cast, through an identity handle, to the class at argument index 2.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception's type picks the
         * matching error, defaulting to IncompatibleClassChangeError; for example,
         * NoSuchMethodException becomes NoSuchMethodError with the same message.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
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
            // The chain keeps the underlying cause when there is one, otherwise the reflective
            // exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * The same unchecked rethrow as rethrow, used to pass the target's exceptions out of smile
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
