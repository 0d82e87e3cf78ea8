/*
 * Netty handler that, for each inbound message of one packet class found by reflection, reads a
 * String field and an int field and passes them with the player's session to a verification
 * listener, then always forwards the message. Class setup fills a six-slot encoded string cache,
 * then resolves the channel marker, the candidate class names and the error texts. Each text comes
 * from a helper that links a call site through the bootstrap method once per slot, then calls the
 * cached decrypting method a. Linked values and linkage errors are stored once per slot in
 * CallSiteCell, so later calls reuse them. A failure inside the version-guarded block is logged,
 * not rethrown, and leaves at least one reflective field null, so channelRead then forwards
 * messages without inspecting them.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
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

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking the two final instance fields, joinVerifier first and then
 * session.
 */
@RequiredArgsConstructor
public class PacketInterceptHandler extends ChannelDuplexHandler {

    /**
     * Assigned once during class setup from decrypted cache slot markerIndex; it is not read
     * anywhere in this class.
     */
    public static final String channelMarker;

    /**
     * The form x >>> n | x << -n (also written with ~n + 1) rotates x right by n mod 32; rotating
     * 0 gives 0, so the read-failure text uses cache slot 0.
     */
    private static int readErrorIndex = (0 >>> 157 | 0 << ~157 + 1) & ~0;
    /**
     * Each text is fetched with an index plus a long; here readErrorKey XOR readErrorMask is that
     * long, and a() mixes it with fixed constants to build the DES key for that slot.
     */
    private static long readErrorKey = Long.reverse(7138834635761304891L);
    private static long readErrorMask;
    private static int readErrorArgCount;
    private static int decodedCacheSize;
    private static int encodedCacheSize;
    private static int markerIndex;
    private static long markerKey;
    private static long markerMask;
    private static int classNameCount;
    private static int firstNameSlot;
    private static int firstNameIndex;
    private static long firstNameKey;
    private static long firstNameMask;
    private static int secondNameSlot;
    private static int secondNameIndex;
    private static long secondNameKey;
    private static int missingClassIndex;
    private static long missingClassKey;
    private static long missingClassMask;
    private static int messageFieldIndex;
    private static int idFieldIndex;
    private static int initErrorIndexBits;
    private static int initErrorIndexMask;
    private static long initErrorKey;
    private static int initErrorArgCount;
    /**
     * Decrypted texts, filled lazily by a(); a null slot means it has not been decrypted yet.
     */
    private static String[] decodedCache;
    /**
     * Base64 ciphertexts read by a(); it must be filled before any helper call, which is why
     * loadEncodedStrings runs before markerString.
     */
    private static String[] encodedCache;
    private static long cipherKeySeed;

    /**
     * Set only when the server version is before LEGACY_LIMIT; on other versions these stay null
     * and channelRead only forwards.
     */
    private static Class<?> packetClass;
    private static Field messageField;
    private static Field idField;

    private final VerificationListener joinVerifier;
    private final BotSession session;

