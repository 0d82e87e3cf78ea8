/*
 * Screens the first bytes of a connection in a Netty pipeline: a leading 0x02 or 0xfe byte is
 * checked against the guard and is then either passed on whole as one buffer or causes the channel
 * to close, while any other first byte makes the decoder rewind and remove itself. For 0xfe with
 * extra data, isValidPayload walks length-prefixed UTF-16BE strings and fixed skips whose sizes
 * come from static fields set in the static initializer. Text such as the logger name, the channel
 * name and MARKER is made at run time by DES-decrypting Base64 entries of encryptedStrings and
 * caching them in decryptedStrings. Each decrypt helper gets a call site of type (int, long)
 * String from the handle bootstrapHandle resolves, invokes its target, and caches the site or its
 * linkage error in one slot of AtomicLinkage.cells.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.io.IOException;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class LegacyPingDecoder extends ByteToMessageDecoder {

    /**
     * Assigned once at class initialisation from slot markerIndex with key markerKey ^
     * markerKeyMask; being final, the static block must set it on every path.
     */
    static final String MARKER;

    static long markerKeyMask;
    static long markerKey;
    static int markerIndex;

    static int loggerNameIndex;
    static long loggerNameKey;

    static int channelIndex;
    static long channelKey;

    static long keySeed;

    /**
     * Each *Result field gives isValidPayload's answer for one outcome, tested as nonzero or, for
     * completeResult and trailingDataResult, by its low bit; each *Length field is a byte count
     * given to skipBytes, isReadable or readString.
     */
    static int noPayloadResult;
    static int payloadIdLength;
    static int channelMaxLength;
    static int wrongChannelResult;
    static int headerMinLength;
    static int truncatedHeaderResult;
    static int headerLength;
    static int hostMaxLength;
    static int missingHostResult;
    static int portMinLength;
    static int missingPortResult;
    static int portLength;
    static int completeResult;
    static int trailingDataResult;

    /**
     * stringLengthSize is how many bytes readString needs before reading its prefix; charSize
     * turns the prefix's character count into bytes.
     */
    static int stringLengthSize;
    static int charSize;

    /**
     * cacheSize sizes decryptedStrings, indexed by the int passed to a; encryptedCount sizes
     * encryptedStrings, which loadEncryptedStrings fills.
     */
    static int cacheSize;
    static int encryptedCount;

    static String[] decryptedStrings;
    static String[] encryptedStrings;

    /**
     * x >>> n | x << -n rotates x right by n mod 32 bits; decode compares the byte after 0xfe
     * against this value.
     */
    static int pingPayloadByte = 512 >>> 137 | 512 << -137;

    /**
     * Queried on each 0x02 or 0xfe packet; a false answer closes the channel.
     */
    final AntiBotGuard verifier;
    final ProxyProtocolHandler session;

    static {
        loggerNameIndex = Integer.reverse(0);
        loggerNameKey = Long.reverse(5881660712528890778L);
        noPayloadResult = (0 >>> 119 | 0 << -119) & ~0;
        payloadIdLength = (2048 >>> 75 | 2048 << -75) & ~0;
        channelMaxLength = Integer.reverse(1744830464);
        channelIndex = Integer.reverse(Integer.MIN_VALUE);
        channelKey = Long.reverse(5881660712528890778L);
        wrongChannelResult = Integer.reverse(0);
        headerMinLength = Integer.reverse(-1073741824);
        truncatedHeaderResult = Integer.reverse(0);
        headerLength = 1610612736 >>> 221 | 1610612736 << -221;
        hostMaxLength = 2097152 >>> 76 | 2097152 << ~76 + 1;
        missingHostResult = Integer.reverse(0);
        portMinLength = Integer.reverse(536870912);
        missingPortResult = (0 >>> 49 | 0 << ~49 + 1) & ~0;
        portLength = Integer.reverse(536870912);
        completeResult = 65536 >>> 240 | 65536 << -240;
        trailingDataResult = 0 >>> 102 | 0 << ~102 + 1;
        stringLengthSize = (2048 >>> 10 | 2048 << ~10 + 1) & ~0;
        charSize = Integer.reverse(1073741824);
        cacheSize = 48 >>> 228 | 48 << -228;
        encryptedCount = Integer.reverse(-1073741824);
        markerIndex = Integer.reverse(1073741824);
        markerKey = Long.reverse(1702320258329070490L);
        markerKeyMask = Long.reverse(5044031582654955520L);
        // Both arrays must exist before loadEncryptedStrings fills encryptedStrings and before
        // decryptMarker reaches a, which reads encryptedStrings and writes decryptedStrings.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
        // Runs last because decrypting needs the loaded entries; a failure here fails class
        // initialisation, so no decoder can be constructed.
        MARKER = decryptMarker(markerIndex, markerKey ^ markerKeyMask);
    }

    public LegacyPingDecoder(AntiBotGuard verifier, ProxyProtocolHandler session) {
        this.verifier = verifier;
        this.session = session;
    }

    /**
     * Wraps the located static method, adapted with asType to the requested type, in a
     * MutableCallSite; any failure becomes a RuntimeException carrying the requested name and
     * type.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LegacyPingDecoder.class, new String(new byte[] { 97 },
                    StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DecryptorA.decode("", (byte) 57, 65),
                            LegacyPingDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(Decoder15.decode("", (byte) 57, 65) + name
                    + Decoder14.decode("", (byte) 57, 65) + type.toString(), e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable throwable) {
        // IOExceptions are closed quietly; anything else, including exceptions Netty wraps from
        // decode, is logged first.
        if (!(throwable instanceof IOException)) {
            ConsoleLogger.error(decryptLoggerName(loggerNameIndex, loggerNameKey), throwable);
        }

        ctx.close();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Bytes arriving after the channel is inactive are discarded so the cumulation doesn't
        // grow.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }

        // Returning without consuming makes Netty call again once more data arrives.
        if (!in.isReadable()) {
            return;
        }

        // The mark lets each branch rewind to the first byte, so a forwarded or handed-on buffer
        // still starts with the packet id.
        in.markReaderIndex();
        switch (in.readUnsignedByte()) {
            case 0x02:
                // A lone 0x02 breaks out to the default path, so the decoder removes itself and
                // the next handler sees that byte.
                if (in.isReadable()) {
                    if (!verifier.isBlocked(session)) {
                        in.skipBytes(in.readableBytes());
                        ctx.close();
                        return;
                    }

                    in.resetReaderIndex();
                    // retain gives the forwarded duplicate its own reference, since the decoder
                    // releases its cumulation; skipping all bytes afterwards marks the input
                    // consumed, which ByteToMessageDecoder requires when a message was produced,
                    // and stops a second decode of the same data.
                    out.add(in.retain().duplicate());
                    in.skipBytes(in.readableBytes());
                    return;
                }
                break;
            case 0xfe:
                // Unlike 0x02, this check runs even when 0xfe is the only byte.
                if (!verifier.isBlockedByName(session)) {
                    in.skipBytes(in.readableBytes());
                    ctx.close();
                    return;
                }

                if (in.isReadable()) {
                    // Exactly one following byte equal to pingPayloadByte is accepted without
                    // parsing; a different byte or any further data must pass isValidPayload,
                    // which starts after that second byte.
                    if (in.readUnsignedByte() != pingPayloadByte
                            || in.isReadable()) {
                        if (!isValidPayload(in)) {
                            in.skipBytes(in.readableBytes());
                            ctx.close();
                            return;
                        }
                    }
                }

                in.resetReaderIndex();
                out.add(in.retain().duplicate());
                in.skipBytes(in.readableBytes());
                return;
            default:
                break;
        }

        // Removing a ByteToMessageDecoder hands the bytes it still holds to the next handler, so
        // the reset makes them start from the first byte again.
        in.resetReaderIndex();
        ctx.pipeline().remove(this);
    }

    static void loadEncryptedStrings() {
        try {
            keySeed = 6472769764583012840L;
            // keyValue's eight bytes, highest first, become the DES key; for i = 1 the shift left
            // by 8 then right by 56 leaves bits 55 to 48.
            long keyValue = keySeed ^ 0x88b3bb588b8f5853L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyValue << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs only step 0, filling the first three slots.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = DecryptorA.decrypt("",
                                (byte) 9, 70);
                        encryptedStrings[1] = StringDecoder7.decode("",
                                (byte) 9, 69);
                        encryptedStrings[2] = ChatMessageForwarder.decode("",
                                (byte) 9, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherEncoder8.decode("",
                                (byte) 9, 69);
                        encryptedStrings[1] = TextDecoder.decode("",
                                (byte) 9, 66);
                        encryptedStrings[2] = StringCipher.decode("",
                                (byte) 9, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = ConstantDecoder.decode("",
                                (byte) 9, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder7.decrypt("",
                                (byte) 9, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any failure leaves through rethrow unwrapped; during static initialisation a
            // non-Error surfaces as ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    // Checks the data that may follow the legacy ping byte
    static boolean isValidPayload(ByteBuf buf) {
        // An empty buffer here means the byte after 0xfe was the last one.
        if (!buf.isReadable()) {
            return noPayloadResult != 0;
        }
        // skipBytes throws when fewer bytes remain; decode doesn't catch it, so the channel closes
        // through exceptionCaught.
        buf.skipBytes(payloadIdLength);
        String channel = readString(buf, channelMaxLength);
        // readString returns null for a malformed string and equals then returns false, so a bad
        // string counts as a wrong channel.
        if (!decryptChannelName(channelIndex, channelKey).equals(channel)) {
            return wrongChannelResult != 0;
        }
        if (!buf.isReadable(headerMinLength)) {
            return truncatedHeaderResult != 0;
        }
        buf.skipBytes(headerLength);
        if (readString(buf, hostMaxLength) == null) {
            return missingHostResult != 0;
        }
        if (!buf.isReadable(portMinLength)) {
            return missingPortResult != 0;
        }
        buf.skipBytes(portLength);
        // Whether bytes remain after the port field picks completeResult's or trailingDataResult's
        // low bit.
        return !buf.isReadable() ? (completeResult & 1) != 0 : (trailingDataResult & 1) != 0;
    }

    // Looked up by name "a" from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The extra 0x62 is folded in here, so callers pass keys without it; once an index is
        // cached, later calls return that string and ignore key.
        long keyValue = key ^ 0x62L ^ 0x88b3bb588b8f5853L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.decode("",
                        (byte) 95, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyValue << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, decrypted and read as UTF-8; index must fit both arrays and
            // encryptedStrings[index] must be set.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Reads a UTF-16BE string prefixed by its length in characters
    @Nullable
    static String readString(ByteBuf buf, int maxLength) {
        // Without room for the prefix nothing is consumed.
        if (!buf.isReadable(stringLengthSize)) {
            return null;
        }
        // readShort is signed, so a prefix of 0 or one above 0x7fff gives length <= 0 and is
        // rejected; a prefix of 5 means 5 * charSize bytes.
        int length = buf.readShort() * charSize;
        // On rejection the prefix stays consumed, so a null result should end parsing, as
        // isValidPayload does.
        if (length > 0 && length <= maxLength && buf.isReadable(length)) {
            // toString doesn't move the reader index, hence the skipBytes after it.
            String s = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_16BE);
            buf.skipBytes(length);
            return s;
        }
        return null;
    }

    /**
     * Erasure makes the cast to T unchecked, so any throwable, checked ones included, is thrown as
     * is; the RuntimeException return type only lets callers write throw rethrow(...) to end a
     * path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    /**
     * The decrypt helpers call their sites with invokeExact and AtomicLinkage.site checks the
     * target type, so both must be exactly (int, long) String.
     */
    private static MethodType decryptType() {
        Class<?>[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, array);
    }

    /**
     * Resolved once into cell 1; a reflective failure becomes a LinkageError that is cached, so
     * every later call rethrows that same error from get.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicLinkage linkage = AtomicLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = AtomicLinkage.keep(1, MethodHandles.lookup().findStatic(LegacyPingDecoder.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = AtomicLinkage.keep(1, null, AtomicLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = AtomicLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Same shape as bootstrap's signature: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Cell 0 holds this helper's site; the first call builds it via AtomicLinkage.site, and any
     * throwable from the target is rethrown unwrapped by pass.
     */
    private static String decryptMarker(int i, long val) {
        AtomicLinkage linkage = AtomicLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = AtomicLinkage.keep(0, AtomicLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError linkageError) {
                linkage = AtomicLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, val);
        } catch (Throwable throwable) {
            throw AtomicLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as decryptMarker on cell 2, so this site is built independently of the others.
     */
    private static String decryptLoggerName(int i, long val) {
        AtomicLinkage linkage = AtomicLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = AtomicLinkage.keep(2, AtomicLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError linkageError) {
                linkage = AtomicLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, val);
        } catch (Throwable throwable) {
            throw AtomicLinkage.pass(throwable);
        }
    }

    /**
     * Same pattern as decryptMarker on cell 3.
     */
    private static String decryptChannelName(int i, long val) {
        AtomicLinkage linkage = AtomicLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = AtomicLinkage.keep(3, AtomicLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError linkageError) {
                linkage = AtomicLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, val);
        } catch (Throwable throwable) {
            throw AtomicLinkage.pass(throwable);
        }
    }

    /**
     * Holds a resolved value or the LinkageError from resolving it; cells has four slots, 0, 2 and
     * 3 for the decrypt helpers' sites and 1 for the bootstrap handle.
     */
    private static final class AtomicLinkage {

        static final AtomicReferenceArray<AtomicLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        AtomicLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static AtomicLinkage keep(int i, Object value, LinkageError error) {
            // compareAndSet lets only the first writer install a linkage; a thread that loses a
            // race returns the winner's, so all threads share one site or one error.
            cells.compareAndSet(i, null, new AtomicLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                // args are the lookup, name and MethodType, so args[2] is the type the target must
                // match exactly.
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap whose first of at least two parameters is Lookup; the
                // result goes through an identity handle on the class in args[2], which converts
                // it to that type.
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already carried as the cause is returned as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // Later checks overwrite this default, so IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their matching errors and
            // anything else to IncompatibleClassChangeError.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the exception's own cause when there is one, else the exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked-cast approach as rethrow, used to rethrow call-site throwables unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
