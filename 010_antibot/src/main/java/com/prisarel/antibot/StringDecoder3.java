/*
 * Decrypts a small table of encoded strings on demand and uses them for two runtime checks:
 * reading a leading integer out of a system property, and reflectively calling a one-int static
 * method of System. The static initializer derives slot indices and key parts, allocates the
 * encoded table and a plaintext cache of the same size, then fills the table. Each string accessor
 * lazily links a MutableCallSite through the bootstrap c(), whose target is a(int, long). a()
 * Base64-decodes the slot, decrypts it with a DESKeySpec key derived from its long argument, and
 * caches the text. Linked call sites and linking failures are stored once per accessor in
 * CallSiteLinker.cells, so later calls reuse or rethrow them.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

public class StringDecoder3 {
    private static long desKeySeed;
    /**
     * Base64 text per slot, written by initEncryptedStrings and read by a(); the slot number is
     * the id passed to a().
     */
    private static String[] encryptedStrings;
    private static long middleKeyMask;
    private static long tailKey;
    private static int middleIndex;
    private static long errorKey;
    private static int argumentCount;
    private static int errorIndex;
    private static long propertyKey;
    private static int separatorIndex;
    private static int parameterCount;
    private static long prefixKeyMask;
    private static int parameterSlot;
    /**
     * Field initializers and the static block run in textual order, so this is set first;
     * Integer.reverse(0) is 0, which puts the prefix string in slot 0.
     */
    private static int prefixIndex = Integer.reverse(0);
    private static int stringCount;
    /**
     * Ready before the static block like prefixIndex; parseLeadingInt XORs it with prefixKeyMask
     * at the call.
     */
    private static long prefixKey = Long.reverse(3074826201164398850L);
    private static int notFound;
    private static int digitsStart;
    private static long headKey;
    private static long propertyKeyMask;
    private static int argumentSlot;
    private static int leadingFrom;
    private static int cacheSize;
    private static int propertyIndex;
    private static long errorKeyMask;
    private static long tailKeyMask;
    private static int prefixedTo;
    private static int tailIndex;
    private static int prefixedFrom;
    private static int headIndex;
    private static long middleKey;
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means a() has not yet decrypted
     * that id.
     */
    private static String[] headerFields;
    private static long separatorKey;

    // Table indices, substring bounds and key parts, built from rotated and reversed constants
    static {
        prefixKeyMask = Long.reverse(-1441151880758558720L);
        // Int shift counts are taken mod 32, so each pair of shifts is a rotation: 162 mod 32 is
        // 2, and 8 rotated right by 2 gives prefixedFrom 2.
        prefixedFrom = (8 >>> 162 | 8 << -162) & ~0;
        prefixedTo = 3145728 >>> 52 | 3145728 << -52;
        // 8388608 is 2^23, and rotating it right by 87 mod 32 = 23 gives separatorIndex 1; the
        // index fields land on distinct slots: prefix 0, separator 1, error 2, property 3, head 4,
        // middle 5, tail 6.
        separatorIndex = (8388608 >>> 87 | 8388608 << ~87 + 1) & ~0;
        // separatorKey and headKey reverse the same constant and reach a() without a mask, unlike
        // the other five keys, which are XORed with their masks at the call.
        separatorKey = Long.reverse(-4130933202628394750L);
        // Rotating -1 leaves every bit set, so notFound is -1, the value String.indexOf returns on
        // a miss.
        notFound = (-1 >>> 119 | -1 << ~119 + 1) & ~0;
        leadingFrom = Integer.reverse(0);
        digitsStart = Integer.reverse(0);
        errorIndex = Integer.reverse(1073741824);
        errorKey = Long.reverse(3074826201164398850L);
        errorKeyMask = Long.reverse(-1441151880758558720L);
        propertyIndex = Integer.reverse(-1073741824);
        propertyKey = Long.reverse(3074826201164398850L);
        propertyKeyMask = Long.reverse(-1441151880758558720L);
        headIndex = (524288 >>> 209 | 524288 << ~209 + 1) & ~0;
        headKey = Long.reverse(-4130933202628394750L);
        middleIndex = 40960 >>> 205 | 40960 << ~205 + 1;
        middleKey = Long.reverse(3074826201164398850L);
        middleKeyMask = Long.reverse(-1441151880758558720L);
        tailIndex = (100663296 >>> 216 | 100663296 << -216) & ~0;
        tailKey = Long.reverse(3074826201164398850L);
        tailKeyMask = Long.reverse(-1441151880758558720L);
        // 16 rotated right by 4 is 1, so invokeWithInt builds one-element parameter and argument
        // arrays; parameterSlot and argumentSlot are both 0.
        parameterCount = 16 >>> 4 | 16 << ~4 + 1;
        parameterSlot = 0 >>> 84 | 0 << -84;
        argumentCount = (1 >>> 0 | 1 << -0) & ~0;
        argumentSlot = Integer.reverse(0);
        // Integer.reverse(-536870912) moves the top three set bits to the low three, giving 7;
        // stringCount is 7·2^21 rotated right by 21, also 7, so cache and table both cover ids 0
        // to 6.
        cacheSize = Integer.reverse(-536870912);
        stringCount = 14680064 >>> 53 | 14680064 << ~53 + 1;
        // Both arrays must exist before initEncryptedStrings writes the table and before any
        // accessor reaches a(); moving the call above these lines would throw
        // NullPointerException.
        headerFields = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initEncryptedStrings();
    }

    public static OperatingSystemMXBean getOperatingSystemBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    /**
     * Fills encryptedStrings with each slot's Base64 text, built by a separate decoder call from
     * an escaped literal; a() decrypts these later, on demand.
     */
    private static void initEncryptedStrings() {
        try {
            desKeySeed = 4648821275330860372L;
            long key = desKeySeed ^ 0xEEEA2FF7BB2E4DC3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { (byte) (32 + 36), (byte) (59 + 10), (byte) (12 + 71), (byte) (19 + 28), (byte) (43 + 24), (byte) (17 + 49), (byte) (66 + 1), (byte) (22 + 25), (byte) (45 + 35), (byte) (18 + 57), (byte) (33 + 34), (byte) (9 + 74), (byte) (28 + 25), (byte) (33 + 47), (byte) (95 + 2), (byte) (89 + 11), (byte) (55 + 45), (byte) 105, (byte) (55 + 55), (byte) 103 }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, (byte) (5 + 78) }, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Slot numbers here must match the index fields set in the static block,
                        // because a() reads encryptedStrings[id] directly.
                        encryptedStrings[0] = ErrorMessageDecoder.unscramble("\u0543\u050f\u0512\u0558\u054c\u053d\u0529\u052b\u051d\u051f\u0535\u0526", (byte) 34, 69);
                        encryptedStrings[1] = LabelDecoder.decode("\u0487\u046e\u0453\u044d\u0476\u0450\u0486\u0453\u0456\u046d\u0498\u0463", (byte) 34, 67);
                        encryptedStrings[2] = TextDecoder.unmask("\u044a\u045f\u044e\u0484\u0486\u0496\u0452\u0452\u0478\u0467\u045a\u0479\u047e\u0478\u04a3\u04a3\u04a4\u048d\u04a2\u0482\u045f\u0492\u0460\u0476\u048a\u0468\u046d\u0477\u047a\u047f\u049d\u04a9\u049e\u047f\u04a1\u0497\u04ae\u0499\u0494\u04a8\u04a5\u0494\u04ae\u04ba\u04b3\u0480\u049d\u04ab\u04b4\u048d\u0482\u049d\u04c7\u0491\u048e\u048f", (byte) 34, 68);
                        encryptedStrings[3] = TextDecoder.unscramble("\u0546\u0549\u052b\u0556\u052b\u0536\u052b\u0552\u0535\u0552\u054c\u0563\u052e\u0522\u0557\u0550\u0537\u0524\u055b\u0561\u0543\u0544\u0531\u0532", (byte) 34, 69);
                        encryptedStrings[4] = NameDecoder.reveal("\u051f\u054b\u054e\u0543\u054b\u0515\u055d\u0531\u0559\u054a\u055f\u0526", (byte) 34, 70);
                        encryptedStrings[5] = ValueDecoder.decrypt("\u0118\u0139\u013b\u0111\u0119\u0130\u00fd\u010d\u00fd\u0139\u0112\u010b", (byte) 34, 65);
                        encryptedStrings[6] = SymbolDecoder.unscramble("\u054d\u050a\u0541\u0536\u055b\u0516\u051b\u0539\u0537\u0556\u0539\u0526", (byte) 34, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = PhraseDecoder.unscramble("\u0534\u0527\u0559\u053a\u053b\u0529\u0513\u052f\u053c\u0549\u0529\u0526", (byte) 34, 69);
                        encryptedStrings[1] = ValueDecoder.reveal("\u0515\u054b\u052a\u0533\u0558\u051c\u0538\u055c\u054e\u053c\u0557\u0526", (byte) 34, 70);
                        encryptedStrings[2] = TextDecoder.decode("\u044a\u045f\u044e\u0484\u0486\u0496\u0452\u0452\u0478\u0467\u045a\u0479\u047e\u0478\u04a3\u04a3\u04a4\u048d\u04a2\u0482\u045f\u0492\u0460\u0476\u048a\u0468\u046d\u0477\u047a\u047f\u049d\u04a9\u049e\u047f\u04a1\u0497\u04ae\u0499\u0494\u04a8\u04a5\u0494\u04ac\u04b6\u04ad\u04bd\u04b8\u0479\u047a\u0490\u0492\u0482\u04a7\u049f\u04a8\u0484\u04b6\u049e\u04c2\u04af\u04ce\u0487\u04a7\u04cf", (byte) 34, 67);
                        encryptedStrings[3] = WordDecoder.unscramble("\u0546\u0549\u052b\u0556\u052b\u0536\u052b\u0552\u0535\u0552\u054d\u053d\u051a\u0558\u0545\u051d\u0567\u053e\u0553\u0540\u0566\u0544\u0531\u0532", (byte) 34, 69);
                        encryptedStrings[4] = TokenDecoder.unmask("\u046d\u0495\u0450\u0451\u0455\u046b\u0459\u0452\u047b\u0496\u0498\u0463", (byte) 34, 68);
                        encryptedStrings[5] = CharDecoder.decipher("\u012f\u00fa\u0126\u00f7\u0131\u00f7\u0101\u0132\u0121\u012e\u0130\u010b", (byte) 34, 66);
                        encryptedStrings[6] = TokenDecoder.unscramble("\u0530\u0534\u0531\u052b\u0553\u0517\u053e\u052f\u0547\u052e\u054f\u0526", (byte) 34, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = EntryDecoder.unscramble("\u0545\u0510\u0535\u0548\u0550\u0547\u053e\u051c\u0518\u0537\u055b\u0540\u053f\u0520\u0531\u0534\u0522\u0555\u0549\u053f\u052b\u055a\u0531\u0532", (byte) 34, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = NameDecoder.unmask("\u045d\u0453\u0460\u0487\u0453\u0466\u0490\u0451\u0456\u0486\u0469\u0456\u0497\u047d\u0479\u049a\u049e\u0472\u0495\u04a1\u049f\u04a7\u046e\u046f", (byte) 34, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Checked or not, the failure leaves the static initializer unchanged through
            // rethrowUnchecked; the JVM reports it as ExceptionInInitializerError unless it is
            // already an Error.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Narrows the decrypted system property to a candidate region, then parses the leading run of
     * characters that ByteSizeFormatter.isSeparator accepts.
     */
    public static int parseLeadingInt() {
        String os = getSystemProperty();
        // On a slot-0 prefix only chars 2 up to 3 are kept (3145728 is 3·2^20, rotated right by 52
        // mod 32 = 20 gives prefixedTo 3), so a single character; otherwise the text before the
        // first slot-1 string is kept, or the whole value if that string is absent.
        if (os.startsWith(prefixString(prefixIndex, prefixKey ^ prefixKeyMask))) {
            os = os.substring(prefixedFrom, prefixedTo);
        } else {
            int separatorAt = os.indexOf(separatorString(separatorIndex, separatorKey));
            if (separatorAt != notFound) {
                os = os.substring(leadingFrom, separatorAt);
            }
        }
        StringBuilder sb = new StringBuilder();
        // Scanning starts at digitsStart 0 and stops at the first rejected char, so only a leading
        // run counts.
        for (int index = digitsStart; index < os.length(); index++) {
            char c = os.charAt(index);
            if (!(ByteSizeFormatter.isSeparator(c))) break;
            sb.append(c);
        }
        // An empty run would make Integer.parseInt fail with a bare NumberFormatException, so it
        // is reported here with the slot-2 text and the raw property value instead.
        if (sb.length() == 0) {
            throw new RuntimeException(errorPrefixString(errorIndex, errorKey ^ errorKeyMask) + getSystemProperty());
        }
        return Integer.parseInt(sb.toString());
    }

    // Resolved by name from c(); decrypts table entry id with a DES key derived from arg and caches it
    private static String a(int id, long arg) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with 0x37 and the same 64-bit constant that
        // initEncryptedStrings uses; this runs before the cache check, so a cache hit ignores the
        // key.
        long key = arg ^ 0x37L ^ 0xEEEA2FF7BB2E4DC3L;
        // There is no locking, so two threads may both decrypt one id; each stores the same
        // string.
        if (headerFields[id] != null) {
            return headerFields[id];
        }
        Cipher cipher;
        SecretKeyFactory keyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[] { (byte) (38 + 30), (byte) (52 + 17), (byte) (61 + 22), (byte) (26 + 21), (byte) (54 + 13), (byte) (55 + 11), (byte) (65 + 2), (byte) (17 + 30), (byte) (40 + 40), (byte) (28 + 47), (byte) (24 + 43), (byte) (30 + 53), (byte) 53, (byte) (35 + 45), (byte) (67 + 30), (byte) (82 + 18), (byte) (79 + 21), (byte) (101 + 4), (byte) 110, (byte) (73 + 30) }, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) 68, (byte) 69, (byte) (73 + 10) }, StandardCharsets.UTF_8));
        } catch (Exception e2) {
            // Failure to obtain the cipher or key factory becomes an unchecked exception with a
            // fixed message from StringDecoderH.
            throw new RuntimeException(StringDecoderH.decrypt("\u0170\u017d\u017c\u013f\u017f\u017b\u0176\u017f\u018a\u0179\u0146\u0179\u0187\u018e\u0184\u017e\u018c\u0192\u014e\u04e4\u04ca\u04e9\u04dc\u04d6\u04e4\u04c6\u04ea\u04d1\u04eb\u04e9", (byte) 71, 65));
        }
        byte[] bs = new byte[8];
        // The key is split big-endian: byte 0 is bits 63–56, and for index i a left shift by 8·i
        // and a right shift by 56 isolate the next byte, so index 1 takes bits 55–48.
        bs[0] = (byte) (key >>> 56);
        for (int index = 1; index < bs.length; index++) {
            bs[index] = (byte) (key << index * 8 >>> 56);
        }
        // DESKeySpec reads the first eight bytes; the IV is eight zero bytes, the same for every
        // slot.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
        // A wrong key or a corrupt table entry fails here with BadPaddingException or
        // IllegalBlockSizeException, which a() declares and which passes through the call site
        // unchanged.
        String returnValue = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        // The cache is written only after decryption succeeds, so a failed id is tried again on
        // the next call.
        headerFields[id] = returnValue;
        return returnValue;
    }

    /**
     * The property name is the slot-3 string; after the first call a() serves it from the cache.
     */
    public static String getSystemProperty() {
        return System.getProperty(propertyKeyString(propertyIndex, propertyKey ^ propertyKeyMask));
    }

    /**
     * Calls a static method of System that takes one int, named by joining slots 4, 5 and 6, with
     * i as the argument; the lookup goes through Reflections.findMethod.
     */
    public static void invokeWithInt(int i) {
        try {
            Class<?> aClass = System.class;
            String methodName = methodNameHead(headIndex, headKey).concat(methodNameMiddle(middleIndex, middleKey ^ middleKeyMask))
                    .concat(methodNameTail(tailIndex, tailKey ^ tailKeyMask));
            Class<?>[] parameterTypes = new Class<?>[parameterCount];
            parameterTypes[parameterSlot] = int.class;
            Method method = Reflections.findMethod(aClass, methodName, parameterTypes);
            Object[] arguments = new Object[argumentCount];
            arguments[argumentSlot] = i;
            // The target is static, so the receiver is null; an exception from the target arrives
            // inside InvocationTargetException and is rewrapped as RuntimeException.
            method.invoke(null, arguments);
            return;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    // Bootstrap resolved by name; links a call site to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // The descriptor string is decrypted and parsed with this class's loader, and asType
            // adapts the found handle to the requested type, which link() then checks for an exact
            // match.
            return new MutableCallSite(lookup.findStatic(StringDecoder3.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder112.decipher("\u0141\u0163\u0165\u0145\u0169\u0188\u0180\u0196\u0182\u0151\u018f\u0185\u0193\u018d\u0156\u017b\u019d\u019c\u0194\u019a\u0194\u0169",
                    (byte) 77, 66), StringDecoder3.class.getClassLoader())).asType(methodType));
        } catch (Exception e2) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the requested
            // name and type; link() wraps it in BootstrapMethodError.
            throw new RuntimeException(MessageStrings.reveal("\u056c\u0579\u0578\u053b\u057b\u0577\u0572\u057b\u0586\u0575\u0542\u0575\u0583\u058a\u0580\u057a\u0588\u058e\u054a\u08e0\u08c6\u08e5\u08d8\u08d2\u08e0\u08c2\u08e6\u08cd\u08e7\u08e5\u0561",
                    (byte) 77, 70) + methodName + MessageStrings.decode("\u04d6", (byte) 77, 67)
                    + methodType.toString(), e2);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, is thrown as it is;
     * callers write throw rethrowUnchecked(...) to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Cell 0 keeps this accessor's first link result, success or LinkageError; every later call
     * reuses it, so a failed link is rethrown by get() instead of being retried.
     */
    private static String prefixString(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // c() uses the name argument only in its failure message, so several accessors
                // share the same names.
                linked = CallSiteLinker.keep(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) to String to match decryptType()
            // exactly, so the String cast and the primitive arguments must stay as they are.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to c(), shared by every accessor; a failed lookup is stored as the
     * matching LinkageError via failure() and is not retried.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                        .findStatic(StringDecoder3.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c()'s signature exactly, Object return included, or findStatic fails with
     * NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type requested for every call site, matching a(int, long); link() rejects a site whose
     * target type differs.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy-link pattern as prefixString, using cell 2; parseLeadingInt passes separatorKey
     * without a mask.
     */
    private static String separatorString(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

    /**
     * Cell 3; supplies the message prefix for the empty-run error in parseLeadingInt.
     */
    private static String errorPrefixString(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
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

    /**
     * Cell 4; supplies the property name read by getSystemProperty.
     */
    private static String propertyKeyString(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    /**
     * Cell 5; the last part of the method name built in invokeWithInt.
     */
    private static String methodNameTail(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 6; the middle part of the method name built in invokeWithInt.
     */
    private static String methodNameMiddle(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 7; the first part of the method name, with headKey passed unmasked.
     */
    private static String methodNameHead(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds one linked value or linkage error per accessor; cells 0 and 2–7 hold call sites, cell
     * 1 holds the bootstrap handle, and each cell is written once.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;
        CallSiteLinker(Object v, LinkageError e) { value = v; error = e; }
        /**
         * compareAndSet installs only into an empty cell, and the cell's current content is
         * returned, so when two threads race the loser adopts the winner's result.
         */
        static CallSiteLinker keep(int idx, Object v, LinkageError e) { cells.compareAndSet(idx, null, new CallSiteLinker(v, e)); return cells.get(idx); }
        /**
         * A stored error is rethrown on every access, so a failed link keeps failing the same way.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Calls the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals p[2], the requested type; Errors pass unchanged and anything else is wrapped
         * in BootstrapMethodError.
         */
        static Object link(MethodHandle b, Object... p) { try { Object site = b.invokeWithArguments(p); if (!(site instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) site).getTarget().type().equals(p[2])) throw new WrongMethodTypeException(); return site; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        static Object constant(MethodHandle b, Object... p) { try { if (b.type().parameterCount() < 2 || b.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) p[2]).invoke(b.invokeWithArguments(p)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * A LinkageError cause is reused as it is; otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error forms and anything else to IncompatibleClassChangeError,
         * keeping the original cause.
         */
        static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause(); LinkageError ex = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) ex = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) ex = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) ex = new NoSuchFieldError(e.getMessage()); ex.initCause(e.getCause() == null ? e : e.getCause()); return ex; }
        /**
         * Same erased-cast rethrow as rethrowUnchecked, so the Throwable declared by invokeExact
         * leaves the accessors without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