    static {
        readErrorMask = Long.reverse(2017612633061982208L);
        readErrorArgCount = Integer.reverse(0);
        decodedCacheSize = Integer.reverse(1610612736);
        encodedCacheSize = 201326592 >>> 217 | 201326592 << -217;
        markerIndex = 2097152 >>> 53 | 2097152 << ~53 + 1;
        markerKey = Long.reverse(7138834635761304891L);
        markerMask = Long.reverse(2017612633061982208L);
        // MIN_VALUE >>> 30 is 2 and MIN_VALUE << 2 overflows to 0, so two class names are held;
        // firstNameSlot is 0 and secondNameSlot (reverse of MIN_VALUE) is 1.
        classNameCount = (Integer.MIN_VALUE >>> 30 | Integer.MIN_VALUE << -30) & ~0;
        firstNameSlot = Integer.reverse(0);
        firstNameIndex = Integer.reverse(1073741824);
        firstNameKey = Long.reverse(7138834635761304891L);
        firstNameMask = Long.reverse(2017612633061982208L);
        secondNameSlot = Integer.reverse(Integer.MIN_VALUE);
        secondNameIndex = Integer.reverse(-1073741824);
        secondNameKey = Long.reverse(9156447268823287099L);
        missingClassIndex = Integer.reverse(536870912);
        missingClassKey = Long.reverse(7138834635761304891L);
        missingClassMask = Long.reverse(2017612633061982208L);
        messageFieldIndex = 0 >>> 51 | 0 << ~51 + 1;
        idFieldIndex = Integer.reverse(0);
        // 5 rotated by 224 mod 32 = 0 stays 5, and the mask is -1 rotated, which stays -1, so the
        // AND at the log call leaves slot 5 unchanged.
        initErrorIndexBits = (5 >>> 224 | 5 << ~224 + 1) & ~0;
        initErrorIndexMask = (-1 >>> 213 | -1 << ~213 + 1) & ~0;
        initErrorKey = Long.reverse(9156447268823287099L);
        initErrorArgCount = Integer.reverse(0);
        // Both caches must exist before loadEncodedStrings and any a() call, which index them
        // directly.
        decodedCache = new String[decodedCacheSize];
        encodedCache = new String[encodedCacheSize];
        // Runs outside the try below, so a failure here or in markerString fails class
        // initialisation instead of being logged.
        loadEncodedStrings();
        channelMarker = markerString(markerIndex, markerKey ^ markerMask);

        try {
            if (ServerVersion.getCurrent().isBefore(ServerVersion.LEGACY_LIMIT)) {
                // PlayerReflection.findClass receives both candidate names; a null result is
                // treated as failure.
                String[] classNames = new String[classNameCount];
                classNames[firstNameSlot] = firstClassName(firstNameIndex, firstNameKey ^ firstNameMask);
                classNames[secondNameSlot] = secondClassName(secondNameIndex, secondNameKey);
                packetClass = PlayerReflection.findClass(classNames);
                if (packetClass == null) {
                    // This exception is caught by the handler below and only logged, leaving
                    // packetClass null.
                    throw new RuntimeException(missingClassMessage(missingClassIndex, missingClassKey ^ missingClassMask));
                }

                // Each field is looked up on the found class by its type and an index, both
                // indices being 0; if the second lookup throws, messageField stays set but idField
                // stays null.
                messageField = ReflectionHelper.findField(packetClass, String.class, messageFieldIndex);
                idField = ReflectionHelper.findField(packetClass, Integer.TYPE, idFieldIndex);
            }
        } catch (Exception exception) {
            // initErrorArgCount is 0, so an empty argument array is passed.
            Logger.error(initFailureMessage(initErrorIndexBits & initErrorIndexMask, initErrorKey), exception,
                    new Object[initErrorArgCount]);
        }

    }

