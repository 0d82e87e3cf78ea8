/*
 * Registers and unregisters plugin message channels with the Velocity proxy's ChannelRegistrar,
 * taking either a ChannelIdentifier or a string that is split into a namespaced name or kept as a
 * legacy name. onEvent registers one channel and, when given a message key, passes it on to
 * AntiBot.register. onSend registers with no key, and onReceive unregisters. Separator and error
 * texts come from a() by index, through lazily linked call sites whose outcomes live in
 * CallSiteLink cells. a() decrypts entries of encryptedStrings, which the static initializer fills
 * through getMessageStore after sizing both string arrays, and caches each result in
 * decryptedCache.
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

/**
 * Work comes in through the AbstractPacketCheck callbacks onEvent, onSend and onReceive; the
 * plugin bootstrap is only handed to the superclass constructor.
 */
public class ChannelRegistrationHandler extends AbstractPacketCheck<AbstractVelocityBootstrap> {
    /**
     * The int fields below are indexes, masks, split lengths and array lengths computed in the
     * static block; most long fields are keys handed to the *Text methods and from there to a().
     */
    private static int registerSeparatorMask;
    private static int unregisterErrorPrefixIndex;
    private static long unregisterErrorPrefixKeyB;
    private static int invalidKeyIndex = Integer.reverse(0);
    private static long unregisterErrorInfixKeyA;
    private static int decodedCacheSize;
    private static int extraKeysLength;
    private static int nameIndex;
    private static int valueIndex;
    private static int registerArrayLen;
    private static int errorOffsetB;
    private static long unregisterErrorInfixKeyB;
    private static int unregisterArrayLen;
    private static long registerErrorInfixKey;
    private static long registerErrorPrefixKey;
    private static int unregisterSplitLength;
    private static int registerErrorPrefixMask;
    private static int registerSeparatorIndex;
    private static int registerArrayIndex;
    private static long invalidKeyKey;
    private static int unregisterNameIndex;
    private static int registerSplitLength;
    /**
     * A null slot means the string at that index has not been decrypted yet; sized by
     * decodedCacheSize, which works out to 7.
     */
    private static String[] decryptedCache;
    private static long registerSeparatorKey;
    private static int unregisterValueIndex;
    private static int intMaskD;
    private static int encryptedCacheSize;
    private static long decryptKey;
    private static long unregisterErrorPrefixKeyA;
    private static int unregisterSeparatorIndex;
    private static int registerErrorInfixIndex;
    /**
     * Base64 text that a() decodes and decrypts; sized by encryptedCacheSize (7) and filled by
     * getMessageStore.
     */
    private static String[] encryptedStrings;
    private static int unregisterArrayIndex;
    private static int invalidKeyMask = Integer.reverse(-1);
    private static long unregisterSeparatorKey;

