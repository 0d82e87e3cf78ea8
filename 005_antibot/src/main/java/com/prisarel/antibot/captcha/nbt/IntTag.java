/*
 * Wraps one 32-bit integer as a tag. fromStream reads four bytes with DataInputStream.readInt and
 * write emits them with writeInt, and size, resolve, the active check and the visible check all
 * derive from the stored value. Text such as the type name, the label, the value text and the
 * read-error prefix comes from a string table. initialize fills encryptedTable at class load. Each
 * text request then goes through a lazily linked CallSite whose bootstrap c binds the static
 * method a, which decrypts an entry and caches it in jumpTable. Ints set in the static block
 * supply the tag type id and, by their low bit, the boolean results.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoder26;
import com.prisarel.antibot.Base64Decoder;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.StringDecoder152;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.CipherErrorMessages;
import com.prisarel.antibot.ErrorMessageDecoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class IntTag extends NbtTag {

    /**
     * Holds the outcome of linking one call kind: either a value or the LinkageError raised while
     * making it. A failure is stored and replayed on later calls rather than retried.
     */
    private static final class CallSiteLinker {
        /**
         * Five cells, one per call kind. Cell 0 is decodeStringCall, 1 is the bootstrap handle, 2
         * is typeNameCall, 3 is labelCall and 4 is valueTextCall.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs an entry only into an empty cell. When two threads race, the
            // loser's result is dropped and both read back the winner's entry.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every get, so a cell that failed to link keeps failing
            // the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested MethodType. Errors propagate unchanged and any other Throwable
         * is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // arguments[2] is the MethodType the caller asked for. A mismatch is rejected here
                // because the later invokeExact on the target would fail anyway.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. The result is
         * passed through an identity handle of the class in arguments[2], so a value of the wrong
         * type raises a ClassCastException, which is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle setter = MethodHandles.identity((Class<?>) arguments[2]);
                Object value = bootstrap.invokeWithArguments(arguments);
                return setter.invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception is
            // mapped to the matching error kind; for example, NoSuchMethodException "x" becomes
            // NoSuchMethodError "x", with the exception itself as cause.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked Throwable leave without being declared. The
         * RuntimeException return type lets callers write throw pass(t) so flow analysis accepts
         * it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static int visibleWhenUnset;
    private static int activeWhenSet;
    private static long cipherSeed;
    private static String[] encryptedTable;
    private static int activeWhenUnset;
    private static int falseCode;
    private static long nameSeed;
    private static int tagTypeId;
    /**
     * The only instance state. It is final, so a tag never changes after construction.
     */
    public final int value;
    private static long labelSeed;
    private static long describeSeedLow;
    private static long describeSeedHigh;
    private static int labelMask;
    private static int visibleWhenSet;
    private static int equalityFalseCode;
    private static String[] jumpTable;
    private static int nameIndex;
    /**
     * Integer.reverse(0) is 0 and Integer.reverse(-1) is -1, so these two masks are all-zero and
     * all-one bit patterns.
     */
    private static int zeroMask = Integer.reverse(0);
    private static int encryptedTableSize;
    private static int jumpTableSize;
    private static int describeIndex;
    private static int equalityTrueCode;
    private static long decryptKey;
    private static int labelIndex;
    private static int trueCode;
    private static int allOnesMask = Integer.reverse(-1);

    // Constants are stored in an obfuscated form and decoded at class load.
    static {
        cipherSeed = Long.reverse(2932001948713357237L);
        // The pattern x >>> n | x << -n, and its ~n + 1 form, rotates an int. Java takes only the
        // low five bits of an int shift distance, so the large shift counts wrap modulo 32.
        trueCode = (8192 >>> 77 | 8192 << -77) & ~0;
        falseCode = Integer.reverse(0);
        describeIndex = Integer.reverse(Integer.MIN_VALUE);
        describeSeedHigh = Long.reverse(-5859024523913850955L);
        describeSeedLow = Long.reverse(-8791026472627208192L);
        labelIndex = Integer.reverse(1073741824);
        labelMask = -1 >>> 112 | -1 << ~112 + 1;
        labelSeed = Long.reverse(2932001948713357237L);
        nameIndex = 1536 >>> 105 | 1536 << ~105 + 1;
        nameSeed = Long.reverse(2932001948713357237L);
        tagTypeId = Integer.reverse(-1073741824);
        visibleWhenSet = 128 >>> 231 | 128 << -231;
        visibleWhenUnset = Integer.reverse(0);
        activeWhenSet = 2097152 >>> 85 | 2097152 << ~85 + 1;
        activeWhenUnset = Integer.reverse(0);
        equalityTrueCode = Integer.reverse(Integer.MIN_VALUE);
        equalityFalseCode = Integer.reverse(0);
        jumpTableSize = 64 >>> 196 | 64 << ~196 + 1;
        encryptedTableSize = 8 >>> 97 | 8 << -97;
        // Both arrays must exist before initialize runs, because initialize writes into
        // encryptedTable and a later lazily fills jumpTable.
        jumpTable = new String[jumpTableSize];
        encryptedTable = new String[encryptedTableSize];
        // Runs last so every seed and size above is already set. Any exception from it escapes
        // class initialization.
        initialize();
    }

    public static NbtTag fromStream(DataInputStream stream) {
        try {
            // readInt needs four bytes. A short stream raises EOFException, which is an
            // IOException and is handled below.
            return new IntTag(stream.readInt());
        } catch (IOException e) {
            // 0 & -1 is 0, so the error text always uses table entry 0.
            int i = zeroMask & allOnesMask;
            long key = cipherSeed;
            String message = e.getMessage();
            // On a read failure no exception reaches the caller. A StringDecryptor2 carrying the
            // decoded prefix plus the exception message is returned instead, so callers cannot
            // assume the result is an IntTag.
            return new StringDecryptor2(decodeStringCall(i, key) + message);
        }
    }

    // Bootstrap for the string call sites; it links them to the static decoder "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the call's type and wrapped in a
            // MutableCallSite. The name argument is used only in the failure message.
            return new MutableCallSite(lookup.findStatic(IntTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC4.D("\u03f2\u0414\u0416\u03f6\u041a\u0439\u0431\u0447\u0433\u0402\u0440\u0436\u0444\u043e\u0407\u042c\u044e\u044d\u0445\u044b\u0445\u041a",
                    (byte) 7, 68), IntTag.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException that names the requested
            // call and its type.
            throw new RuntimeException(Base64Decoder.B("\u00f0\u00fd\u00fc\u00bf\u00ff\u00fb\u00f6\u00ff\u010a\u00f9\u00c6\u00f9\u0107\u010e\u0104\u00fe\u010c\u0112\u00ce\u0103\u0102\u0112\u0117\u0107\u010d\u0107\u00d6\u0116\u010b\u011e\u00da\u044f\u0472\u0441\u0468\u0478\u0451\u0476\u0479\u0473\u00ef",
                    (byte) 7, 66) + name
                    + StringDecoder26.B("\u00c7", (byte) 7, 66)
                    + type.toString(), e);
        }
    }

    // Named "a" because the bootstrap method looks it up by that name.
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key;
        // The effective key is j XORed with a fixed constant, so callers pass a seed and never the
        // raw key.
        key = (0x61L ^ 0x27f12961393793a6L) ^ j;
        // Only the first call for index i decrypts. Later calls return the cached string and
        // ignore j, so the key of the first caller decides the cached text.
        if (jumpTable[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (13 + 55), (byte) (23 + 46),
                        (byte) (67 + 16), (byte) (4 + 43), (byte) (21 + 46), (byte) (43 + 23), (byte) (54 + 13),
                        (byte) (16 + 31), (byte) (39 + 41), (byte) (6 + 69), 67, (byte) (46 + 37), (byte) (28 + 25), 80,
                        (byte) (86 + 11), (byte) (96 + 4), (byte) (63 + 37), (byte) (61 + 44), (byte) (7 + 103),
                        (byte) (65 + 38)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (67 + 2), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.A("\u0136\u0143\u0142\u0105\u0145\u0141\u013c\u0145\u0150\u013f\u010c\u013f\u014d\u0154\u014a\u0144\u0152\u0158\u0114\u0149\u0148\u0158\u015d\u014d\u0153\u014d\u011c\u015c\u0151\u0164\u0120\u0495\u04b8\u0487\u04ae\u04be\u0497\u04bc\u04bf\u04b9", (byte) 42, 65));
            }
            byte[] encdata = new byte[8];
            // Splits the key big-endian into eight bytes for the DES key. For example,
            // 0x0102030405060708 yields {1, 2, 3, 4, 5, 6, 7, 8}; each later byte is shifted to
            // the top, then moved down 56 bits.
            encdata[0] = (byte) (key >>> 56 & 0xFF);
            for (int i2 = 1; i2 < 8; i2++) {
                encdata[i2] = (byte) (key << i2 * 8 >>> 56 & 0xFF);
            }
            DESKeySpec spec = new DESKeySpec(encdata);
            // The IV is eight zero bytes, so the same key and ciphertext always decrypt to the
            // same text.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            // encryptedTable[i] is Base64-decoded before decryption. An index beyond either table,
            // or an entry never filled, fails here with an exception instead of returning text.
            jumpTable[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[i])), StandardCharsets.UTF_8);
        }
        return jumpTable[i];
    }

    public IntTag(int value) {
        this.value = value;
    }

    public IntTag(boolean value) {
        // Stores trueCode or falseCode from the static block, not a fixed 1 or 0.
        this(value ? trueCode : falseCode);
    }

    @Override
    public int resolve(int depth) {
        // depth is ignored; the result is the stored value.
        return getValue();
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        stream.writeInt(value);
    }

    @Override
    public int typeId() {
        return tagTypeId;
    }

    @Override
    public int getSize() {
        // The size reported is the stored integer itself.
        return getValue();
    }

    @Override
    public String getTypeName() {
        return typeNameCall(nameIndex, nameSeed);
    }

    @Override
    public int hashCode(){
        // Equal values give equal hashes, which matches the value comparison in equals.
        return value;
    }

    @Override
    public boolean equals(Object object) {
        // The same instance, or another IntTag with an equal value, selects the low bit of
        // equalityTrueCode. null, other types and differing values select equalityFalseCode.
        return this != object && (!(object instanceof IntTag)
                || ((IntTag) object).value != value) ? (equalityFalseCode & 1) != 0 : (equalityTrueCode & 1) != 0;
    }

    @Override
    public boolean isActive(boolean editing) {
        // editing is ignored. A nonzero value selects the low bit of activeWhenSet, and zero
        // selects activeWhenUnset.
        return getValue() != 0 ? (activeWhenSet & 0x1) != 0 : (activeWhenUnset & 0x1) != 0;
    }

    @Override
    public boolean hasValue() {
        // Same choice as isActive, using the visible pair of codes.
        return getValue() != 0 ? (visibleWhenSet & 0x1) != 0 : (visibleWhenUnset & 0x1) != 0;
    }

    public String getLabel() {
        // labelIndex is masked by labelMask before the lookup, so the masked result must still be
        // a valid table index.
        return labelCall(labelIndex & labelMask, labelSeed);
    }

    public int getValue() {
        return value;
    }

    @Override
    public String getValueText() {
        // The seed passed on is the XOR of the two describe seeds. The decimal value is appended
        // after the decoded text.
        return valueTextCall(describeIndex, describeSeedHigh ^ describeSeedLow) + getValue();
    }

    // Loads the encrypted constant strings; only the first block is taken.
    private static void initialize() {
        try {
            IntTag.decryptKey = -5913213566562267787L;
            // XOR with the same constant used in a derives this key from decryptKey.
            long key = IntTag.decryptKey ^ 0x27f12961393793a6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (34 + 35), (byte) (47 + 36),
                    (byte) (16 + 31), (byte) (9 + 58), (byte) (9 + 57), 67, (byte) (39 + 8), (byte) (37 + 43),
                    (byte) (5 + 70), (byte) (19 + 48), (byte) (48 + 35), (byte) (33 + 20), (byte) (69 + 11),
                    (byte) (68 + 29), (byte) (85 + 15), (byte) (45 + 55), (byte) (70 + 35), (byte) (78 + 32),
                    (byte) (91 + 12)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (38 + 31), 83},
                    StandardCharsets.UTF_8));
            byte[] encdata = new byte[8];
            encdata[0] = (byte) (key >>> 56 & 0xFF);
            for (int i = 1; i < 8; i++) {
                encdata[i] = (byte) (key << i * 8 >>> 56 & 0xFF);
            }
            DESKeySpec spec = new DESKeySpec(encdata);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs once, for index 0, so only case 0 executes and fills
            // entries 0 to 3.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedTable[0] = StringDecoderC2.C("\u0489\u0483\u047c\u0467\u046c\u0460\u0469\u044c\u0466\u044e\u046c\u046b\u045f\u0455\u0456\u044d\u0471\u0461\u046d\u0488\u048e\u0497\u045b\u049d\u048d\u045b\u04a1\u045f\u047d\u0463\u049c\u0462\u04a1\u0464\u0498\u0473\u049f\u0465\u048b\u0486\u046b\u0487\u04a3\u047d\u04a7\u0480\u0488\u04b4\u046a\u0498\u0478\u04ac\u0496\u0495\u0482\u0483", (byte) 30, 67);
                        encryptedTable[1] = CipherMessages.E("\u050b\u054a\u0510\u0542\u050d\u0535\u0532\u0518\u0551\u0555\u054b\u0522", (byte) 30, 69);
                        encryptedTable[2] = CipherErrorMessages.E("\u0522\u051e\u052a\u0530\u0550\u0529\u055a\u053a\u0519\u0529\u0547\u0522", (byte) 30, 69);
                        encryptedTable[3] = StringDecoderC.C("\u0457\u0453\u045f\u0465\u0485\u045e\u048f\u046f\u044e\u045e\u047c\u0457", (byte) 30, 67);
                        break;
                    case 1:
                        encryptedTable[0] = StringDecoder152.F("\u0554\u054e\u0547\u0532\u0537\u052b\u0534\u0517\u0531\u0519\u0537\u0536\u052a\u0520\u0521\u0518\u053c\u052c\u0538\u0553\u0559\u0562\u0526\u0568\u0558\u0526\u056c\u052a\u0548\u052e\u0567\u052d\u056c\u052f\u0563\u053e\u056a\u0530\u0556\u0551\u0536\u0552\u056c\u055e\u0568\u0576\u057d\u056d\u0552\u0571\u056d\u0576\u057c\u0560\u054d\u054e", (byte) 30, 70);
                        encryptedTable[1] = ErrorMessages.C("\u047b\u0463\u0467\u0441\u0474\u044d\u0487\u0468\u045f\u0460\u0484\u0457", (byte) 30, 67);
                        encryptedTable[2] = CipherMessages.D("\u0481\u0458\u0458\u043d\u046a\u0446\u047f\u048c\u048e\u0466\u047d\u0471\u0466\u048f\u0465\u048b\u0476\u0458\u048d\u046b\u0468\u049b\u0462\u0463", (byte) 30, 68);
                        encryptedTable[3] = StringDecoder11.D("\u0465\u0479\u0453\u048a\u0461\u043f\u045a\u0465\u0442\u045c\u046a\u0481\u045e\u0473\u048c\u0474\u0463\u0489\u0485\u0489\u0476\u049b\u0462\u0463", (byte) 30, 68);
                        break;
                    case 2:
                        encryptedTable[0] = ErrorMessageDecoder.D("\u0456\u0476\u0458\u043d\u0475\u044d\u0486\u0446\u048b\u047e\u046b\u0480\u0475\u0484\u046b\u0464\u0458\u0481\u048d\u0490\u049b\u048b\u0462\u0463", (byte) 30, 68);
                        break;
                    case 4:
                        encryptedTable[0] = StringDecoder26.B("\u0110\u0136\u0130\u0101\u0103\u00f9\u012d\u0116\u010e\u0139\u00fc\u0133\u012b\u0112\u0132\u012c\u0141\u011a\u0135\u0143\u0121\u0121\u010e\u010f", (byte) 30, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // A failure here, for example a missing cipher provider, leaves static initialization
            // failing. The JVM then reports the class as unusable on later use.
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The same unchecked-cast rethrow as CallSiteLinker.pass, used by the static initializer
        // path.
        throw (T) thrown;
    }

    private static String decodeStringCall(int index, long key) {
        // Cell 0 caches the CallSite for this call kind, so the bootstrap runs on the first call
        // and the stored result or failure is reused afterwards.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // The odd name is passed only to the bootstrap, which reports it in error
                // messages. decoderType gives the (int, long) String type that site checks.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static signature (int, long) returning String, which the
            // arguments and the cast provide. Crypto exceptions from a come back unchanged through
            // pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap c, shared by all four call kinds.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(IntTag.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflection failures are converted into the matching LinkageError so later calls
                // replay the same error.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches the signature of c: a Lookup, a name and a MethodType, returning Object.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        // Matches a: an int index and a long seed returning String.
        return MethodType.methodType(String.class, parameters);
    }

    private static String typeNameCall(int index, long key) {
        // Same linking as decodeStringCall but on cell 2. Each call kind has its own CallSite, yet
        // all target a and share the jumpTable cache.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String labelCall(int index, long key) {
        // Cell 3. It links like the others and decodes the label index passed in.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String valueTextCall(int index, long key) {
        // Cell 4, used only by getValueText.
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }
}
