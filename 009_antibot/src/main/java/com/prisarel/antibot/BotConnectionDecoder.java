/*
 * Splits inbound Netty bytes into frames that each start with a VarInt length, passes every
 * complete payload downstream as a retained slice, and closes the channel when the input looks
 * abnormal. processFrames handles one frame per call: it counts prefix bytes with the high bit set
 * against frameLimit, then reads the length and either emits the payload or rewinds to wait for
 * more data. Too many prefix bytes, a non-positive length, or an oversized buffer while the limit
 * is low lead to rejectConnection, which runs the ClientProbe, reports bot hosts to the
 * ConnectionFilter and may log. Log and error texts are Base64 DES ciphertext in encodedStrings,
 * decrypted lazily through per-site method-handle call sites that link to a and cache results in
 * decodedStrings. The static initializer must fill encodedStrings before any text is requested,
 * and LABEL is the first one resolved.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keeps a per-channel frameLimit, so each channel pipeline needs its own instance rather than a
 * shared one.
 */
public class BotConnectionDecoder extends ByteToMessageDecoder {
    private static int probeFlag;
    private static long cipherSeed;
    public static final String LABEL;
    private static long labelKey;
    private static long prefixKeyMask;

    /**
     * Supplies hostAddress, which is reported for bot clients, and remoteAddress, which appears in
     * the rejection log line.
     */
    private final ProxyAwareHandler settings;
    private final ConnectionFilter channelGuard;
    private static long prefixKey;
    private static long errorKey;
    private static int suffixMask;
    private static int botStatusMask;
    private static int prefixIndex;
    private static long suffixKey;
    private static long cleanStatusKey;

    private static int enabledFrameLimit;
    private static long botStatusKey;
    /**
     * Ciphertext slots filled by initStrings; getString reads a slot only when its index is first
     * requested, so every index passed to a must be below stringCount.
     */
    private static String[] encodedStrings;
    private static int cleanStatusIndex;

    private static long middleKey;
    private static int botStatusIndex;

    private static int stringCount;
    private static long cleanStatusKeyMask;

    private static long middleKeyMask;
    private static int labelMask;
    private static int altFrameLimit;

    private static int suffixIndex;
    /**
     * Cache of decrypted texts sized by stringCacheSize; a null slot means the text has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;
    private final ClientProbe clientProbe;

    /**
     * Initialised here rather than in the static block; it is still set before any instance exists
     * because static initialisers finish before construction.
     */
    private static int minReadableBytes = -1610612721 >>> 154 | -1610612721 << ~154 + 1;
    /**
     * Chosen once per instance from AntiBotGuard.isEnabled() at construction; setFrameLimit and
     * resetFrameLimit can change it later, and each decode call reads the current value.
     */
    private int frameLimit = AntiBotGuard.isEnabled() ? enabledFrameLimit : altFrameLimit;

    private static int stringCacheSize;
    private static int tableCapacity;
    private static int errorCode;
    private static int defaultFrameLimit;
    /**
     * Starting value for the count of continuation bytes; if frameLimit is at or below it, the
     * first loop pass rejects the connection.
     */
    private static int readStart;
    private static int labelIndex;
    private static int sizeMask;
    private static int maxFrameSize = 1536 >>> 137 | 1536 << -137;
    private static final int tableSize;

    // Constants are stored rotated or bit-reversed and restored at class load.
    static {
        // The order matters: both string arrays are allocated before initStrings fills
        // encodedStrings, and initStrings runs before LABEL is decrypted, because decryptSite0
        // reaches getString, which reads encodedStrings.
        readStart = 0 >>> 184 | 0 << ~184 + 1;
        errorCode = 0 >>> 166 | 0 << -166;
        errorKey = Long.reverse(2229995416182092022L);
        defaultFrameLimit = Integer.reverse(-1073741824);
        probeFlag = Integer.reverse(0);
        botStatusIndex = 4 >>> 162 | 4 << ~162 + 1;
        botStatusMask = Integer.reverse(-1);
        botStatusKey = Long.reverse(2229995416182092022L);
        cleanStatusIndex = 268435456 >>> 123 | 268435456 << -123;
        cleanStatusKey = Long.reverse(2806456168485515510L);
        cleanStatusKeyMask = Long.reverse(4035225266123964416L);
        prefixIndex = 768 >>> 104 | 768 << ~104 + 1;
        prefixKey = Long.reverse(2806456168485515510L);
        prefixKeyMask = Long.reverse(4035225266123964416L);
        sizeMask = 131072 >>> 207 | 131072 << ~207 + 1;
        middleKey = Long.reverse(2806456168485515510L);
        middleKeyMask = Long.reverse(4035225266123964416L);
        suffixIndex = (320 >>> 166 | 320 << -166) & ~0;
        suffixMask = Integer.reverse(-1);
        suffixKey = Long.reverse(2229995416182092022L);
        enabledFrameLimit = 12288 >>> 140 | 12288 << -140;
        altFrameLimit = Integer.reverse(1073741824);
        stringCacheSize = (448 >>> 230 | 448 << -230) & ~0;
        stringCount = 458752 >>> 80 | 458752 << ~80 + 1;
        tableCapacity = 4000 >>> 226 | 4000 << ~226 + 1;
        labelIndex = 6291456 >>> 116 | 6291456 << ~116 + 1;
        labelMask = Integer.reverse(-1);
        labelKey = Long.reverse(2229995416182092022L);
        decodedStrings = new String[stringCacheSize];
        encodedStrings = new String[stringCount];
        initStrings();
        tableSize = tableCapacity;
        // Resolving LABEL here links call-site slot 0 and the bootstrap handle in slot 1 during
        // class initialisation, so a linkage or cipher failure surfaces as a class initialisation
        // error.
        LABEL = decryptSite0(labelIndex & labelMask, labelKey);
    }

