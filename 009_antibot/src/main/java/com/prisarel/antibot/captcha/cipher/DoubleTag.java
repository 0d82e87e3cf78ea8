/*
 * Represents a double-valued captcha packet. It holds one final double, writes it as eight bytes
 * and reads it back, and reports its id, names and SNBT text. The display and error texts come
 * from four private lookups. Each lookup lazily links a MutableCallSite through the bootstrap c,
 * whose target a decrypts one Base64 entry of encryptedStrings with a DES key derived from the
 * passed long and caches the result. Class initialization fills encryptedStrings before any lookup
 * runs. Linkage stores each linked site, or the LinkageError from linking it, in a shared atomic
 * cell so later calls reuse it.
 */
package com.prisarel.antibot.captcha.cipher;

import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoderD3;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.DescriptorDecoder2;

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

/**
 * Instances are value objects whose equality and hash depend only on value.
 */
public class DoubleTag extends CaptchaPacket {

    /**
     * Public and final, so readers may use the field directly; getValue, convert and asDouble all
     * return it unchanged.
     */
    public final double value;

    public DoubleTag(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }

    @Override
    public void write(DataOutputStream stream) throws IOException {
        // Writes the eight bytes of the double, high byte first, which is exactly what read
        // consumes with readDouble.
        stream.writeDouble(getValue());
    }

