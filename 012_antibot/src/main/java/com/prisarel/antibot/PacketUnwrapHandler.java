/*
 * Passes inbound Netty messages along the pipeline and swaps any ByteBufWrapper for the buffer it
 * holds, so later handlers see the plain buffer. The class initializer sizes and fills a one-entry
 * encrypted string table. It then sets the public label by building a call site through a
 * bootstrap method handle and invoking it with a seed and a salt. Decryption derives an eight-byte
 * DES key from a long, decodes Base64 and caches the UTF-8 result for each index. CallSiteLinker
 * keeps the handle and the call site in two atomic cells, so the first stored result, whether a
 * value or a linkage error, is reused on every later call.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler.Sharable;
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
 * Marked sharable because the handler holds no per-channel state; every field is static, so the
 * single INSTANCE can sit in many pipelines at once.
 */
@Sharable
public class PacketUnwrapHandler extends ChannelInboundHandlerAdapter {
    /**
     * Set once during class initialization from the decrypted table entry chosen by siteSeed.
     */
    public static final String label;
    private static String[] encryptedStrings;
    private static String[] decryptedCache;
    private static long siteSalt;
    private static long keySeed;
    private static int encryptedTableSize;
    private static int decodedCacheSize;
    private static int siteSeed;
    /**
     * Created last in the static block, after label, so the shared handler exists only once the
     * rest of the class is set up.
     */
    public static final PacketUnwrapHandler INSTANCE;

    public PacketUnwrapHandler() {
    }

    /**
     * Links a call site to a static method of this class, found by name and descriptor, and adapts
     * it with asType to the type the caller asked for. Any failure is rethrown as a
     * RuntimeException whose message carries the requested name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketUnwrapHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.decodeC("", (byte)29, 67), PacketUnwrapHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderA2.decodeF("", (byte)29, 70) + name + StringDecoderE.decodeA("", (byte)29, 65) + type.toString(), e);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Only ByteBufWrapper messages are unwrapped; anything else, including null, goes through
        // unchanged.
        if (msg instanceof ByteBufWrapper) {
            msg = ((ByteBufWrapper)msg).buf;
        }

        // super.channelRead forwards the possibly unwrapped message to the next inbound handler
        // through the context.
        super.channelRead(ctx, msg);
    }

    /**
     * Writes into encryptedStrings, so it must run after the static block has allocated that
     * array.
     */
    private static void initStrings() {
        keySeed = -6767636178116750987L;

        try {
            long objectId = keySeed ^ 0xd7accb7fe851fe00L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(objectId >>> 56));

            // Splits the long into key bytes, most significant first. For index k, shifting left
            // by 8k drops the higher bytes and >>> 56 keeps the next one, so k = 1 yields bits 55
            // to 48.
            for(int keySpec = 1; keySpec < 8; ++keySpec) {
                keyBytes[keySpec] = (byte)((int)(objectId << keySpec * 8 >>> 56));
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, skf.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            byte count = 1;

            // With count set to 1, only index 0 runs, which fills the single slot of
            // encryptedStrings.
            for(int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoderJ.decodeF("", (byte)19, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderF.decodeB("", (byte)19, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecryptorI.decodeC("", (byte)19, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA2.decodeE("", (byte)19, 69);
                }
            }

        } catch (Throwable thrown) {
            // Lets a checked Throwable escape without a throws clause. Inside the static
            // initializer, anything that is not an Error surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from the bootstrap method.
    private static String a(int index, long objectId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on both arguments: pass mixes objectId with 38 and a fixed constant, so
        // a different objectId gives a different key for the same index.
        byte mix = 38;
        long pass = objectId ^ (long)mix ^ 0xd7accb7fe851fe00L;
        // The first call for an index decrypts and stores the result; later calls return the
        // cached string. decryptedCache therefore has to cover every index used in
        // encryptedStrings.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A provider lookup failure becomes an unchecked RuntimeException, while the other
                // crypto failures stay as the declared checked exceptions.
                throw new RuntimeException(StringDecoderJ.decodeC("", (byte)28, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(pass >>> 56));

            for(int keySpec = 1; keySpec < 8; ++keySpec) {
                keyBytes[keySpec] = (byte)((int)(pass << keySpec * 8 >>> 56));
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            cipher.init(2, skf.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            // If the key or the entry is bad, doFinal throws before anything is stored, so the
            // slot stays null and a later call tries again.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /**
     * The cast to T is erased, so the original throwable leaves unchanged. The RuntimeException
     * return type only lets callers write throw rethrow(x), so the compiler sees that path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves the call site in cell 0 on first use, bootstrapping with this class's lookup and
     * the (int, long) to String type. A LinkageError raised here is cached, so every later call
     * rethrows that same error.
     */
    private static String decryptSite(int siteSeed, long siteSalt) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String signature, which is why the
            // arguments stay primitive and the result is cast straight to String.
            return (String)((CallSite)linker.get()).getTarget().invokeExact(siteSeed, siteSalt);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle, which has the Lookup, String, MethodType signature built
     * by bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PacketUnwrapHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are first turned into the matching LinkageError, so a cell
                // only ever stores an Error.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle)linker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    static {
        siteSalt = Long.reverse(-3851947376480540603L);
        // Shifts on an int use only the low five bits, so 191 acts as 31: MIN_VALUE >>> 31 is 1
        // and MIN_VALUE << 1 is 0, which gives 1. The same trace on the next line gives 64 >>> 6 =
        // 1 and 64 << 26 = 0, so both tables hold one slot.
        encryptedTableSize = Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << ~191 + 1;
        decodedCacheSize = 64 >>> 38 | 64 << ~38 + 1;
        // Integer.reverse(0) is 0, so label comes from entry 0.
        siteSeed = Integer.reverse(0);
        // Both arrays are allocated before initStrings and decryptSite run, because those calls
        // write and read them.
        decryptedCache = new String[decodedCacheSize];
        encryptedStrings = new String[encryptedTableSize];
        initStrings();
        label = decryptSite(siteSeed, siteSalt);
        INSTANCE = new PacketUnwrapHandler();
    }

    /**
     * Immutable result holder: each cell keeps either a resolved value or the LinkageError from
     * resolving it, and get returns the one or throws the other.
     */
    private static final class CallSiteLinker {
        final LinkageError error;
        final Object value;
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, and the slot is then read back. If two
            // threads race, both get the first stored result and the later one is dropped.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return (CallSiteLinker)cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals args[2]. Errors pass through, and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite)site).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return site;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap with at least two parameters whose first parameter is a Lookup.
         * The result goes through identity for the class in args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise an
         * IllegalAccessException, NoSuchMethodException or NoSuchFieldException maps to the
         * matching Error, and anything else maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            } else {
                LinkageError result = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    result = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(error.getMessage());
                }

                // The new error's cause is the original exception's cause when there is one, and
                // otherwise the exception itself.
                result.initCause(error.getCause() == null ? error : error.getCause());
                return (LinkageError)result;
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
