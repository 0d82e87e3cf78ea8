/*
 * Holds a protection setup of title, version, author, mode and an enabled flag as final fields,
 * and builds its text form from labels kept as encrypted strings. Static initialisation sets the
 * numeric seeds, then fills the table of stored strings through helper decoders. toString asks six
 * call-site methods for its labels. Each one links a MutableCallSite once through the bootstrap
 * method c, which targets the decrypting method a. Method a turns the indexed entry into plain
 * text on first use and caches it, while Linkage keeps each linked site, or its linking error, so
 * later calls reuse it.
 */
package com.prisarel.antibot;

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

import lombok.AllArgsConstructor;
import lombok.Getter;

@SuppressWarnings("ALL")
@Getter
@AllArgsConstructor
public class ProtectionConfig {

    /**
     * Integer.reverse(0) is 0, so keyA contributes index 0 to the first label lookup in toString.
     */
    private static int keyA = Integer.reverse(0);
    private static int keyB;
    private static long keyC;
    private static long keyD;
    private static int keyE;
    private static long keyF;
    private static int keyG;
    private static long keyH;
    private static int keyI;
    private static long keyJ;
    private static long keyK;
    private static int keyL;
    private static long keyM;
    private static long keyN;
    private static int keyO;
    private static long keyP;
    private static long keyQ;

    private final String title;
    private final String version;
    private final String author;
    private final DefaultsHolder mode;
    private final boolean enabled;

    // Indices and key seeds passed to the string decryption in toString
    static {
        // Rotating -1 by any distance gives -1, so keyA & keyB stays 0. The int seeds that follow
        // work out to the label indices 1 to 5: 2048 is 2^11 and 139 mod 32 is 11, giving 1; 4
        // rotated right by 161 mod 32 = 1 gives 2; 12 rotated right by 2 gives 3.
        keyB = Integer.rotateRight(-1, 212);
        // keyD, keyF and keyH are the same reversed constant, so the first three labels pass one
        // identical long to a.
        keyD = Long.reverse(2737635313654843028L);
        keyE = Integer.rotateRight(2048, 139);
        keyF = Long.reverse(2737635313654843028L);
        keyG = Integer.rotateRight(4, 161);
        keyH = Long.reverse(2737635313654843028L);
        keyI = Integer.rotateRight(12, 66);
        // Long.reverse distributes over XOR, and the two constants here XOR to the one reversed
        // for keyD. So keyJ ^ keyK, keyM ^ keyN and keyP ^ keyQ all equal keyD, and every label
        // passes the same long.
        keyJ = Long.reverse(6196399827475383956L);
        keyK = Long.reverse(8070450532247928832L);
        // 2^30 rotated right by 28 is 2^2 = 4, and keyO reverses 0xA0000000 (bits 31 and 29) into
        // bits 0 and 2, giving 5.
        keyL = Integer.rotateRight(1073741824, 28);
        keyM = Long.reverse(6196399827475383956L);
        keyN = Long.reverse(8070450532247928832L);
        keyO = Integer.reverse(-1610612736);
        keyP = Long.reverse(6196399827475383956L);
        keyQ = Long.reverse(8070450532247928832L);
    }

    /**
     * Holds Base64 text that a decodes and decrypts, one entry per label index.
     */
    private static final String[] encryptedStrings;
    /**
     * Each slot stays null until a first decrypts that index, then holds the plain text for every
     * later call.
     */
    private static final String[] decryptedCache;

    /**
     * Rotating 24 right by 162 mod 32 = 2 gives 6, and reversing 0x60000000 (bits 30 and 29) gives
     * bits 1 and 2, also 6. So both tables have six slots, matching indices 0 to 5.
     */
    private static final int stringCount = Integer.rotateRight(24, 162);
    private static final int cacheSize = Integer.reverse(0x60000000);

