/*
 * Holds one name string and reads and writes it as a modified-UTF field, acting as a Packet.
 * Several display strings come from a small encrypted table: the suffix prefix, the type name, the
 * alias, the fallback name and the read-error prefix. The static initializer sets a table index
 * and key for each of these, sizes the two arrays, and then fills the cipher texts in initTables.
 * Each decrypt helper links a MutableCallSite once through the bootstrap method c and stores it in
 * its own Linkage cell. The target decrypts a table entry on first use and caches the plain text
 * by index.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.StringDecoder27;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ResourceStrings;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.XorStringDecoder;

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

public class NbtCaptcha extends Packet {

    /**
     * Table keys are passed XORed in pairs. nameKeyHigh ^ nameKeyLow, stringKeyHigh ^ stringKeyLow
     * and typeKeyHigh ^ orderKeyLow get the same two values in the static block, so those three
     * lookups pass the same key.
     */
    private static long nameKeyHigh;
    private static long kindKey;
    private static long orderKeyLow;

    /**
     * Assigned at the start of initTables and used there to derive the key bytes.
     */
    private static long cipherKey;
    private static int errorOffset = 0;
    /**
     * Reversed from the same constant as kindKey, so the error prefix and the type name are looked
     * up with the same key.
     */
    private static long errorKey = Long.reverse(555521259088532698L);

    private static int stringOffset;
    private static long stringKeyHigh;
    private static long stringKeyLow;

    private static long nameKeyLow;
    private static int nameOffset;
    private static int suffixChar;

    private static int kindOffset;
    private static long typeKeyHigh;

    private static int typeOffset;
    private static int order;
    private static int ignoreA;
    private static int ignoreB;

    /**
     * Both arrays are sized 5 in the static block. Every table index in use (0 to 4) must stay
     * below that size.
     */
    private static int decryptCacheSize;
    private static int cipherCacheSize;
    /**
     * A null slot means the entry has not been decrypted yet. After the first decrypt the slot
     * holds the plain text, so later calls skip the cipher.
     */
    private static String[] decryptedCache;
    private static String[] cipherTexts;

    /**
     * May be null. getName then falls back to the decrypted default, but writeTo and hashCode use
     * the field directly.
     */
    public final String name;

    @Override
    public boolean equals(Object o) {
        // Two objects count as equal when they are the same instance or another NbtCaptcha with an
        // equal name. The boolean then comes from the low bit of ignoreA (1, giving true). Any
        // other case uses ignoreB (0, giving false).
        if (this == o || o instanceof NbtCaptcha && ((NbtCaptcha) o).name.equals(this.name)) {
            return (ignoreA & 1) != 0;
        }
        return (ignoreB & 1) != 0;
    }

    public String getName() {
        // Table index 1 (stringOffset), with the key formed by XORing the two string keys.
        return name != null ? name : decryptName(stringOffset, stringKeyHigh ^ stringKeyLow);
    }

    @Override
    public String resolveName(String name) {
        return getName();
    }

    @Override
    public int hashCode() {
        // Hashes only the name, which matches equals. Both dereference name, so they expect a
        // non-null name.
        return name.hashCode();
    }

    public NbtCaptcha(String name) {
        this.name = name;
    }

    /**
     * Reads one modified-UTF string, which is a two-byte length followed by the bytes. A read
     * failure does not propagate. It becomes an NbtCaptcha2 whose text is the decrypted error
     * prefix (table index 0) followed by the exception message.
     */
    public static Packet readFrom(DataInputStream in) {
        try {
            return new NbtCaptcha(in.readUTF());
        } catch (IOException e) {
            return new NbtCaptcha2(decryptError(errorOffset, errorKey) + e.getMessage());
        }
    }

    @Override
    public int getType() {
        // order is Integer.reverse(268435456). 268435456 is 2^28, and reversing moves bit 28 to
        // bit 3, so this returns 8.
        return order;
    }

    @Override
    public void writeTo(DataOutputStream out) throws IOException {
        // Writes the same format readFrom reads, so a written packet can be read back.
        writeName(out, this.name);
    }

    @Override
    public String getSuffix() {
        // Builds the decrypted prefix (index 2), then the name, then (char) 34, which is a double
        // quote.
        return decryptSuffix(nameOffset, nameKeyHigh ^ nameKeyLow) + getName() + (char) suffixChar;
    }

    /**
     * Reads a signed short length and skips that many bytes. A negative length skips nothing, and
     * near the end of the stream fewer bytes may be skipped. Any IOException is swallowed, so the
     * stream position afterwards is not guaranteed.
     */
    static void skipField(DataInputStream in) {
        try {
            in.skipBytes(in.readShort());
        } catch (IOException ignore) {
        }
    }

    /**
     * writeUTF throws UTFDataFormatException when the encoded name exceeds 65535 bytes.
     */
    static void writeName(DataOutputStream out, String name) throws IOException {
        out.writeUTF(name);
    }

    public String getTypeName() {
        // Table index 3 (kindOffset), using kindKey directly without an XOR partner.
        return decryptTypeName(kindOffset, kindKey);
    }

    // Bootstrap for the string call sites; resolved by name in bootstrapHandle()
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The JVM-style bootstrap for the string helpers. It finds a static method of this class,
        // whose name and descriptor are rebuilt at run time, and adapts it with asType to the
        // requested type. It then wraps it in a MutableCallSite, whose target is fixed after
        // linking in the shown code.
        try {
            return new MutableCallSite(
                    lookup.findStatic(NbtCaptcha.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderJ.deobfuscate("\u051c\u053e\u0540\u0520\u0544\u0563\u055b\u0571\u055d\u052c\u056a\u0560\u056e\u0568\u0531\u0556\u0578\u0577\u056f\u0575\u056f\u0544",
                                    (byte) 56, 69), NbtCaptcha.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException. Its message ends with
            // the requested name and method type, which helps when the descriptor and the target
            // drift apart.
            throw new RuntimeException(StringDecoderD.decode("\u0152\u015f\u015e\u0121\u0161\u015d\u0158\u0161\u016c\u015b\u0128\u015b\u0169\u0170\u0166\u0160\u016e\u0174\u0130\u0165\u0164\u0174\u0179\u0169\u016f\u0169\u0138\u0178\u016d\u0180\u013c\u04ae\u04c8\u04c3\u04cd\u04ce\u04a6\u04bc\u04d0\u04d8\u0151",
                    (byte) 56, 65) + name + XorStringDecoder.deobfuscate("\u052e", (byte) 56, 69) + type.toString(), e);
        }
    }

    @Override
    public String describe() {
        return getName();
    }

    @Override
    public String getAlias() {
        // Table index 4 (typeOffset), with the same XORed key as getName and getSuffix.
        return decryptAlias(typeOffset, typeKeyHigh ^ orderKeyLow);
    }

    @Override
    public boolean matchesName(String name) {
        return getName().equals(name);
    }

    static {
        // Integer.reverse moves bit 31 of MIN_VALUE to bit 0, giving index 1. Likewise 1073741824
        // (bit 30) gives 2 and -1073741824 (bits 31 and 30) gives 3. Together with typeOffset 4
        // and errorOffset 0, these indices cover table slots 0 to 4.
        stringOffset = Integer.reverse(Integer.MIN_VALUE);
        stringKeyHigh = Long.reverse(-7659044461235252006L);
        stringKeyLow = Long.reverse(-7926335344172072960L);
        nameOffset = Integer.reverse(1073741824);
        nameKeyHigh = Long.reverse(-7659044461235252006L);
        nameKeyLow = Long.reverse(-7926335344172072960L);
        suffixChar = 34;
        kindOffset = Integer.reverse(-1073741824);
        kindKey = Long.reverse(555521259088532698L);
        typeOffset = 4;
        typeKeyHigh = Long.reverse(-7659044461235252006L);
        orderKeyLow = Long.reverse(-7926335344172072960L);
        order = Integer.reverse(268435456);
        // Only the low bit of each is read, in equals.
        ignoreA = 1;
        ignoreB = 0;
        // The arrays must exist before initTables writes into cipherTexts. Otherwise class
        // initialization would fail with a NullPointerException.
        decryptCacheSize = 5;
        cipherCacheSize = 5;
        decryptedCache = new String[decryptCacheSize];
        cipherTexts = new String[cipherCacheSize];
        initTables();
    }

    // Looked up by name from the bootstrap method c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Undoes the XOR with the same constant initTables uses. The table cipher is then created
        // per cache miss, and a miss can happen more than once if threads race on the same index.
        key ^= 0x49L ^ 0xb25acbfdf0a43fa7L;
        String plain;
        if ((plain = decryptedCache[index]) == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (35 + 33), 69, (byte) (17 + 66),
                        (byte) (11 + 36), 67, (byte) (4 + 62), (byte) (38 + 29), (byte) (13 + 34), (byte) (72 + 8),
                        (byte) (10 + 65), (byte) (23 + 44), (byte) (43 + 40), (byte) (23 + 30), (byte) (2 + 78),
                        (byte) (40 + 57), (byte) (14 + 86), (byte) (42 + 58), (byte) (73 + 32), (byte) (58 + 52),
                        (byte) (47 + 56)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (42 + 26), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is rethrown unchecked with a fixed
                // message and without the cause.
                throw new RuntimeException(CaptchaStringDecoder.unscramble("\u013e\u014b\u014a\u010d\u014d\u0149\u0144\u014d\u0158\u0147\u0114\u0147\u0155\u015c\u0152\u014c\u015a\u0160\u011c\u0151\u0150\u0160\u0165\u0155\u015b\u0155\u0124\u0164\u0159\u016c\u0128\u049a\u04b4\u04af\u04b9\u04ba\u0492\u04a8\u04bc\u04c4",
                        (byte) 46, 66));
            }

            // Splits the 64-bit key into eight bytes, most significant first. For i = 2, key << 16
            // drops the top two bytes and >>> 56 keeps the third byte from the top.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, and reads the bytes as UTF-8. A bad key
            // or corrupt entry surfaces as BadPaddingException or IllegalBlockSizeException to the
            // caller.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initTables() {
        try {
            cipherKey = 6569173550976576937L;
            // Same big-endian key-byte layout as in a, derived from cipherKey.
            long key = cipherKey ^ 0xb25acbfdf0a43fa7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, (byte) (28 + 55), (byte) (24 + 23),
                    (byte) (8 + 59), (byte) (3 + 63), (byte) (42 + 25), (byte) (40 + 7), (byte) (64 + 16),
                    (byte) (69 + 6), (byte) (66 + 1), (byte) (30 + 53), (byte) (44 + 9), (byte) (44 + 36),
                    (byte) (76 + 21), (byte) (54 + 46), (byte) (50 + 50), (byte) (97 + 8), (byte) (106 + 4),
                    (byte) (47 + 56)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (81 + 2)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs only step 0, which fills all five cipherTexts entries.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        cipherTexts[0] = StringDecoderN.unmask("\u04dc\u04e5\u04f2\u04cd\u04df\u0513\u04ee\u04ed\u0510\u04fa\u051a\u0512\u050a\u04dd\u051c\u04db\u04f3\u04f0\u0515\u04f3\u04fb\u04f9\u04f9\u04e1\u052b\u0523\u0521\u0517\u04e6\u0517\u052e\u050f\u052b\u0529\u0503\u0501\u0512\u052b\u050b\u050f\u0509\u050b\u053a\u0532\u0514\u0507\u04f6\u04fe\u04fd\u0522\u0534\u0536\u0524\u050f\u050c\u050d",
                                (byte) 76, 67);
                        cipherTexts[1] = ResourceStrings.restore("\u0575\u0563\u0543\u056e\u0556\u057f\u057b\u0578\u057e\u0555\u0546\u0550",
                                (byte) 76, 70);
                        cipherTexts[2] = StringDecoder27.restore("\u055b\u053d\u053f\u0551\u055d\u0587\u057f\u0560\u0558\u0541\u055f\u0550",
                                (byte) 76, 70);
                        cipherTexts[3] = StringDecoder27.deobfuscate("\u0540\u055f\u0551\u0562\u0558\u0544\u0576\u0554\u0580\u0554\u0581\u054a\u0581\u055e\u0589\u0563\u0591\u054b\u0567\u0571\u056b\u0584\u055b\u055c",
                                (byte) 76, 69);
                        cipherTexts[4] = StringDecoderI.deobfuscate("\u0540\u055f\u0551\u0562\u0558\u0544\u0576\u0554\u0580\u0554\u0581\u054a\u0581\u055e\u0589\u0563\u0591\u054b\u0567\u0571\u056b\u0584\u055b\u055c",
                                (byte) 76, 69);
                        break;
                    case 1:
                        cipherTexts[0] = StringDecoder27.decode("\u015a\u0163\u0170\u014b\u015d\u0191\u016c\u016b\u018e\u0178\u0198\u0190\u0188\u015b\u019a\u0159\u0171\u016e\u0193\u0171\u0179\u0177\u0177\u015f\u01a9\u01a1\u019f\u0195\u0164\u0195\u01ac\u018d\u01a9\u01a7\u0181\u017f\u0190\u01a9\u0189\u018d\u0187\u0189\u01ba\u0183\u0186\u019c\u01b7\u01bf\u0176\u0197\u0195\u01a4\u01a4\u01ad\u01ba\u01bf\u01b2\u0199\u01b7\u01c9\u0199\u0188\u0185\u01c2",
                                (byte) 76, 65);
                        cipherTexts[1] = StringDecoderC2.unmask("\u04fd\u0505\u04cb\u04dd\u0515\u04d4\u04d0\u04d1\u04ea\u04ed\u04fc\u04e1",
                                (byte) 76, 67);
                        cipherTexts[2] = StringDecoderJ.decode("\u0162\u0186\u0161\u016b\u018c\u0180\u0176\u0191\u0189\u0166\u016a\u015f",
                                (byte) 76, 65);
                        cipherTexts[3] = MessageStrings.restore("\u0540\u055f\u0551\u0562\u0558\u0544\u0576\u0554\u0580\u0554\u0581\u0564\u057e\u0566\u0568\u055a\u055b\u0549\u058d\u0575\u056a\u0594\u055b\u055c",
                                (byte) 76, 70);
                        cipherTexts[4] = StringDecoderC3.decode("\u014f\u016e\u0160\u0171\u0167\u0153\u0185\u0163\u018f\u0163\u0191\u0189\u0166\u0198\u019f\u0189\u0176\u0182\u017d\u015b\u0172\u016d\u016a\u016b",
                                (byte) 76, 65);
                        break;
                    case 2:
                        cipherTexts[0] = ErrorMessages.unmask("\u0510\u04d3\u04ee\u0503\u0506\u04e3\u04f1\u04d1\u0504\u04e6\u050f\u0512\u04fd\u04f5\u04fe\u051a\u0523\u0502\u0523\u04e0\u04ef\u0518\u0512\u0524\u0521\u0520\u052c\u04f5\u0503\u0529\u0506\u0505",
                                (byte) 76, 67);
                        break;
                    case 4:
                        cipherTexts[0] = StringDecoderC.reveal("\u04fb\u04e9\u04c6\u04ff\u04e2\u0517\u050b\u0511\u0509\u0503\u0506\u04e1",
                                (byte) 76, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows whatever failed, checked or not, so the static initializer can surface it;
            // the JVM wraps it in an ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Generic rethrow. T is inferred as an unchecked type at the call site, so the compiler
     * accepts a checked Throwable without a throws clause. The return type lets callers write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSuffix(int offset, long key) {
        // Cell 0 holds the linked call site. Whichever thread stores first wins, and a
        // LinkageError is stored as well so every later call rethrows it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) returning String. The cast and the argument
            // types make the call's descriptor match decryptType, and site checks that the target
            // has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, which every decrypt helper shares. A reflective failure
        // is converted to the matching LinkageError before it is stored.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(NbtCaptcha.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Mirrors the standard bootstrap shape (Lookup, name, type) so c can be called through
        // invokeWithArguments.
        Class<?>[] bootstrapArgs = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, bootstrapArgs);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptTypeName(int offset, long key) {
        // Cell 2. Same lazy-link-then-invoke steps as decryptSuffix.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptAlias(int index, long key) {
        // Cell 3. Same lazy-link-then-invoke steps as decryptSuffix.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    private static String decryptName(int offset, long key) {
        // Cell 4. Same lazy-link-then-invoke steps as decryptSuffix.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptError(int offset, long key) {
        // Cell 5. Same lazy-link-then-invoke steps as decryptSuffix.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(offset, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each kept once per cell together with any linkage failure
    private static final class Linkage {
        /**
         * Six cells, indexed 0 to 5, one per helper plus one for the bootstrap handle. Adding a
         * helper needs a new cell and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Installs only into an empty cell and then returns the cell's current content. When
            // threads race, each one gets the first stored Linkage rather than its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored linkage failure is rethrown on every access, so failed linking is never
                // retried.
                throw error;
            }
            return value;
        }

        /**
         * The arguments are (lookup, name, type). The result must be a CallSite whose target type
         * equals the requested type. Otherwise the ClassCastException or WrongMethodTypeException
         * is wrapped in BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
                // Requires a bootstrap taking a Lookup first and at least two parameters. The
                // identity handle for arguments[2] then casts the bootstrap's result to that
                // class.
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
            // A LinkageError cause is returned as is. Otherwise the exception maps to
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default. The cause is the original cause when
            // present, or else the exception itself.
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
         * Same unchecked rethrow as rethrow, used to let exceptions from invokeExact out of the
         * helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
