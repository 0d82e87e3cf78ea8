/*
 * Decides per channel whether to install the anti-bot handlers, and rewires the Netty pipeline
 * around them, taking every handler name and message from an encrypted string table. shouldBlock
 * checks for a required handler and returns true at once for channels that ChannelInspector
 * reports as proxied. Otherwise it calls configure, which inserts traffic counting, proxy
 * decoding, handshake, frame and lookup handlers that share one ProxyDecoderHandler instance.
 * Strings come from callString, which links a per-cell MutableCallSite through the bootstrap
 * method c and caches linkage results in Linkage.cells and plaintexts in decryptedStrings. The
 * static initializer must fill encryptedStrings before any string is resolved.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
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
 * Lombok generates a constructor taking the five final fields in declaration order:
 * trafficHandler, connectionManager, antiBotManager, connectionChecker, proxyListener.
 */
@lombok.AllArgsConstructor
public class ProxyGate {

    // every encrypted string of this class is looked up with this key
    private static final long STRING_KEY = Long.reverse(-5591803237174865367L) ^ Long.reverse(4899916394579099648L);

    /**
     * Assigned in loadStrings, where it is XORed with a fixed mask to give the 64-bit value whose
     * bytes form the DES key.
     */
    private static long cipherSeed;
    /**
     * Lazily filled cache of plaintexts, one slot per encryptedStrings index; a null slot means
     * that string has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts, 21 entries indexed 0 to 20; the index argument of callString selects
     * one.
     */
    private static String[] encryptedStrings;

    public static final String FIRST_LABEL;
    public static final String SECOND_LABEL;
    public static final String THIRD_LABEL;

    static {
        // Both tables must exist before loadStrings writes into them, and loadStrings must finish
        // before the callString calls below, because decryption reads encryptedStrings.
        decryptedStrings = new String[21];
        encryptedStrings = new String[21];
        loadStrings();
        // Resolved once during class initialization from table indices 18, 19 and 20.
        FIRST_LABEL = callString(0, 18, STRING_KEY);
        SECOND_LABEL = callString(2, 19, STRING_KEY);
        THIRD_LABEL = callString(3, 20, STRING_KEY);
    }

    /**
     * configure adds this same instance to every pipeline it touches, unlike the decoders it
     * builds per call.
     */
    private final TrafficCountHandler trafficHandler;
    private final ConnectionManager connectionManager;
    private final AntiBotManager antiBotManager;
    private final ConnectionChecker connectionChecker;
    private final ProxyEventListener proxyListener;

    /**
     * Returns false only when the pipeline lacks the handler named by string index 0. Every other
     * path returns true, including when configuring throws; in that case the failure is reported
     * with a numbered list of the pipeline's handler names.
     */
    public boolean shouldBlock(Channel channel, SocketAddress remoteAddress) {
        ChannelPipeline pipeline = channel.pipeline();
        if (pipeline.get(callString(18, 0, STRING_KEY)) == null) {
            // skip channel
            return false;
        }

        // check if channel is proxied
        boolean proxied = ChannelInspector.isProxied(channel);
        // A proxied channel returns true without any change to its pipeline.
        if (proxied) {
            return true;
        }

        try {
            // patch pipeline
            boolean attackDetected = AddressRules.isAttackDetected();
            // In attack mode the decoder is an AntiBotHandler4, which must be a
            // ProxyDecoderHandler subtype to be passed to configure; otherwise a plain
            // ProxyDecoderHandler is used.
            if (attackDetected) {
                configure(pipeline, new AntiBotHandler4(channel));
            } else {
                configure(pipeline, new ProxyDecoderHandler(channel));
            }

            if (attackDetected) {
                // Only in attack mode is an existing HAProxyMessageDecoder removed, so that a new
                // one is re-added at the front solely in the cases tested below.
                if (pipeline.get(HAProxyMessageDecoder.class) != null) {
                    pipeline.remove(HAProxyMessageDecoder.class);
                }

                boolean whitelistMode = AddressRules.isWhitelistEnabled();
                // The PROXY protocol decoder is put back when whitelist mode is on, when the
                // remote address is not an InetSocketAddress and so has no IP to check, or when
                // AddressRules lists its IP. Any other address keeps a pipeline without the
                // decoder.
                if (whitelistMode || !(remoteAddress instanceof InetSocketAddress) || AddressRules.isListed(((InetSocketAddress) remoteAddress).getAddress())) {
                    // allow the proxy protocol
                    pipeline.addFirst(new HAProxyMessageDecoder());
                }
            }
        } catch (Throwable throwable) {
            // Any throwable from configure or from the decoder changes lands here, for example
            // Netty's NoSuchElementException when a named base handler is missing.
            StringBuilder details = new StringBuilder();

            String format = callString(19, 1, STRING_KEY);
            int i = 0;

            // Each handler name is preceded by a prefix and by the format string applied to a
            // running counter, so with three handlers the counter takes 0, 1 and 2 in pipeline
            // order.
            for (String s : pipeline.toMap().keySet()) {
                details.append(callString(20, 2, STRING_KEY)).append(String.format(format, i++)).append(s);
            }

            String message = callString(21, 3, STRING_KEY) + details;
            ErrorReporter.report(message, throwable, new Object[0]);
        }

        return true;
    }

