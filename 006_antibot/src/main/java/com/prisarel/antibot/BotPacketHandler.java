/*
 * Reads selected inbound Netty messages on a player's channel and hands one String field and one
 * int field from each to a validator, together with that player's state. Class initialization sets
 * integer and long constants, sizes the encrypted and decrypted string arrays, fills the encrypted
 * array, and then resolves the packet class and its two fields reflectively, but only when the
 * running server version is before a compared version. Every message string comes from a lazily
 * linked call site: each accessor keeps its CallSite in its own slot of a shared atomic array and
 * invokes it with an index and a long key. Any failure while reading is logged, and the message is
 * still forwarded downstream.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BotPacketHandler extends ChannelDuplexHandler {
    /**
     * Rotates to 3 in the static block and is the index fallbackClassName passes, so it must stay
     * below the length of both string arrays.
     */
    private static int stringSiteOffset;
    /**
     * Cache of decrypted texts, indexed like encryptedStrings; a null slot means that index has
     * not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long cipherKeyHigh;
    private static long cipherKeyLow;
    private static long cipherKeyTail;
    private static int lookupArgCount;
    /**
     * Integer.reverse(0) is 0, so the read-failure message in channelRead asks for string index 0.
     */
    private static int stringSiteOffset_placeholder = Integer.reverse(0);
    /**
     * Set once in the static block; stays null when the version check fails or the lookup throws,
     * and channelRead then skips every message.
     */
    private static Class<?> packetClass;
    /**
     * Player state checked with needsCheck before a packet is read, then passed to the validator
     * with the field values.
     */
    private final ConnectedPlayer antiBotState;
    /**
     * Computed as 6 in the static block and used as the length of decryptedStrings.
     */
    private static int decryptedStringCount;
    private static int stringFieldIndex;
    private static long stringSaltA;
    /**
     * Assigned only in the static block, from string index 1.
     */
    public static final String label;
    /**
     * Integer.reverse(0x60000000) gives 6, the length of encryptedStrings, so valid indices run
     * from 0 to 5.
     */
    private static int encryptedStringCount;
    private final PlayerActionHandler validator;
    private static int arraySlotTwo;
    /**
     * Reflective accessor for the String read from each matching packet; if it is null,
     * channelRead reads nothing.
     */
    private static Field stringField;
    private static int siteSeedG;
    private static int siteSeedR;
    private static int siteSeedV;
    private static int intFieldIndex;
    private static long stringSaltD;
    private static int zeroSlot;
    private static int siteSeedL;
    private static long stringSaltB;
    private static String[] encryptedStrings;
    private static Field intField;
    private static long keyPartH;
    /**
     * Equal to keyPartH; channelRead XORs it with cipherKeyLow to form the key for the
     * read-failure message.
     */
    private static long keyPartB = Long.reverse(-2264490192337797070L);
    private static long stringSaltE;
    private static long stringSaltC;
    private static long keyPartI;

    /**
     * Fills encryptedStrings with the Base64 texts that a() later decodes by the same index; the
     * static block must allocate that array before calling this.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKeyHigh = 5476828081208903943L;
            // Uses the same XOR constant as a() when deriving its 64-bit key.
            final long key = cipherKeyHigh ^ 0x8fffd4157fe9a424L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            // Splits the key into 8 bytes, most significant first: byte 0 is bits 63..56, and for
            // idx 1 the shift left by 8 and then unsigned right by 56 yields bits 55..48.
            keyBytes[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int step = 1, slot = 0; slot < step; ++slot) {
                switch (slot) {
                    case 0:
                        // Slots 0 to 5 match the six indices that the message accessors request.
                        encryptedStrings[0] = TextDecoder.unscramble("", (byte) 93, 67);
                        encryptedStrings[1] = StringDecoder.decode("", (byte) 93, 65);
                        encryptedStrings[2] = StringDecoder.unscramble("", (byte) 93, 67);
                        encryptedStrings[3] = StringDecoder.restore("", (byte) 93, 70);
                        encryptedStrings[4] = CharDecoder.unmask("", (byte) 93, 68);
                        encryptedStrings[5] = ByteDecoder.restore("", (byte) 93, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = LetterDecoder.decode("", (byte) 93, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = SymbolDecoder.reveal("", (byte) 93, 69);
                        encryptedStrings[1] = TextDecoder.unscramble("", (byte) 93, 67);
                        encryptedStrings[2] = TokenDecoder.decode("", (byte) 93, 65);
                        encryptedStrings[3] = WordDecoder.decode("", (byte) 93, 65);
                        encryptedStrings[4] = PhraseDecoder.reveal("", (byte) 93, 69);
                        encryptedStrings[5] = GlyphDecoder.unscramble("", (byte) 93, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder.restore("", (byte) 93, 70);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The throwable leaves unwrapped; because this runs from the static block, the JVM
            // reports a non-Error failure as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Links a string call site to the decryption method of this class
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType type) {
        try {
            // Finds a static method of this class by a name and descriptor built at run time, and
            // adapts it with asType to the requested site type so the type check in
            // CallSiteCell.site passes.
            return new MutableCallSite(lookup.findStatic(BotPacketHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CodeDecoder.reveal("", (byte) 20, 69),
                            BotPacketHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type, so it shows which link failed.
            throw new RuntimeException(SignDecoder.decode("", (byte) 20, 65) + s
                    + MarkDecoder.unmask("", (byte) 20, 68) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(final int n, final long n2) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORs the caller's key with 0x30 and with the shared constant;
        // Long.reverse(864691128455135232L) is 0x30, so sites passing keyPartH ^ keyPartI have
        // that part cancelled here.
        final long n3 = n2 ^ 0x30L ^ 0x8fffd4157fe9a424L;
        // Decrypts only on the first request for index n and returns the cached text afterwards; n
        // must be below 6, the length of both arrays.
        if (BotPacketHandler.decryptedStrings[n] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or the key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(CodeDecoder.decrypt("", (byte)120, 66));
            }
            final byte[] array = new byte[8];
            // Same big-endian byte split as in initEncryptedStrings.
            array[0] = (byte)(n3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n3 << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the resulting bytes as UTF-8
            // before caching them.
            BotPacketHandler.decryptedStrings[n] = new String(instance.doFinal(Base64.getDecoder().decode(BotPacketHandler.encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return BotPacketHandler.decryptedStrings[n];
    }

    /**
     * Both fields are final, so each handler reports to one validator about one player state for
     * its whole life.
     */
    public BotPacketHandler(final PlayerActionHandler plugin, final ConnectedPlayer connectedPlayer) {
        this.validator = plugin;
        this.antiBotState = connectedPlayer;
    }

    @Override
    public void channelRead(final ChannelHandlerContext channelHandlerContext, final Object o) throws Exception {
        try {
            // Acts only when all three reflective lookups succeeded, the message's runtime class
            // is exactly packetClass (subclasses do not match) and the player still needs a check.
            if (BotPacketHandler.packetClass != null && BotPacketHandler.stringField != null && BotPacketHandler.intField != null
                    && o.getClass() == BotPacketHandler.packetClass && this.antiBotState.needsCheck()) {
                final String text = (String) BotPacketHandler.stringField.get(o);
                // Field.get returns the int boxed, so the cast to Integer followed by unboxing
                // yields the primitive.
                final int number = (Integer) BotPacketHandler.intField.get(o);
                this.validator.handle(this.antiBotState, text, number);
            }
        } catch (Exception ex) {
            // Any failure here, including one thrown by the validator, is logged with the message
            // from string index 0.
            ErrorLogger.log(readFailureMessage(BotPacketHandler.stringSiteOffset_placeholder, BotPacketHandler.keyPartB ^ BotPacketHandler.cipherKeyLow), ex);
            return;
        } finally {
            // Runs even after the return in the catch, so every message goes down the pipeline
            // whether it was checked, skipped or failed.
            super.channelRead(channelHandlerContext, o);
        }
    }

    static {
        // Order matters: constants first, then array sizes, then initEncryptedStrings writing into
        // the arrays, and only then any accessor that decrypts.
        BotPacketHandler.cipherKeyLow = Long.reverse(864691128455135232L);
        // 786432 has bits 18 and 19 set; rotating it right by 81 mod 32 = 17 gives 6.
        BotPacketHandler.decryptedStringCount = (786432 >>> 81 | 786432 << -81) & 0xFFFFFFFF;
        BotPacketHandler.encryptedStringCount = Integer.reverse(1610612736);
        // 262144 is 2^18; rotating it right by 114 mod 32 = 18 gives 1, the index used for label.
        BotPacketHandler.siteSeedG = 262144 >>> 114 | 262144 << -114;
        BotPacketHandler.keyPartH = Long.reverse(-2264490192337797070L);
        BotPacketHandler.keyPartI = Long.reverse(864691128455135232L);
        // Integer.reverse(2^30) is 2, the length of the class-name array below.
        BotPacketHandler.lookupArgCount = Integer.reverse(1073741824);
        BotPacketHandler.zeroSlot = Integer.reverse(0);
        BotPacketHandler.siteSeedL = Integer.reverse(1073741824);
        BotPacketHandler.stringSaltD = Long.reverse(-2264490192337797070L);
        BotPacketHandler.stringSaltE = Long.reverse(864691128455135232L);
        // Integer.reverse(Integer.MIN_VALUE) is 1, the second slot of that array.
        BotPacketHandler.arraySlotTwo = Integer.reverse(Integer.MIN_VALUE);
        // 100663296 has bits 25 and 26 set; rotating it right by 185 mod 32 = 25 gives 3.
        BotPacketHandler.stringSiteOffset = (100663296 >>> 185 | 100663296 << -185) & 0xFFFFFFFF;
        BotPacketHandler.stringSaltA = Long.reverse(-1399799063882661838L);
        // 524288 is 2^19; rotating it right by 209 mod 32 = 17 gives 4.
        BotPacketHandler.siteSeedR = 524288 >>> 209 | 524288 << -209;
        BotPacketHandler.stringSaltB = Long.reverse(-1399799063882661838L);
        BotPacketHandler.stringFieldIndex = Integer.reverse(0);
        BotPacketHandler.intFieldIndex = 0 >>> 56 | 0 << -56;
        // 20480 has bits 12 and 14 set; ~236 + 1 is -236, so this rotates right by 12 and gives 5.
        BotPacketHandler.siteSeedV = (20480 >>> 236 | 20480 << ~236 + 1) & 0xFFFFFFFF;
        BotPacketHandler.stringSaltC = Long.reverse(-2264490192337797070L);
        BotPacketHandler.cipherKeyTail = Long.reverse(864691128455135232L);
        BotPacketHandler.decryptedStrings = new String[BotPacketHandler.decryptedStringCount];
        BotPacketHandler.encryptedStrings = new String[BotPacketHandler.encryptedStringCount];
        initEncryptedStrings();
        // keyPartH ^ keyPartI is also the key value for the primary-name, init-failure and
        // read-failure sites, while the fallback-name and missing-class sites pass stringSaltA and
        // stringSaltB, which are equal.
        label = labelText(BotPacketHandler.siteSeedG, BotPacketHandler.keyPartH ^ BotPacketHandler.keyPartI);
        try {
            // Older servers only; on any other version the three lookups stay null and channelRead
            // forwards messages untouched.
            if (ServerVersion.current().isBefore(ServerVersion.siteSeed33)) {
                final String[] array = new String[BotPacketHandler.lookupArgCount];
                // Slot 0 gets the name from index 2 and slot 1 the name from index 3, and both are
                // passed to findClass together.
                array[BotPacketHandler.zeroSlot] = primaryClassName(BotPacketHandler.siteSeedL, BotPacketHandler.stringSaltD ^ BotPacketHandler.stringSaltE);
                array[BotPacketHandler.arraySlotTwo] = fallbackClassName(BotPacketHandler.stringSiteOffset, BotPacketHandler.stringSaltA);
                BotPacketHandler.packetClass = ReflectionBridge.findClass(array);
                if (BotPacketHandler.packetClass == null) {
                    // A null result becomes an exception, so the catch below logs it; the message
                    // text comes from index 4.
                    throw new RuntimeException(missingClassMessage(BotPacketHandler.siteSeedR, BotPacketHandler.stringSaltB));
                }
                // Both fields are chosen by type at position 0; if the second lookup throws,
                // packetClass is already set while a field stays null, a case channelRead's null
                // checks cover.
                BotPacketHandler.stringField = ReflectUtils.findFieldAt(BotPacketHandler.packetClass, String.class, BotPacketHandler.stringFieldIndex);
                BotPacketHandler.intField = ReflectUtils.findFieldAt(BotPacketHandler.packetClass, Integer.TYPE, BotPacketHandler.intFieldIndex);
            }
        } catch (Exception ex) {
            // Setup errors are logged instead of rethrown, so class loading still succeeds and the
            // handler just passes messages through.
            ErrorLogger.log(initFailureMessage(BotPacketHandler.siteSeedV, BotPacketHandler.stringSaltC ^ BotPacketHandler.cipherKeyTail), ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String labelText(final int index, final long key) {
        // Slot 0 holds this site; the first caller links it, and a LinkageError is stored so later
        // calls rethrow it instead of linking again.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long)String, so the int and long
            // parameters and the String cast must stay as written.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by every string site; reflective errors are
        // turned into the matching LinkageError by failure.
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup()
                        .findStatic(BotPacketHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature: Lookup, String and MethodType, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // Matches a(int, long) and the invokeExact calls in every string accessor.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String primaryClassName(final int index, final long key) {
        // Same lazy linking on slot 2.
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String fallbackClassName(final int index, final long key) {
        // Same lazy linking on slot 3.
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String missingClassMessage(final int index, final long key) {
        // Same lazy linking on slot 4.
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String initFailureMessage(final int index, final long key) {
        // Same lazy linking on slot 5.
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String readFailureMessage(final int index, final long key) {
        // Same lazy linking on slot 6.
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Holds a lazily linked value or the error raised while linking it
    private static final class CallSiteCell {
        /**
         * Seven slots: slots 0 and 2 to 6 hold string call sites, and slot 1 holds the bootstrap
         * handle.
         */
        private static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);
        private final Object value;
        private final LinkageError error;

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        private CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteCell keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet lets only the first cell into an empty slot; reading the slot back
            // gives a racing caller the winning cell, which may be another thread's success
            // instead of its own error.
            BotPacketHandler.CallSiteCell.cells.compareAndSet(n, null, new CallSiteCell(o, linkageError));
            return BotPacketHandler.CallSiteCell.cells.get(n);
        }

        private Object get() {
            // A stored error is rethrown on every use, so a failed link fails the same way each
            // time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        private static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                // The array holds the lookup, the name and the type, so array[2] is the requested
                // MethodType compared below.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                // Errors pass through unchanged; every other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable t) {
                final BootstrapMethodError bootstrapMethodError = new BootstrapMethodError(t);
                throw bootstrapMethodError;
            }
        }

        private static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                final BootstrapMethodError bootstrapMethodError = new BootstrapMethodError(t);
                throw bootstrapMethodError;
            }
        }

        private static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error, starting from IncompatibleClassChangeError, with the later checks overriding
            // it.
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                // Chains the original cause, or the exception itself when there is no cause.
                linkageError.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            }
            return linkageError;
        }
    }
}
