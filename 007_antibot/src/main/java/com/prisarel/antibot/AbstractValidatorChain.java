/*
 * Checks an incoming message and hands it to a player's packet handler: either the player given,
 * or the first online player in the handler's context. Error texts for rejected input are built at
 * run time. A string id and a key go through a method-handle call site that is linked lazily to
 * the static method a, which decrypts a Base64 table entry and caches the text. The static
 * initializer must run first, because it sizes both string arrays and fills the encrypted table.
 * CallLinkage keeps each linked handle, or its linkage error, in a shared atomic array; for each
 * slot only the first stored result is kept.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public abstract class AbstractValidatorChain<V extends PluginBridge<?>> implements MessageCodec {

    /**
     * Id and the two longs for the null-message error; dispatch XORs the two longs to form the key
     * passed to a.
     */
    private static int nullObjectKey = 0 >>> 241 | 0 << -241;
    private static long nullObjectSalt = Long.reverse(3747831242550506464L);
    private static long nullObjectSeed = Long.reverse(4755801206503243776L);

    private static int emptyStringKey = (33554432 >>> 25 | 33554432 << ~25 + 1) & ~0;
    private static long emptyStringSalt = Long.reverse(3747831242550506464L);
    private static long emptyStringMask = Long.reverse(4755801206503243776L);

    private static int missingBytesKey = Integer.reverse(1073741824);
    private static long nullBytesSalt = Long.reverse(3747831242550506464L);
    private static long nullBytesMask = Long.reverse(4755801206503243776L);
    /**
     * dispatch returns whether this, chainResult or defaultResult is nonzero, one for each of its
     * three outcomes.
     */
    private static int delegatedResult = Integer.reverse(Integer.MIN_VALUE);
    private static int chainResult = Integer.reverse(Integer.MIN_VALUE);
    private static int defaultResult = 0 >>> 201 | 0 << -201;
    /**
     * Size of the decrypted cache, while encryptedCount sizes the encrypted table, so a string id
     * must be below both.
     */
    private static int decryptedCount = Integer.reverse(-1073741824);
    private static long desKeySeed;
    private static int encryptedCount = 402653184 >>> 187 | 402653184 << -187;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    static {
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    // Resolved by name ("a") from the bootstrap method below.
    private static String a(int stringId, long timeKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The same key value both derives the key bytes below and is never stored, so each call
        // rebuilds it from the key it was passed.
        long switchVal = timeKey ^ 0x42L ^ 0x562488749d90c6b1L;
        // Each id is decrypted only on its first request; later calls return the cached string.
        if (decryptedStrings[stringId] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory surfaces as an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoderH.decode("", (byte) 14, 66));
            }
            // Key bytes are big-endian: byte i is taken by shifting left 8*i bits, then unsigned
            // right 56 bits. For 0x0102030405060708, i = 1 gives 0x02 and i = 7 gives 0x08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (switchVal >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (switchVal << (i * 8) >>> 56);
            }
            // The IV is eight zero bytes, and DESKeySpec reads the first eight key bytes.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8 before it is cached.
            decryptedStrings[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringId];
    }

    private static void initStrings() {
        try {
            desKeySeed = 562574199971856428L;
            // The key is derived the same way as in a, from the seed XORed with the same constant.
            long timeKey = desKeySeed ^ 0x562488749d90c6b1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (timeKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (timeKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With op at 1 the loop body runs for i = 0 only, so case 0 fills table slots 0 to 2.
            int op = 1;
            int i = 0;
            while (i < op) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = ConnectionTexts.decode("", (byte) 63, 70);
                        encryptedStrings[1] = EncodedStringTable5.decode("", (byte) 63, 65);
                        encryptedStrings[2] = StringDecoderI.decode("", (byte) 63, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedStringsD.decode("", (byte) 63, 70);
                        encryptedStrings[1] = StringDecoderA.decode("", (byte) 63, 66);
                        encryptedStrings[2] = EncodedStringsK.decode("", (byte) 63, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.decode("", (byte) 63, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedStringTable3.decode("", (byte) 63, 69);
                        break;
                    default:
                        break;
                }
                i++;
            }
        } catch (Throwable t) {
            // Any throwable, checked ones included, leaves the initializer unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Set by the Lombok-generated constructor, passed to every handlePacket call, and its context
     * supplies the players to scan.
     */
    protected final V handler;

    @Override
    public boolean dispatch(AntiBotPlayer player, ChannelType channelTarget, Object rawMessage, byte[] channelData) {
        // Input is checked in order: null message, then empty string message, then null channel
        // data. Each check throws IllegalArgumentException with a text fetched through its own
        // call-site slot (0, 2 or 3).
        if (rawMessage == null) throw new IllegalArgumentException(decryptViaSite(nullObjectKey, nullObjectSalt ^ nullObjectSeed));
        if (rawMessage instanceof String && ((String) rawMessage).isEmpty()) throw new IllegalArgumentException(decryptViaSite2(emptyStringKey, emptyStringSalt ^ emptyStringMask));
        if (channelData == null) throw new IllegalArgumentException(decryptViaSite3(missingBytesKey, nullBytesSalt ^ nullBytesMask));

        // An explicit player takes the message alone, and no other player is tried.
        if (player != null) {
            player.handlePacket(handler, channelTarget, rawMessage, channelData);
            return delegatedResult != 0;
        }

        // Without a player, the first online player handles the message and the scan stops there;
        // if none is online the default result is returned.
        for (AntiBotPlayer playerOnline : handler.context().players()) {
            if (playerOnline.isOnline()) {
                playerOnline.handlePacket(handler, channelTarget, rawMessage, channelData);
                return chainResult != 0;
            }
        }
        return defaultResult != 0;
    }

    /**
     * Looks up the static target using a descriptor decoded at run time, adapts it to the
     * requested type and wraps it in a MutableCallSite. Any failure is rethrown with the name and
     * type in its message.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(AbstractValidatorChain.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherG.decode("", (byte) 60, 70), AbstractValidatorChain.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ChannelIdentifierFactory.decode("", (byte) 60, 69) + name + CredentialTexts.decode("", (byte) 60, 66) +
                    type.toString(), e);
        }
    }

    /**
     * Uses slot 0. The first call links a call site and caches it; a LinkageError is cached as
     * well, so every later call rethrows it. invokeExact needs the target to be exactly (int,
     * long) to String, which site checks.
     */
    private static String decryptViaSite(int p1, long p2) {
        CallLinkage cached = CallLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle, and failure turns a reflective lookup failure into the
     * matching LinkageError before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage cached = CallLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(1, MethodHandles.lookup().findStatic(AbstractValidatorChain.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException f) {
                cached = CallLinkage.keep(1, null, CallLinkage.failure(f));
            } catch (LinkageError e) {
                cached = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Matches the parameters and return type of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] p3 = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p3);
    }

    /**
     * Matches the method a, and is the exact type each invokeExact call depends on.
     */
    private static MethodType decryptType() {
        Class<?>[] p3 = {int.class, long.class};
        return MethodType.methodType(String.class, p3);
    }

    /**
     * Same steps as decryptViaSite, but for slot 2.
     */
    private static String decryptViaSite2(int p1, long p2) {
        CallLinkage cached = CallLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Same steps as decryptViaSite, but for slot 3.
     */
    private static String decryptViaSite3(int p1, long p2) {
        CallLinkage cached = CallLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(p1, p2);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * T is inferred as an unchecked type, so a checked throwable passes without a declaration; the
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final class CallLinkage {
        /**
         * Four slots: 0, 2 and 3 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry for a slot; a thread that loses a race
            // receives the winner's entry from the read that follows.
            cells.compareAndSet(slot, null, new CallLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown again on every call, so a failed link never returns a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are the lookup, the name and the expected type. The result must be a CallSite whose
         * target type equals args[2]. Errors pass through, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap handle needs at least two parameters, with Lookup first; otherwise
                // BootstrapMethodError is thrown.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                // The bootstrap result goes through an identity handle for the class in args[2],
                // which casts it to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception kind picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException f) {
            if (f.getCause() instanceof LinkageError) {
                return (LinkageError) f.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(f.getMessage());
            if (f instanceof IllegalAccessException) {
                error = new IllegalAccessError(f.getMessage());
            }
            if (f instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(f.getMessage());
            }
            if (f instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(f.getMessage());
            }
            // The cause is the exception's own cause, or the exception itself when it has none.
            error.initCause(f.getCause() == null ? f : f.getCause());
            return error;
        }

        /**
         * Works the same way as rethrow, so callers can write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