    public static CaptchaPacket read(DataInputStream stream) {
        // readDouble needs eight more bytes; a shorter stream raises EOFException, an IOException,
        // and lands in the catch below.
        try {
            return new DoubleTag(stream.readDouble());
        } catch (IOException e) {
            // Failure is returned as a value rather than thrown: the caller gets a CaptchaText
            // holding the decoded text at errorIndex followed by the exception message, so it must
            // check the returned type instead of catching.
            return new CaptchaText(decodeError(errorIndex & errorMask, errorKey) + e.getMessage());
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DoubleTag)) {
            return false;
        }
        return ((DoubleTag) o).value == value;
    }

    @Override
    public int hashCode() {
        // Raw bits keep the full 64-bit pattern of the double, including any NaN payload.
        final long temp = Double.doubleToRawLongBits(this.value);
        // Folds the upper 32 bits into the lower ones before the int cast drops the top half; for
        // 1.0 the bits are 0x3FF0000000000000, shifting gives 0x3FF00000, the XOR is
        // 0x3FF000003FF00000 and the hash is 0x3FF00000.
        return (int) (temp ^ temp >> hashShift);
    }

    public String getTypeName() {
        // typeNameMask is -1, so the AND leaves index 2 unchanged and the text comes from
        // encryptedStrings[2] decrypted with typeNameKey.
        return decodeTypeName(typeNameIndex & typeNameMask, typeNameKey);
    }

    @Override
    public String toSnbt() {
        // The key passed is snbtKeyA XOR snbtKeyB, not either field alone; the decoded prefix from
        // slot 1 is followed by the double's default Java string form, such as 1.5 or NaN.
        return decodeSnbt(snbtIndex, snbtKeyA ^ snbtKeyB) + getValue();
    }

    @Override
    public double convert(final double d) {
        // The argument is ignored; the stored value is returned whatever d is.
        return getValue();
    }

    @Override
    public int getPacketId() {
        return DOUBLE_TAG;
    }

    @Override
    public String getTagName() {
        // Reads slot 3 with tagNameKey, following the same pattern as getTypeName.
        return decodeTagName(tagNameIndex & tagNameMask, tagNameKey);
    }

    @Override
    public double asDouble() {
        return getValue();
    }

    private static final int DOUBLE_TAG = 6;
    /**
     * Used by hashCode to bring the high word of the double's bits down into the low 32 bits.
     */
    private static int hashShift = 32;

    private static long keySeed;
    /**
     * Index and mask pairs select the slot of encryptedStrings for each text: error 0, SNBT 1,
     * type name 2, tag name 3; masks of -1 leave the index unchanged.
     */
    private static int errorIndex = 0;
    private static int errorMask = -1;
    /**
     * Keys are bit-reversed at class initialization; the resulting long is what a receives and
     * further XORs before turning it into key bytes.
     */
    private static long errorKey = Long.reverse(-1797972096445729505L);
    private static int snbtIndex = 1;
    /**
     * The SNBT text uses the XOR of this value and snbtKeyB as its key.
     */
    private static long snbtKeyA = Long.reverse(-4824391046038702817L);
    private static long snbtKeyB = Long.reverse(6485183463413514240L);
    private static int typeNameIndex = 2;
    private static int typeNameMask = -1;
    private static long typeNameKey = Long.reverse(-1797972096445729505L);
    private static int tagNameIndex = 3;
    private static int tagNameMask = -1;
    private static long tagNameKey = Long.reverse(-1797972096445729505L);

    /**
     * Plain text per slot; a slot stays null until a first decrypts it, after which a returns the
     * cached string.
     */
    private static String[] decryptedStrings = new String[4];
    /**
     * Base64 ciphertext per slot, filled by initStrings; a reads the slot matching its index.
     */
    private static String[] encryptedStrings = new String[4];

    static {
        // Runs after the field initializers above it, so both arrays already exist when
        // initStrings stores into them.
        initStrings();
    }

    private static void initStrings() {
        try {
            keySeed = -527604219821543235L;
            final long key = keySeed ^ 0x487fccbf8b4a304fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Spreads the long into eight bytes, most significant first: shifting left by i*8 then
            // unsigned right by 56 isolates byte i, so 0x0102030405060708 yields bytes 01 through
            // 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int j = 0; j < count; j++) {
                switch (j) {
                    case 0:
                        // Each entry is produced by a helper decoder from a char string, a byte
                        // and an int; the result must be Base64 text, since a decodes it with
                        // Base64 before decrypting.
                        encryptedStrings[0] = StringDecoderE.decode("\u0582\u0584\u057b\u059d\u05a6\u0569\u0585\u0584\u059f\u0583\u05a0\u0593\u05a5\u056d\u05a9\u0585\u0594\u05a7\u0588\u05a8\u05b0\u0599\u0589\u0598\u0577\u058a\u05c3\u0596\u05b7\u05b4\u05c0\u05a6\u05c6\u05c4\u05a5\u05c0\u057f\u0580\u05c1\u058f\u05b9\u05be\u05a2\u05bd\u05ca\u058e\u05a3\u05b6\u05a5\u05d1\u05b3\u05b4\u05db\u05cc\u05a3\u05a4",
                                (byte) 116, 70);
                        encryptedStrings[1] = StringDecoderD3.decode("\u0577\u05a3\u0576\u059a\u0576\u05ac\u05ac\u057c\u0579\u057d\u0583\u0578",
                                (byte) 116, 69);
                        encryptedStrings[2] = DescriptorDecoder2.decode("\u055e\u055c\u0557\u057c\u0578\u058b\u057d\u055e\u057d\u0594\u056e\u0589\u0560\u0566\u056b\u0585\u056a\u0599\u058f\u055a\u058e\u0577\u0564\u0565",
                                (byte) 116, 68);
                        encryptedStrings[3] = DescriptorDecoder.decode("\u01b4\u01b2\u01ad\u01d2\u01ce\u01e1\u01d3\u01b4\u01d3\u01ea\u01c4\u01df\u01b6\u01bc\u01c1\u01db\u01c0\u01ef\u01e5\u01b0\u01e4\u01cd\u01ba\u01bb",
                                (byte) 116, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderI.decode("\u01b9\u01bb\u01b2\u01d4\u01dd\u01a0\u01bc\u01bb\u01d6\u01ba\u01d7\u01ca\u01dc\u01a4\u01e0\u01bc\u01cb\u01de\u01bf\u01df\u01e7\u01d0\u01c0\u01cf\u01ae\u01c1\u01fa\u01cd\u01ee\u01eb\u01f7\u01dd\u01fd\u01fb\u01dc\u01f7\u01b6\u01b7\u01f8\u01c6\u01f0\u01f5\u01d8\u01e0\u0207\u01ee\u01c5\u01db\u01d8\u01fe\u01ce\u0202\u01f3\u01e1\u01d0\u01e3\u0205\u020c\u01f4\u01d5\u01d3\u021e\u020f\u01ed",
                                (byte) 116, 66);
                        encryptedStrings[1] = DescriptorDecoder2.decode("\u0580\u058b\u057a\u055f\u055a\u057f\u057c\u056b\u0552\u058f\u0582\u0559",
                                (byte) 116, 68);
                        encryptedStrings[2] = StringDecoderA3.decode("\u057d\u057b\u0576\u059b\u0597\u05aa\u059c\u057d\u059c\u05b3\u058d\u059f\u0588\u056f\u0569\u05a1\u0573\u0588\u05a4\u059b\u05ba\u0596\u0583\u0584",
                                (byte) 116, 70);
                        encryptedStrings[3] = StringDecoderA2.decode("\u01b4\u01b2\u01ad\u01d2\u01ce\u01e1\u01d3\u01b4\u01d3\u01ea\u01c3\u01b5\u01a8\u01e1\u01c7\u01ab\u01e1\u01c6\u01e6\u01e6\u01d4\u01bd\u01ba\u01bb",
                                (byte) 116, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessageDecoder.decode("\u0573\u05a7\u0566\u0585\u0563\u058c\u05af\u059d\u0570\u0591\u0582\u05b1\u05a9\u0592\u0585\u05a8\u056b\u0599\u05ad\u05b0\u058f\u05be\u05a9\u058d\u057e\u05a3\u0580\u05bc\u05b0\u05b4\u05b0\u05a6",
                                (byte) 116, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderG.decode("\u01ad\u01b4\u01c0\u01d3\u01ae\u01bd\u01d8\u01d8\u01a8\u01a5\u01a5\u01af",
                                (byte) 116, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Errors propagate unchanged; the JVM wraps any other throwable leaving a static
            // initializer in ExceptionInInitializerError, and the class then cannot be used.
            throw rethrow(thrown);
        }
    }

    // Target of the string call sites; the bootstrap method looks it up by the name "a".
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with a fixed mask before use, so the value stored in the key
        // fields is not itself the key material.
        key ^= 0x5aL ^ 0x487fccbf8b4a304fL;
        // Only a null slot is decrypted; later calls return the cached text and ignore key.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failures to obtain the cipher or key factory become an unchecked exception with
                // a decoded message; checked failures from init and doFinal are declared instead.
                throw new RuntimeException(StringDecoderF.decodeMessage("\u04bd\u04ca\u04c9\u048c\u04cc\u04c8\u04c3\u04cc\u04d7\u04c6\u0493\u04c6\u04d4\u04db\u04d1\u04cb\u04d9\u04df\u049b\u04d0\u04cf\u04df\u04e4\u04d4\u04da\u04d4\u04a3\u04e3\u04d8\u04eb\u04a7\u083c\u0831\u0832\u0836\u0841\u0839\u0840\u0847\u084a\u0834\u0816\u083d\u0843",
                        (byte) 55, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                keyBytes[i1] = (byte) (key << i1 * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Order matters: Base64 decoding, then decryption, then UTF-8 decoding; a wrong key or
            // corrupt entry surfaces from doFinal as BadPaddingException or
            // IllegalBlockSizeException.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    // Bootstrap method for the string call sites; looked up by the name "c".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Builds a MutableCallSite whose target is the static method a, adapted with asType to
            // the type the caller asked for; Linkage.site later checks that this type is (int,
            // long) returning String.
            return new MutableCallSite(lookup.findStatic(DoubleTag.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderD3.decodeDescriptor("\u04e6\u0508\u050a\u04ea\u050e\u052d\u0525\u053b\u0527\u04f6\u0534\u052a\u0538\u0532\u04fb\u0520\u0542\u0541\u0539\u053f\u0539\u050e",
                    (byte) 2, 70), DoubleTag.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Wraps any lookup or descriptor failure, with the requested name and type appended so
            // the failing site can be identified.
            throw new RuntimeException(DescriptorDecoder.decodeMessage("\u00e6\u00f3\u00f2\u00b5\u00f5\u00f1\u00ec\u00f5\u0100\u00ef\u00bc\u00ef\u00fd\u0104\u00fa\u00f4\u0102\u0108\u00c4\u00f9\u00f8\u0108\u010d\u00fd\u0103\u00fd\u00cc\u010c\u0101\u0114\u00d0\u0465\u045a\u045b\u045f\u046a\u0462\u0469\u0470\u0473\u045d\u043f\u0466\u046c\u00e9",
                    (byte) 2, 65) + name + StringDecoderC4.decode("\u00bd", (byte) 2, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Declaring T as the thrown type lets a checked Throwable leave without being declared; the
     * RuntimeException return type lets callers write throw rethrow(x) so the compiler sees the
     * path end, though nothing is ever returned.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeTypeName(int p0, long p1) {
        // Cells 0, 2, 3 and 4 hold the call sites of the four text lookups, and cell 1 holds the
        // bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // First use links the site by calling bootstrap c with this class's lookup, a name
                // and the (int, long) String type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored too, so every later call rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact static types int, long and String, which the
            // parameter types and the cast supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 is shared by all four lookups, so c is found by reflection at most once per
        // successful store.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(DoubleTag.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are turned into the matching LinkageError so they
                // can be cached like the others.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every text lookup site must have: it takes the slot index and key and returns the text.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSnbt(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Same linking as decodeTypeName, kept in cell 2.
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeTagName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Same linking as decodeTypeName, kept in cell 3.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeError(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Same linking as decodeTypeName, kept in cell 4.
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each.
    private static final class Linkage {
        /**
         * Five slots, four call sites and one bootstrap handle, each written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only replaces null, so when threads race the first stored result wins
            // and every caller reads that one back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // The shown callers pass either a value or an error, never both, so a cell either
            // yields its value or throws.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type in that order, so arguments[2] below is
                // the requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested type, since
                // invokeExact on it would fail at call time instead.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; other throwables from the bootstrap become
                // BootstrapMethodError.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as cause is returned as is rather than wrapped again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Default for other reflective failures; the checks below replace it for three
            // specific exception types, which are distinct classes, so at most one applies.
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
            // The cause is the underlying cause when present, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked rethrow as the outer rethrow, used after invoking a linked target.
            throw (T) thrown;
        }
    }
}