    @Override
    @SuppressWarnings("StringBufferReplaceableByString")
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Builds label0 + title + label1 + version + label2 + author + label3 + mode + label4 +
        // enabled + label5. Each label is fetched by index from the decrypted cache on every call.
        builder.append(callSite0(keyA & keyB, keyD)).append(getTitle())
                .append(callSite1(keyE, keyF)).append(getVersion())
                .append(callSite2(keyG, keyH)).append(getAuthor())
                .append(callSite3(keyI, keyJ ^ keyK)).append(getMode())
                .append(callSite4(keyL, keyM ^ keyN)).append(isEnabled())
                .append(callSite5(keyO, keyP ^ keyQ));
        return builder.toString();
    }

    static {
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStrings();
    }

    @SuppressWarnings("all")
    private static void initStrings() {
        try {
            keyC = 2982068310026256298L;
            // The seed is the long from which the DES key bytes are cut, taking the top byte
            // first.
            long seed = keyC ^ 0x9c6112b7c0fd897dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (30 + 38), (byte) (22 + 47),
                    (byte) (9 + 74), (byte) (46 + 1), (byte) (50 + 17), (byte) (45 + 21), (byte) (49 + 18),
                    (byte) (41 + 6), 80, (byte) (35 + 40), (byte) (34 + 33), (byte) (33 + 50), (byte) (52 + 1),
                    (byte) (69 + 11), (byte) (50 + 47), (byte) (50 + 50), (byte) (23 + 77), (byte) (16 + 89),
                    (byte) (17 + 93), (byte) (50 + 53)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (38 + 31), 83},
                    StandardCharsets.UTF_8));
            // Big-endian bytes of the seed form the DES key
            byte[] key = new byte[8];
            key[0] = (byte) (int) (seed >>> 56);
            for (int k = 1; k < 8; k++) {
                key[k] = (byte) (int) (seed << k * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The loop bound is 1, so only the first case runs
            for (int i = 0, v = 1; i < v; ++i) {
                String decrypted = null;
                switch (i) {
                    case 0:
                        decrypted = EncodedStringDecoder2.decode("\u0190\u018e\u018e\u017e\u01b1\u01c1\u01a2\u01bc\u0186\u01a0\u01b9\u019e\u01ba\u0190\u01b2\u0191\u01aa\u01c5\u0195\u01a5\u01ad\u01a9\u01c9\u01d5\u01a5\u01b2\u01b6\u01db\u01c8\u01bf\u01b5\u01a0", (byte) 102, 65);
                        // Case 0 fills entries 0 to 5, the same six indices toString asks a for.
                        encryptedStrings[0] = decrypted;
                        decrypted = MessageSender.decode("\u017b\u01b1\u0183\u0186\u01a9\u01bc\u01b9\u01a7\u01c3\u01c6\u0188\u0181\u0186\u01c0\u01bb\u018d\u01cf\u01ac\u0195\u01b6\u01b3\u01b1\u019e\u019f", (byte) 102, 65);
                        encryptedStrings[1] = decrypted;
                        decrypted = ReflectionUtil.unscramble("\u0539\u051f\u054a\u0521\u0563\u0536\u055a\u055d\u0540\u0558\u0533\u0534\u0555\u052d\u055a\u055d\u0563\u052f\u053b\u0567\u056a\u0563\u053a\u053b", (byte) 102, 68);
                        encryptedStrings[2] = decrypted;
                        decrypted = EncodedStringDecoder2.unscramble("\u0548\u0553\u0555\u0563\u052f\u0541\u0533\u051d\u055b\u0520\u0564\u052f", (byte) 102, 68);
                        encryptedStrings[3] = decrypted;
                        decrypted = StringDecoderG.decrypt("\u0512\u051e\u052b\u053c\u054d\u053c\u0562\u0552\u055c\u0563\u0540\u0542\u0540\u0560\u0544\u052c\u052a\u055e\u056f\u054e\u0554\u054d\u053a\u053b", (byte) 102, 67);
                        encryptedStrings[4] = decrypted;
                        decrypted = MethodDescriptorDecoder.unscramble("\u055f\u053f\u0537\u0537\u055f\u0551\u0565\u0542\u0560\u0533\u0536\u052f", (byte) 102, 68);
                        encryptedStrings[5] = decrypted;
                        break;
                    case 1:
                        decrypted = MessageSender.unmask("\u0567\u0565\u0565\u0555\u0588\u0598\u0579\u0593\u055d\u0577\u0590\u0575\u0591\u0567\u0589\u0568\u0581\u059c\u056c\u057c\u0584\u0584\u05b1\u059b\u05b3\u0581\u05aa\u0581\u05a6\u0590\u05a3\u05b2", (byte) 102, 69);
                        encryptedStrings[0] = decrypted;
                        decrypted = ReflectionUtil.decode("\u017b\u01b1\u0183\u0186\u01a9\u01bc\u01b9\u01a7\u01c3\u01c6\u0188\u01c5\u01c5\u018b\u01bf\u01a9\u01ae\u01b2\u01b5\u018d\u01ca\u01b1\u019e\u019f", (byte) 102, 65);
                        encryptedStrings[1] = decrypted;
                        decrypted = ChannelStringsE.decrypt("\u0539\u051f\u054a\u0521\u0563\u0536\u055a\u055d\u0540\u0558\u0535\u0560\u0537\u0545\u0564\u0569\u056d\u055b\u0546\u0541\u052d\u0551\u0552\u0578\u0566\u0552\u0543\u0566\u054e\u0566\u0578\u055f", (byte) 102, 67);
                        encryptedStrings[2] = decrypted;
                        decrypted = StringDecoderA.decrypt("\u053a\u052c\u051c\u055d\u052c\u0543\u0564\u0524\u0535\u0562\u055f\u0529\u053e\u0565\u0529\u0550\u056e\u056f\u0541\u053d\u0546\u054d\u053a\u053b", (byte) 102, 67);
                        encryptedStrings[3] = decrypted;
                        decrypted = EncodedStringDecoder2.unmask("\u054d\u0559\u0566\u0577\u0588\u0577\u059d\u058d\u0597\u059e\u057c\u057c\u0577\u0587\u05aa\u057c\u056b\u05a3\u0599\u057f\u059f\u0588\u0575\u0576", (byte) 102, 69);
                        encryptedStrings[4] = decrypted;
                        decrypted = StringDecoder22.decode("\u01a1\u01a5\u01a2\u0186\u01bb\u019f\u01b3\u01c8\u01a2\u01c8\u01c4\u0193", (byte) 102, 65);
                        encryptedStrings[5] = decrypted;
                        break;
                    case 2:
                        decrypted = KeyedTextDecoder.decrypt("\u055b\u053a\u0539\u053a\u0530\u051d\u055b\u0563\u0522\u0522\u054a\u052f", (byte) 102, 67);
                        encryptedStrings[0] = decrypted;
                        break;
                    case 4:
                        decrypted = ConnectionLimiter.decode("\u0196\u017e\u01bd\u01c1\u01b1\u01b1\u0199\u0182\u019f\u01bb\u018a\u01b0\u01a7\u01ab\u01c1\u01c7\u01b5\u01d0\u01ca\u01d7\u01a6\u0199\u01b8\u01d9\u0196\u01c6\u01dd\u01da\u01da\u01d3\u01dc\u01bf", (byte) 102, 65);
                        encryptedStrings[0] = decrypted;
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes the throwable on unchanged, even if it is checked. An exception
            // escaping this static initialiser is turned by the JVM into
            // ExceptionInInitializerError, while an Error propagates as it is.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the string call sites; binds them to the static method a(int, long)
    @SuppressWarnings("all")
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // asType adapts the found handle to the requested (int, long)String type. Linkage.site
            // then checks that the site's target type equals that type exactly, or linking fails.
            // The name passed in is used only in the failure message.
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(
                    ProtectionConfig.class,
                    new String(new byte[] {
                            (byte)(121-24)
                    }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder22.decode("\u0131\u0153\u0155\u0135\u0159\u0178\u0170\u0186\u0172\u0141\u017f\u0175\u0183\u017d\u0146\u016b\u018d\u018c\u0184\u018a\u0184\u0159", (byte)69, 65), ProtectionConfig.class.getClassLoader())
            ).asType(methodType));
            return callSite;
        } catch (Exception e) {
            // Any lookup or descriptor failure is wrapped with the requested name and type, and
            // Linkage.site passes this RuntimeException on as a BootstrapMethodError.
            throw new RuntimeException(ErrorMessageDecoder.decipher("\u0564\u0571\u0570\u0533\u0573\u056f\u056a\u0573\u057e\u056d\u053a\u056d\u057b\u0582\u0578\u0572\u0580\u0586\u0542\u08b4\u08cb\u08b9\u08bf\u08c9\u08c2\u08e2\u08da\u08d3\u08d6\u08d5\u08b2\u08b3\u055b", (byte)69, 70)
                    + methodName + MethodTypeDecoder.unscramble("\u04be", (byte)69, 68) + methodType.toString(), e);
        }
    }

    // Decrypts the string at the given index on first use and caches it
    @SuppressWarnings("all")
    private static String a(int index, long type) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long from the caller is folded with fixed constants into j, whose eight bytes become
        // the DES key. A different type value gives a different key and fails decryption.
        long j = type ^ 0xeL ^ 0x9c6112b7c0fd897dL;
        // The cache check has no locking. Two threads may both decrypt the same index, each
        // storing the same deterministic result.
        if(decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {(byte) (35 + 33), (byte) (31 + 38),
                        (byte) (36 + 47), (byte) (33 + 14), 67, (byte) (5 + 61), (byte) (57 + 10), (byte) (21 + 26), 80,
                        (byte) (55 + 20), (byte) (64 + 3), (byte) (4 + 79), (byte) (17 + 36), (byte) (71 + 9),
                        (byte) (11 + 86), (byte) (17 + 83), (byte) (86 + 14), (byte) (16 + 89), (byte) (40 + 70),
                        (byte) (78 + 25)
                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {
                        (byte) (3 + 65), 69, (byte) (33 + 50)
                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory is reported as an unchecked RuntimeException, so
                // callers need not declare it.
                throw new RuntimeException(ErrorMessageDecoder.decrypt("\u046c\u0479\u0478\u043b\u047b\u0477\u0472\u047b\u0486\u0475\u0442\u0475\u0483\u048a\u0480\u047a\u0488\u048e\u044a\u07bc\u07d3\u07c1\u07c7\u07d1\u07ca\u07ea\u07e2\u07db\u07de\u07dd\u07ba\u07bb", (byte)28, 67));
            }
            byte[] key = new byte[8];
            // Byte k is bits 63-8k down to 56-8k of j. For example, j = 0x0102030405060708 gives
            // the key {1,2,3,4,5,6,7,8}.
            key[0] = (byte) (j >>> 56);
            for (int k = 1; k < 8; k++) {
                key[k] = (byte) (j << k * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero 8-byte IV matching the DES block
            // size. Another IV would garble the first block.
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // A null or malformed stored entry fails here, in Base64 decoding or in doFinal. An
            // index outside 0 to 5 throws ArrayIndexOutOfBoundsException on the cache check above,
            // before this line runs.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked throwables pass through
     * without being declared or wrapped. The RuntimeException return type only lets callers write
     * throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String callSite0(int index, long key) {
        // Cell 0 holds this site, and cell 1 is kept for the bootstrap handle. The other label
        // sites use cells 2 to 6.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The lookup, a per-site name and siteType() become the three bootstrap arguments.
                // Site resolves c through bootstrapHandle and checks the result before it is
                // stored.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored in the cell, so every later call rethrows that same
                // error instead of retrying the bootstrap.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature. The String cast and the int
            // and long arguments match siteType, and any mismatch throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything thrown by a, including its checked cipher exceptions, reaches the caller
            // unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The bootstrap handle is shared by all six sites and looked up once, then read from cell
        // 1.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ProtectionConfig.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup exceptions are mapped to the matching LinkageError, so get()
                // can rethrow them without declaring a checked exception.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's parameters, so findStatic resolves exactly that method.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Matches a's (int, long) parameters and String result, and is the type Linkage.site
        // compares each linked target against.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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

    private static String callSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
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

    private static String callSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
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

    private static String callSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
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

    private static String callSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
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

    // Holds each linked call site, or the error raised while linking it
    private static final class Linkage {
        /**
         * Seven cells: one for the bootstrap handle and six for the label call sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * Exactly one of value and error is meant to be set. A null value with a null error would
         * make get() return null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell wins. Threads racing to link the same site
            // all read back and use that first result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Rethrowing the stored error replays the original linking failure on every call.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments go to the bootstrap in order as lookup, name and type. So
                // arguments[2] is the expected MethodType checked below.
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
            // A cause that is already a LinkageError is returned directly instead of being wrapped
            // again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback. The checks below replace it with the
            // closer error type, so a NoSuchMethodException becomes a NoSuchMethodError.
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
            // The new error's cause is the underlying cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like rethrow: it rethrows unchanged so invocation failures keep their original
         * type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
