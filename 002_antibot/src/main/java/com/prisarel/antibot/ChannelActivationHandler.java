/*
 * A Netty inbound handler that, when its channel becomes active, inserts
 * MessageUnwrapHandler.INSTANCE into the pipeline right after the handler named by the owner's
 * handlerName, and then removes itself. The name for the new handler comes from linkSite, which
 * lazily builds a call site through a bootstrap handle, caches it in CallSiteLinkage, and invokes
 * its (int, long) -> String target with siteIndex and siteSeed ^ siteKey. The static method a
 * turns an index and key into a string by DES-decrypting a Base64 entry of encryptedStrings and
 * caching the result in decryptedStrings. The static initializer must size both arrays and fill
 * encryptedStrings before any lookup runs.
 */
package com.prisarel.antibot;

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

class ChannelActivationHandler extends ChannelInboundHandlerAdapter {
    /**
     * Integer.reverse(0) is 0, so lookups ask for entry 0, the only slot the tables have.
     */
    private static int siteIndex = Integer.reverse(0);
    private static int encryptedCount;
    private static int decryptedCount;
    /**
     * Parallel to encryptedStrings: slot i stays null until a decrypts entry i, then holds the
     * cached plain text.
     */
    private static String[] decryptedStrings;
    private static long decryptKey;
    private static long siteKey;
    private static long siteSeed;
    private static String[] encryptedStrings;
    /**
     * Supplies handlerName, the existing pipeline entry after which the new handler is placed.
     */
    final ChannelUtil owner;

    ChannelActivationHandler(ChannelUtil owner) {
        super();
        this.owner = owner;
    }

    public void channelActive(ChannelHandlerContext context) {
        // Netty's addAfter throws if the owner's handler name is not in the pipeline or if the
        // generated name is already taken.
        context.pipeline().addAfter(this.owner.handlerName, linkSite(siteIndex, siteSeed ^ siteKey), MessageUnwrapHandler.INSTANCE);
        // Removing the handler makes the insertion run once per channel; because this override
        // does not call fireChannelActive, later handlers do not see the active event.
        context.pipeline().remove(this);
    }

    // Bootstrap method that links the call site to a static method of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found static handle to the type the call site asked for; on any
            // failure, the RuntimeException below carries the requested name and type.
            return new MutableCallSite(lookup.findStatic(ChannelActivationHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA2.decode("", (byte) 68, 68), ChannelActivationHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE2.decode("", (byte) 68, 65) + name + StringDecoder04.decode("", (byte) 68, 66) + type.toString(), e);
        }
    }

    static {
        // Both keys are set during class initialization, so they are ready before channelActive
        // combines them as siteSeed ^ siteKey.
        siteKey = Long.reverse(7782220156096217088L);
        siteSeed = Long.reverse(5842279807043001342L);
        // Int shift counts are masked to five bits, so 44 becomes 12 and -44 becomes 20; 4096 >>>
        // 12 is 1 and 4096 << 20 overflows to 0, which gives a count of 1.
        decryptedCount = (4096 >>> 44 | 4096 << -44) & ~0;
        // Reversing the bits of MIN_VALUE moves bit 31 to bit 0, so this count is also 1.
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // This must run after both arrays are allocated, because it writes into encryptedStrings.
        initEncryptedStrings();
    }

    // Fills the table of encrypted strings that are decrypted lazily later on.
    private static void initEncryptedStrings() {
        try {
            decryptKey = 9212742542038124682L;
            long keyValue = decryptKey ^ 0xa80ccc24b8657899L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key is split into eight bytes, most significant first: for i = 1, shifting left
            // by 8 drops the top byte, and >>> 56 then isolates the next one.
            keyBytes[0] = (byte) ((int) (keyValue >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (keyValue << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, one DES block.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            // With count set to 1, the loop body runs once, for index 0.
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoderE.decode("", (byte) 13, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderTwo.decode("", (byte) 13, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = BlockDecoder.decode("", (byte) 13, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE3.decode("", (byte) 13, 67);
                        break;
                }
            }

        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer unchanged, which fails
            // class initialization.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The extra XOR with 0x36 means that the key callers pass differs from the raw DES key by
        // that constant and the fixed mask.
        long derivedKey = key ^ 0x36L ^ 0xa80ccc24b8657899L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is turned into an unchecked
                // exception with a decoded message.
                throw new RuntimeException(StringDecoderTwo.decodeMessage("", (byte) 114, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (derivedKey << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, DES-decrypted, and read as UTF-8; a wrong key
            // surfaces as BadPaddingException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * The unchecked cast to T lets callers throw any Throwable without declaring it; callers write
     * "throw rethrow(x)" so the compiler sees the method end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkSite(int index, long key) {
        // Cell 0 holds the linked call site, so bootstrapping happens at most once per successful
        // or failed result.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                // Caching the LinkageError makes every later call rethrow the same error without
                // retrying the bootstrap.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long) -> String, which
            // CallSiteLinkage.site has already checked against decodeType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap method handle, whose type bootstrapType describes as (Lookup,
     * String, MethodType) -> Object.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelActivationHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are mapped to the matching LinkageError, so both
                // cells store only LinkageError failures.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    // Caches the result of each linkage attempt, successful or failed, per cell.
    private static final class CallSiteLinkage {
        /**
         * Two cells are used: index 0 for the call site and index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result if threads race, and re-reading the cell
            // makes every caller return that same winner.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is thrown again on each access.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // arguments[2] is the requested MethodType, so a site whose target has a different
                // type is rejected; these non-Error throwables reach the caller wrapped in
                // BootstrapMethodError.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // The bootstrap must take a Lookup first and at least two parameters; its
                    // result passes through an identity handle for the class in arguments[2],
                    // which casts it to that class.
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }

                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            Object error;
            // A LinkageError cause is reused as is; otherwise IllegalAccessException becomes
            // IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
            // NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
            // IncompatibleClassChangeError, with the cause set to the original cause or the
            // exception itself.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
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

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return (LinkageError) error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
