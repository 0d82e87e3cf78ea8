/*
 * Resolves the Netty Channel behind a proxy InboundConnection by reading private fields through
 * reflection. The static initializer first fills a table of Base64 ciphertexts, then decrypts
 * class names and error texts through lazily linked call sites. Those call sites route to the
 * DES-decrypting method a, which caches each result. The initializer then resolves the required
 * classes and locates fields by their declared types, failing class initialization if any required
 * one is absent. resolveChannel walks connection, optional delegate, connection object and Channel
 * field in that order, and logs and returns null on any failure. The nested Linkage type caches
 * each linked call site, or its linkage error, in one of 18 atomic cells.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.InboundConnection;

import io.netty.channel.Channel;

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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChannelResolver {
    /**
     * Base64 ciphertexts indexed by string slot, written once by initStrings; method a decodes the
     * entry at the requested index and caches the plaintext in decryptedStrings at the same index.
     */
    private static String[] encryptedStrings;
    private static int channelFieldOrdinal;
    private static long legacyClassNameKeyLeft;
    private static int logArgCount;
    private static int legacyFieldErrorIndex;
    /**
     * Runtime class whose instances hold the Channel; both connection-object fields are located by
     * having this as their declared type, and channelField is looked up inside it.
     */
    private static final Class<?> connectionClass;
    private static int baseClassNameIndex;
    private static int failurePrefixMask;
    private static int connectionClassAltCount;
    private static int delegateNameCount;
    private static int baseClassAltCount;
    /**
     * Field of legacyConnectionClass, typed as connectionClass, read directly when the inbound
     * connection's class takes the legacy branch in resolveChannel.
     */
    private static final Field legacyChannelField;
    /**
     * Not final because it is set on two branches of the initializer; it stays null when the
     * wrapper class cannot be loaded, which makes resolveChannel read the connection field
     * directly from the inbound connection.
     */
    private static Field delegateField;
    private static long legacyClassMissingKeyLeft;
    private static long baseClassNameKey;
    private static long delegateNameKey;
    /**
     * Field declared on the base class and typed as connectionClass; it is read from either the
     * delegate or the inbound connection itself.
     */
    private static final Field connectionChannelField;
    private static int wrapperClassAltCount;
    private static long baseClassMissingKeyLeft;
    private static int connectionClassMissingIndex;
    private static int failureSuffixIndex;
    private static int connectionFieldErrorInfixIndex;
    private static int legacyClassNameIndex;
    private static final Class<?> legacyConnectionClass;
    private static long maskedWarmUpKeyLeft;
    private static int baseClassMissingIndex;
    private static long connectionFieldErrorInfixKey;
    private static long legacyClassMissingKeyRight;
    private static int encryptedCount;
    private static int decryptedCount;
    private static int maskedWarmUpIndex;
    private static long legacyClassNameKeyRight;
    private static int warmUpIndex;
    private static long wrapperClassNameKey;
    private static long desKeySeed;
    private static long legacyFieldErrorKey;
    private static int legacyClassAltCount;
    private static int wrapperClassNameIndex;
    private static int connectionFieldErrorIndex;
    private static long maskedWarmUpKeyRight;
    private static long delegateMissingKeyLeft;
    private static int legacyClassMissingIndex;
    private static int legacyFieldErrorInfixIndex;
    private static long warmUpKey;
    private static long connectionFieldErrorKey;
    private static long baseClassMissingKeyRight;
    /**
     * Field of connectionClass whose declared type is Netty's Channel; resolveChannel reads it
     * last, on the object returned by one of the two connection fields.
     */
    private static final Field channelField;
    private static long legacyFieldErrorInfixKey;
    private static int legacyFieldErrorMask;
    private static long connectionClassMissingKey;
    private static int delegateMissingIndex;
    private static String[] decryptedStrings;
    private static int legacyFieldOrdinal;
    private static int connectionClassNameIndex;
    private static long failureSuffixKey;
    private static int delegateNameIndex;
    /**
     * Integer.reverse(0) is 0, and failurePrefixMask is all ones, so resolveFailurePrefix receives
     * 0 as its index.
     */
    private static int failurePrefixIndex = Integer.reverse(0);
    private static long delegateMissingKeyRight;
    private static long connectionClassNameKey;
    private static int delegateNameSlot;
    private static long failurePrefixKey;
    private static int connectionFieldOrdinal;

    static {
        // The pattern x >>> n | x << -n rotates x right by n mod 32, since Java masks int shift
        // counts to five bits; rotating -1 gives -1, and & ~0 changes nothing, so this mask has
        // every bit set.
        failurePrefixMask = (-1 >>> 65 | -1 << ~65 + 1) & ~0;
        failurePrefixKey = Long.reverse(-6756854188785023496L);
        failureSuffixIndex = 2048 >>> 107 | 2048 << -107;
        failureSuffixKey = Long.reverse(-6756854188785023496L);
        logArgCount = 0 >>> 178 | 0 << ~178 + 1;
        // Traced: 285212672 is 0x11000000; >>> 56 shifts by 24, giving 0x11, and << -56 shifts by
        // 8, overflowing to 0, so the plaintext cache holds 17 slots.
        decryptedCount = (285212672 >>> 56 | 285212672 << -56) & ~0;
        // 0x88000000 bit-reversed is 0x00000011, so the ciphertext table also holds 17 slots,
        // indices 0 to 16, matching the writes in initStrings.
        encryptedCount = Integer.reverse(-2013265920);
        warmUpIndex = (131072 >>> 16 | 131072 << -16) & ~0;
        warmUpKey = Long.reverse(-6756854188785023496L);
        maskedWarmUpIndex = Integer.reverse(-1073741824);
        maskedWarmUpKeyLeft = Long.reverse(2178287471918040568L);
        maskedWarmUpKeyRight = Long.reverse(-4899916394579099648L);
        baseClassNameIndex = (1 >>> 222 | 1 << -222) & ~0;
        baseClassNameKey = Long.reverse(-6756854188785023496L);
        baseClassAltCount = (0 >>> 197 | 0 << -197) & ~0;
        baseClassMissingIndex = Integer.reverse(-1610612736);
        baseClassMissingKeyLeft = Long.reverse(2178287471918040568L);
        baseClassMissingKeyRight = Long.reverse(-4899916394579099648L);
        connectionClassNameIndex = 48 >>> 163 | 48 << ~163 + 1;
        connectionClassNameKey = Long.reverse(-6756854188785023496L);
        connectionClassAltCount = Integer.reverse(0);
        connectionClassMissingIndex = -1073741823 >>> 222 | -1073741823 << ~222 + 1;
        connectionClassMissingKey = Long.reverse(-6756854188785023496L);
        legacyClassNameIndex = Integer.reverse(268435456);
        legacyClassNameKeyLeft = Long.reverse(2178287471918040568L);
        legacyClassNameKeyRight = Long.reverse(-4899916394579099648L);
        legacyClassAltCount = (0 >>> 240 | 0 << -240) & ~0;
        legacyClassMissingIndex = Integer.reverse(-1879048192);
        legacyClassMissingKeyLeft = Long.reverse(2178287471918040568L);
        legacyClassMissingKeyRight = Long.reverse(-4899916394579099648L);
        connectionFieldOrdinal = Integer.reverse(0);
        connectionFieldErrorIndex = Integer.reverse(1342177280);
        connectionFieldErrorKey = Long.reverse(-6756854188785023496L);
        connectionFieldErrorInfixIndex = Integer.reverse(-805306368);
        connectionFieldErrorInfixKey = Long.reverse(-6756854188785023496L);
        legacyFieldOrdinal = Integer.reverse(0);
        legacyFieldErrorIndex = Integer.reverse(805306368);
        // Integer.reverse(-1) is -1, so masking legacyFieldErrorIndex with it later leaves the
        // index unchanged.
        legacyFieldErrorMask = Integer.reverse(-1);
        legacyFieldErrorKey = Long.reverse(-6756854188785023496L);
        legacyFieldErrorInfixIndex = Integer.reverse(-1342177280);
        legacyFieldErrorInfixKey = Long.reverse(-6756854188785023496L);
        wrapperClassNameIndex = (224 >>> 36 | 224 << ~36 + 1) & ~0;
        wrapperClassNameKey = Long.reverse(-6756854188785023496L);
        wrapperClassAltCount = (0 >>> 55 | 0 << -55) & ~0;
        // Integer.reverse(MIN_VALUE) moves the sign bit to bit 0, giving 1, and delegateNameSlot
        // rotates 0 to 0, so the delegate name array has one element, written at index 0.
        delegateNameCount = Integer.reverse(Integer.MIN_VALUE);
        delegateNameSlot = (0 >>> 51 | 0 << ~51 + 1) & ~0;
        delegateNameIndex = Integer.reverse(-268435456);
        delegateNameKey = Long.reverse(-6756854188785023496L);
        delegateMissingIndex = 67108864 >>> 22 | 67108864 << ~22 + 1;
        delegateMissingKeyLeft = Long.reverse(2178287471918040568L);
        delegateMissingKeyRight = Long.reverse(-4899916394579099648L);
        channelFieldOrdinal = Integer.reverse(0);
        // Both tables must exist before initStrings writes ciphertexts and before any call site
        // reaches method a, or those array accesses would throw NullPointerException.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        // Links call-site cells 0 and 2 and decrypts their strings before any class lookup; any
        // exception here propagates and aborts class initialization.
        warmUpString(warmUpIndex, warmUpKey);
        warmUpMaskedString(maskedWarmUpIndex, maskedWarmUpKeyLeft ^ maskedWarmUpKeyRight);
        Class<?> baseClass;
        // The base class is required: a null from forNameAny throws, so loading ChannelResolver
        // fails with an ExceptionInInitializerError and no later method can run.
        if ((baseClass = ReflectionUtils.forNameAny(baseClassName(baseClassNameIndex, baseClassNameKey),
                new String[baseClassAltCount])) == null) {
            throw new IllegalArgumentException(baseClassMissing(baseClassMissingIndex,
                    baseClassMissingKeyLeft ^ baseClassMissingKeyRight));
        }
        // Assigns the final connectionClass inside the condition; like the base class it is
        // mandatory, and it must be resolved before the three field searches below that use it as
        // a type.
        if ((connectionClass = ReflectionUtils.forNameAny(
                connectionClassName(connectionClassNameIndex, connectionClassNameKey),
                new String[connectionClassAltCount])) == null) {
            throw new IllegalArgumentException(connectionClassMissing(connectionClassMissingIndex,
                    connectionClassMissingKey));
        }
        // Third mandatory class; a null result ends initialization with an exception whose message
        // is decrypted from the combined key pair.
        if ((legacyConnectionClass = ReflectionUtils.forNameAny(
                legacyClassName(legacyClassNameIndex, legacyClassNameKeyLeft ^ legacyClassNameKeyRight),
                new String[legacyClassAltCount])) == null) {
            throw new IllegalArgumentException(legacyClassMissing(legacyClassMissingIndex,
                    legacyClassMissingKeyLeft ^ legacyClassMissingKeyRight));
        }
        // Searches baseClass for a field whose type is connectionClass, passing ordinal 0; on
        // failure the message joins two decrypted fragments with the class objects' toString
        // output.
        if ((connectionChannelField = ReflectionMethodFinder.findFieldByType(baseClass,
                ChannelResolver.connectionClass, connectionFieldOrdinal)) == null) {
            throw new IllegalArgumentException(connectionFieldErrorPrefix(connectionFieldErrorIndex,
                    connectionFieldErrorKey) + ChannelResolver.connectionClass
                    + connectionFieldErrorInfix(connectionFieldErrorInfixIndex, connectionFieldErrorInfixKey)
                    + baseClass);
        }
        // Same search inside the legacy connection class; its error index is masked with an
        // all-ones value, which leaves it unchanged.
        if ((legacyChannelField = ReflectionMethodFinder.findFieldByType(ChannelResolver.legacyConnectionClass,
                ChannelResolver.connectionClass, legacyFieldOrdinal)) == null) {
            throw new IllegalArgumentException(legacyFieldErrorPrefix(legacyFieldErrorIndex & legacyFieldErrorMask,
                    legacyFieldErrorKey) + ChannelResolver.connectionClass
                    + legacyFieldErrorInfix(legacyFieldErrorInfixIndex, legacyFieldErrorInfixKey)
                    + ChannelResolver.legacyConnectionClass);
        }
        // Unlike the classes above, the wrapper class is optional: null simply leaves
        // delegateField null.
        Class<?> wrapperClass = ReflectionUtils.forNameAny(wrapperClassName(wrapperClassNameIndex,
                wrapperClassNameKey), new String[wrapperClassAltCount]);
        if (wrapperClass != null) {
            String[] delegateNames = new String[delegateNameCount];
            delegateNames[delegateNameSlot] = delegateFieldName(delegateNameIndex, delegateNameKey);
            delegateField = ReflectionMethodFinder.findField(wrapperClass, delegateNames);
            if (delegateField == null) {
                // If the wrapper exists but has no field matching the single decrypted name,
                // initialization aborts, so delegateField is never left null while the wrapper
                // class is present.
                throw new NullPointerException(delegateFieldMissing(delegateMissingIndex,
                        delegateMissingKeyLeft ^ delegateMissingKeyRight));
            }
        } else {
            delegateField = null;
        }
        // Resolved last because it depends on connectionClass; there is no null check here, so a
        // missing field surfaces later when resolveChannel calls get on it and lands in its catch
        // block.
        channelField = ReflectionMethodFinder.findFieldByType(ChannelResolver.connectionClass,
                Channel.class, channelFieldOrdinal);
    }

    /**
     * Bootstrap for every string call site: it finds a static method of this class by a
     * runtime-built name and descriptor, then adapts it with asType to the caller's type. The
     * result is wrapped in a MutableCallSite, whose target type Linkage.site then compares against
     * (int,long)String.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(ChannelResolver.class, new String(
                            new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                            StringAtlas.unpack("", (byte) 17, 66), ChannelResolver.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown unchecked, with the requested name and
            // type appended to the message and the original exception kept as cause.
            throw new RuntimeException(StringBundle.unmask("",
                    (byte) 17, 67) + name + StringCache.unmask("",
                    (byte) 17, 67) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants, so each call site's key pair yields
        // its own DES key; e.g. a pair XORed together before the call still ends up XORed with
        // both constants here.
        long derivedKey = key ^ 0x3dL ^ 0x1a72f2ab64f8a39fL;
        // Each index is decrypted only on first use; later calls return the cached plaintext
        // without creating a cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCache.reveal("",
                        (byte) 119, 70));
            }

            // The key is split big-endian: shifting left by i*8 then right by 56 isolates byte i
            // from the top, so 0x0102030405060708 becomes bytes 1,2,3,4,5,6,7,8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64 is decoded first, then the bytes are DES-decrypted and read as UTF-8; a wrong
            // key or corrupt entry throws from doFinal, and the caller's Linkage.pass carries that
            // out unchanged.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Returns the Channel or null; connection is used only to name its class in the failure log,
     * while every field read starts from inboundConnection.
     */
    @Nullable
    public static Channel resolveChannel(Object connection, InboundConnection inboundConnection) {
        try {
            Object sessionHandler;
            // isAssignableFrom is true when the connection's runtime class equals
            // legacyConnectionClass or is a supertype of it; it is not an instanceof test, so
            // subclasses of the legacy class take the other branch.
            if (inboundConnection.getClass().isAssignableFrom(legacyConnectionClass)) {
                sessionHandler = legacyChannelField.get(inboundConnection);
            } else {
                if (delegateField != null) {
                    // With a wrapper present the real connection is first unwrapped through
                    // delegateField, and the base-class field is read from that delegate rather
                    // than from the wrapper.
                    InboundConnection delegatedConnection = (InboundConnection) delegateField.get(inboundConnection);
                    sessionHandler = connectionChannelField.get(delegatedConnection);
                } else {
                    sessionHandler = connectionChannelField.get(inboundConnection);
                }
            }
            // The intermediate object is an instance of connectionClass; if it is null, Field.get
            // throws NullPointerException, which the catch below turns into a logged null result.
            return (Channel) channelField.get(sessionHandler);
        } catch (Exception e) {
            // Any reflective failure is logged with the connection's canonical class name between
            // two decrypted fragments; logArgCount is 0, so an empty argument array is passed.
            PluginLogger.error(resolveFailurePrefix(failurePrefixIndex & failurePrefixMask, failurePrefixKey)
                    + connection.getClass().getCanonicalName()
                    + resolveFailureSuffix(ChannelResolver.failureSuffixIndex, failureSuffixKey), e,
                    new Object[logArgCount]);
        }
        // Reached only through the catch; callers must handle null.
        return null;
    }

    // Fills the encrypted string table.
    private static void initStrings() {
        try {
            // Stores a fixed seed in desKeySeed and builds a DES key from it using the same
            // big-endian byte split as method a.
            desKeySeed = 2279905960873647224L;
            long key = desKeySeed ^ 0x1a72f2ab64f8a39fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With sectionCount fixed at 1 the loop runs once, so only case 0 executes and fills
            // slots 0 through 16.
            int sectionCount = 1;
            for (int section = 0; section < sectionCount; section++) {
                switch (section) {
                    case 0:
                        // Each slot gets its text from a separate helper call; index 12 reuses
                        // StringLedger.restore with the same arguments as index 7.
                        encryptedStrings[0] = StringDepot.unpack("", (byte) 40, 66);
                        encryptedStrings[1] = StringFolio.unmask("", (byte) 40, 67);
                        encryptedStrings[2] = StringGallery.restore("", (byte) 40, 69);
                        encryptedStrings[3] = StringHoard.unscramble("", (byte) 40, 68);
                        encryptedStrings[4] = StringLibrary.unmask("", (byte) 40, 67);
                        encryptedStrings[5] = StringJournal.unpack("", (byte) 40, 66);
                        encryptedStrings[6] = StringKeeper.unscramble("", (byte) 40, 68);
                        encryptedStrings[7] = StringLedger.restore("", (byte) 40, 69);
                        encryptedStrings[8] = StringManifest.restore("", (byte) 40, 69);
                        encryptedStrings[9] = StringNotebook.unpack("", (byte) 40, 66);
                        encryptedStrings[10] = StringOrchard.unpack("", (byte) 40, 66);
                        encryptedStrings[11] = StringPantry.unmask("", (byte) 40, 67);
                        encryptedStrings[12] = StringLedger.restore("", (byte) 40, 69);
                        encryptedStrings[13] = StringQuiver.decode("", (byte) 40, 65);
                        encryptedStrings[14] = StringManifest.unpack("", (byte) 40, 66);
                        encryptedStrings[15] = StringCache.reveal("", (byte) 40, 70);
                        encryptedStrings[16] = StringBundle.unpack("", (byte) 40, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringNotebook.decode("", (byte) 40, 65);
                        encryptedStrings[1] = StringRegistry.reveal("", (byte) 40, 70);
                        encryptedStrings[2] = StringNotebook.unmask("", (byte) 40, 67);
                        encryptedStrings[3] = StringSatchel.unscramble("", (byte) 40, 68);
                        encryptedStrings[4] = StringLedger.unpack("", (byte) 40, 66);
                        encryptedStrings[5] = StringAtlas.decode("", (byte) 40, 65);
                        encryptedStrings[6] = StringTreasury.restore("", (byte) 40, 69);
                        encryptedStrings[7] = StringUrn.decode("", (byte) 40, 65);
                        encryptedStrings[8] = StringHoard.unscramble("", (byte) 40, 68);
                        encryptedStrings[9] = StringKeeper.restore("", (byte) 40, 69);
                        encryptedStrings[10] = StringBundle.unmask("", (byte) 40, 67);
                        encryptedStrings[11] = StringTreasury.unmask("", (byte) 40, 67);
                        encryptedStrings[12] = StringCache.reveal("", (byte) 40, 70);
                        encryptedStrings[13] = StringGallery.unpack("", (byte) 40, 66);
                        encryptedStrings[14] = StringVault.restore("", (byte) 40, 69);
                        encryptedStrings[15] = StringQuiver.reveal("", (byte) 40, 70);
                        encryptedStrings[16] = StringPantry.decode("", (byte) 40, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringWarehouse.unmask("", (byte) 40, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringFolio.decode("", (byte) 40, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, leaves the initializer unchanged rather than
            // wrapped, and becomes the ExceptionInInitializerError's cause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows without declaring checked exceptions: T is erased, so the cast does nothing at
     * runtime, and callers can write throw sneakyThrow(x) to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0: the first call links a call site through bootstrapHandle, then every call
     * invokes its current target with (index, key).
     */
    private static String warmUpString(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments are lookup, name and type, and Linkage.site checks arguments[2]
                // against the target type; a LinkageError is stored so later calls rethrow it
                // rather than retrying.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's symbolic type, (int,long)String via the cast, to
            // equal the target's type exactly; site already verified that equality when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Failures, including checked cipher exceptions from method a, are rethrown as thrown,
            // without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all string accessors, so the reflective
     * findStatic runs at most once per successful link.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ChannelResolver.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted by Linkage.failure into the matching
                // LinkageError, so the cell stores an error type that get can throw.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's parameters (Lookup, String, MethodType) and its Object return, as
     * findStatic requires an exact signature.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int,long)String shape shared by every accessor and by method a; invokeExact depends on
     * this exact type.
     */
    private static MethodType stringLookupType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as warmUpString but in cell 2; its key arrives pre-combined from two
     * XORed fields.
     */
    private static String warmUpMaskedString(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; the following accessors use cells 4 to 17 in declaration order, one cell each, so no
     * two accessors share a linked call site.
     */
    private static String baseClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; only called to build the exception text when the base class lookup returns null.
     */
    private static String baseClassMissing(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String connectionClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String connectionClassMissing(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; its key is passed as two XORed halves by the initializer, as with the masked warm-up
     * string.
     */
    private static String legacyClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String legacyClassMissing(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String connectionFieldErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String connectionFieldErrorInfix(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String legacyFieldErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String legacyFieldErrorInfix(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13; its result names the optional wrapper class, so a failure here still aborts
     * initialization even though the class itself may be absent.
     */
    private static String wrapperClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String delegateFieldName(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String delegateFieldMissing(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16; reached only from resolveChannel's catch block, so it is linked the first time a
     * channel lookup fails.
     */
    private static String resolveFailurePrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17, the last of the 18 cells in Linkage.cells.
     */
    private static String resolveFailureSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringLookupType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites for the string lookups.
    private static final class Linkage {
        /**
         * Sized 18 to match cells 0 to 17 used by warmUpString, bootstrapHandle and the sixteen
         * accessors.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored entry; a thread that loses a race discards its
         * own result and returns the winner's, so every caller sees the same call site or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link fails the same way each time
         * instead of relinking.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap handle with the given arguments and accepts only a CallSite;
         * arguments[2] must be the MethodType the caller expects.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly, because the callers later
                // use invokeExact with that type.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError; if its cause already is one,
         * that cause is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // The checks run in order and each match replaces the default
            // IncompatibleClassChangeError; e.g. NoSuchMethodException ends as NoSuchMethodError.
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original exception's own cause when present, otherwise the
            // exception itself, so the stack trace is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow; callers write throw Linkage.pass(t) so the
         * compiler sees the method end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
