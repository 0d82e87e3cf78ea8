/*
 * Registers and unregisters proxy plugin-message channels: onEvent and onSend take a String
 * channel name and register it, onReceive unregisters one, and data that is not a String is
 * rejected with an IllegalArgumentException. Each error text comes from message0, message1 or
 * message2, which on first use build a CallSite through bootstrapHandle and
 * CallSiteCache.createSite and then invoke its (int, long) target. The static initializer must run
 * first: it sets the key fields, sizes both string tables and fills encryptedStrings, so that
 * a(int, long) can later DES-decrypt an entry and keep it in decryptedStrings. CallSiteCache keeps
 * one value or LinkageError per slot, shared by all threads.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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

public class BungeeChannelHandler extends AbstractPacketCheck<AbstractBootstrap> {

    private static int intKeyA;
    /**
     * Cache parallel to encryptedStrings; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Written by getMessageStore during class initialization.
     */
    private static long keySeed;
    /**
     * Zero shifted in either direction stays zero, so this is 0 and message1 receives 0 & intKeyD,
     * which is 0.
     */
    private static int xorMaskInt = 0 >>> 96 | 0 << ~96 + 1;
    private static long hashSeedA;
    private static int stringCount;
    private static long longKeyB;
    private static int emptyIndex;
    private static long longKeyA;
    private static int encryptedCount;
    private static long longKeyC;
    /**
     * Base64 ciphertexts written by getMessageStore; a(int, long) decodes an entry only the first
     * time its index is asked for.
     */
    private static String[] encryptedStrings;
    private static int intKeyB;
    private static int intKeyC;
    /**
     * Reversing the bits of -1 leaves all 32 bits set, so this is -1.
     */
    private static int intKeyD = Integer.reverse(-1);
    /**
     * The bootstrap is handed unchanged to AbstractPacketCheck.
     */
    public BungeeChannelHandler(AbstractBootstrap bootstrap) {
        super(bootstrap);
    }

    static {
        // Order matters here: both arrays have to exist before getMessageStore writes into
        // encryptedStrings, so the sizes are set first and the table fill comes last.
        longKeyC = Long.reverse(7426830116841139814L);
        // The pattern (x >>> n | x << -n) rotates x right by n, because int shift distances are
        // taken mod 32: 75 mod 32 is 11, and 2048 (2^11) rotated right by 11 gives 1.
        intKeyC = (2048 >>> 75 | 2048 << -75) & ~0;
        hashSeedA = Long.reverse(-8569955759578861978L);
        longKeyA = Long.reverse(-1297036692682702848L);
        // Rotating zero gives 0; onEvent uses this as the length of an empty MessageKey array.
        emptyIndex = (0 >>> 26 | 0 << -26) & ~0;
        // 4194304 is 2^22, and rotating it right by 21 gives 2.
        intKeyA = (4194304 >>> 21 | 4194304 << -21) & ~0;
        // Rotating all-ones leaves -1, so intKeyA & intKeyB equals intKeyA.
        intKeyB = (-1 >>> 197 | -1 << ~197 + 1) & ~0;
        longKeyB = Long.reverse(7426830116841139814L);
        // Both counts use the same expression, so an index that is valid in one table is valid in
        // the other; reversing 0xC0000000 yields 3, matching slots 0 to 2 filled by
        // getMessageStore.
        stringCount = Integer.reverse(-1073741824);
        encryptedCount = Integer.reverse(-1073741824);
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        getMessageStore();
    }

    /**
     * Bootstrap with the usual (Lookup, String, MethodType) shape: it parses a method descriptor,
     * finds a static method of this class by a name built from bytes, adapts it to the requested
     * type with asType and wraps it in a MutableCallSite.
     */
    private static Object bootstrap2(java.lang.invoke.MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType methodType) {
        try {
        MethodType mt = MethodType.fromMethodDescriptorString(LinkageStringDecoder.methodDescriptor("", (byte) 11, 65), BungeeChannelHandler.class.getClassLoader());
            Class<?> cls = BungeeChannelHandler.class;
            java.lang.invoke.MethodHandle mh = lookup.findStatic(cls, new String(new byte[] { 97 }, StandardCharsets.UTF_8), mt);
            return new java.lang.invoke.MutableCallSite(mh.asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown unchecked, with the requested name and
            // type added to the message.
            throw new RuntimeException(LinkageStringDecoder.bootstrapFailure("", (byte) 11, 70) + name + SiteStringDecoder.typeLabel("", (byte) 11, 68) + methodType.toString(), e);
        }
    }

    @Override
    public void onReceive(Object data) {
        // Checking the type first means a wrong argument fails with a message and not with a
        // ClassCastException from the cast below.
        if(!(data instanceof String)) {
            throw new IllegalArgumentException(message0(intKeyA & intKeyB, longKeyB));
        }

        AntiBot.getPlugin().getProxy().unregisterChannel((String) data);
    }

            // Looked up by name from bootstrap2; decrypts and caches the string at the given index.
            private static String a(int stringIndexOne, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

                // The same seed and constant as getMessageStore, plus an extra XOR with 119.
                long key = keySeed ^ 0x1add352221c4f424L ^ 119L;

                // Only the first request for an index decrypts; later calls return the cached
                // String.
                if(decryptedStrings[stringIndexOne] == null) {
                    Cipher cipher;
                    SecretKeyFactory skf;

                    try {
                        cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                        skf = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                    } catch (Exception exception) {
                        throw new RuntimeException(ErrorStringDecoder.cipherFailure("", (byte) 40, 69));
                    }

                    // Key bytes are laid out big-endian: bytes[i] takes the i-th byte from the
                    // top, because shifting left by i*8 and then right (unsigned) by 56 isolates
                    // it. For example, 0x0102030405060708L yields 01, 02, …, 08.
                    byte[] bytes = new byte[8];
                    bytes[0] = (byte) ((key >>> (8 * 7)) & 0xFF);
                    for(int i = 1; i < 8; i++) {
                        int shiftValue = i * 8;
                        bytes[i] = (byte) (key << shiftValue >>> (8 * 7));
                    }

                    DESKeySpec dks = new DESKeySpec(bytes);
                    SecretKey desKey = skf.generateSecret(dks);
                    // An all-zero eight-byte IV is used for every entry.
                    IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);

                    cipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);
                    // The entry is Base64-decoded, decrypted, read as UTF-8 and stored, so the
                    // returned value and the cache agree.
                    decryptedStrings[stringIndexOne] = new String((cipher.doFinal((Base64.getDecoder().decode(encryptedStrings[stringIndexOne])))) , StandardCharsets.UTF_8);

                }

                return decryptedStrings[stringIndexOne];
            }

        

    @Override
    public void onEvent(Object data, Object event) {
        // A null event comes from onSend and skips this check; any other event must be an
        // AutoRegisterListener.
        if(event != null && !(event instanceof AutoRegisterListener)) {
            throw new IllegalArgumentException(message1(xorMaskInt & intKeyD, longKeyC) + event.getClass().getCanonicalName());
        }

        if(!(data instanceof String)) {
            throw new IllegalArgumentException(message2(intKeyC, hashSeedA ^ longKeyA));
        }

        // Registration happens before any message is sent, so a failure in sending cannot undo it.
        AntiBot.getPlugin().getProxy().registerChannel((String) data);

        if(event != null) {
            // The argument array is empty because emptyIndex is 0.
            AntiBot.sendMessage((MessageKey)event, new MessageKey[emptyIndex]);
        }
    }

    @Override
    public void onSend(Object data) {
        // Passing null registers the channel and skips both the event check and the message.
        onEvent(data, null);
    }

    // Fills the table of encrypted strings read by a(int, long).
    private static void getMessageStore() {
        try {
            // The assignment also stores the seed in keySeed as a side effect.
            long salt = keySeed = 7382735241248934033L;
    long key = salt ^ 0x1add352221c4f424L;
    Cipher dec = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // Same big-endian key layout as in a(int, long).
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((key >>> 56) & 0xFF);
            for (int ki = 1; ki < 8; ki++) keyBytes[ki] = (byte) ((key << ki * 8) >>> 56);
            DESKeySpec dks = new DESKeySpec(keyBytes);
            SecretKey secretKey = skf.generateSecret(dks);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            dec.init(Cipher.DECRYPT_MODE, secretKey, iv);
            
            // With index 0 the switch selects case 0, which writes table slots 0 to 2.
            for (int index = 0; index < 1; index++) {
                switch (index) {
                    case 0:
                encryptedStrings[0] = PrimaryStringDecoder.encryptedEntry("", (byte) 59, 67);
                encryptedStrings[1] = SecondaryStringDecoder.encryptedEntry("", (byte) 59, 70);
                encryptedStrings[2] = TableStringDecoder.encryptedEntry("", (byte) 59, 66);
                        break;
                    case 1:
                encryptedStrings[0] = HintStringDecoder.encryptedEntry("", (byte) 59, 65);
                encryptedStrings[1] = ErrorStringDecoder.encryptedEntry("", (byte) 59, 68);
                encryptedStrings[2] = FailureTextDecoder.encryptedEntry("", (byte) 59, 67);
                        break;
                    case 2:
                encryptedStrings[0] = ErrorMessageDecoder.encryptedEntry("", (byte) 59, 65);
                        break;
                    case 4:
                encryptedStrings[0] = TableStringDecoder.fallbackEntry("", (byte) 59, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // Any Throwable, checked ones included, leaves unwrapped; because this runs inside the
            // static initializer, the JVM reports a non-Error exception as an
            // ExceptionInInitializerError.
            throw sneakyThrow(ex);
        }
    }

    /**
     * The cast to T is erased, so the original throwable is rethrown as-is while the compiler
     * treats it as unchecked; the return type lets a caller write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0; a LinkageError raised while linking is cached, so later calls rethrow that same
     * error and do not retry.
     */
    private static String message0(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(0, CallSiteCache.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which createSite has
            // already checked.
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Uses slot 1 and looks up a static method of this class with bootstrapType's signature; a
     * ReflectiveOperationException is turned into a LinkageError and cached like any other error.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(1, java.lang.invoke.MethodHandles.lookup().findStatic(BungeeChannelHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.store(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) cache.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    private static java.lang.invoke.MethodType stringIntLongType() {
        Class<?>[] params = new Class<?>[] { int.class, long.class };
        return java.lang.invoke.MethodType.methodType(String.class, params);
    }

    /**
     * Same pattern as message0 but uses slot 2.
     */
    private static String message1(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(2, CallSiteCache.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * Same pattern as message0 but uses slot 3; slots 0 to 3 fill the four cells.
     */
    private static String message2(int arg0, long arg1) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(3, CallSiteCache.createSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cache.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.rethrowUnchecked(thrown);
        }
    }

    /**
     * An immutable pair holding either a linked value or the LinkageError that linking raised.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int index, Object value, LinkageError error) {
            // Only the first writer to a null slot wins; a thread that loses reads the winner's
            // entry, so every caller ends up with the same value or error.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // The stored error is thrown again on every access.
                throw error;
            }
            return value;
        }

        /**
         * args[2] must be the expected MethodType; the result has to be a CallSite whose target
         * has exactly that type.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                // Errors pass through unchanged, and any other throwable becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only bootstraps whose first parameter is a Lookup; passing the result through
         * identity on args[2] checks that it fits that class.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as-is; otherwise the exception type
         * picks the subclass, with IncompatibleClassChangeError as the default.
         */
        static LinkageError toLinkageError(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