    /**
     * Builds a DES decryptor with a zero IV from a key derived from cipherKeySeed, then stores the
     * encoded strings; any Throwable is rethrown unchanged through sneakyThrow.
     */
    private static void loadEncodedStrings() {
        try {
            cipherKeySeed = -2548066018312566586L;

            long key = cipherKeySeed ^ 0x5667dfd3e3ea3d0dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory =
                    SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            for (int index = 0; index < keyBytes.length; ++index) {
                // Takes byte index of the long, most significant first: index 0 shifts by 0 and
                // keeps the top 8 bits, index 7 shifts by 56 and keeps the lowest 8 bits.
                keyBytes[index] = (byte) ((int) (key << index * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // With one round only case 0 runs, filling encodedCache slots 0 to 5.
            int rounds = 1;

            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0:
                        encodedCache[0] = LabelCodec.reveal("", (byte) 107, 69);
                        encodedCache[1] = TextCodec.unmask("", (byte) 107, 65);
                        encodedCache[2] = NameCodec.restore("", (byte) 107, 67);
                        encodedCache[3] = MessageCodec.decode("", (byte) 107, 68);
                        encodedCache[4] = CharCodec.reveal("", (byte) 107, 69);
                        encodedCache[5] = SymbolCodec.unmask("", (byte) 107, 65);
                        break;
                    case 1:
                        encodedCache[0] = TokenCodec.decode("", (byte) 107, 68);
                        encodedCache[1] = PhraseCodec.restore("", (byte) 107, 67);
                        encodedCache[2] = WordCodec.unscramble("", (byte) 107, 66);
                        encodedCache[3] = TokenCodec.unwrap("", (byte) 107, 70);
                        encodedCache[4] = SignCodec.unscramble("", (byte) 107, 66);
                        encodedCache[5] = WordCodec.restore("", (byte) 107, 67);
                        break;
                    case 2:
                        encodedCache[0] = NoteCodec.unwrap("", (byte) 107, 70);
                        break;
                    default:
                        break;
                    case 4:
                        encodedCache[0] = TermCodec.restore("", (byte) 107, 67);
                }
            }

        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        try {
            // All three reflective members must be set, the class must match exactly (subclasses
            // are skipped) and the session must be online before any field is read.
            if (packetClass != null
                    && messageField != null
                    && idField != null
                    && msg.getClass() == packetClass
                    && this.session.isOnline()) {
                // Reflective reads unbox the int field; a null msg reaches msg.getClass(), throws
                // NullPointerException and is logged like any other failure.
                String message = (String) messageField.get(msg);
                int id = (Integer) idField.get(msg);
                this.joinVerifier.verify(this.session, message, id);
            }
        } catch (Exception exception) {
            // Exceptions from the reads or from verify are logged and swallowed, so the pipeline
            // is never broken by a failed check; Errors are not caught.
            Logger.error(readFailureMessage(readErrorIndex, readErrorKey ^ readErrorMask), exception,
                    new Object[readErrorArgCount]);
        } finally {
            // The finally block forwards every message, inspected or not, including after a logged
            // failure.
            super.channelRead(ctx, msg);
        }

    }

    // Decrypts the cached encoded string at the given index once; bound by name from the bootstrap
    private static String a(int index, long nonce) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's long with two fixed constants, so each index only decrypts
        // correctly with the long paired with it in the static fields.
        long key = nonce ^ 0x38L ^ 0x5667dfd3e3ea3d0dL;
        // Each slot is decrypted once and kept; later calls with the same index return the stored
        // string without touching the cipher.
        if (decodedCache[index] == null) {
            SecretKeyFactory keyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CharCodec.decode("", (byte) 121, 68));
            }

            byte[] keyBytes = new byte[8];

            for (int position = 0; position < keyBytes.length; ++position) {
                keyBytes[position] = (byte) ((int) (key << position * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Base64-decodes slot index of encodedCache, decrypts it with DES and the zero IV, and
            // stores the UTF-8 text.
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encodedCache[index]));
            decodedCache[index] = new String(plain, StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    // Bootstrap for the string call sites: links them to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The call site's target is a(int, long) adapted with asType to the requested type, so
            // invokeExact callers must use exactly that type.
            return new MutableCallSite(
                    lookup
                            .findStatic(
                                    PacketInterceptHandler.class,
                                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            CharCodec.decode("", (byte) 21, 68),
                                            PacketInterceptHandler.class.getClassLoader()))
                            .asType(type));
        } catch (Exception exception) {
            // A lookup or type failure is wrapped with the requested name and type in its message.
            throw new RuntimeException(ChallengeStore$StateStore.decode("", (byte) 21, 68) + name
                    + ErrorMessageDecoder.unwrap("", (byte) 21, 70) + type.toString(), exception);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable leave without being declared; it never returns,
     * and the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use, caching either the call site or the LinkageError, then invokes
     * its target; a cached error is rethrown on every later call.
     */
    private static String markerString(int index, long nonce) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // CallSiteCell.site checks that the bootstrap result is a CallSite whose target
                // type equals decoderType, the third argument here.
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String signature, which the String cast and
            // the argument types supply.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            // Any Throwable from the target, including a's checked crypto exceptions, leaves
            // unchanged through pass.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the MethodHandle of the bootstrap method, shared by every helper that links a
     * call site.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(PacketInterceptHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into matching LinkageErrors so they can be
                // cached and rethrown like other link failures.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String shape every text helper links and invokes.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as markerString using cell 2; the helpers below use cells 3 to 6 in turn.
     */
    private static String firstClassName(int index, long nonce) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String secondClassName(int index, long nonce) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String missingClassMessage(int index, long nonce) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String initFailureMessage(int index, long nonce) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String readFailureMessage(int index, long nonce) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Holds, per cell, the lazily linked value or the linkage error that occurred
    private static final class CallSiteCell {
        /**
         * Seven slots: 0 and 2 to 6 hold the call sites of the six text helpers, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored cell, so under a race every caller returns
            // the same winning cell, even if its own attempt differed.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * Either returns the linked value or rethrows the stored LinkageError, so a failed link
         * fails the same way on every use.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    // arguments[2] is the requested MethodType; a CallSite whose target has
                    // another type is rejected with WrongMethodTypeException.
                    if (((CallSite) made).getTarget().type().equals(arguments[2])) {
                        return made;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap taking a Lookup first and at least two parameters, invokes it
         * and passes the result through an identity handle of the class in arguments[2], which
         * checks its type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

        /**
         * A LinkageError cause is returned as is; otherwise the exception becomes the matching
         * error type.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                // IncompatibleClassChangeError is the default, replaced for access, missing method
                // or missing field exceptions; its cause is set to the exception's own cause, or
                // to the exception itself when it has none.
                Object error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    Object accessError = new IllegalAccessError(thrown.getMessage());
                    error = accessError;
                }

                if (thrown instanceof NoSuchMethodException) {
                    Object methodError = new NoSuchMethodError(thrown.getMessage());
                    error = methodError;
                }

                if (thrown instanceof NoSuchFieldException) {
                    Object fieldError = new NoSuchFieldError(thrown.getMessage());
                    error = fieldError;
                }

                ((LinkageError) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Rethrows any Throwable unchecked, like sneakyThrow, so the text helpers can declare no
         * checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
