/*
 * Builds a map of message settings from a PathProvider's entries and passes it, with a source and
 * an export file, to a class loaded through a LibraryManager's class loader, whose constructor and
 * no-argument method are called reflectively. The strings this needs (class name, method name, key
 * suffix, value format and three static texts) are produced at run time. The static initializer
 * fills an eight-slot encrypted table, and each link method then lazily builds a MutableCallSite
 * through the bootstrap method c and invokes it. Linking results and errors are kept in
 * LinkageCell slots, and a decrypts one table slot with a DES key derived from a long and caches
 * it. The arrays must be allocated and initStrings run before any link method is called.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MessageExporter {

    /**
     * Assigned once in the static block from the link methods with component indices 5, 6 and 7.
     */
    public static final String siteText;
    static final String secondaryText;
    static final String tertiaryText;
    /**
     * Built from the three Phase providers. It is also what the constructor hands to
     * LibraryManager for dependency loading and class-loader lookup.
     */
    public static final Set<PathProvider> validators;

    /**
     * Slot for slot parallel to encryptedStrings. A null slot means that entry has not been
     * decrypted yet. Both arrays are sized 8 in the static block.
     */
    static String[] cache;
    static String[] encryptedStrings;

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    static void initStrings() {
        try {
            long keyLong = 2801895455805607752L ^ 0xdfbcf9c27a71794bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (45 + 23), (byte) (36 + 33),
                    (byte) (28 + 55), (byte) (42 + 5), (byte) (62 + 5), (byte) (35 + 31), (byte) (38 + 29), 47,
                    (byte) (47 + 33), (byte) (70 + 5), (byte) (60 + 7), (byte) (51 + 32), (byte) (43 + 10),
                    (byte) (35 + 45), (byte) (62 + 35), (byte) (66 + 34), (byte) (15 + 85), (byte) (12 + 93),
                    (byte) (78 + 32), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (12 + 57),
                    (byte) (48 + 35)}, StandardCharsets.UTF_8));
            // Spreads the long into eight big-endian bytes. For 0x0102030405060708, byte 0 is 0x01
            // and byte 3 is (value << 24) >>> 56 = 0x04.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((keyLong << (i * 8)) >>> 56);
            }
            Key key = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // The bound 0 ^ 8 ^ 9 evaluates to 1, so the loop makes one pass with pass equal to 0.
            for (int pass = 0; pass < (0 ^ 8 ^ 9); pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = TextDecoder.decode("\u056b\u054b\u0559\u053f\u056e\u0569\u056a\u053c\u0556\u0563\u0537\u0538\u0558\u0557\u0545\u0545\u0573\u055d\u056d\u0536\u0537\u0580\u056e\u0578\u0562\u055a\u0580\u057f\u0540\u0558\u0560\u0585\u0557\u0556\u0541\u0584\u0584\u0573\u0573\u0564\u055d\u0585\u0551\u0558\u057a\u0598\u057b\u056c\u058e\u057e\u057a\u055c\u056d\u056a\u0567\u0568", (byte) (56), 69);
                        encryptedStrings[1] = DescriptorDecoder.decrypt("\u04c5\u04d8\u04b8\u04d4\u04a7\u0491\u04aa\u04b1\u0499\u049d\u04ac\u04a5", (byte) (56), 68);
                        encryptedStrings[2] = CodeDecoder.decode("\u053e\u053d\u056a\u054a\u052e\u056b\u0572\u0567\u0533\u055e\u0575\u053c", (byte) (56), 69);
                        encryptedStrings[3] = SymbolDecoder.unscramble("\u048e\u04b3\u04d8\u04ca\u04ae\u04dc\u0499\u04af\u049d\u04d6\u04d0\u04e2\u04d7\u04b8\u04da\u04dd\u04a2\u04a6\u04b6\u04a5\u04aa\u04e1\u04b5\u04cb\u04ac\u04dd\u04ba\u04ee\u04da\u04df\u04c4\u04eb", (byte) (56), 67);
                        encryptedStrings[4] = DescriptorDecoder.reveal("\u0139\u0138\u0165\u0145\u0129\u0166\u016d\u0162\u012e\u0159\u0170\u0137", (byte) (56), 65);
                        encryptedStrings[5] = ValueDecoder.decrypt("\u048e\u04b3\u04d8\u04ca\u04ae\u04dc\u0499\u04af\u049d\u04d6\u04d0\u04e2\u04d7\u04b8\u04da\u04dd\u04a2\u04a6\u04b6\u04a5\u04aa\u04e1\u04b5\u04cb\u04ac\u04dd\u04ba\u04ee\u04da\u04df\u04c4\u04eb", (byte) (56), 68);
                        encryptedStrings[6] = PathDecoder.decrypt("\u04d4\u04b4\u04c2\u04a8\u04d7\u04d2\u04d3\u04a5\u04bf\u04cc\u04a0\u04a1\u04c1\u04c0\u04ae\u04ae\u04dc\u04c6\u04d6\u049f\u04a0\u04e9\u04d7\u04e1\u04cb\u04c3\u04e9\u04e8\u04a9\u04c1\u04c9\u04ee\u04c0\u04bf\u04aa\u04ed\u04ed\u04dc\u04dc\u04cd\u04c6\u04ee\u04ba\u04c1\u04e3\u0501\u04e4\u04d5\u04f7\u04e7\u04e3\u04c5\u04d6\u04d3\u04d0\u04d1", (byte) (56), 68);
                        encryptedStrings[7] = SymbolDecoder.decode("\u055c\u056f\u054f\u056b\u053e\u0528\u0541\u0548\u0530\u0534\u0543\u053c", (byte) (56), 69);
                        break;
                    case 1:
                        encryptedStrings[0] = EntryDecoder.unwrap("\u056b\u054b\u0559\u053f\u056e\u0569\u056a\u053c\u0556\u0563\u0537\u0538\u0558\u0557\u0545\u0545\u0573\u055d\u056d\u0536\u0537\u0580\u056e\u0578\u0562\u055a\u0580\u057f\u0540\u0558\u0560\u0585\u0557\u0556\u0541\u0584\u0584\u0573\u0573\u0564\u055d\u0585\u0550\u0594\u058e\u058c\u056a\u0567\u0565\u0593\u058c\u0569\u0592\u056a\u0567\u0568", (byte) (56), 70);
                        encryptedStrings[1] = NameDecoder.decrypt("\u049f\u04c0\u04a5\u04c5\u04d4\u04b5\u04d9\u04b9\u04aa\u049c\u049b\u04a5", (byte) (56), 68);
                        encryptedStrings[2] = ChainDecoder.decrypt("\u04d1\u04ca\u04b2\u0491\u04c8\u04a7\u04af\u04ad\u04ab\u04ce\u04de\u04a5", (byte) (56), 68);
                        encryptedStrings[3] = BlockDecoder.unshift("\u0120\u0145\u016a\u015c\u0140\u016e\u012b\u0141\u012f\u0168\u0162\u0174\u0169\u014a\u016c\u016f\u0134\u0138\u0148\u0137\u013c\u0171\u0178\u0147\u014f\u0158\u014f\u0159\u014e\u0170\u015b\u013e", (byte) (56), 66);
                        encryptedStrings[4] = ChainDecoder.decode("\u053a\u0562\u0560\u0559\u0528\u0546\u052b\u0565\u054f\u056e\u0575\u053c", (byte) (56), 69);
                        encryptedStrings[5] = ChainDecoder.unshift("\u0120\u0145\u016a\u015c\u0140\u016e\u012b\u0141\u012f\u0168\u0162\u0174\u0169\u014a\u016c\u016f\u0134\u0138\u0148\u0137\u013c\u016b\u015a\u0156\u0150\u0173\u0178\u017e\u0173\u0150\u014f\u0140", (byte) (56), 66);
                        encryptedStrings[6] = PathDecoder.decrypt("\u04d4\u04b4\u04c2\u04a8\u04d7\u04d2\u04d3\u04a5\u04bf\u04cc\u04a0\u04a1\u04c1\u04c0\u04ae\u04ae\u04dc\u04c6\u04d6\u049f\u04a0\u04e9\u04d7\u04e1\u04cb\u04c3\u04e9\u04e8\u04a9\u04c1\u04c9\u04ee\u04c0\u04bf\u04aa\u04ed\u04ed\u04dc\u04dc\u04cd\u04c6\u04ee\u04b7\u04d0\u04cf\u04d9\u04fc\u04c1\u04f2\u04e1\u04fa\u04d6\u04d7\u04d3\u04d0\u04d1", (byte) (56), 68);
                        encryptedStrings[7] = ChainDecoder.decode("\u0538\u0528\u0561\u0558\u056e\u0568\u052f\u0560\u0553\u053e\u0553\u053c", (byte) (56), 69);
                        break;
                    case 2:
                        encryptedStrings[0] = ChainDecoder.unwrap("\u056e\u0558\u053e\u056c\u0543\u054e\u0566\u0550\u0564\u056b\u0548\u0532\u0533\u0566\u0567\u0559\u0558\u054c\u054f\u054d\u055d\u054a\u0547\u0548", (byte) (56), 70);
                        break;
                    case 4:
                        encryptedStrings[0] = FieldDecoder.decrypt("\u04b6\u04c7\u04d7\u04ca\u04c9\u04b4\u049a\u04b9\u04b1\u04cf\u04cb\u04bf\u04a1\u049c\u04b7\u04b8\u04a3\u04e0\u04c9\u04a3\u04a5\u04cb\u04c3\u04ac\u04ee\u04ee\u04ba\u04e2\u04a9\u04df\u04a6\u04cf", (byte) (56), 68);
                        break;
                }
            }
            return;
        } catch (Throwable t) {
            // Rethrows the original throwable unwrapped, so a failure here aborts class
            // initialization of MessageExporter.
            throw rethrow(t);
        }
    }

    /**
     * Holds the constructor's name argument without its first character, lower-cased with the
     * English locale so that the default locale cannot change letters such as 'I'.
     */
    final String locale;
    /**
     * Resolved once per instance and reused by every exportMessages call. It must take (File,
     * File, Map) in that order.
     */
    final Constructor<?> constructor;

    /**
     * Taken without parameters and called on each new exporter instance.
     */
    final Method exporterMethod;

    public MessageExporter(LibraryManager libraryManager, String name) {
        try {
            // An empty name makes substring(1) throw, and a null name throws as well. Either way
            // the catch below wraps the error in a RuntimeException.
            locale = name.substring(1).toLowerCase(Locale.ENGLISH);
            // Dependencies are loaded before the class loader is requested for the same validators
            // set, so the loaded class can see them.
            libraryManager.loadDependencies(validators);
            // The class name comes from the link call with component index 0, and the method name
            // below uses index 1.
            Class<?> exporterClass = libraryManager.getClassLoader(validators).loadClass(linkClassName(0, Long.reverse(2805963253080541028L)));
            Class<?>[] parameterTypes = new Class<?>[3];
            parameterTypes[0] = File.class;
            parameterTypes[1] = File.class;
            parameterTypes[2] = Map.class;
            constructor = exporterClass.getDeclaredConstructor(parameterTypes);
            // setAccessible allows non-public constructors and methods to be called from
            // exportMessages.
            constructor.setAccessible(true);
            exporterMethod = exporterClass.getDeclaredMethod(linkMethodName(1, Long.reverse(2805963253080541028L)), new Class<?>[0]);
            exporterMethod.setAccessible(true);
            return;
        } catch (Exception e) {
            // Every failure, reflective or from the library manager, reaches the caller as an
            // unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public String getLocale() {
        return locale;
    }

    // Bootstrap for the string call sites: binds them to the decrypting method a(int, long).
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found static method to the call site's requested type, which
            // linkType sets to (int, long) returning String. The name argument is used only in the
            // failure message below.
            return new MutableCallSite(lookup.findStatic(MessageExporter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TypeDecoder.unscramble("\u04af\u04d1\u04d3\u04b3\u04d7\u04f6\u04ee\u0504\u04f0\u04bf\u04fd\u04f3\u0501\u04fb\u04c4\u04e9\u050b\u050a\u0502\u0508\u0502\u04d7", (byte) (70), 67), MessageExporter.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Any lookup or type-adaptation failure becomes a RuntimeException whose message
            // includes the requested name and type.
            throw new RuntimeException(MessageDecoder.unscramble("\u04ea\u04f7\u04f6\u04b9\u04f9\u04f5\u04f0\u04f9\u0504\u04f3\u04c0\u04f3\u0501\u0508\u04fe\u04f8\u0506\u050c\u04c8\u0861\u0855\u0853\u0852\u0844\u0868\u0843\u0855\u085d\u0869\u0847\u0869\u084c\u0863\u0861\u04e3", (byte) (70), 67) + name + ChainDecoder.decrypt("\u04c1", (byte) (70), 68) + type.toString(), ex);
        }
    }

    public void exportMessages(File sourceFile, File exportFile, PathProvider provider) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        // One entry per ReplacedText. If two entries share a prefix, they produce the same key and
        // the later one overwrites the earlier in the HashMap.
        Map<String, String> messages = new HashMap<>();
        for (ReplacedText replacedText : provider.getEntries()) {
            String suffix = replacedText.getSuffix();
            // The key is the entry's prefix followed by the text from component index 2.
            String setting = replacedText.getPrefix() + linkKeySuffix(2, Long.reverse(2805963253080541028L));
            String value = linkValueFormat(3, Long.reverse(1364811372321982308L) ^ Long.reverse(3746994889972252672L));
            // The array length 0 ^ 2 ^ 0 is 2: slot 0 holds the locale and slot 1 the suffix, in
            // the order the format string receives them.
            Object[] objArray = new Object[0 ^ 2 ^ 0];
            objArray[0 ^ 0] = locale;
            objArray[0 ^ 1] = suffix;
            String format = String.format(value, objArray);
            // An empty suffix keeps the formatted value as is. Otherwise the index 4 text is
            // appended.
            if (!suffix.isEmpty()) {
                format += linkValueSuffix(4, Long.reverse(1364811372321982308L) ^ Long.reverse(3746994889972252672L));
            }
            messages.put(setting, format);
        }

        Constructor constructor = this.constructor;
        // The length 2 ^ 1 ^ 0 is 3. The indices below evaluate to 0, 1 and 2, giving the order
        // sourceFile, exportFile, messages, which matches the (File, File, Map) constructor.
        Object[] objArray = new Object[2 ^ 1 ^ 0];
        objArray[1 ^ 0 ^ 1] = sourceFile;
        objArray[0 ^ 0 ^ 0 ^ 1] = exportFile;
        objArray[2 ^ 0 ^ 0 ^ 0] = messages;
        Object exporter = constructor.newInstance(objArray);
        // The argument array length 1 ^ 0 ^ 1 is 0, matching the no-argument method. Exceptions
        // thrown inside the exporter arrive wrapped in InvocationTargetException.
        exporterMethod.invoke(exporter, new Object[1 ^ 0 ^ 1]);
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XOR-mixed with two fixed constants. A different long yields a
        // different DES key, so each caller must pass the same long the entry needs.
        long keyLong = key ^ 0x2cL ^ 0xdfbcf9c27a71794bL;
        // The check is unsynchronized, so two threads may both decrypt the same slot. Decryption
        // is deterministic, so both store equal strings.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (3 + 65), (byte) (59 + 10), (byte) (31 + 52),
                        (byte) (19 + 28), (byte) (25 + 42), 66, (byte) (27 + 40), (byte) (38 + 9), (byte) (40 + 40),
                        (byte) (38 + 37), (byte) (63 + 4), (byte) (67 + 16), (byte) (51 + 2), (byte) (41 + 39),
                        (byte) (50 + 47), (byte) (33 + 67), (byte) (15 + 85), 105, (byte) (52 + 58), (byte) (41 + 62)},
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (49 + 20), (byte) (63 + 20)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key-factory algorithm is reported as a RuntimeException, and
                // the original exception is not attached.
                throw new RuntimeException(MessageDecoder.unshift("\u0142\u014f\u014e\u0111\u0151\u014d\u0148\u0151\u015c\u014b\u0118\u014b\u0159\u0160\u0156\u0150\u015e\u0164\u0120\u04b9\u04ad\u04ab\u04aa\u049c\u04c0\u049b\u04ad\u04b5\u04c1\u049f\u04c1\u04a4\u04bb\u04b9", (byte) (48), 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((keyLong << (i * 8)) >>> 56);
            }
            // A fresh cipher is built and initialized per uncached slot with an eight-byte IV. The
            // ciphers are not shared between calls.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted and read as UTF-8. Malformed Base64 throws
            // IllegalArgumentException, and a wrong key typically fails with BadPaddingException.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    private static String linkSiteText(int componentIndex, long siteKey) {
        // Cell 0 caches this method's call site. The first call builds it, and later calls reuse
        // it.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // site runs the bootstrap with a lookup, a name and the (int, long) to String
                // type, then checks the returned CallSite's target type.
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), null);
            } catch (LinkageError e) {
                // A linkage failure is stored too, so each later call rethrows the same error
                // instead of retrying the bootstrap.
                linked = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call shape (int, long) returning String to match the target
            // type exactly. The cast fixes the return type, and site has already verified the
            // target type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(componentIndex, siteKey);
        } catch (Throwable t) {
            // pass rethrows the throwable unchanged, including checked ones, without wrapping.
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to c, shared by every link method, so the lookup happens at most
        // once per successful store.
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(MessageExporter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted into the matching LinkageError subtype before
                // being cached.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                linked = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These parameter types and the Object return match c's signature exactly. findStatic
        // needs this for the lookup to succeed.
        Class<?>[] items = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, items);
    }

    private static MethodType linkType() {
        // Used both as the call site type requested from c and as the type site expects the
        // resulting target to have.
        Class<?>[] items = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, items);
    }

    private static String linkSecondaryText(int componentIndex, long siteKey) {
        // Same lazy pattern as linkSiteText, using cell 2. Cell numbers are distinct from the
        // component index forwarded to the target.
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", linkType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(componentIndex, siteKey);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String linkTertiaryText(int componentIndex, long siteKey) {
        // Cell 3. The call site is linked on first use and then reused for the index 7 text in the
        // static block.
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", linkType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(componentIndex, siteKey);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String linkKeySuffix(int componentIndex, long siteKey) {
        // Cell 4 backs the key suffix used for every map key in exportMessages.
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(componentIndex, siteKey);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String linkValueFormat(int componentIndex, long siteKey) {
        // Cell 5 backs the format string that exportMessages passes to String.format with two
        // arguments.
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", linkType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(componentIndex, siteKey);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String linkValueSuffix(int componentIndex, long siteKey) {
        // Cell 6. Its target is called only for entries whose suffix is non-empty.
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", linkType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(componentIndex, siteKey);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String linkClassName(int componentIndex, long siteKey) {
        // Cell 7. The resulting name is passed to loadClass, so a wrong result surfaces as
        // ClassNotFoundException inside the constructor.
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", linkType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(componentIndex, siteKey);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static String linkMethodName(int componentIndex, long siteKey) {
        // Cell 8 supplies the name given to getDeclaredMethod.
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", linkType()), null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(componentIndex, siteKey);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static final class LinkageCell {
        /**
         * Nine slots: cell 1 holds the bootstrap handle, and cells 0 and 2 to 8 hold one call site
         * per link method. A null slot means not linked yet.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int componentIndex, Object value, LinkageError error) {
            // Only the first store into an empty slot wins. Returning the stored cell makes racing
            // callers all use the winner's value or error.
            cells.compareAndSet(componentIndex, null, new LinkageCell(value, error));
            return cells.get(componentIndex);
        }

        Object get() {
            // A cell that recorded a failure rethrows that same LinkageError on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // The bootstrap must return a CallSite whose target type equals args[2], the
                // requested MethodType. Otherwise linking fails.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the default.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                result = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(ex.getMessage());
            }
            // Chains the underlying cause, or the exception itself when it has none, so the stack
            // trace is kept.
            result.initCause(ex.getCause() == null ? ex : ex.getCause());
            return result;
        }

        /**
         * T is inferred as an unchecked type at each call site, so any throwable, checked ones
         * included, is thrown without a throws clause. The return type only lets callers write
         * throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    static {
        // Order matters: both tables must exist before initStrings fills encryptedStrings, and
        // initStrings must finish before the link calls below read from them.
        cache = new String[8];
        encryptedStrings = new String[8];
        initStrings();
        siteText = linkSiteText(5, Long.reverse(2805963253080541028L));
        secondaryText = linkSecondaryText(6, Long.reverse(1364811372321982308L) ^ Long.reverse(3746994889972252672L));
        tertiaryText = linkTertiaryText(7, Long.reverse(2805963253080541028L));
        PathProvider[] providers = new PathProvider[3];
        providers[0] = Phase.first;
        providers[1] = Phase.second;
        providers[2] = Phase.third;
        // Wraps the three Phase providers as the set used by every instance's constructor.
        validators = WrappedSet.of(providers);
    }

    /**
     * The same unchecked rethrow as LinkageCell.pass, used by initStrings.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