    /**
     * The three addBefore calls chain because ChannelPipeline.addBefore returns the pipeline. Each
     * one inserts a named handler before a named base handler and throws if the base is absent or
     * the new name is already taken. HandshakeDecoder, FrameDecoder and ChannelPipelineLookup all
     * receive the same proxyDecoder, so they share it for this channel.
     */
    private void configure(ChannelPipeline pipeline, ProxyDecoderHandler proxyDecoder) {
        pipeline.addBefore(callString(8, 4, STRING_KEY), callString(9, 5, STRING_KEY), trafficHandler)
                .addBefore(callString(6, 6, STRING_KEY), callString(7, 7, STRING_KEY), proxyDecoder)
                .addBefore(callString(4, 8, STRING_KEY), callString(5, 9, STRING_KEY), OutboundPacketHandler.INSTANCE);

        // The base for the HandshakeDecoder depends on whether the handler named by index 10 is
        // present: the name at index 11 if it is, index 12 if not.
        pipeline.addBefore(pipeline.get(callString(10, 10, STRING_KEY)) != null ? callString(11, 11, STRING_KEY) : callString(12, 12, STRING_KEY), callString(13, 13, STRING_KEY), new HandshakeDecoder(proxyDecoder, connectionChecker, false, null));

        // replace swaps an existing named handler for the FrameDecoder under a new name and throws
        // if the old name is not in the pipeline.
        pipeline.replace(callString(14, 14, STRING_KEY), callString(15, 15, STRING_KEY), new FrameDecoder(proxyDecoder, connectionManager, antiBotManager));

        // ChannelPipelineLookup goes directly after its base handler and receives the shared
        // decoder along with all four managers.
        pipeline.addAfter(callString(16, 16, STRING_KEY), callString(17, 17, STRING_KEY), new ChannelPipelineLookup(proxyDecoder, connectionManager, antiBotManager, connectionChecker, proxyListener, false));
    }