    private static void initStrings() {
        try {
            // The key is the seed XORed with the same constant that a also mixes into its key.
            cipherSeed = 8002353482718859108L;
            long keyValue = cipherSeed ^ 0x77b177e08e4c15eeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Each byte takes eight bits from the most significant end first; for a key
            // 0x0102030405060708 the bytes are 01, 02, 03, 04, 05, 06, 07, 08.
            DESKeySpec keySpec = new DESKeySpec(new byte[]{(byte) ((int) (keyValue >>> 56)), (byte) ((int) (keyValue << 8 >>> 56)),
                    (byte) ((int) (keyValue << 16 >>> 56)), (byte) ((int) (keyValue << 24 >>> 56)),
                    (byte) ((int) (keyValue << 32 >>> 56)), (byte) ((int) (keyValue << 40 >>> 56)),
                    (byte) ((int) (keyValue << 48 >>> 56)), (byte) ((int) (keyValue << 56 >>> 56))});
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, matching the DES
            // block size.
            cipher.init(2, factory.generateSecret(keySpec), new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
            int passes = 1;
            // With passes set to 1, only pass 0 runs, and it fills slots 0 to 6.
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = ErrorMessageDecoder.unscramble("", (byte) 106, 67);
                        encodedStrings[1] = CipherTextStore.unscramble("", (byte) 106, 67);
                        encodedStrings[2] = EncodedTextStore.reveal("", (byte) 106, 68);
                        encodedStrings[3] = StringVault.decode("", (byte) 106, 65);
                        encodedStrings[4] = TextVault.reveal("", (byte) 106, 68);
                        encodedStrings[5] = ScrambledTextStore.unscramble("", (byte) 106, 67);
                        encodedStrings[6] = MaskedTextStore.decode("", (byte) 106, 65);
                        break;
                    case 1:
                        encodedStrings[0] = SealedTextStore.unwrap("", (byte) 106, 69);
                        encodedStrings[1] = HiddenTextStore.restore("", (byte) 106, 70);
                        encodedStrings[2] = PackedTextStore.unwrap("", (byte) 106, 69);
                        encodedStrings[3] = ErrorMessageDecoder.decode("", (byte) 106, 65);
                        encodedStrings[4] = WrappedTextStore.restore("", (byte) 106, 70);
                        encodedStrings[5] = MaskedTextStore.reveal("", (byte) 106, 68);
                        encodedStrings[6] = LockedTextStore.unscramble("", (byte) 106, 67);
                        break;
                    case 2:
                        encodedStrings[0] = GuardedTextStore.restore("", (byte) 106, 70);
                        break;
                    case 4:
                        encodedStrings[0] = HiddenTextStore.unscramble("", (byte) 106, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Rethrows the original throwable unchanged; from the static initializer a non-Error
            // becomes an ExceptionInInitializerError and the class fails to load.
            throw rethrow(e);
        }
    }

    // Looked up by name from bootstrapCallSite, so the name must stay "a".
    private static String a(int index, long value)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's value with two fixed constants to get the DES key; callers pass their
        // own index and key pair, sometimes pre-masked.
        long cipherKey = value ^ 0x1cL ^ 0x77b177e08e4c15eeL;
        // Once a slot is cached, later calls return it without using value, so the first key used
        // for an index decides the cached text; two threads racing here may each decrypt and both
        // store a result.
        return decodedStrings[index] != null ? decodedStrings[index]
                : (decodedStrings[index] = getString(cipherKey, index));
    }

    /**
     * Creates a fresh Cipher for every call, so it shares no cipher state with initStrings or with
     * other calls.
     */
    private static String getString(long keyString, int index)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // Algorithm lookup failures are turned into an unchecked exception with a fixed
            // message, while key and padding errors below propagate as the declared checked
            // exceptions.
            throw new RuntimeException(CipherErrorText.unwrap("", (byte) 63, 69));
        }

