/*
 * Frames a Netty byte stream by its VarInt length prefix and defends the channel while doing so.
 * Each decode call scans for a length prefix no longer than limit, emits at most one retained
 * slice holding a complete frame, and waits when the data is short. When the prefix is too long,
 * non-positive, or too much data arrives while limit is low, it drops every buffered byte, logs
 * through a rate check and closes the channel. Its log texts come from an encrypted string table
 * that the static initializer fills. They are read through per-site linked call sites whose
 * resolved targets or linkage errors are cached in CallSiteCache.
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

import lombok.RequiredArgsConstructor;
import lombok.Setter;

@RequiredArgsConstructor
public class AntiBotDecoder extends ByteToMessageDecoder {
    /**
     * The index, mask and key fields come in groups, one group per message site: tag, stage,
     * flagged stage, prefix, middle, suffix and error site. The index selects a string slot, after
     * the mask is applied where there is one. The key is passed on to the decryption step, after
     * being xored with its key mask where there is one.
     */
    private static long prefixKey;
    private static String[] encryptedStrings;
    private static int logArgCount;
    private static long tagKey;
    private static long suffixKey;
    private static long prefixKeyMask;
    private static long suffixKeyMask;
    private static long middleKey;
    private static int tagMask;
    private static int errorArgCount;
    private static int resetLimitValue;
    private static int stageIndex;
    private static int rejectLogType;
    private static long stageKey;
    private static int middleIndex;
    private static int defaultLimit;
    private static long flaggedStageKey;
    private static int errorSiteMask;
    private static long keySeed;
    private static int flaggedStageIndex;
    private static int markerValue;
    /**
     * decodeFrames compares limit against this value, and the early size check against
     * maxEarlyBytes only applies while limit is below it.
     */
    private static int limitThreshold = Integer.reverse(-1073741824);
    private static long errorSiteKey;
    private static int guardedLimit;
    private static int tagIndex;
    private static int scanStart;
    private static int errorSiteIndex;
    private static int suffixIndex;
    /**
     * Size of decryptedStrings; any index passed to the decryption must be below both this and
     * encryptedCount, or the array access fails.
     */
    private static int cacheSize;
    private static int encryptedCount;
    private static int prefixIndex;
    /**
     * Because ~17 + 1 is -17 and int shifts use only the low five bits of the count, this
     * expression is a right rotation by 17 bits; masking with ~0 keeps every bit.
     */
    private static int maxEarlyBytes = (131072000 >>> 17 | 131072000 << ~17 + 1) & ~0;
    private static int middleMask;
    private static final int marker;
    private static int flaggedStageMask;
    /**
     * Cache of plaintexts, filled lazily by index, so each string is decrypted at most once per
     * slot unless two threads race on an empty slot.
     */
    private static String[] decryptedStrings;

    /**
     * Source of the client IP recorded for flagged connections and of the remote address written
     * into the rejection log line.
     */
    private final ConnectionFilterHandler player;
    /**
     * Upper bound on how many VarInt continuation bytes the scan accepts, and also the limit
     * handed to readVarIntLimited. It starts at guardedLimit when the guard is active at
     * construction, otherwise at defaultLimit.
     */
    @Setter
    private int limit = AntiBotGuard2.isGuardActive()
            ? AntiBotDecoder.guardedLimit
            : AntiBotDecoder.defaultLimit;
    private final AntiBotConnectionFilter connection;
    private final JoinTracker protocol;
    /**
     * Resolved once during class initialization through linkedString0, so any decryption or
     * linkage failure aborts loading of this class.
     */
    public static final String antiBotTag;

    static {
        // Every index, mask and key must be assigned before the arrays are created and initStrings
        // runs, because the tag lookup at the end of this block reads them.
        scanStart = Integer.reverse(0);
        errorSiteIndex = Integer.reverse(0);
        // Rotating an all-ones int leaves it all ones, so this mask keeps every bit of
        // errorSiteIndex.
        errorSiteMask = (-1 >>> 202 | -1 << ~202 + 1) & ~0;
        errorSiteKey = Long.reverse(-4088947965752536328L);
        errorArgCount = 0 >>> 191 | 0 << ~191 + 1;
        resetLimitValue = Integer.reverse(-1073741824);
        rejectLogType = 0 >>> 167 | 0 << ~167 + 1;
        flaggedStageIndex = Integer.reverse(Integer.MIN_VALUE);
        flaggedStageMask = Integer.reverse(-1);
        flaggedStageKey = Long.reverse(-4088947965752536328L);
        stageIndex = Integer.reverse(1073741824);
        stageKey = Long.reverse(-4088947965752536328L);
        prefixIndex = Integer.reverse(-1073741824);
        prefixKey = Long.reverse(-3224256837297401096L);
        prefixKeyMask = Long.reverse(1441151880758558720L);
        middleIndex = Integer.reverse(536870912);
        middleMask = Integer.reverse(-1);
        middleKey = Long.reverse(-4088947965752536328L);
        suffixIndex = Integer.reverse(-1610612736);
        suffixKey = Long.reverse(-3224256837297401096L);
        suffixKeyMask = Long.reverse(1441151880758558720L);
        logArgCount = Integer.reverse(0);
        guardedLimit = Integer.reverse(-1073741824);
        defaultLimit = Integer.reverse(1073741824);
        cacheSize = (112 >>> 100 | 112 << ~100 + 1) & ~0;
        encryptedCount = Integer.reverse(-536870912);
        tagIndex = Integer.reverse(1610612736);
        // Both shifts of -1 are ored together, which gives all ones, so tagMask leaves tagIndex
        // unchanged.
        tagMask = -1 >>> 134 | -1 << -134;
        tagKey = Long.reverse(-4088947965752536328L);
        markerValue = Integer.reverse(398458880);
        // Both arrays must exist before initStrings writes slots and before linkedString0 reads
        // one, which is why they are allocated here rather than at declaration.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        antiBotTag = linkedString0(tagIndex & tagMask, tagKey);
        marker = markerValue;
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand
    private static void initStrings() {
        // The key is built the same way as in a: the seed is xored with a constant and then split
        // into eight big-endian bytes for a DES key with an all-zero IV. Mode 2 is
        // Cipher.DECRYPT_MODE.
        try {
            keySeed = 2254546542960870091L;
            long key = keySeed ^ 0xcdbeb4ac25af826bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then right by 56 isolates the i-th byte counted from
                // the most significant; for i = 1 this is bits 55..48.
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1, only round 0 executes, and it fills slots 0 through 6 of
            // encryptedStrings.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringShuffler.reveal("",
                                (byte) 96, 70);
                        encryptedStrings[1] = StringMasker.unshift("",
                                (byte) 96, 67);
                        encryptedStrings[2] = StringXorer.unwrap("",
                                (byte) 96, 69);
                        encryptedStrings[3] = StringRotator.reveal("",
                                (byte) 96, 70);
                        encryptedStrings[4] = StringScrambler.unshift("",
                                (byte) 96, 67);
                        encryptedStrings[5] = StringFolder.unmask("",
                                (byte) 96, 66);
                        encryptedStrings[6] = StringXorer.unwrap("",
                                (byte) 96, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringMixer.decode("",
                                (byte) 96, 65);
                        encryptedStrings[1] = StringSwapper.decode("",
                                (byte) 96, 65);
                        encryptedStrings[2] = StringSwapper.unmask("",
                                (byte) 96, 66);
                        encryptedStrings[3] = StringShuffler.unpack("",
                                (byte) 96, 68);
                        encryptedStrings[4] = StringSwapper.unmask("",
                                (byte) 96, 66);
                        encryptedStrings[5] = StringFlipper.unmask("",
                                (byte) 96, 66);
                        encryptedStrings[6] = StringFlipper.unwrap("",
                                (byte) 96, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringScrambler.decode("",
                                (byte) 96, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringFlipper.reveal("",
                                (byte) 96, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Rethrowing through rethrow lets checked cryptography exceptions leave the static
            // initializer unwrapped.
            throw rethrow(undeclared);
        }
    }

    /**
     * Replaces the current limit. Later decode calls scan with the new bound and, depending on
     * limitThreshold, may skip the early size check.
     */
    public void resetLimit() {
        limit = resetLimitValue;
    }

    private void rejectAndClose(ChannelHandlerContext ctx, ByteBuf in) {
        // The state is updated before it is read, so the flagged check and the choice of log text
        // below both see the latest state.
        protocol.update();

        if (protocol.getState().isFlagged()) {
            connection.recordAccess(player.clientIp);
        }

        // Logging is rate checked, but the drain and close below run on every rejection whether or
        // not a line is logged.
        if (AntiBotGuard2.checkRateLimit((byte) rejectLogType)) {
            String stage = protocol.getState().isFlagged()
                    ? linkedString1(flaggedStageIndex & flaggedStageMask, flaggedStageKey)
                    : linkedString2(stageIndex, stageKey);
            // The message joins five parts in a fixed order: prefix, stage text, middle text,
            // remote address and suffix. The prefix and suffix keys are xored with their masks at
            // the time of the call.
            Logger2.log(linkedString3(prefixIndex, prefixKey ^ prefixKeyMask) +
                            stage +
                            linkedString4(middleIndex & AntiBotDecoder.middleMask, middleKey) +
                            player.remoteAddress +
                            linkedString5(suffixIndex, suffixKey ^ suffixKeyMask),
                    new Object[logArgCount]);
        }

        // Draining every readable byte means ByteToMessageDecoder has nothing left to pass back
        // into decode after the close.
        in.skipBytes(in.readableBytes());
        ctx.channel().close();
    }

    /**
     * Looks up a static method of this class and parses its type from a descriptor string. It then
     * adapts the method with asType to the type the site asks for and wraps it in a
     * MutableCallSite. Failures become a RuntimeException whose message includes the site name and
     * type.
     */
    private static Object bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringShifter.decode("",
                    (byte) 47, 65), AntiBotDecoder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringScrambler.unwrap("",
                    (byte) 47, 69) + name
                    + StringWeaver.unmask("", (byte) 47, 66)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache is keyed only by index, so the key given by the first caller for a slot
        // decides the plaintext, and keys given on later calls for that slot are ignored.
        long derivedKey = key ^ 0x28L ^ 0xcdbeb4ac25af826bL;
        // The check and the store are not synchronized. Two threads may both decrypt the same
        // slot, and the last store wins.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringWeaver.unwrap("",
                        (byte) 78, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text. It is decoded to bytes, decrypted with DES using a
            // zero IV, and read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            // Any Throwable from framing is logged and swallowed, so the pipeline never sees an
            // exception from this decoder, and the buffer stays wherever the failure left it.
            decodeFrames(ctx, in, out);
        } catch (Throwable e) {
            Logger2.logError(linkedString6(errorSiteIndex & AntiBotDecoder.errorSiteMask, errorSiteKey), e,
                    new Object[errorArgCount]);
        }
    }

    private void decodeFrames(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Data from an inactive channel is discarded, so nothing is emitted for a connection that
        // is already gone.
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }

        // While the limit is still low, a large amount of buffered data is rejected at once
        if (limit < limitThreshold && in.readableBytes() > maxEarlyBytes) {
            rejectAndClose(ctx, in);
            return;
        }

        // The mark records where the prefix starts. Every path that waits for more data resets to
        // it, so the next call rescans the same bytes.
        in.markReaderIndex();
        int scannedBytes = AntiBotDecoder.scanStart;

        // The loop counts leading bytes with the high bit set. For example, with limit 3, the
        // bytes 0x80 0x80 0x80 push scannedBytes to 3, the loop exits and the connection is
        // rejected. With 0x80 0x01 the second read is non-negative and the prefix is parsed.
        while (scannedBytes < limit) {
            if (!in.isReadable()) {
                // When the prefix is not yet fully buffered, the decoder rewinds and waits for the
                // next read rather than rejecting.
                in.resetReaderIndex();
                return;
            }

            // A negative byte has the VarInt continuation bit set
            if (in.readByte() < 0) {
                scannedBytes++;
                continue;
            }

            // The rewind places the reader at the first prefix byte, so readVarIntLimited reads
            // the whole VarInt and not just its tail.
            in.resetReaderIndex();
            int packetLength = ByteBufCodec.readVarIntLimited(in, limit);

            // A length of zero or less skips this block, reaches the break and ends in rejection,
            // so empty frames are never emitted.
            if (packetLength > 0) {
                // Wait for more data if the frame is not complete yet
                if (in.readableBytes() < packetLength) {
                    in.resetReaderIndex();
                    return;
                }

                // The slice shares memory with the cumulation buffer. retain keeps it alive after
                // ByteToMessageDecoder releases that buffer, and whoever consumes the frame from
                // out must release it.
                ByteBuf frame = in.slice(in.readerIndex(), packetLength).retain();
                in.skipBytes(packetLength);
                out.add(frame);
                // Only one frame is emitted per call. ByteToMessageDecoder calls decode again
                // while bytes remain and the previous call made progress.
                return;
            }

            break;
        }

        // No valid length prefix within the limit
        rejectAndClose(ctx, in);
    }

    /**
     * Because of type erasure, the cast to T is never checked, so any Throwable, checked or not,
     * escapes undeclared. The RuntimeException return type lets a caller write throw rethrow(e) so
     * the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 of CallSiteCache holds this site's linked CallSite, or the LinkageError from linking
     * it, so a failure is thrown again on every later call without a new link attempt. invokeExact
     * needs the target type to be exactly (int, long)String, and site() checks that when it links.
     */
    private static String linkedString0(final int siteIndex, final long dynamicKey) {
        CallSiteCache _cachedCallSite = CallSiteCache.cells.get(0);
        if (_cachedCallSite == null) {
            try {
                _cachedCallSite = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError _err) {
                _cachedCallSite = CallSiteCache.keep(0, null, _err);
            }
        }

        try {
            return (String) ((CallSite) _cachedCallSite.get()).getTarget().invokeExact(siteIndex, dynamicKey);
        } catch (final Throwable _err) {
            throw CallSiteCache.pass(_err);
        }
    }

    /**
     * Slot 1 holds the bootstrap method handle shared by all seven string sites. A reflective
     * failure is turned by failure into the matching LinkageError so that it is cached and thrown
     * like a JVM link error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache _cachedCallSite = CallSiteCache.cells.get(1);
        if (_cachedCallSite == null) {
            try {
                _cachedCallSite = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntiBotDecoder.class, "", bootstrapType()), null);
            } catch (final ReflectiveOperationException _err) {
                _cachedCallSite = CallSiteCache.keep(1, null, CallSiteCache.failure(_err));
            } catch (final LinkageError _err) {
                _cachedCallSite = CallSiteCache.keep(1, null, _err);
            }
        }

        return (MethodHandle) _cachedCallSite.get();
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType) returning Object; findStatic only matches a
     * method with exactly this type.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] _types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, _types);
    }

    /**
     * Type every string site must have. site() compares the target against it, and invokeExact in
     * the linkedString methods depends on it matching exactly.
     */
    private static MethodType stringSiteType() {
        final Class<?>[] _types = {int.class, long.class};
        return MethodType.methodType(String.class, _types);
    }

    /**
     * Same linking scheme as linkedString0, using slot 2; rejectAndClose uses it for the stage
     * text of flagged connections.
     */
    private static String linkedString1(final int siteIndex, final long dynamicKey) {
        CallSiteCache _cachedCallSite = CallSiteCache.cells.get(2);
        if (_cachedCallSite == null) {
            try {
                _cachedCallSite = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError _err) {
                _cachedCallSite = CallSiteCache.keep(2, null, _err);
            }
        }

        try {
            return (String) ((CallSite) _cachedCallSite.get()).getTarget().invokeExact(siteIndex, dynamicKey);
        } catch (final Throwable _err) {
            throw CallSiteCache.pass(_err);
        }
    }

    /**
     * Slot 3; gives the stage text when the connection is not flagged.
     */
    private static String linkedString2(final int siteIndex, final long dynamicKey) {
        CallSiteCache _cachedCallSite = CallSiteCache.cells.get(3);
        if (_cachedCallSite == null) {
            try {
                _cachedCallSite = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError _err) {
                _cachedCallSite = CallSiteCache.keep(3, null, _err);
            }
        }

        try {
            return (String) ((CallSite) _cachedCallSite.get()).getTarget().invokeExact(siteIndex, dynamicKey);
        } catch (final Throwable _err) {
            throw CallSiteCache.pass(_err);
        }
    }

    /**
     * Slot 4; gives the first part of the rejection log line.
     */
    private static String linkedString3(final int siteIndex, final long dynamicKey) {
        CallSiteCache _cachedCallSite = CallSiteCache.cells.get(4);
        if (_cachedCallSite == null) {
            try {
                _cachedCallSite = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError _err) {
                _cachedCallSite = CallSiteCache.keep(4, null, _err);
            }
        }

        try {
            return (String) ((CallSite) _cachedCallSite.get()).getTarget().invokeExact(siteIndex, dynamicKey);
        } catch (final Throwable _err) {
            throw CallSiteCache.pass(_err);
        }
    }

    /**
     * Slot 5; gives the text placed between the stage and the remote address.
     */
    private static String linkedString4(final int siteIndex, final long dynamicKey) {
        CallSiteCache _cachedCallSite = CallSiteCache.cells.get(5);
        if (_cachedCallSite == null) {
            try {
                _cachedCallSite = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError _err) {
                _cachedCallSite = CallSiteCache.keep(5, null, _err);
            }
        }

        try {
            return (String) ((CallSite) _cachedCallSite.get()).getTarget().invokeExact(siteIndex, dynamicKey);
        } catch (final Throwable _err) {
            throw CallSiteCache.pass(_err);
        }
    }

    /**
     * Slot 6; gives the text that ends the rejection log line.
     */
    private static String linkedString5(final int siteIndex, final long dynamicKey) {
        CallSiteCache _cachedCallSite = CallSiteCache.cells.get(6);
        if (_cachedCallSite == null) {
            try {
                _cachedCallSite = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError _err) {
                _cachedCallSite = CallSiteCache.keep(6, null, _err);
            }
        }

        try {
            return (String) ((CallSite) _cachedCallSite.get()).getTarget().invokeExact(siteIndex, dynamicKey);
        } catch (final Throwable _err) {
            throw CallSiteCache.pass(_err);
        }
    }

    /**
     * Slot 7; gives the message logged when decodeFrames throws.
     */
    private static String linkedString6(final int siteIndex, final long dynamicKey) {
        CallSiteCache _cachedCallSite = CallSiteCache.cells.get(7);
        if (_cachedCallSite == null) {
            try {
                _cachedCallSite = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (final LinkageError _err) {
                _cachedCallSite = CallSiteCache.keep(7, null, _err);
            }
        }

        try {
            return (String) ((CallSite) _cachedCallSite.get()).getTarget().invokeExact(siteIndex, dynamicKey);
        } catch (final Throwable _err) {
            throw CallSiteCache.pass(_err);
        }
    }

    private static final class CallSiteCache {
        /**
         * Eight slots: index 1 is the bootstrap handle, and indices 0 and 2 to 7 are the seven
         * string sites.
         */
        private static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(8);
        private final Object value;
        private final LinkageError error;

        private CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteCache keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet only installs into an empty slot, and reading the slot back returns
            // whatever won. Threads that race on the first link therefore all end up sharing one
            // value or one error.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A cached linkage error is thrown again on every access, which keeps a failed link
         * failing the same way.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Follows the JVM's invokedynamic linkage rules: the bootstrap result must be a CallSite
         * whose target type equals the requested type, which is bootstrapArgs[2]. Errors pass
         * through unchanged, and any other Throwable is wrapped in BootstrapMethodError.
         */
        private static Object site(final MethodHandle bootstrap, final Object... bootstrapArgs) {
            try {
                final Object value = bootstrap.invokeWithArguments(bootstrapArgs);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite callSite = (CallSite) value;
                if (!callSite.getTarget().type().equals(bootstrapArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        private static Object constant(final MethodHandle bootstrap, final Object... bootstrapArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) bootstrapArgs[2]).invoke(bootstrap.invokeWithArguments(bootstrapArgs));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        private static LinkageError failure(final ReflectiveOperationException err) {
            // A LinkageError cause is reused as it is; otherwise the exception type picks the
            // error, and IncompatibleClassChangeError is the default.
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            LinkageError translated = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                translated = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(err.getMessage());
            }
            // The new error's cause is the underlying cause when one exists, otherwise the
            // reflective exception itself.
            translated.initCause(err.getCause() == null ? err : err.getCause());
            return translated;
        }

        /**
         * Same erasure technique as rethrow, used by the string sites to pass on whatever the
         * invoked target threw without wrapping it.
         */
        private static <T extends Throwable> RuntimeException pass(final Throwable err) throws T {
            throw (T) err;
        }
    }
}