    static {
        invalidKeyKey = Long.reverse(8281085857719263129L);
        // Int shifts use only the low five bits of the count, so this rotates 32768 right by 15
        // (79 & 31): 32768 >>> 15 is 1 and 32768 << 17 overflows to 0, giving index 1.
        registerSeparatorIndex = (32768 >>> 79 | 32768 << -79) & ~0;
        registerSeparatorMask = Integer.reverse(-1);
        registerSeparatorKey = Long.reverse(8281085857719263129L);
        // Integer.reverse mirrors the bit order, so 2^30 becomes 2^1: a split must give exactly 2
        // pieces to build a namespaced identifier.
        registerSplitLength = Integer.reverse(1073741824);
        nameIndex = 0 >>> 193 | 0 << -193;
        // 4 >>> 2 is 1 and 4 << 30 overflows to 0, so the name is piece 1 while the namespace is
        // piece 0.
        valueIndex = 4 >>> 162 | 4 << -162;
        // 512 >>> 8 is 2 and 512 << 24 overflows, giving 2; masked with -1 it stays 2, the index
        // of the register error prefix.
        intMaskD = 512 >>> 8 | 512 << -8;
        registerErrorPrefixMask = Integer.reverse(-1);
        registerErrorPrefixKey = Long.reverse(8281085857719263129L);
        // Reversing 0xC0000000 sets bits 0 and 1, giving index 3.
        registerErrorInfixIndex = Integer.reverse(-1073741824);
        registerErrorInfixKey = Long.reverse(8281085857719263129L);
        // ~233 + 1 is -233, so this is the same rotation: 512 >>> 9 is 1, a one-element array for
        // register.
        registerArrayLen = (512 >>> 233 | 512 << ~233 + 1) & ~0;
        registerArrayIndex = (0 >>> 177 | 0 << -177) & ~0;
        // Reverses to 0, so AntiBot.register receives an empty MessageKey array.
        extraKeysLength = Integer.reverse(0);
        // 2^29 reversed is 2^2, so the unregister separator is index 4.
        unregisterSeparatorIndex = Integer.reverse(536870912);
        unregisterSeparatorKey = Long.reverse(8281085857719263129L);
        unregisterSplitLength = Integer.reverse(1073741824);
        unregisterNameIndex = (0 >>> 93 | 0 << -93) & ~0;
        unregisterValueIndex = Integer.reverse(Integer.MIN_VALUE);
        // 0xA0000000 reversed sets bits 0 and 2, giving index 5.
        unregisterErrorPrefixIndex = Integer.reverse(-1610612736);
        // The unregister error texts get their keys as the XOR of two longs at the call.
        unregisterErrorPrefixKeyA = Long.reverse(-6995124078321459303L);
        unregisterErrorPrefixKeyB = Long.reverse(-1441151880758558720L);
        // 98304 is 3 × 2^15; shifting right by 14 (110 & 31) gives 6, the index of the unregister
        // infix text.
        errorOffsetB = 98304 >>> 110 | 98304 << -110;
        unregisterErrorInfixKeyA = Long.reverse(-6995124078321459303L);
        unregisterErrorInfixKeyB = Long.reverse(-1441151880758558720L);
        unregisterArrayLen = (16777216 >>> 120 | 16777216 << ~120 + 1) & ~0;
        unregisterArrayIndex = Integer.reverse(0);
        // 448 >>> 6 is 7 and the left shift overflows, so the decrypted cache has 7 slots.
        decodedCacheSize = 448 >>> 134 | 448 << ~134 + 1;
        // Reversing 0xE0000000 also gives 7, matching indexes 0 to 6 asked for by the seven *Text
        // methods.
        encryptedCacheSize = Integer.reverse(-536870912);
        decryptedCache = new String[decodedCacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        // Must follow the two allocations, since getMessageStore writes into encryptedStrings; an
        // exception here is rethrown unchecked and makes class initialization fail.
        getMessageStore();
    }

    @Override
    public void onEvent(Object identifierObj, Object messageKeyObj) {
        // A message key may be null or a VelocityLoaderRegistrar; anything else is rejected, with
        // its canonical class name appended to text index 0 (0 & -1).
        if (messageKeyObj != null && !(messageKeyObj instanceof VelocityLoaderRegistrar)) {
            throw new IllegalArgumentException(invalidKeyText(invalidKeyIndex & invalidKeyMask, invalidKeyKey)
                    + messageKeyObj.getClass().getCanonicalName());
        }
        ChannelIdentifier identifier;
        if (identifierObj instanceof String) {
            String identifierStr = (String) identifierObj;

            // String.split treats the separator as a regular expression and drops trailing empty
            // pieces before the count is compared; exactly two pieces build
            // MinecraftChannelIdentifier.create(piece 0, piece 1), while one piece or three and
            // more fall back to a legacy identifier of the whole string.
            String[] split = identifierStr.split(registerSeparatorText(registerSeparatorIndex & registerSeparatorMask,
                    registerSeparatorKey));
            if (split.length == registerSplitLength) {
                identifier = MinecraftChannelIdentifier.create(split[nameIndex], split[valueIndex]);
            } else {
                identifier = new LegacyChannelIdentifier(identifierStr);
            }
        } else if (identifierObj instanceof ChannelIdentifier) {
            identifier = (ChannelIdentifier) identifierObj;
        } else {
            // Any other type ends here, with the message built from texts 2 and 3 around the
            // object and its class name; a null identifier also lands here, and
            // identifierObj.getClass() then throws NullPointerException before the
            // IllegalArgumentException is made.
            throw new IllegalArgumentException(registerErrorPrefixText(intMaskD & registerErrorPrefixMask,
                    registerErrorPrefixKey) + identifierObj
                    + registerErrorInfixText(registerErrorInfixIndex, registerErrorInfixKey)
                    + identifierObj.getClass().getCanonicalName());
        }

        ChannelRegistrar channelRegistrar = AntiBot.getServer().getChannelRegistrar();
        // Length 1 and slot 0 from the static block, so exactly one channel is registered per
        // call.
        ChannelIdentifier[] identifiers = new ChannelIdentifier[registerArrayLen];
        identifiers[registerArrayIndex] = identifier;
        channelRegistrar.register(identifiers);

        // Only a non-null key, already type-checked above, is passed on, together with an empty
        // array of extra keys.
        if (messageKeyObj != null) {
            AntiBot.register((MessageKey) messageKeyObj, new MessageKey[extraKeysLength]);
        }
    }

    /**
     * Nothing else is set up per instance, since all state in this class is static.
     */
    public ChannelRegistrationHandler(AbstractVelocityBootstrap plugin) {
        super(plugin);
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void getMessageStore() {
        // Any failure, including a checked crypto exception, is rethrown unchanged through
        // rethrowUnchecked.
        try {
            decryptKey = -7351990162067671175L;
            long key = decryptKey ^ 0xc3f7314c6394dd33L;

            Cipher cipher =
                    Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory =
                    SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            // The key long becomes 8 bytes, most significant first: byte i is taken by shifting
            // left i*8 and then unsigned right 56, so 0x0102030405060708 gives bytes 1 through 8.
            byte[] keys = new byte[8];
            keys[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keys[i] = (byte) (key << (i * 8) >>> 56);
            }

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keys)),
                    new IvParameterSpec(new byte[8]));

            // With one group the loop runs once, and case 0 fills slots 0 to 6, the seven indexes
            // the *Text methods ask for.
            int stringGroups = 1;
            for (int group = 0; group < stringGroups; group++) {
                switch (group) {
                    case 0:
                        encryptedStrings[0] = ActionStrings.decode("", (byte) 35, 65);
                        encryptedStrings[1] = StringDecoder10.restore("", (byte) 35, 69);
                        encryptedStrings[2] = MethodNameStrings.decode("", (byte) 35, 65);
                        encryptedStrings[3] = CipherErrorMessages.decode("", (byte) 35, 65);
                        encryptedStrings[4] = ErrorFactory.unpack("", (byte) 35, 68);
                        encryptedStrings[5] = ErrorMessageDecoder.unscramble("", (byte) 35, 66);
                        encryptedStrings[6] = MessageDecoder.unmask("", (byte) 35, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderK.unscramble("", (byte) 35, 66);
                        encryptedStrings[1] = StringDecoder04.unscramble("", (byte) 35, 66);
                        encryptedStrings[2] = ErrorFactory.decode("", (byte) 35, 65);
                        encryptedStrings[3] = ConfigStringDecoder.reveal("", (byte) 35, 70);
                        encryptedStrings[4] = LookupMessages.unscramble("", (byte) 35, 66);
                        encryptedStrings[5] = StringDecoder10.reveal("", (byte) 35, 70);
                        encryptedStrings[6] = FieldNameStrings.unpack("", (byte) 35, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderE.decode("", (byte) 35, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringSource.unscramble("", (byte) 35, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // Bootstrap for the string call sites: binds them to a(int, long).
    private static Object bootstrap2(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        // The found handle is adapted with asType to the requested type, so the type check in
        // CallSiteLink.linkSite sees an exact match; a lookup failure becomes a RuntimeException
        // naming the method and type.
        try {
            return new MutableCallSite(lookup.findStatic(ChannelRegistrationHandler.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder2.unmask("",
                            (byte) 105, 67), ChannelRegistrationHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(FailureTextDecoder.restore("",
                    (byte) 105, 69) + methodName + StringDecoder08.decode("", (byte) 105, 65) + type.toString(),
                    e);
        }
    }

    @Override
    public void onSend(Object identifier) {
        // Passing null as the key skips the key check and AntiBot.register in onEvent.
        onEvent(identifier, null);
    }

    @Override
    public void onReceive(Object identifierObj) {
        // Same parsing as onEvent but for unregistering: separator index 4, split length 2, pieces
        // 0 and 1, and error texts 5 and 6. A null identifier again fails with
        // NullPointerException from getClass().
        ChannelIdentifier identifier;
        if (identifierObj instanceof String) {
            String identifierStr = (String) identifierObj;

            String[] split = identifierStr.split(unregisterSeparatorText(unregisterSeparatorIndex,
                    unregisterSeparatorKey));
            if (split.length == unregisterSplitLength) {
                identifier = MinecraftChannelIdentifier.create(split[unregisterNameIndex], split[unregisterValueIndex]);
            } else {
                identifier = new LegacyChannelIdentifier(identifierStr);
            }
        } else if (identifierObj instanceof ChannelIdentifier) {
            identifier = (ChannelIdentifier) identifierObj;
        } else {
            throw new IllegalArgumentException(unregisterErrorPrefixText(unregisterErrorPrefixIndex,
                    unregisterErrorPrefixKeyA ^ unregisterErrorPrefixKeyB) + identifierObj
                    + unregisterErrorInfixText(errorOffsetB, unregisterErrorInfixKeyA ^ unregisterErrorInfixKeyB)
                    + identifierObj.getClass().getCanonicalName());
        }

        ChannelRegistrar channelRegistrar = AntiBot.getServer().getChannelRegistrar();
        // Length 1 and slot 0, so one channel is unregistered per call.
        ChannelIdentifier[] identifiers = new ChannelIdentifier[unregisterArrayLen];
        identifiers[unregisterArrayIndex] = identifier;
        channelRegistrar.unregister(identifiers);
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XOR with two fixed constants, then split into DES key bytes the same way as in
        // getMessageStore.
        long keyLong = key ^ 0x37L ^ 0xc3f7314c6394dd33L;

        // Decryption runs only while the slot is null; afterwards the cached text is returned and
        // the key argument has no effect. The index must be 0 to 6, the size of both arrays.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            // Failing to obtain the cipher or key factory becomes a RuntimeException; failures in
            // init and doFinal propagate as the declared checked exceptions.
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.unmask("",
                        (byte) 4, 67));
            }

            byte[] keys = new byte[8];
            keys[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keys[i] = (byte) (keyLong << (i * 8) >>> 56);
            }

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(keys)),
                    new IvParameterSpec(new byte[8]));

            // The stored text is Base64-decoded before decryption, and the plaintext bytes are
            // read as UTF-8.
            decryptedCache[index] =
                    new String(
                            cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                            StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /**
     * T is erased, so the cast does nothing at run time and t is thrown as is, checked or not; the
     * RuntimeException return type only lets callers write throw, and the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    // The *Text methods below each stand for one dynamically linked call site bound through bootstrap2.
    private static String invalidKeyText(int index, long key) {
        // Cell 0 holds this site; the first call runs the bootstrap from resolveHandle with this
        // class's lookup, an empty name and the (int, long) String type, and a LinkageError is
        // stored instead, so each later call rethrows it.
        CallSiteLink linked = CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(0, CallSiteLink.linkSite(resolveHandle(), MethodHandles.lookup(), "",
                        stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match the site exactly, int and long arguments
            // and a String cast, which is why the target was adapted to stringDecryptType;
            // anything the target throws is passed on unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Looks up a static method of this class with the bootstrap shape once and keeps it in cell 1;
     * a reflective failure is turned into a LinkageError and stored, so every *Text method that
     * links afterwards fails the same way.
     */
    private static MethodHandle resolveHandle() {
        CallSiteLink linked = CallSiteLink.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(1,
                        MethodHandles.lookup().findStatic(ChannelRegistrationHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape (Lookup, String, MethodType) returning Object, matching bootstrap2.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String, the shape of a() and of each linked call site; linkSite
     * compares the target type with it.
     */
    private static MethodType stringDecryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as invalidKeyText, with cell 2; onEvent passes index 1.
     */
    private static String registerSeparatorText(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(2, CallSiteLink.linkSite(resolveHandle(), MethodHandles.lookup(), "",
                        stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 3; onEvent passes index 2.
     */
    private static String registerErrorPrefixText(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(3, CallSiteLink.linkSite(resolveHandle(), MethodHandles.lookup(), "",
                        stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 4; onEvent passes index 3.
     */
    private static String registerErrorInfixText(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(4, CallSiteLink.linkSite(resolveHandle(), MethodHandles.lookup(), "",
                        stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 5; onReceive passes index 4.
     */
    private static String unregisterSeparatorText(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(5, CallSiteLink.linkSite(resolveHandle(), MethodHandles.lookup(), "",
                        stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 6; onReceive passes index 5.
     */
    private static String unregisterErrorPrefixText(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(6, CallSiteLink.linkSite(resolveHandle(), MethodHandles.lookup(), "",
                        stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Cell 7; onReceive passes index 6.
     */
    private static String unregisterErrorInfixText(int index, long key) {
        CallSiteLink linked = CallSiteLink.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLink.keep(7, CallSiteLink.linkSite(resolveHandle(), MethodHandles.lookup(), "",
                        stringDecryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    /**
     * Holds one link outcome, either the linked value or the LinkageError that stopped it; a
     * filled cell is never replaced.
     */
    private static final class CallSiteLink {
        /**
         * Slot 1 holds the bootstrap handle, and slots 0 and 2 to 7 hold the seven *Text call
         * sites.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first result into a cell; when two threads link at
         * once, the loser gets the winner's entry back from cells.get, so all callers share one
         * outcome.
         */
        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on each access instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are the lookup, the name and the expected MethodType; the result must be a CallSite
         * whose target type equals args[2], else ClassCastException or WrongMethodTypeException is
         * raised and, not being an Error, wrapped in BootstrapMethodError.
         */
        static Object linkSite(MethodHandle handle, Object... args) {
            try {
                Object callSite = handle.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the exception's own cause when present, else the exception
            // itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, so exceptions from a call site target reach
         * the caller unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
