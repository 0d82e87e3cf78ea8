/*
 * Registers and unregisters plugin-messaging channels on a Velocity proxy through the server held
 * by the AbstractChannelHandler base. Each method accepts either a ready ChannelIdentifier or a
 * string, which it splits into a namespaced or a legacy identifier. The error texts and the split
 * separator are not literals. Each one is fetched through a stringSiteN method, which lazily links
 * a call site through a bootstrap handle and then calls a(int, long). That call Base64-decodes and
 * decrypts an entry of encodedStrings and caches the plaintext in decodedStrings. The CallLinkage
 * cells array holds the shared link state: cell 1 keeps the bootstrap handle, and cells 0 and 2 to
 * 7 each keep one stringSite call site.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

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

public class ChannelHandler2 extends AbstractChannelHandler<ProxyHolder> {
    private static int stringCacheSize = -2147483647 >>> 158 | -2147483647 << ~158 + 1;
    private static int decodedSize = 939524096 >>> 155 | 939524096 << -155;
    private static int nameIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long unregisterMessageKey = Long.reverse(223847215373413211L);
    private static int cacheSize = Integer.reverse(-1073741824);
    private static long keyHighPart = Long.reverse(-8855409633405506725L);
    private static int unregisterNamespaceIndex = (0 >>> 162 | 0 << ~162 + 1) & ~0;
    private static long unregisterClassMessageKey = Long.reverse(-8855409633405506725L);
    private static int directionsMessageIndex = Integer.reverse(0);
    private static long zeroFlagA = Long.reverse(-8791026472627208192L);
    private static int namespaceIndex = Integer.reverse(0);
    private static int separatorMask = Integer.reverse(-1);
    private static long separatorKey = Long.reverse(-8855409633405506725L);
    private static int separatorIndex = 2097152 >>> 51 | 2097152 << ~51 + 1;
    private static int classMessageMask = -1 >>> 241 | -1 << -241;
    private static long seedLowA = Long.reverse(-8855409633405506725L);
    /**
     * Plaintext cache that a(int, long) indexes by string index; a null entry means the string has
     * not been decrypted yet.
     */
    private static String[] decodedStrings = new String[decodedSize];
    private static int encodedLength = Integer.reverse(-536870912);
    private static int registerSlot = Integer.reverse(0);
    private static long classMessageKey = Long.reverse(-8855409633405506725L);
    private static int arraySize = Integer.reverse(Integer.MIN_VALUE);
    private static int unregisterPartCount = 524288 >>> 50 | 524288 << -50;
    private static long directionsMessageKey = Long.reverse(-8855409633405506725L);
    /**
     * Base64 ciphertexts that loadEncodedStrings fills; field initializers run in textual order
     * before the static block below, so this array already exists when it is filled.
     */
    private static String[] encodedStrings = new String[encodedLength];
    private static int flagsB = Integer.reverse(-1610612736);
    private static int zeroCodeA = Integer.reverse(Integer.MIN_VALUE);
    private static int seedHighA = Integer.reverse(1073741824);
    private static int encodedCount = (-1 >>> 27 | -1 << ~27 + 1) & ~0;
    private static int encodedSize = 64 >>> 70 | 64 << -70;
    private static int keyMidPart = Integer.reverse(Integer.MIN_VALUE);
    private static int namespacedPartCount = Integer.reverse(1073741824);
    private static int directionsLength = Integer.reverse(0);
    private static int unregisterSlot = Integer.reverse(0);
    /**
     * Seed for the key derivation; it is assigned inside loadEncodedStrings rather than at its
     * declaration.
     */
    private static long driverNameIndex;

    static {
        // Must stay after the array field declarations; if it ran earlier, encodedStrings would
        // still be null and the first store would throw.
        loadEncodedStrings();
    }

    /**
     * Fills encodedStrings during class initialization; round 0 stores entries 0 to 6 from the
     * helper sources, which are later decrypted on demand by a(int, long).
     */
    private static void loadEncodedStrings() {
        driverNameIndex = -2677581032109975360L;
        try {
            // The eight key bytes are taken big-endian from this long. For example,
            // 0x0102030405060708 yields the bytes 01 02 03 04 05 06 07 08: byte 0 is the top eight
            // bits, and byte i is shifted up by 8*i bits and then down by 56.
            long key = driverNameIndex ^ 0xda99ac717feedc23L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int round = 0, rounds = 1; round < rounds; ++round) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringSource.unscramble("", (byte) 76, 69);
                        encodedStrings[1] = StringSource.restore("", (byte) 76, 70);
                        encodedStrings[2] = TextSource.decrypt("", (byte) 76, 68);
                        encodedStrings[3] = LiteralSource.restore("", (byte) 76, 70);
                        encodedStrings[4] = ConstantSource.unmask("", (byte) 76, 66);
                        encodedStrings[5] = StringSource.decode("", (byte) 76, 67);
                        encodedStrings[6] = StringTable.decode("", (byte) 76, 67);
                        continue;
                    case 1:
                        encodedStrings[0] = TextTable.reveal("", (byte) 76, 65);
                        encodedStrings[1] = TextTable.decode("", (byte) 76, 67);
                        encodedStrings[2] = ConstantSource.decrypt("", (byte) 76, 68);
                        encodedStrings[3] = LiteralTable.decrypt("", (byte) 76, 68);
                        encodedStrings[4] = ConstantTable.decode("", (byte) 76, 67);
                        encodedStrings[5] = StringSource.decrypt("", (byte) 76, 68);
                        encodedStrings[6] = StringStore.decrypt("", (byte) 76, 68);
                        continue;
                    case 2:
                        encodedStrings[0] = TextStore.decrypt("", (byte) 76, 68);
                        continue;
                    case 4:
                        encodedStrings[0] = LiteralStore.unscramble("", (byte) 76, 69);
                }
            }
        } catch (Throwable thrown) {
            // Any failure escapes static initialization, so the JVM reports
            // ExceptionInInitializerError and later uses of the class fail with
            // NoClassDefFoundError.
            throw rethrow(thrown);
        }
    }

    public ChannelHandler2(ProxyHolder handler) {
        super(handler);
    }

    @Override
    public void registerChannel(Object channel) {
        // Same as registering with no direction restriction; the null skips both the type check
        // and the allowDirections call.
        registerChannelWithDirections(channel, null);
    }

    @Override
    public void registerChannelWithDirections(Object channel, Object allowedDirections) {
        // allowedDirections is optional but, when present, must be a MessageSource; anything else
        // is rejected before any channel is registered, so a bad argument leaves the registrar
        // untouched.
        if (allowedDirections != null && !(allowedDirections instanceof MessageSource)) {
            throw new IllegalArgumentException(stringSite3(directionsMessageIndex, directionsMessageKey) + allowedDirections.getClass().getCanonicalName());
        }
        ChannelIdentifier channelId;
        // A null channel matches neither instanceof test and lands in the else branch, where
        // channel.getClass() throws NullPointerException before the IllegalArgumentException is
        // built.
        if (channel instanceof String) {
            String strChannel = (String) channel;
            String[] parts = strChannel.split(stringSite4(keyMidPart, seedLowA));
            // Only a string that splits into exactly namespacedPartCount pieces becomes a
            // namespaced identifier; any other count, including a string without the separator, is
            // kept whole as a legacy identifier.
            channelId = parts.length == namespacedPartCount ? MinecraftChannelIdentifier.create(parts[namespaceIndex], parts[nameIndex]) : new LegacyChannelIdentifier(strChannel);
        } else if (channel instanceof ChannelIdentifier) {
            channelId = (ChannelIdentifier) channel;
        } else {
            throw new IllegalArgumentException(stringSite5(seedHighA, keyHighPart) + channel + stringSite6(cacheSize & classMessageMask, classMessageKey) + channel.getClass().getCanonicalName());
        }
        ChannelRegistrar channelRegistrar = handler.getServer().getChannelRegistrar();
        // Only the registerSlot entry is set; ChannelRegistrar.register takes a varargs array, so
        // the array length must match what the registrar accepts.
        ChannelIdentifier[] ids = new ChannelIdentifier[encodedSize];
        ids[registerSlot] = channelId;
        channelRegistrar.register(ids);
        if (allowedDirections != null) {
            // The directions are handed to the holder only after the channel is registered, so a
            // failing register call leaves directions unchanged. The second argument is a fresh
            // array whose elements are all null.
            handler.allowDirections((ChannelDirection) allowedDirections, new ChannelDirection[directionsLength]);
        }
    }

    @Override
    public void unregisterChannel(Object componentsOrLegacyStringOrChannelIdentifier) {
        ChannelIdentifier id;
        if (componentsOrLegacyStringOrChannelIdentifier instanceof String) {
            String strId = (String) componentsOrLegacyStringOrChannelIdentifier;
            // Same string parsing as in registration, but with its own separator site, part count
            // and indices, so the two paths must be kept consistent by hand.
            String[] split = strId.split(stringSite0(separatorIndex & separatorMask, separatorKey));
            id = split.length == unregisterPartCount ? MinecraftChannelIdentifier.create(split[unregisterNamespaceIndex], split[zeroCodeA]) : new LegacyChannelIdentifier(strId);
        } else if (componentsOrLegacyStringOrChannelIdentifier instanceof ChannelIdentifier) {
            id = (ChannelIdentifier) componentsOrLegacyStringOrChannelIdentifier;
        } else {
            // A null argument also reaches this branch; the getClass call then throws
            // NullPointerException instead of the IllegalArgumentException.
            throw new IllegalArgumentException(stringSite1(flagsB, unregisterMessageKey ^ zeroFlagA) + componentsOrLegacyStringOrChannelIdentifier + stringSite2(stringCacheSize & encodedCount, unregisterClassMessageKey) + componentsOrLegacyStringOrChannelIdentifier.getClass().getCanonicalName());
        }
        ChannelRegistrar channelRegistrar = handler.getServer().getChannelRegistrar();
        ChannelIdentifier[] ids = new ChannelIdentifier[arraySize];
        ids[unregisterSlot] = id;
        channelRegistrar.unregister(ids);
    }

    // Bootstrap that links the string call sites to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelHandler2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConstantStore.decode("", (byte) 17, 67), ChannelHandler2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringBank.decrypt("", (byte) 17, 68) + name + TextBank.reveal("", (byte) 17, 65) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The index-specific key is combined with a fixed mask and then split into eight
        // big-endian DES key bytes exactly as in loadEncodedStrings.
        long derivedKey = key ^ 0x61L ^ 0xda99ac717feedc23L;
        // The decrypt runs only on the first request for an index; later calls return the cached
        // string. Two threads racing here may both decrypt, and the second write stores an equal
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key-factory provider is turned into an unchecked exception,
                // so the declared checked exceptions cover only key and decryption failures.
                throw new RuntimeException(StringStore.decrypt("", (byte) 122, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Ciphertext is Base64-decoded first, then decrypted, and the resulting bytes are read
            // as UTF-8; a corrupt entry throws BadPaddingException or IllegalBlockSizeException
            // and leaves the cache slot null.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Generic erasure makes the cast unchecked, so a checked Throwable escapes without being
     * declared. Returning RuntimeException lets callers write throw rethrow(t) and satisfy the
     * compiler that the path ends.
     */
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    /**
     * Uses cell 0. The first call links the site and stores either it or the LinkageError; every
     * later call reuses that result, so a linking failure is rethrown on every call instead of
     * being retried.
     */
    private static String stringSite0(int index, long key) {
        CallLinkage call = CallLinkage.cells.get(0);
        if (call == null) {
            try {
                call = CallLinkage.keep(0, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                call = CallLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String shape, which link has already
            // verified against stringSiteType.
            return (String) ((CallSite) call.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all seven string sites. A
     * ReflectiveOperationException is converted by failure() so that only LinkageErrors are
     * stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage call = CallLinkage.cells.get(1);
        if (call == null) {
            try {
                call = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelHandler2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                call = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                call = CallLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) call.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringSiteType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same pattern as stringSite0 but on cell 2; each site has its own cell, so linking one does
     * not link the others.
     */
    private static String stringSite1(int index, long key) {
        CallLinkage call = CallLinkage.cells.get(2);
        if (call == null) {
            try {
                call = CallLinkage.keep(2, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                call = CallLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) call.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3 variant of the same lazy link-then-invoke sequence.
     */
    private static String stringSite2(int index, long key) {
        CallLinkage call = CallLinkage.cells.get(3);
        if (call == null) {
            try {
                call = CallLinkage.keep(3, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                call = CallLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) call.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4 variant; it supplies the message used when allowedDirections has the wrong type.
     */
    private static String stringSite3(int index, long key) {
        CallLinkage call = CallLinkage.cells.get(4);
        if (call == null) {
            try {
                call = CallLinkage.keep(4, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                call = CallLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) call.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5 variant; its result is used as the regular-expression argument of String.split during
     * registration.
     */
    private static String stringSite4(int index, long key) {
        CallLinkage call = CallLinkage.cells.get(5);
        if (call == null) {
            try {
                call = CallLinkage.keep(5, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                call = CallLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) call.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6 variant of the same lazy link-then-invoke sequence.
     */
    private static String stringSite5(int index, long key) {
        CallLinkage call = CallLinkage.cells.get(6);
        if (call == null) {
            try {
                call = CallLinkage.keep(6, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                call = CallLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) call.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7 variant, the last of the eight cells allocated in CallLinkage.cells.
     */
    private static String stringSite6(int index, long key) {
        CallLinkage call = CallLinkage.cells.get(7);
        if (call == null) {
            try {
                call = CallLinkage.keep(7, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                call = CallLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) call.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. Exactly one of the
     * two is meaningful per cell.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet makes the first stored result win; a thread that loses the race
            // discards its own result and returns the winner's, so all callers see one value per
            // cell.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every get, so failed links stay failed for the
            // life of the class.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) site).getTarget().type().equals(arguments[2])) {
                    return site;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only bootstraps with at least two parameters whose first is a Lookup.
                // The result passes through an identity handle of the class in arguments[2], which
                // casts it to that type.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already nested in the reflective exception is returned as is.
            // Otherwise the exception type picks the matching error, with
            // IncompatibleClassChangeError as the default.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }

                ((LinkageError) error).initCause(cause.getCause() == null ? cause : cause.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Same unchecked-throw trick as rethrow, used to pass invocation failures out of the
         * stringSite methods unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
