/*
 * Models a packet that holds a single int and sends it as a four-byte big-endian integer. Its id,
 * length, flags and equality all come from that one value. Its text labels are not kept as plain
 * strings. The static initializer fills a table of encrypted Base64 text, and each label getter
 * goes through its own call site, linked on first use and cached in CallSiteLinker. The target of
 * each call site decrypts one slot once and caches the plain text, so class initialization must
 * finish before any label is requested.
 */
package com.prisarel.antibot.captcha.tag;

import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.BlockDecryptor;
import com.prisarel.antibot.CipherStrings;
import com.prisarel.antibot.StringDecoderTwo;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.BlockDecoder;
import com.prisarel.antibot.StringDecoderE3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Base64;

public class CaptchaToken extends Packet {

    /**
     * Index and key pair used by read for its error prefix: the int picks slot 0 of the string
     * tables, and the two longs are XORed into the key passed to a.
     */
    private static int READ_KEY_INT = 0;
    /**
     * Long.reverse runs during class initialization, so the stored key is the bit-reversed
     * literal, not the literal itself.
     */
    private static long READ_KEY_LONG_A = Long.reverse(3811457357862855951L);
    private static long READ_KEY_LONG_B = Long.reverse(6629298651489370112L);
    /**
     * Values used by the boolean constructor: true maps to 1 and false to 0.
     */
    private static int TRUE_INT = 1;
    private static int FALSE_INT = 0;
    /**
     * getValueText masks this index with -1, which leaves it unchanged at 1.
     */
    private static int LABEL_KEY_INT = 1;
    private static int LABEL_MASK = -1;
    private static long LABEL_KEY_LONG = Long.reverse(7558452247835108623L);
    /**
     * Slot 2 uses the same reversed long as the label key; only the index differs.
     */
    private static int TITLE_KEY_INT = 2;
    private static long TITLE_KEY_LONG = Long.reverse(7558452247835108623L);
    /**
     * Slot 3 is keyed by the same XORed pair as the read error prefix.
     */
    private static int NAME_KEY_INT = 3;
    private static long NAME_KEY_LONG_A = Long.reverse(3811457357862855951L);
    private static long NAME_KEY_LONG_B = Long.reverse(6629298651489370112L);
    /**
     * Returned as the packet id, so every CaptchaToken reports id 3.
     */
    private static int SIZE_VALUE = 3;
    /**
     * Each flag pair is masked with 1 and compared to 0, which turns the 1 or 0 back into true or
     * false.
     */
    private static int ENABLED_FLAG = 1;
    private static int DISABLED_FLAG = 0;
    private static int ACTIVE_FLAG = 1;
    private static int INACTIVE_FLAG = 0;
    private static int EQUAL_FLAG = 1;
    private static int UNEQUAL_FLAG = 0;
    /**
     * Both tables hold four slots, matching the indexes 0 to 3 used by the four label getters; a
     * larger index would throw ArrayIndexOutOfBoundsException in a.
     */
    private static int POOL_SIZE = 4;
    private static int ENCODED_POOL_SIZE = 4;
    /**
     * Plain texts cached by a; a null slot means that slot has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long cipherSeed;
    static {
        // The arrays must exist before initEncryptedStrings writes into encodedStrings.
        decodedStrings = new String[POOL_SIZE];
        encodedStrings = new String[ENCODED_POOL_SIZE];
        initEncryptedStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts lazily
    private static void initEncryptedStrings() {
        try {
            cipherSeed = -1105792280286943444L;
            long _k = cipherSeed ^ 0x40cb6c68a6ef1cd9L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(
                    new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory kf = javax.crypto.SecretKeyFactory.getInstance(new String(
                    new byte[]{68, 69, 83}, java.nio.charset.StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight bytes, most significant first, for DESKeySpec.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (_k >>> 56);
            for (int i = 1; i < 8; i++) bytes[i] = (byte) (_k << (i * 8) >>> 56);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, kf.generateSecret(new javax.crypto.spec.DESKeySpec(bytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));

            // With l fixed at 1, the loop makes one pass with i equal to 0, which fills all four
            // encoded slots.
            for (int i = 0, l = 1; i < l; i++) {
                switch (i) {
                    case 0:
                        // Each helper turns its scrambled literal back into the Base64 text that a
                        // later decodes and decrypts.
                        encodedStrings[0] = StringDecoderE3.decrypt(
                                "\u045b\u0492\u04a5\u0478\u048e\u046a\u048f\u0491\u048c\u04a6\u047f\u0472\u04af\u04a8\u048d\u048d\u04ba\u0498\u04bc\u04b1\u0496\u048e\u04a7\u04aa\u0492\u049e\u0479\u04b6\u04c1\u04c1\u04b2\u0496\u04c8\u04c0\u0486\u04a8\u04cb\u04ce\u04c7\u04bd\u04cd\u048a\u04a5\u04c3\u04bf\u0490\u04d8\u04a6\u04cd\u04ce\u04db\u04da\u04d8\u04b6\u04a3\u04a4"
                                , (byte) 41, 68);
                        encodedStrings[1] = BlockDecoder.unscramble(
                                "\u0532\u0528\u053b\u0531\u0540\u052f\u054f\u0556\u0518\u0520\u0548\u052d"
                                , (byte) 41, 69);
                        encodedStrings[2] = StringDecoderK.unmask(
                                "\u0549\u052e\u051f\u0537\u051e\u0531\u0555\u0537\u0561\u0535\u0562\u052d"
                                , (byte) 41, 70);
                        encodedStrings[3] = StringDecoder1.unmask(
                                "\u0549\u052e\u051f\u0537\u051e\u0531\u0555\u0537\u0561\u0535\u0562\u052d"
                                , (byte) 41, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderF2.decipher(
                                "\u045b\u0492\u04a5\u0478\u048e\u046a\u048f\u0491\u048c\u04a6\u047f\u0472\u04af\u04a8\u048d\u048d\u04ba\u0498\u04bc\u04b1\u0496\u048e\u04a7\u04aa\u0492\u049e\u0479\u04b6\u04c1\u04c1\u04b2\u0496\u04c8\u04c0\u0486\u04a8\u04cb\u04ce\u04c7\u04bd\u04cd\u048a\u04a4\u04d0\u0493\u04b0\u0490\u04cc\u04c6\u04b7\u04b7\u04d9\u04d5\u04b6\u04a3\u04a4"
                                , (byte) 41, 67);
                        encodedStrings[1] = StringDecoderA2.decrypt(
                                "\u047e\u04a8\u0464\u046c\u0485\u04a4\u049d\u04b0\u04a3\u0464\u049d\u0478"
                                , (byte) 41, 68);
                        encodedStrings[2] = CipherStrings.unmask(
                                "\u052d\u051f\u052e\u054f\u055e\u0533\u0564\u0564\u053a\u055a\u0543\u0549\u0565\u0527\u051e\u052a\u0557\u0565\u054a\u0570\u0551\u053b\u0538\u0539"
                                , (byte) 41, 70);
                        encodedStrings[3] = BlockDecryptor.decrypt(
                                "\u0465\u0466\u04a9\u0478\u0498\u04af\u04ae\u0468\u04ab\u0487\u047e\u048d\u049d\u04b6\u04a6\u048e\u0470\u04b3\u0476\u04ae\u04ad\u04ac\u0483\u0484"
                                , (byte) 41, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderTwo.decrypt(
                                "\u047e\u0476\u0477\u046c\u046c\u047d\u04a3\u0487\u04a5\u0472\u0473\u046a\u04b1\u047e\u048f\u0476\u0495\u0486\u0479\u04ad\u0495\u04ac\u0483\u0484"
                                , (byte) 41, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC.decode(
                                "\u0142\u0126\u010c\u010b\u011a\u014a\u014b\u0108\u011f\u013c\u0110\u0128\u0133\u0135\u012e\u0116\u013a\u0118\u0118\u0129\u0137\u014d\u0124\u0125"
                                , (byte) 41, 65);
                        break;

                }
            }
        } catch (Throwable rr) {
            // rethrow lets a checked exception leave the static initializer without being
            // declared, so class loading then fails with ExceptionInInitializerError; the throw
            // keyword only tells the compiler the method ends here.
            throw rethrow(rr);
        }
    }

    /**
     * Returns the plain text for slot idx and decrypts it only on the first request. The key is
     * the argument XOR 0x3a XOR a fixed mask, split into eight bytes big-endian, and the IV is
     * eight zero bytes. A failure to obtain the cipher becomes a RuntimeException, while key,
     * padding and block errors propagate to the caller as declared.
     */
    private static String a(int idx, long key) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        long _k = key ^ 0x3aL ^ 0x40cb6c68a6ef1cd9L;

