/*
 * Builds the Netty pipeline for each new channel: a ReadTimeoutHandler, a VarIntFrameDecoder, a
 * zlib decoder, a PacketDecoder and a NettyAntiBotHandler, then a VarIntLengthEncoder, a zlib
 * encoder and a ConnectionLimiter. No handler name is a literal. Each comes from a linkedDecodeN
 * method that lazily makes a call site through the bootstrap c. The site's target is a static
 * method of this class with an (int, long) String shape; a(int, long) has that shape and
 * DES-decrypts Base64 entries of encryptedStrings into the decryptedStrings cache. The static
 * block must size both arrays and fill encryptedStrings before any name is asked for, and Linkage
 * keeps each call site, or the error from making it, in a fixed slot shared by all threads.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.compression.JdkZlibDecoder;
import io.netty.handler.codec.compression.JdkZlibEncoder;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.timeout.ReadTimeoutHandler;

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

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class PipelineInitializer extends ChannelInitializer<Channel> {
    /**
     * Plugin instance given to the NettyAntiBotHandler that initChannel builds for every channel;
     * it is set once in the constructor and only read afterwards.
     */
    final AntiBotPlugin settings;
    private static int encoderKeyA;
    private static long decoderKeyB;
    private static long monitorKeyB;
    /**
     * Assigned inside initStringTable and XORed there with a fixed constant to form that method's
     * DES key.
     */
    private static long stringKeySeed;
    private static long nameKeyB;
    private static int encryptedStringCount;
    private static int decoderNameIdA;
    private static int encoderNameIdA;
    private static int monitorNameIdA;
    private static int limiterNameMask;
    private static int compressionLevelBits;
    private static int limiterEnabledFlag;
    private static long monitorKeyA;
    private static int timeoutNameMask;
    private static int timeoutNameIdA;
    private static long nameKeyC;
    private static long encoderKeyB;
    private static int encoderNameMask;
    private static long encoderKeyC;
    private static long encoderKeyD;
    private static long timeoutNameKey;
    /**
     * Base64 ciphertexts filled by initStringTable; index i here pairs with index i in
     * decryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int pipelineNameCount;
    private static long limiterNameKey;
    private static int readTimeoutSeconds;
    private static long timeoutNameKeyB;
    private static int monitorEnabledFlag;
    private static int maxFrameSize;
    private static int monitorNameMask;
    private static long monitorKeyC;
    /**
     * Plaintext cache filled lazily by a; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;

    PipelineInitializer(AntiBotPlugin settings) {
        this.settings = settings;
    }

    /**
     * Builds a DES cipher in decrypt mode and fills encryptedStrings. The static block calls it
     * only after both arrays exist, because the switch writes straight into encryptedStrings. Any
     * throwable, checked or not, leaves through rethrow and so fails the static initializer.
     */
    private static void initStringTable() {
        try {
            stringKeySeed = 8636147660462454079L;
            long keyBase = stringKeySeed ^ 0xc435ca23e7f16f48L;
            String cipherSpec = new String(new byte[]{(byte) (21 + 47), (byte) (37 + 32), (byte) (36 + 47), (byte) (24 + 23), (byte) (12 + 55), (byte) (41 + 25), (byte) (58 + 9), (byte) (18 + 29), (byte) (41 + 39), (byte) (25 + 50), (byte) (3 + 64), (byte) (45 + 38), (byte) (30 + 23), (byte) (10 + 70), (byte) (6 + 91), (byte) (35 + 65), (byte) (92 + 8), (byte) (55 + 50), (byte) (108 + 2), (byte) (73 + 30)}, StandardCharsets.UTF_8);
            String keySpec = new String(new byte[]{(byte) (20 + 48), (byte) (4 + 65), (byte) (13 + 70)}, StandardCharsets.UTF_8);
            Cipher desCipher = Cipher.getInstance(cipherSpec);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(keySpec);
            byte[] keyBytes = new byte[8];
            for (int i2 = 0; i2 < 8; i2++) {
                // Splits keyBase into eight bytes, most significant first: shifting left by i2*8
                // and then right by 56 keeps byte i2. For example, keyBase 0x0102030405060708
                // gives {1, 2, 3, 4, 5, 6, 7, 8}.
                keyBytes[i2] = (byte) (keyBase << (i2 * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key comes from the eight bytes above through the
            // DES key factory.
            desCipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 0;
            // i starts at 0 and the loop stops when it reaches 1, so the body runs once with i
            // equal to 0 and fills slots 0 to 7.
            while (i < 1) {
                switch (i) {
                    case 0:
                        // Each slot gets the text returned by a static decoding helper called with
                        // a masked literal and two small arguments; a later Base64-decodes and
                        // decrypts that text on demand.
                        encryptedStrings[0] = StringVault.unmask("\u0565\u0566\u0570\u0569\u055c\u0577\u0580\u0576\u0553\u0573\u0583\u054a", (byte) 111, 68);
                        encryptedStrings[1] = TextCodec.decode("\u01c6\u01c3\u01d5\u01b7\u01c3\u01dc\u01c4\u019a\u01d9\u019d\u01e1\u01d2\u01dc\u01e4\u019d\u01e5\u01e2\u01e7\u019f\u01a0\u01b3\u01c3\u01b0\u01b1", (byte) 111, 66);
                        encryptedStrings[2] = CharMixer.decode("\u01c2\u018d\u01c2\u0199\u01ca\u01ac\u0198\u01ce\u01a8\u01dc\u01a8\u0197\u01b4\u01d5\u01bf\u01ba\u01e5\u01e1\u01e9\u01c2\u01e5\u01b3\u01b0\u01b1", (byte) 111, 66);
                        encryptedStrings[3] = GlyphTable.decode("\u01be\u01a3\u01a3\u01b9\u0199\u01af\u01b3\u01ab\u0194\u01bb\u01e1\u01d7\u01b9\u01ac\u019f\u01db\u019e\u01c3\u01b5\u01d6\u01a4\u01b3\u01b0\u01b1", (byte) 111, 66);
                        encryptedStrings[4] = GlyphShifter.resolve("\u055e\u0585\u0579\u0586\u0579\u05a7\u0584\u05a3\u0574\u05a2\u0583\u05a1\u0570\u057e\u05a6\u05a5\u057e\u058b\u0581\u058a\u05b9\u05a7\u057e\u057f", (byte) 111, 70);
                        encryptedStrings[5] = LetterScrambler.expand("\u059a\u055d\u0564\u0578\u0565\u0563\u0596\u0598\u0576\u0580\u058c\u0577\u058f\u05a7\u05a3\u057f\u05af\u056e\u056f\u0594\u0585\u05a7\u057e\u057f", (byte) 111, 69);
                        encryptedStrings[6] = WordCipher.unmask("\u0574\u053a\u0559\u0548\u0578\u056c\u055c\u0561\u0582\u0572\u0572\u055f\u0561\u0554\u0589\u0580\u0560\u056b\u058e\u056d\u057e\u058e\u0555\u0556", (byte) 111, 68);
                        encryptedStrings[7] = PhraseCodec.expand("\u0597\u059a\u055c\u0573\u0584\u0599\u058b\u05a1\u056a\u057a\u0599\u05ac\u059f\u0599\u05aa\u0594\u05a6\u0590\u0586\u05b2\u0578\u05a7\u057e\u057f", (byte) 111, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = TokenDecoder.unmask("\u0546\u054f\u0572\u053c\u0535\u0557\u057f\u057d\u0541\u0558\u0576\u055c\u057d\u0589\u055f\u0547\u0545\u0586\u053f\u0544\u058e\u058e\u0555\u0556", (byte) 111, 68);
                        encryptedStrings[1] = TextCodec.decode("\u01c6\u01c3\u01d5\u01b7\u01c3\u01dc\u01c4\u019a\u01d9\u019d\u01df\u01b4\u01e0\u01b3\u01ce\u01d2\u01da\u01d8\u01b7\u01e6\u01d5\u01e5\u01ca\u01d9\u01e1\u01ba\u01ab\u01d0\u01e9\u01b2\u01d2\u01f6", (byte) 111, 66);
                        encryptedStrings[2] = MessageCodec.decode("\u01c2\u018d\u01c2\u0199\u01ca\u01ac\u0198\u01ce\u01a8\u01dc\u01ab\u01b5\u01bc\u019f\u01d4\u01e1\u01ae\u01e2\u01c8\u01a2\u01db\u01d9\u01b0\u01b1", (byte) 111, 66);
                        encryptedStrings[3] = RuneDecoder.restore("\u01be\u01a3\u01a3\u01b9\u0199\u01af\u01b3\u01ab\u0194\u01bb\u01de\u01d0\u01de\u01b9\u019d\u019f\u01e7\u019e\u01c8\u01e2\u01e8\u01b5\u01aa\u01d5\u01cd\u01d9\u01db\u01a9\u01e2\u01c8\u01ac\u01b2", (byte) 111, 65);
                        encryptedStrings[4] = LetterScrambler.resolve("\u055e\u0585\u0579\u0586\u0579\u05a7\u0584\u05a3\u0574\u05a2\u0583\u057d\u0598\u05a5\u056e\u05ae\u056a\u05b0\u058a\u0591\u056a\u0578\u0597\u05bb\u05a7\u058a\u0578\u057a\u05ae\u05a1\u05ac\u057e", (byte) 111, 70);
                        encryptedStrings[5] = ScriptDecoder.decode("\u01cc\u018f\u0196\u01aa\u0197\u0195\u01c8\u01ca\u01a8\u01b2\u01bd\u01d3\u01b9\u01b3\u01b5\u01e4\u01b6\u01d4\u01b6\u019b\u01b3\u01c3\u01b0\u01b1", (byte) 111, 66);
                        encryptedStrings[6] = PhraseCodec.reveal("\u0574\u053a\u0559\u0548\u0578\u056c\u055c\u0561\u0582\u0572\u0570\u0559\u055d\u0546\u057d\u0556\u056b\u0587\u0587\u0560\u0588\u057e\u0555\u0556", (byte) 111, 67);
                        encryptedStrings[7] = ScriptDecoder.decode("\u01c9\u01cc\u018e\u01a5\u01b6\u01cb\u01bd\u01d3\u019c\u01ac\u01cd\u01ac\u01af\u019f\u01db\u01e0\u01c4\u01bd\u01d2\u01d2\u01d8\u01c1\u01bf\u01d9\u01bf\u01ce\u01bd\u01bb\u01e8\u01b0\u01ce\u01ca", (byte) 111, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedTextReader.reveal("\u0536\u0576\u056c\u055c\u0539\u0551\u0558\u0576\u0560\u056c\u0563\u0567\u0579\u055e\u053f\u055f\u0547\u0548\u0559\u054b\u0560\u0558\u0555\u0556", (byte) 111, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = ScriptDecoder.reveal("\u0550\u0576\u055d\u057b\u054e\u057a\u055b\u0552\u053c\u0553\u0555\u054a", (byte) 111, 67);
                        break;
                    default:
                        break;
                }
                i++;
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception such as a key-spec failure leave a method that
            // declares none, without wrapping it.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the handler name at the given index; looked up by name from c()
    private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Unlike initStringTable, the seed arrives as keySeed and is also XORed with 0x61, so a
        // caller must pass the seed that matches the index or the decryption fails or yields
        // different text.
        long keyBase = keySeed ^ 0x61L ^ 0xc435ca23e7f16f48L;
        // Only a cache miss builds a cipher. Later calls with the same index return the cached
        // text whatever keySeed they pass.
        if (decryptedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory secretKeyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{(byte) (29 + 39), (byte) (53 + 16), (byte) (47 + 36), (byte) (26 + 21), (byte) (25 + 42), (byte) (32 + 34), (byte) (19 + 48), (byte) (40 + 7), (byte) (37 + 43), (byte) (50 + 25), (byte) (57 + 10), (byte) (11 + 72), (byte) (18 + 35), (byte) (10 + 70), (byte) (96 + 1), (byte) (91 + 9), (byte) (56 + 44), (byte) (22 + 83), (byte) (40 + 70), (byte) (54 + 49)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (20 + 48), (byte) (4 + 65), (byte) (13 + 70)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The failure text comes from a decoding helper, so it exists only at run time;
                // the cause is dropped and only this message is kept.
                throw new RuntimeException(DescriptorCodec.decode("\u015a\u0167\u0166\u0129\u0169\u0165\u0160\u0169\u0174\u0163\u0130\u0163\u0171\u0178\u016e\u0168\u0176\u017c\u0138\u04c5\u04d2\u04bf\u04c6\u04b6\u04c9\u04c7\u04c7\u04d3", (byte) 60, 66));
            }
            byte[] keyBytes = new byte[8];
            int i2 = 0;
            while (i2 < 8) {
                // Same big-endian byte split as in initStringTable, applied to this method's
                // keyBase.
                keyBytes[i2] = (byte) (keyBase << (i2 * 8) >>> 56);
                i2++;
            }
            desCipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and caches the UTF-8 result. A null
            // entry in encryptedStrings would make the Base64 decoder throw here.
            decryptedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * ChannelInitializer runs this once per channel, so each connection gets its own
     * NettyAntiBotHandler. PacketDecoder and ConnectionLimiter both receive that same instance,
     * which ties them to one per-connection handler.
     */
    public void initChannel(@Nonnull Channel channel) {
        NettyAntiBotHandler antiBotHandler = new NettyAntiBotHandler(this.settings);
        // Handlers are appended in this order, so inbound data passes the timeout, framing, zlib
        // and PacketDecoder stages before reaching antiBotHandler. A write started on the channel
        // travels from the tail toward the head and meets later-added handlers first. Netty
        // rejects a name that is already in the pipeline, so the eight decoded names must all
        // differ. Each name comes from a (selector, key) pair built from the static fields, and
        // several keys are XORs of two fields.
        channel.pipeline().addLast(linkedDecode7(timeoutNameIdA, timeoutNameKey), new ReadTimeoutHandler(readTimeoutSeconds))
                .addLast(linkedDecode6(maxFrameSize, timeoutNameKeyB), new VarIntFrameDecoder())
                .addLast(linkedDecode5(decoderNameIdA, nameKeyB ^ nameKeyC), new JdkZlibDecoder(ZlibWrapper.ZLIB))
                .addLast(linkedDecode4(encoderNameIdA, monitorKeyC ^ decoderKeyB), new PacketDecoder(antiBotHandler, monitorEnabledFlag != 0))
                .addLast(linkedDecode3(monitorNameIdA, monitorKeyA ^ monitorKeyB), antiBotHandler)
                .addLast(linkedDecode2(timeoutNameMask & monitorNameMask, encoderKeyB), VarIntLengthEncoder.INSTANCE)
                .addLast(linkedDecode1(encoderNameMask, encoderKeyC ^ encoderKeyD), new JdkZlibEncoder(ZlibWrapper.ZLIB, compressionLevelBits))
                .addLast(linkedDecode0(encoderKeyA & limiterNameMask, limiterNameKey), new ConnectionLimiter(antiBotHandler, limiterEnabledFlag != 0));
    }

    // Bootstrap that binds the handler-name call sites to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            // Looks up a static method of this class from a name and a descriptor both built at
            // run time, resolving the descriptor's classes through this class's loader. It then
            // adapts the method to mt with asType and wraps it in a MutableCallSite; Linkage.site
            // checks afterwards that the adapted type equals the requested one.
            return new MutableCallSite(lookup.findStatic(PipelineInitializer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorCodec.reveal("\u03e3\u0405\u0407\u03e7\u040b\u042a\u0422\u0438\u0424\u03f3\u0431\u0427\u0435\u042f\u03f8\u041d\u043f\u043e\u0436\u043c\u0436\u040b", (byte) 2, 67), PipelineInitializer.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            // The message appends the requested site name and type, which are the only uses of
            // name in this method.
            throw new RuntimeException(MessageCodec.restore("\u00e6\u00f3\u00f2\u00b5\u00f5\u00f1\u00ec\u00f5\u0100\u00ef\u00bc\u00ef\u00fd\u0104\u00fa\u00f4\u0102\u0108\u00c4\u0451\u045e\u044b\u0452\u0442\u0455\u0453\u0453\u045f\u00d9", (byte) 2, 65) + name + SymbolCodec.resolve("\u04f8", (byte) 2, 70) + mt.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased at run time, and T is inferred as an unchecked type at
     * call sites, so any throwable is rethrown as it is. The RuntimeException return type exists
     * only so callers can write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One cached linkage result: either a value (a MethodHandle or CallSite) or the LinkageError
     * raised while making it, never both.
     */
    private static final class Linkage {
        /**
         * Nine slots: 1 holds the handle to c, and 0 and 2 to 8 hold the call sites of
         * linkedDecode0 to linkedDecode7.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first result stored wins. Every racing thread then
         * reads back that same entry, so all callers share one call site or one error even if
         * several of them ran the bootstrap.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached error is thrown again on every use, so a slot whose linking failed keeps
         * failing the same way instead of retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals linkage[2]. Errors pass through unchanged and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... linkage) {
            try {
                Object result = bootstrap.invokeWithArguments(linkage);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // This check is what makes the later invokeExact calls valid, since invokeExact
                // needs an exact type match.
                if (!((CallSite) result).getTarget().type().equals(linkage[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * Needs a bootstrap with at least two parameters whose first is a Lookup. It runs the
         * bootstrap and passes the result through an identity handle for the class in linkage[2],
         * so a result of another type fails the cast and ends up as a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... linkage) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) linkage[2]).invoke(bootstrap.invokeWithArguments(linkage));
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. A cause that is already a
         * LinkageError is returned as it is; otherwise the later instanceof checks override the
         * default IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError fail = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                fail = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                fail = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                fail = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the deepest available cause: the exception's own cause if it has one, else the
            // exception itself.
            fail.initCause(e.getCause() == null ? e : e.getCause());
            return fail;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used so the linkedDecode methods can throw
         * whatever a call-site target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Resolves the handle to c once and keeps it in slot 1. A reflective failure is stored as a
     * LinkageError, so every later call throws it from get.
     */
    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(PipelineInitializer.class, "c", MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class})), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lazily links slot 8, then invokes its current target with (d0, d1) to get a handler name.
     * The other linkedDecode methods are identical apart from the slot and site name.
     */
    private static String linkedDecode7(int d0, long d1) {
        Linkage link8 = Linkage.cells.get(8);
        if (link8 == null) {
            int slot = 8;
            // The site name reaches c, which uses it only in its failure message.
            String siteName = "\u3e80";
            // String(int, long) is the type the target must have; Linkage.site rejects any other.
            MethodType methodType = MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
            try {
                link8 = Linkage.keep(slot, Linkage.site(bootstrap(), new Object[]{MethodHandles.lookup(), siteName, methodType}), null);
            }
            catch (LinkageError linkageError) {
                // A linking failure is cached as well, so later calls rethrow it rather than
                // bootstrapping again.
                link8 = Linkage.keep(slot, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) link8.get();
            MethodHandle methodHandle = callSite.getTarget();
            // invokeExact needs the static types to match exactly: int, long, and a String cast on
            // the result.
            String name = (String) methodHandle.invokeExact(d0, d1);
            return name;
        }
        catch (Throwable t) {
            // Throwables from the target, including the checked exceptions of a decryption, are
            // rethrown as they are.
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as linkedDecode7, using slot 7.
     */
    private static String linkedDecode6(int d0, long d1) {
        Linkage link7 = Linkage.cells.get(7);
        if (link7 == null) {
            int slot = 7;
            String siteName = "\u3e83";
            MethodType methodType = MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
            try {
                link7 = Linkage.keep(slot, Linkage.site(bootstrap(), new Object[]{MethodHandles.lookup(), siteName, methodType}), null);
            }
            catch (LinkageError linkageError) {
                link7 = Linkage.keep(slot, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) link7.get();
            MethodHandle methodHandle = callSite.getTarget();
            String name = (String) methodHandle.invokeExact(d0, d1);
            return name;
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as linkedDecode7, using slot 6.
     */
    private static String linkedDecode5(int d0, long d1) {
        Linkage link6 = Linkage.cells.get(6);
        if (link6 == null) {
            int slot = 6;
            String siteName = "\u3e86";
            MethodType methodType = MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
            try {
                link6 = Linkage.keep(slot, Linkage.site(bootstrap(), new Object[]{MethodHandles.lookup(), siteName, methodType}), null);
            }
            catch (LinkageError linkageError) {
                link6 = Linkage.keep(slot, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) link6.get();
            MethodHandle methodHandle = callSite.getTarget();
            String name = (String) methodHandle.invokeExact(d0, d1);
            return name;
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as linkedDecode7, using slot 5.
     */
    private static String linkedDecode4(int d0, long d1) {
        Linkage link5 = Linkage.cells.get(5);
        if (link5 == null) {
            int slot = 5;
            String siteName = "\u3e89";
            MethodType methodType = MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
            try {
                link5 = Linkage.keep(slot, Linkage.site(bootstrap(), new Object[]{MethodHandles.lookup(), siteName, methodType}), null);
            }
            catch (LinkageError linkageError) {
                link5 = Linkage.keep(slot, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) link5.get();
            MethodHandle methodHandle = callSite.getTarget();
            String name = (String) methodHandle.invokeExact(d0, d1);
            return name;
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as linkedDecode7, using slot 4.
     */
    private static String linkedDecode3(int d0, long d1) {
        Linkage link4 = Linkage.cells.get(4);
        if (link4 == null) {
            int slot = 4;
            String siteName = "\u3e8c";
            MethodType methodType = MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
            try {
                link4 = Linkage.keep(slot, Linkage.site(bootstrap(), new Object[]{MethodHandles.lookup(), siteName, methodType}), null);
            }
            catch (LinkageError linkageError) {
                link4 = Linkage.keep(slot, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) link4.get();
            MethodHandle methodHandle = callSite.getTarget();
            String name = (String) methodHandle.invokeExact(d0, d1);
            return name;
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as linkedDecode7, using slot 3.
     */
    private static String linkedDecode2(int d0, long d1) {
        Linkage link3 = Linkage.cells.get(3);
        if (link3 == null) {
            int slot = 3;
            String siteName = "\u3e8f";
            MethodType methodType = MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
            try {
                link3 = Linkage.keep(slot, Linkage.site(bootstrap(), new Object[]{MethodHandles.lookup(), siteName, methodType}), null);
            }
            catch (LinkageError linkageError) {
                link3 = Linkage.keep(slot, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) link3.get();
            MethodHandle methodHandle = callSite.getTarget();
            String name = (String) methodHandle.invokeExact(d0, d1);
            return name;
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as linkedDecode7, using slot 2.
     */
    private static String linkedDecode1(int d0, long d1) {
        Linkage link2 = Linkage.cells.get(2);
        if (link2 == null) {
            int slot = 2;
            String siteName = "\u3e92";
            MethodType methodType = MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
            try {
                link2 = Linkage.keep(slot, Linkage.site(bootstrap(), new Object[]{MethodHandles.lookup(), siteName, methodType}), null);
            }
            catch (LinkageError linkageError) {
                link2 = Linkage.keep(slot, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) link2.get();
            MethodHandle methodHandle = callSite.getTarget();
            String name = (String) methodHandle.invokeExact(d0, d1);
            return name;
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern as linkedDecode7, using slot 0, which only this method uses.
     */
    private static String linkedDecode0(int d0, long d1) {
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            int slot = 0;
            String siteName = "\u3e95";
            MethodType methodType = MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
            try {
                link = Linkage.keep(slot, Linkage.site(bootstrap(), new Object[]{MethodHandles.lookup(), siteName, methodType}), null);
            }
            catch (LinkageError linkageError) {
                link = Linkage.keep(slot, null, linkageError);
            }
        }
        try {
            CallSite callSite = (CallSite) link.get();
            MethodHandle methodHandle = callSite.getTarget();
            String name = (String) methodHandle.invokeExact(d0, d1);
            return name;
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    static {
        // x >>> n | x << (~n + 1) rotates x right by n, because ~n + 1 equals -n and int shifts
        // use only the low five bits; for example, 0x10 rotated right by 4 gives 1. The final & ~0
        // ANDs with all ones and leaves the value unchanged.
        readTimeoutSeconds = (61440 >>> 11 | 61440 << ~11 + 1) & ~0;
        maxFrameSize = (512 >>> 73 | 512 << ~73 + 1) & ~0;
        // Long.reverse and Integer.reverse mirror the bit order; for example, Integer.reverse(1)
        // is 0x80000000.
        timeoutNameKeyB = Long.reverse(8840273178891885550L);
        decoderNameIdA = Integer.reverse(1073741824);
        nameKeyB = Long.reverse(-238983669887034386L);
        nameKeyC = Long.reverse(-8791026472627208192L);
        encoderNameIdA = Integer.reverse(-1073741824);
        monitorKeyC = Long.reverse(-238983669887034386L);
        decoderKeyB = Long.reverse(-8791026472627208192L);
        compressionLevelBits = Integer.reverse(1610612736);
        encoderKeyA = 469762048 >>> 26 | 469762048 << ~26 + 1;
        monitorEnabledFlag = 0 >>> 69 | 0 << ~69 + 1;
        monitorNameIdA = 256 >>> 230 | 256 << ~230 + 1;
        monitorKeyA = Long.reverse(-238983669887034386L);
        monitorKeyB = Long.reverse(-8791026472627208192L);
        timeoutNameMask = 5242880 >>> 244 | 5242880 << ~244 + 1;
        // Same rotation written with -n directly; rotating -1, which is all one bits, by any
        // amount still gives -1.
        monitorNameMask = -1 >>> 243 | -1 << -243;
        encoderKeyB = Long.reverse(8840273178891885550L);
        encoderNameMask = 768 >>> 7 | 768 << -7;
        encoderKeyC = Long.reverse(-238983669887034386L);
        encoderKeyD = Long.reverse(-8791026472627208192L);
        timeoutNameIdA = Integer.reverse(0);
        timeoutNameKey = Long.reverse(8840273178891885550L);
        pipelineNameCount = Integer.reverse(268435456);
        encryptedStringCount = Integer.reverse(268435456);
        // Both arrays must exist before initStringTable, which writes encryptedStrings, and before
        // a, which reads and fills decryptedStrings.
        decryptedStrings = new String[pipelineNameCount];
        encryptedStrings = new String[encryptedStringCount];
        initStringTable();
        // These fields are set after the string table is built; that order is fine because only
        // initChannel reads them, and that runs after class initialization has finished.
        limiterNameMask = -1 >>> 188 | -1 << -188;
        limiterNameKey = Long.reverse(8840273178891885550L);
        limiterEnabledFlag = Integer.reverse(0);
    }
}
