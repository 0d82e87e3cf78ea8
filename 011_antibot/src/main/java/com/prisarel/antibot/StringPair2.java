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

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class StringPair2 {
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long desKeyBits;
    private static int decryptedCount, encryptedCount;
    private static long keyA, keyB, keyC, keyD, keyE, keyF, keyG, keyH;
    private static int maskA, maskB, primaryIndex, secondaryIndex, baseIndex, replacementIndex;

    static {
        // In x >>> n | x << -n an int shift count only uses its low 5 bits, so each pair is a
        // rotation. ~n + 1 equals -n.
        decryptedCount = Integer.reverse(-1610612736);
        encryptedCount = (2621440 >>> 147 | 2621440 << -147) & ~0;
        // keyA, keyC and keyG share one literal, and keyB, keyD and keyH share another. So keyA ^
        // keyB, keyC ^ keyD and keyG ^ keyH are equal, and keyE equals keyF.
        keyA = Long.reverse(-6401518375204171244L);
        keyB = Long.reverse(4755801206503243776L);
        primaryIndex = (262144 >>> 209 | 262144 << ~209 + 1) & ~0;
        keyC = Long.reverse(-6401518375204171244L);
        maskA = (2097152 >>> 211 | 2097152 << -211) & ~0;
        baseIndex = (0 >>> 57 | 0 << ~57 + 1) & ~0;
        keyD = Long.reverse(4755801206503243776L);
        secondaryIndex = Integer.reverse(-1073741824);
        maskB = -1 >>> 170 | -1 << ~170 + 1;
        replacementIndex = 65536 >>> 48 | 65536 << -48;
        keyE = Long.reverse(-1933947544852639212L);
        keyF = Long.reverse(-1933947544852639212L);
        keyG = Long.reverse(-6401518375204171244L);
        keyH = Long.reverse(4755801206503243776L);
        // The arrays are sized from the counts above and must exist before buildStringTable fills
        // them. Moving these lines earlier would size them from zero counts.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        buildStringTable();
    }

    private final String first;
    private final String second;


    /**
     * The arguments are (second, first), the reverse of the constructor order. Every match in
     * first is replaced before storing, and a null first throws NullPointerException.
     */
    public static StringPair2 of(String second, String first) {
        return new StringPair2(first.replace(stringSite3(baseIndex, keyG ^ keyH), stringSite4(replacementIndex, keyF)), second);
    }

    @Override
    public String toString() {
        // Each piece after the first call comes from the cache in a, so toString decrypts at most
        // once per index.
        return stringSite0(primaryIndex, keyA ^ keyB)+getFirst()+stringSite1(secondaryIndex, keyC ^ keyD)+getSecond()+stringSite2(maskA & maskB, keyE);
    }

    // Fills the table of encoded strings that a(int, long) later decrypts on demand.
    private static void buildStringTable() {
        try {
            desKeyBits = 2903567672945710309L;
            long key = desKeyBits ^ 0x67c050c06bd0261bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (37 + 31), (byte) (2 + 67),
                    (byte) (5 + 78), (byte) (8 + 39), (byte) (64 + 3), (byte) (65 + 1), (byte) (47 + 20),
                    (byte) (13 + 34), (byte) (52 + 28), (byte) (34 + 41), (byte) (18 + 49), (byte) (70 + 13),
                    (byte) (34 + 19), (byte) (39 + 41), (byte) (60 + 37), (byte) (35 + 65), (byte) (89 + 11), 105, 110,
                    (byte) (99 + 4)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (11 + 58),
                    (byte) (25 + 58)}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Entries 0 to 4 are written, so encryptedCount must be at least 5. a
                        // reads the same indexes, so decryptedCount must cover every index passed
                        // to it.
                        encryptedStrings[0] = KeyCodec.unmask("\u045e\u043f\u0426\u0447\u046f\u0428\u0451\u0450\u0463\u0432\u043c\u0439",
                                (byte) 20, 67);
                        encryptedStrings[1] = ValueCodec.unscramble("\u00de\u011d\u011e\u00ef\u0113\u00fe\u0125\u0106\u0110\u010a\u0128\u00ef",
                                (byte) 20, 66);
                        encryptedStrings[2] = EntryCodec.decode("\u00dc\u00f9\u00da\u00f9\u00fd\u00f4\u00f2\u0105\u00f5\u0105\u0114\u0120\u012c\u00f9\u012e\u0107\u00ec\u0109\u012d\u0134\u0108\u0135\u0109\u0114\u0128\u0128\u0132\u0113\u0108\u0109\u00f0\u011e",
                                (byte) 20, 65);
                        encryptedStrings[3] = TextCodec.unscramble("\u00f7\u0102\u0102\u00f9\u00ff\u00e0\u0122\u00e3\u00f3\u00e3\u0119\u0105\u00e9\u00ea\u0104\u0122\u0131\u00ff\u0107\u0105\u00f3\u012a\u0122\u0103\u012b\u0116\u00f6\u011a\u011d\u0117\u00fa\u0130",
                                (byte) 20, 66);
                        encryptedStrings[4] = TableCodec.reveal("\u041c\u0461\u043b\u0462\u0468\u0448\u0446\u0448\u045f\u0465\u0433\u0439",
                                (byte) 20, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = ConstantCodec.restore("\u0531\u0520\u0549\u053c\u0543\u050e\u0519\u0509\u0532\u0532\u052b\u0518",
                                (byte) 20, 69);
                        encryptedStrings[1] = LiteralCodec.decode("\u010c\u00ea\u00f3\u00df\u0105\u011f\u0105\u011b\u0117\u0112\u010a\u00ef",
                                (byte) 20, 65);
                        encryptedStrings[2] = PhraseCodec.unmask("\u0426\u0443\u0424\u0443\u0447\u043e\u043c\u044f\u043f\u044f\u045e\u046a\u0476\u0443\u0478\u0451\u0436\u0453\u0477\u047e\u0452\u0436\u046e\u0439\u0451\u046c\u0477\u0480\u0441\u0450\u0474\u045d",
                                (byte) 20, 67);
                        encryptedStrings[3] = SymbolCodec.reveal("\u0441\u044c\u044c\u0443\u0449\u042a\u046c\u042d\u043d\u042d\u0463\u044f\u0433\u0434\u044e\u046c\u047b\u0449\u0451\u044f\u043d\u046e\u047f\u0482\u047c\u0481\u043d\u0481\u0440\u0466\u045e\u0454",
                                (byte) 20, 68);
                        encryptedStrings[4] = EntryCodec.reveal("\u0439\u043b\u0469\u0438\u0462\u042d\u0470\u043b\u042d\u0463\u043c\u0439",
                                (byte) 20, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = WordCodec.reveal("\u043a\u0468\u0465\u043f\u0465\u0442\u042d\u0423\u046b\u0471\u045f\u046f\u0477\u0477\u0479\u0442\u0463\u046f\u045a\u0473\u044b\u0457\u0444\u0445",
                                (byte) 20, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = LiteralCodec.restore("\u0526\u0514\u054a\u053a\u0549\u0526\u050c\u0507\u052e\u052a\u053c\u052b\u0541\u0549\u0525\u0538\u0539\u0549\u0531\u0532\u0537\u054e\u055a\u0534\u0518\u0557\u053f\u0557\u0534\u0537\u0544\u0568",
                                (byte) 20, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Every failure leaves the static initializer. The JVM wraps non-Error ones in
            // ExceptionInInitializerError, and the class then cannot be used.
            throw rethrow(undeclared);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches one table entry.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is combined with 0x42 and the class-wide mask before use. Callers pass
        // XOR pairs such as keyA ^ keyB, so the key used here is the XOR of all of them.
        key = key ^ 0x42L ^ 0x67c050c06bd0261bL;

        // Each index is decrypted at most once per cached value. The array is not synchronized, so
        // two threads may both decrypt the same index, but both write an equal string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (32 + 36), (byte) (45 + 24), (byte) (6 + 77),
                        (byte) (12 + 35), (byte) (33 + 34), (byte) (48 + 18), (byte) (12 + 55), (byte) (19 + 28),
                        (byte) (75 + 5), (byte) (23 + 52), (byte) (52 + 15), (byte) (4 + 79), (byte) (43 + 10),
                        (byte) (63 + 17), (byte) (62 + 35), (byte) (33 + 67), 100, 105, (byte) (51 + 59),
                        (byte) (7 + 96)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (41 + 28), (byte) (29 + 54)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Reached when the cipher or key factory is unavailable on this JVM.
                throw new RuntimeException(MessageCodec.decode("\u0190\u019d\u019c\u015f\u019f\u019b\u0196\u019f\u01aa\u0199\u0166\u0199\u01a7\u01ae\u01a4\u019e\u01ac\u01b2\u016e\u0509\u04fc\u04dd\u0500\u0505\u04ff\u04fd\u04ed\u04ff\u04fb\u0500",
                        (byte) 87, 65));
            }

            byte[] keyBytes = new byte[8];
            // Splits the key big-endian, high byte first. For example, 0x0123456789ABCDEF gives 01
            // 23 45 67 89 AB CD EF. For i = 1, << 8 drops the top byte and >>> 56 keeps the next
            // one.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // The IV is fixed, so an entry always decrypts to the same text for the same key.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A malformed Base64 entry throws IllegalArgumentException. A wrong key or corrupt
            // data throws BadPaddingException or IllegalBlockSizeException, and the slot stays
            // null.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap method, looked up by name; links each string call site to a(int, long).
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            Class myClass = StringPair2.class;
            // asType adapts the found handle to the type the caller asked for. An incompatible
            // type fails here and is reported with the name and type.
            return new MutableCallSite(caller.findStatic(myClass, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCodec.restore("\u0540\u0562\u0564\u0544\u0568\u0587\u057f\u0595\u0581\u0550\u058e\u0584\u0592\u058c\u0555\u057a\u059c\u059b\u0593\u0599\u0593\u0568", (byte) 92, 69), myClass.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCodec.decode("\u019a\u01a7\u01a6\u0169\u01a9\u01a5\u01a0\u01a9\u01b4\u01a3\u0170\u01a3\u01b1\u01b8\u01ae\u01a8\u01b6\u01bc\u0178\u0513\u0506\u04e7\u050a\u050f\u0509\u0507\u04f7\u0509\u0505\u050a\u018f", (byte) 92, 65) + name + TextCodec.recover("\u0552", (byte) 92, 70) + type.toString(), e);
        }
    }

    /**
     * Erasure makes the cast to T unchecked, so a checked Throwable escapes without being
     * declared. The return type lets callers write throw rethrow(x) so the compiler sees the path
     * end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String stringSite0(int decrypt, long key) {
        // Slot 1 is reserved for the bootstrap handle. String sites use slots 0 and 2 to 5, so the
        // linker array needs at least 6 entries.
        CallSiteLinker linker = CallSiteLinker.constants.get(0);
        if (linker == null) {
            try {
                // The name string is used only in c's error message, so sites with different names
                // still bind to the same target.
                Object bootstrapped = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType());
                linker = CallSiteLinker.link(0, bootstrapped, null);
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.link(0, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(decrypt, key);
        } catch (Throwable throwable) {
            throw CallSiteLinker.sneakyThrow(throwable);
        }
    }

    /**
     * Returns the handle to c, found once and kept in slot 1. If the lookup fails, that failure is
     * kept too and is rethrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.constants.get(1);
        if (linker == null) {
            try {
                // bootstrapType must match c's signature exactly, (Lookup, String, MethodType)
                // returning Object, or findStatic fails.
                Object value = MethodHandles.lookup().findStatic(StringPair2.class, "c", bootstrapType());
                linker = CallSiteLinker.link(1, value, null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.link(1, null, CallSiteLinker.engrave(e));
            } catch (LinkageError error) {
                linker = CallSiteLinker.link(1, null, error);
            }
        }

        return (MethodHandle)linker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringSiteType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String stringSite1(int decrypt, long key) {
        CallSiteLinker linker = CallSiteLinker.constants.get(2);
        if (linker == null) {
            try {
                Object bootstrapped = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType());
                linker = CallSiteLinker.link(2, bootstrapped, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.link(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(decrypt, key);
        } catch (Throwable e) {
            throw CallSiteLinker.sneakyThrow(e);
        }
    }

    private static String stringSite2(int decrypt, long key) {
        CallSiteLinker linker = CallSiteLinker.constants.get(3);
        if (linker == null) {
            try {
                Object bootstrapped = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType());
                linker = CallSiteLinker.link(3, bootstrapped, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.link(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(decrypt, key);
        } catch (Throwable error) {
            throw CallSiteLinker.sneakyThrow(error);
        }
    }

    private static String stringSite3(int decrypt, long key) {
        CallSiteLinker linker = CallSiteLinker.constants.get(4);
        if (linker == null) {
            try {
                Object bootstrapped = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType());
                linker = CallSiteLinker.link(4, bootstrapped, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.link(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(decrypt, key);
        } catch (Throwable error) {
            throw CallSiteLinker.sneakyThrow(error);
        }
    }

    private static String stringSite4(int decrypt, long key) {
        CallSiteLinker linker = CallSiteLinker.constants.get(5);
        if (linker == null) {
            try {
                Object bootstrapped = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType());
                linker = CallSiteLinker.link(5, bootstrapped, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.link(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(decrypt, key);
        } catch (Throwable error) {
            throw CallSiteLinker.sneakyThrow(error);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> constants = new AtomicReferenceArray<>(6);
        private final Object constant;
        private final LinkageError error;

        private CallSiteLinker(final Object constant, final LinkageError error) {
            this.constant = constant;
            this.error = error;
        }

        static CallSiteLinker link(final int index, final Object constant, final LinkageError error) {
            // compareAndSet installs only the first linker for a slot. A thread that loses the
            // race gets the winner's linker from the re-read below, so all threads share one
            // result per slot, cached errors included.
            CallSiteLinker.constants.compareAndSet(index, null, new CallSiteLinker(constant, error));
            return CallSiteLinker.constants.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A failed link is remembered for good. Every later use of this slot rethrows the
                // same LinkageError without trying to link again.
                throw this.error;
            }
            return this.constant;
        }


        static Object site(final MethodHandle bootstrap, final Object... parameters) {
            try {
                final Object site = bootstrap.invokeWithArguments(parameters);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // parameters are (lookup, name, type), so index 2 is the requested MethodType. The
                // target must match it exactly because the callers use invokeExact.
                if (!((CallSite)site).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error e) {
                throw e;

            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError so link can cache it. A LinkageError
         * cause is reused as is. Later instanceof checks override earlier ones, and the cause
         * chained is the original exception or its own cause.
         */
        static LinkageError engrave(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError engraved = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                engraved = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                engraved = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                engraved = new NoSuchFieldError(exception.getMessage());
            }
            engraved.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return engraved;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