        if (decodedStrings[idx] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory kf;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(
                        new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, java.nio.charset.StandardCharsets.UTF_8));
                kf = javax.crypto.SecretKeyFactory.getInstance(new String(
                        new byte[]{68, 69, 83}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception ixex) {
                throw new RuntimeException(DescriptorDecoder.decodeText(
                        "\u0172\u017f\u017e\u0141\u0181\u017d\u0178\u0181\u018c\u017b\u0148\u017b\u0189\u0190\u0186\u0180\u018e\u0194\u0150\u0185\u0184\u0194\u0199\u0189\u018f\u0189\u0158\u0198\u018d\u01a0\u015c\u04d1\u04f4\u04c3\u04ea\u04fa\u04d3\u04f8\u04fb\u04f5"
                        , (byte) 72, 66));
            }
            byte[] bytes = new byte[8];
            // Byte i is taken by shifting bit group i to the top and then down, so
            // 0x0102030405060708 gives bytes 01 through 08.
            bytes[0] = (byte) (_k >>> 56);
            for (int i = 1; i < 8; i++) bytes[i] = (byte) (_k << (i * 8) >>> 56);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, kf.generateSecret(new javax.crypto.spec.DESKeySpec(bytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));

            // Base64-decodes the stored text, decrypts it and caches the UTF-8 result, so later
            // calls for the same slot skip the cipher.
            decodedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), java.nio.charset.StandardCharsets.UTF_8);
        }

        return decodedStrings[idx];
    }

    /**
     * The only instance state; it serves as the value, length, hash and wire content.
     */
    public final int maskW;

    public CaptchaToken(int value) {
        maskW = value;
    }

    public int getValue() {
        return maskW;
    }

    /**
     * Returns the same value for every protocol version.
     */
    @Override
    public int getValueFor(int protocol_version) {
        return getValue();
    }

    /**
     * Reports the stored value itself as the length.
     */
    @Override
    public int getLength() {
        return getValue();
    }

    /**
     * True exactly when the value is nonzero: 1 gives true and 0 gives false.
     */
    @Override
    public boolean isEndOfData() {
        boolean isVersion = getValue() != 0;
        return (isVersion ? ENABLED_FLAG & 1 : DISABLED_FLAG & 1) != 0;
    }

    /**
     * Like isEndOfData, the result depends only on whether the stored value is nonzero.
     */
    @Override
    public boolean isActive(boolean from_server) {
        boolean fromServer = getValue() != 0;
        return (fromServer ? ACTIVE_FLAG & 1 : INACTIVE_FLAG & 1) != 0;
    }

    /**
     * Prefixes the decimal value with the text of slot 1, so a value of 5 yields that text
     * followed by "5".
     */
    @Override
    public String getValueText() {
        return callValueText(LABEL_KEY_INT & LABEL_MASK, LABEL_KEY_LONG) + getValue();
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the other object is a CaptchaToken with the same value, which matches
        // hashCode returning that value.
        boolean sameVal = this == o || (o instanceof CaptchaToken && ((CaptchaToken) o).maskW == maskW);
        return (sameVal ? EQUAL_FLAG & 1 : UNEQUAL_FLAG & 1) != 0;
    }

    @Override
    public int hashCode() {
        return maskW;
    }

    /**
     * Maps true to 1 and false to 0, so a token built from true equals new CaptchaToken(1).
     */
    public CaptchaToken(boolean fromServer) {
        this(fromServer ? TRUE_INT : FALSE_INT);
    }

    /**
     * Writes the value as four big-endian bytes, the format read expects.
     */
    @Override
    public void write3(DataOutputStream stream) throws IOException {
        stream.writeInt(maskW);
    }

    /**
     * Reads one four-byte int into a new token. On an IOException nothing is thrown; instead a
     * CaptchaMessages packet is returned, carrying the slot 0 text followed by the exception
     * message.
     */
    public static Packet read(DataInputStream stream) {
        try {
            return new CaptchaToken(stream.readInt());
        } catch (IOException ex) {
            return new CaptchaMessages(callReadError(READ_KEY_INT, READ_KEY_LONG_A ^ READ_KEY_LONG_B) + ex.getMessage());
        }
    }

    public String getTitle() {
        return callTitle(TITLE_KEY_INT, TITLE_KEY_LONG);
    }

    @Override
    public String getDisplayName() {
        return callDisplayName(NAME_KEY_INT, NAME_KEY_LONG_A ^ NAME_KEY_LONG_B);
    }

    @Override
    public int getPacketId() {
        return SIZE_VALUE;
    }

    /**
     * Resolves the call site in cell 0 on first use and invokes it with the slot index and key. A
     * linkage failure is cached in the cell, so every later call rethrows the same error, and any
     * exception from the target is rethrown unchecked.
     */
    private static String callDisplayName(int type, long seed) {
        CallSiteLinker cs = CallSiteLinker.cells.get(0);
        if (cs == null) try {
            // makeSite passes the lookup, the name and the (int, long)String type to the bootstrap
            // in that order, matching the Lookup, String, MethodType parameters of c.
            cs = CallSiteLinker.store(0, CallSiteLinker.makeSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
        } catch (LinkageError le) {
            cs = CallSiteLinker.store(0, null, le);
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which makeSite
            // has already checked.
            return (String) ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact(type, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrowUnchecked(t);
        }
    }

    // Bootstrap that binds each call site to a(int, long)
    private static Object c(java.lang.invoke.MethodHandles.Lookup lookup, String methodName, java.lang.invoke.MethodType type) {
        // The name argument is not used to find the target; it appears only in the error message
        // below, together with the requested type.
        try {
            java.lang.invoke.MethodHandle _md = lookup.findStatic(CaptchaToken.class, new String(
                    new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(
                    StringDecoderA2.decode(
                            "\u00ef\u0111\u0113\u00f3\u0117\u0136\u012e\u0144\u0130\u00ff\u013d\u0133\u0141\u013b\u0104\u0129\u014b\u014a\u0142\u0148\u0142\u0117"
                            , (byte) 36, 65), CaptchaToken.class.getClassLoader()));
            // asType adapts the found handle to the requested type, and a MutableCallSite allows
            // its target to be replaced later.
            return new java.lang.invoke.MutableCallSite(_md.asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(
                    StringDecoderF.decrypt(
                            "\u0484\u0491\u0490\u0453\u0493\u048f\u048a\u0493\u049e\u048d\u045a\u048d\u049b\u04a2\u0498\u0492\u04a0\u04a6\u0462\u0497\u0496\u04a6\u04ab\u049b\u04a1\u049b\u046a\u04aa\u049f\u04b2\u046e\u07e3\u0806\u07d5\u07fc\u080c\u07e5\u080a\u080d\u0807\u0483"
                            , (byte) 36, 68)
                            + methodName + BlockDecoder.unscramble(
                            "\u051a"
                            , (byte) 36, 69) + type.toString(), ex);
        }
    }

    /**
     * Signature of c as a bootstrap method: Lookup, String and MethodType in, Object out. It must
     * match c exactly or findStatic fails.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class});
    }

    /**
     * The unchecked cast to T, inferred as RuntimeException at each call, lets checked exceptions
     * be thrown without being declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Finds c once and caches its handle in cell 1. A lookup failure is converted to a
     * LinkageError and cached too, so get rethrows it on every later call.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinker h = CallSiteLinker.cells.get(1);
        if (h == null) try {
            h = CallSiteLinker.store(1, MethodHandles.lookup().findStatic(CaptchaToken.class, "c", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            h = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(e));
        } catch (LinkageError le) {
            h = CallSiteLinker.store(1, null, le);
        }
        return (MethodHandle) h.get();
    }

    /**
     * Type shared by all four call sites and by a.
     */
    private static java.lang.invoke.MethodType decryptType() {
        return java.lang.invoke.MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same pattern as callDisplayName, using cell 2 for the value text label.
     */
    private static String callValueText(int type, long seed) {
        CallSiteLinker cs = CallSiteLinker.cells.get(2);
        if (cs == null) try {
            cs = CallSiteLinker.store(2, CallSiteLinker.makeSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
        } catch (LinkageError le) {
            cs = CallSiteLinker.store(2, null, le);
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact(type, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrowUnchecked(t);
        }
    }

    /**
     * Same pattern, using cell 3; read uses it for its error prefix.
     */
    private static String callReadError(int type, long seed) {
        CallSiteLinker cs = CallSiteLinker.cells.get(3);
        if (cs == null) try {
            cs = CallSiteLinker.store(3, CallSiteLinker.makeSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
        } catch (LinkageError le) {
            cs = CallSiteLinker.store(3, null, le);
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact(type, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrowUnchecked(t);
        }
    }

    /**
     * Same pattern, using cell 4; getTitle uses it.
     */
    private static String callTitle(int type, long seed) {
        CallSiteLinker cs = CallSiteLinker.cells.get(4);
        if (cs == null) try {
            cs = CallSiteLinker.store(4, CallSiteLinker.makeSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
        } catch (LinkageError le) {
            cs = CallSiteLinker.store(4, null, le);
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cs.get()).getTarget().invokeExact(type, seed);
        } catch (Throwable t) {
            throw CallSiteLinker.rethrowUnchecked(t);
        }
    }

    // Caches a linked call site or handle, or the error raised while linking it
    private static final class CallSiteLinker {
        /**
         * Five cells: 0, 2, 3 and 4 hold call sites for the label getters, and 1 holds the
         * bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker store(int i, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry when threads race. The cell is read back
            // so all callers share that winner, even when their own value was discarded.
            cells.compareAndSet(i, null, new CallSiteLinker(value, error));
            return cells.get(i);
        }

        /**
         * Rethrows a cached link failure, so a cell that failed once keeps failing instead of
         * retrying.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes a bootstrap handle and checks that it returned a CallSite whose target type
         * equals args[2], the requested MethodType. Errors pass through unchanged, and any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object makeSite(MethodHandle m, Object... args) {
            try {
                Object res = m.invokeWithArguments(args);
                if (!(res instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) res).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return res;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Prefers an existing LinkageError cause. Otherwise it maps the exception to the error of
         * the matching kind and falls back to IncompatibleClassChangeError; the checks run in
         * order, so a later match replaces an earlier one.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                le = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the original cause, or the exception itself when it has none, as the cause for
            // diagnosis.
            le.initCause(e.getCause() != null ? e.getCause() : e);
            return le;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable x) throws T {
            throw (T) x;
        }

        /**
         * Requires a bootstrap that takes at least two parameters with Lookup first, then calls
         * it. It passes the result through an identity handle for the class in args[2], which
         * casts it to that type, so a mismatched result surfaces as BootstrapMethodError.
         */
        static Object makeConstant(MethodHandle m, Object... args) {
            try {
                if (m.type().parameterCount() < 2 || m.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(m.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    }
}