    // fills the table of encrypted strings
    private static void loadStrings() {
        try {
            // The seed is XORed with a fixed mask, and the eight bytes of the result, most
            // significant first, become the DES key.
            cipherSeed = -7761942581860653491L;
            long seed = cipherSeed ^ 0xd3bf8b2b138df0b3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (int) (seed >>> 56);
            // Byte i is taken by shifting left 8*i bits and then right 56, so a seed of
            // 0x0102030405060708 gives the key bytes 1, 2, 3, 4, 5, 6, 7, 8.
            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the eight-byte IV matches the DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count at 1 only step 0 runs, and that step fills all 21 table entries.
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = TextCodec.unscramble("", (byte) 112, 68);
                        encryptedStrings[1] = TextMask.unscramble("", (byte) 112, 68);
                        encryptedStrings[2] = TextScrambler.unscramble("", (byte) 112, 68);
                        encryptedStrings[3] = TextVault.decrypt("", (byte) 112, 66);
                        encryptedStrings[4] = TextShuffler.unscramble("", (byte) 112, 68);
                        encryptedStrings[5] = TextCipher.decrypt("", (byte) 112, 66);
                        encryptedStrings[6] = TextTransform.decrypt("", (byte) 112, 66);
                        encryptedStrings[7] = TextCodec.decode("", (byte) 112, 65);
                        encryptedStrings[8] = TextRotator.unscramble("", (byte) 112, 68);
                        encryptedStrings[9] = TextMixer.restore("", (byte) 112, 70);
                        encryptedStrings[10] = TextShifter.reveal("", (byte) 112, 69);
                        encryptedStrings[11] = TextSplicer.restore("", (byte) 112, 70);
                        encryptedStrings[12] = TextKeyring.decrypt("", (byte) 112, 66);
                        encryptedStrings[13] = TextPermuter.unscramble("", (byte) 112, 68);
                        encryptedStrings[14] = TextLedger.reveal("", (byte) 112, 69);
                        encryptedStrings[15] = TextPermuter.unmask("", (byte) 112, 67);
                        encryptedStrings[16] = TextPermuter.decrypt("", (byte) 112, 66);
                        encryptedStrings[17] = TextKeyring.reveal("", (byte) 112, 69);
                        encryptedStrings[18] = TextShifter.unmask("", (byte) 112, 67);
                        encryptedStrings[19] = TextRotator.restore("", (byte) 112, 70);
                        encryptedStrings[20] = TextMixer.unscramble("", (byte) 112, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = TextBlender.reveal("", (byte) 112, 69);
                        encryptedStrings[1] = TextVault.decrypt("", (byte) 112, 66);
                        encryptedStrings[2] = TextWeaver.decrypt("", (byte) 112, 66);
                        encryptedStrings[3] = TextRotator.restore("", (byte) 112, 70);
                        encryptedStrings[4] = TextScrambler.decode("", (byte) 112, 65);
                        encryptedStrings[5] = TextFilter.decrypt("", (byte) 112, 66);
                        encryptedStrings[6] = TextMask.reveal("", (byte) 112, 69);
                        encryptedStrings[7] = TextPadder.decode("", (byte) 112, 65);
                        encryptedStrings[8] = TextSwapper.restore("", (byte) 112, 70);
                        encryptedStrings[9] = TextMixer.unscramble("", (byte) 112, 68);
                        encryptedStrings[10] = TextSplicer.reveal("", (byte) 112, 69);
                        encryptedStrings[11] = TextInverter.restore("", (byte) 112, 70);
                        encryptedStrings[12] = TextSplicer.unscramble("", (byte) 112, 68);
                        encryptedStrings[13] = TextPermuter.decrypt("", (byte) 112, 66);
                        encryptedStrings[14] = TextSlicer.restore("", (byte) 112, 70);
                        encryptedStrings[15] = TextPadder.decode("", (byte) 112, 65);
                        encryptedStrings[16] = TextJoiner.unscramble("", (byte) 112, 68);
                        encryptedStrings[17] = TextWeaver.decrypt("", (byte) 112, 66);
                        encryptedStrings[18] = TextInverter.unmask("", (byte) 112, 67);
                        encryptedStrings[19] = TextShifter.restore("", (byte) 112, 70);
                        encryptedStrings[20] = TextWrapper.restore("", (byte) 112, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = TextUnwrapper.unscramble("", (byte) 112, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = TextSlicer.decode("", (byte) 112, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets any failure, checked or not, leave loadStrings unwrapped; the throw
            // keyword only tells the compiler that this path ends.
            throw sneakyThrow(thrown);
        }
    }

    // decrypts and caches a string of the table; looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to give this call's 64-bit seed, and the
        // same byte extraction as in loadStrings turns it into the DES key.
        long svp = key ^ 0x22L ^ 0xd3bf8b2b138df0b3L;
        // Only a null cache slot triggers decryption; later calls with the same index return the
        // cached string whatever key they pass.
        if (decryptedStrings[index] == null) {
            Cipher decipher;
            SecretKeyFactory skf;
            try {
                decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextMapper.unmask("", (byte) 67, 67));
            }

            byte[] desKey = new byte[8];
            desKey[0] = (byte) ((int) (svp >>> 56));

            for (int i = 1; i < 8; i++) {
                desKey[i] = (byte) ((int) (svp << i * 8 >>> 56));
            }

            decipher.init(2, skf.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8 before being cached.
            decryptedStrings[index] = new String(decipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // bootstrap method that links a call site to the string decryption method
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxyGate.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextCodec.decode("", (byte) 54, 65),
                            ProxyGate.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextTranslator.reveal("", (byte) 54, 69) + name
                    + TextSplicer.decrypt("", (byte) 54, 66) + type.toString(), e);
        }
    }

    /**
     * The generic T lets a checked throwable be rethrown without a throws clause, since the cast
     * to T is unchecked and erased.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // resolves a string through its lazily linked call site
    private static String callString(int cell, int index, long key) {
        Linkage created = Linkage.cells.get(cell);
        if (created == null) {
            try {
                created = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError thrown) {
                created = Linkage.keep(cell, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) created.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle, while callString uses only cells 0 and 2 to 21, so the
     * slots never collide. A failed lookup is stored as a LinkageError and rethrown on every later
     * call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage created = Linkage.cells.get(1);
        if (created == null) {
            try {
                created = Linkage.keep(1, MethodHandles.lookup().findStatic(ProxyGate.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                created = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                created = Linkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle) created.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {
        /**
         * Holds 22 slots: one per cell number used by callString, plus cell 1 for the bootstrap
         * handle.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);

        /**
         * A Linkage holds either a value or an error, and get rethrows the error whenever one is
         * set.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, and the reread returns the winner's
            // Linkage, so a caller that loses a race discards its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are (lookup, name, type), so arguments[2] is the expected site type. A
         * non-CallSite result or a target of another type raises an exception that is wrapped in
         * BootstrapMethodError, while Errors from the bootstrap pass through as they are.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * An existing LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and
         * anything else maps to IncompatibleClassChangeError, with the cause set to the
         * exception's own cause or, if it has none, to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Uses the same unchecked rethrow as sneakyThrow, so callString can propagate any
         * throwable from the call site unchanged.
         */
        static <E extends Throwable> RuntimeException pass(Throwable thrown) throws E {
            throw (E) thrown;
        }
    }
}