        // Uses the same big-endian byte split as initStrings, one byte per eight bits of
        // keyString.
        DESKeySpec desKeySpec = new DESKeySpec(new byte[]{
                (byte) ((int) (keyString >>> 56)),
                (byte) ((int) (keyString << 8 >>> 56)),
                (byte) ((int) (keyString << 16 >>> 56)),
                (byte) ((int) (keyString << 24 >>> 56)),
                (byte) ((int) (keyString << 32 >>> 56)),
                (byte) ((int) (keyString << 40 >>> 56)),
                (byte) ((int) (keyString << 48 >>> 56)),
                (byte) ((int) (keyString << 56 >>> 56))
        });
        cipher.init(2, factory.generateSecret(desKeySpec), new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0}));
        // Base64-decodes the stored slot, decrypts it and reads the plaintext as UTF-8; a wrong
        // key usually shows up as BadPaddingException.
        return new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
    }

    public BotConnectionDecoder(ProxyAwareHandler settings, ConnectionFilter channelGuard, ClientProbe clientProbe) {
        this.settings = settings;
        this.channelGuard = channelGuard;
        this.clientProbe = clientProbe;
    }

    /**
     * Any throwable from frame processing is logged and swallowed, so the pipeline keeps running;
     * frames already added to out are still passed on.
     */
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            this.processFrames(ctx, in, out);
        } catch (Throwable ex) {
            ErrorLogger.logError(decryptSite6(errorCode, errorKey), ex);
        }

    }

    private void processFrames(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Bytes arriving on a closed channel are discarded so the decoder's accumulation buffer
        // does not keep them.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
        } else if (this.frameLimit < maxFrameSize && in.readableBytes() > minReadableBytes) {
            // When frameLimit is below maxFrameSize, a buffer holding more than minReadableBytes
            // is rejected before any parsing.
            this.rejectConnection(ctx, in);
        } else {
            // The mark lets every incomplete-data path rewind to the first prefix byte, so the
            // next call retries the whole frame once more bytes arrive.
            in.markReaderIndex();
            int validPacketsChecked = readStart;

            while (true) {
                if (validPacketsChecked >= this.frameLimit) {
                    this.rejectConnection(ctx, in);
                    break;
                }

                // Running out of bytes before the prefix ends is not an error: the reader rewinds
                // and the decoder waits for more input.
                if (!in.isReadable()) {
                    in.resetReaderIndex();
                    break;
                }

                // Bytes with the high bit set are VarInt continuation bytes.
                byte firstByte = in.readByte();
                if (firstByte >= 0) {
                    in.resetReaderIndex();
                    // Rewinds to the mark so the whole VarInt is decoded from its first byte, with
                    // frameLimit passed as the read limit.
                    int length = PacketWriter.readVarIntLimited(in, this.frameLimit);
                    if (length <= 0) {
                        // The VarInt read has already moved the reader index, but rejectConnection
                        // discards all remaining bytes, so that position does not matter.
                        this.rejectConnection(ctx, in);
                        return;
                    }

                    if (in.readableBytes() < length) {
                        // If the payload is incomplete, the reader goes back to the start of the
                        // length prefix; for input 0x05 'a' 'b', only two of five bytes are
                        // present, so nothing is emitted.
                        in.resetReaderIndex();
                    } else {
                        // The slice covers only the payload and shares memory with in; retain
                        // keeps it alive after ByteToMessageDecoder releases in, so the downstream
                        // handler must release it.
                        ByteBuf buffer = in.slice(in.readerIndex(), length).retain();
                        // Moving past the payload makes the next decode call start at the next
                        // length prefix; ByteToMessageDecoder calls decode again while bytes
                        // remain and progress is made.
                        in.skipBytes(length);
                        out.add(buffer);
                    }
                    break;
                }

                ++validPacketsChecked;
            }

        }
    }

    private void rejectConnection(ChannelHandlerContext ctx, ByteBuf in) {
        // The probe runs before lastResult is read, so both the host report and the log mode
        // reflect this probe.
        this.clientProbe.probe();
        if (this.clientProbe.lastResult().isBot()) {
            // Only clients the probe marks as bots are reported, keyed by host address rather than
            // the full remote address.
            this.channelGuard.touch(this.settings.hostAddress);
        }

        if (AntiBotGuard.check((byte) probeFlag)) {
            // Each text fragment uses its own index and key pair, some combined with a mask, and
            // each decryptSite call uses its own call-site slot.
            String mode = this.clientProbe.lastResult().isBot() ? decryptSite1(botStatusIndex & botStatusMask, botStatusKey) :
                    decryptSite2(cleanStatusIndex, cleanStatusKey ^ cleanStatusKeyMask);
            ErrorLogger.log(decryptSite3(prefixIndex, prefixKey ^ prefixKeyMask) + mode +
                    decryptSite4(sizeMask, middleKey ^ middleKeyMask) + this.settings.remoteAddress + decryptSite5(suffixIndex & suffixMask, suffixKey));
        }

        // Draining the buffer before closing stops ByteToMessageDecoder from calling decode again
        // on leftover bytes of a rejected channel.
        in.skipBytes(in.readableBytes());
        ctx.channel().close();
    }

    /**
     * Builds a MutableCallSite that targets the static method a, adapted with asType to the type
     * the caller asks for; CallSiteLinker.site then checks that the result is a CallSite whose
     * target type matches.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(BotConnectionDecoder.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 41, 65), BotConnectionDecoder.class.getClassLoader()))
                            .asType(type));
        } catch (Exception ex) {
            // The error message includes the requested name and type so a failed link can be
            // traced to its call site.
            throw new RuntimeException(BootstrapErrorText.unscramble("", (byte) 41, 67) + name + BootstrapDetailText.unmask("", (byte) 41, 66) + type.toString(), ex);
        }
    }

    /**
     * Takes any int; a limit at or below readStart makes every later frame on an active channel
     * trigger rejection.
     */
    public void setFrameLimit(int limit) {
        this.frameLimit = limit;
    }

    public void resetFrameLimit() {
        // Restores the class-wide defaultFrameLimit, which is not the value chosen at construction
        // from AntiBotGuard.isEnabled().
        this.frameLimit = defaultFrameLimit;
    }

    /**
     * The generic throws clause lets checked exceptions escape without being declared; the return
     * type only allows callers to write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 holds the linked site for this call point; the first call links it, later calls reuse
     * the stored site or stored error.
     */
    private static String decryptSite0(int index, long value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linked = CallSiteLinker.keep(0, site, null);
            } catch (LinkageError error) {
                // A linkage failure is stored so every later call throws the same error instead of
                // trying to link again.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which
            // CallSiteLinker.site has already checked against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap method handle shared by every decryptSite method, so the lookup
     * happens at most once unless two threads race.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                final MethodHandles.Lookup lookup = MethodHandles.lookup();
                final Object handle = lookup.findStatic(BotConnectionDecoder.class, "", bootstrapType());
                linked = CallSiteLinker.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError subclass before
                // they are stored, because a slot can only hold a LinkageError.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{
                int.class,
                long.class
        });
    }

    /**
     * Same linking pattern as decryptSite0, using slot 2; decryptSite2 to decryptSite6 use slots 3
     * to 7 in order.
     */
    private static String decryptSite1(int index, long value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linked = CallSiteLinker.keep(2, site, null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite2(int index, long value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linked = CallSiteLinker.keep(3, site, null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite3(int index, long value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linked = CallSiteLinker.keep(4, site, null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite4(int index, long value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linked = CallSiteLinker.keep(5, site, null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite5(int index, long value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linked = CallSiteLinker.keep(6, site, null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite6(int index, long value) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                final Object site = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linked = CallSiteLinker.keep(7, site, null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, value);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static final class CallSiteLinker {
        /**
         * Eight slots: 0 and 2 to 7 hold call sites for the decryptSite methods, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(8);
        /**
         * Exactly one of value and error is expected to be meaningful; get returns value only when
         * error is null.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first result stored for a slot, so a thread that loses a race
         * returns the winner's site or error, not its own.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // Throwing the stored error on every access keeps linking failures repeatable
                // instead of retrying the bootstrap.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args are the lookup, name and expected MethodType; the bootstrap result must be a
         * CallSite whose target type equals args[2] exactly.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args), site = value;
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error e) {
                // Errors, including the WrongMethodTypeException-free linkage errors from the
                // bootstrap, pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError already stored as the cause is returned directly instead of being
            // wrapped again.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                // The checks run in order and a later match replaces an earlier one; any other
                // reflective exception becomes IncompatibleClassChangeError.
                LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }

                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }

                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }

                // The cause is the underlying cause when there is one, otherwise the reflective
                // exception itself.
                linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
                return linkageError;
            }
        }

        /**
         * Works like rethrow: callers write throw pass(t), so a checked throwable from invokeExact
         * escapes unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
