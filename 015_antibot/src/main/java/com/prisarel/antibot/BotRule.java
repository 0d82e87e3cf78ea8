/*
 * Holds one immutable bot rule: a label, description, version, optional author, enabled and strict
 * flags, and a list of entries, with Lombok generating the getters, equals and hashCode. The full
 * constructor replaces one runtime-produced string with another inside the label, and does the
 * same inside the description. Those four strings come from the decryptSite methods: each one
 * links a call site once through bootstrap method c, and that site targets method a, which
 * decrypts a Base64 text from encryptedStrings and caches the result. CallLinkage keeps each
 * linked result, or the linkage error, in an atomic array so that linking happens at most once per
 * cell. The static initializer must fill encryptedStrings before any constructor runs.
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
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class BotRule implements PluginDataFile {

    /**
     * The name of rule.
     */
    private final String label;

    /**
     * The rule description.
     */
    private final String description;

    /**
     * The rule version.
     */
    private final String version;

    /**
     * The rule author name or null.
     */
    @Nullable
    private final String author;

    /**
     * False for disabled rules.
     */
    private final boolean enabled;

    private final boolean strict;

    /**
     * Built with Arrays.asList, so the list is fixed-size and backed by the entries array given to
     * the constructor: add and remove throw, and set writes through to that array.
     */
    private final List<RuleEntry> entries;

    /**
     * Each indexN pairs with keyHighN and keyLowN. The index selects a slot in the string arrays,
     * and keyHighN ^ keyLowN is the seed that method a turns into the cipher key.
     */
    private static int index0;
    private static long keyHigh0;
    private static long keyLow0;
    private static int index1;
    private static long keyHigh1;
    private static long keyLow1;
    private static int index2;
    private static long keyHigh2;
    private static long keyLow2;
    private static int index3;
    private static long keyHigh3;
    private static long keyLow3;

    /**
     * Cache for method a: a null slot means that string has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 cipher texts, one per index, filled by initStrings.
     */
    private static String[] encryptedStrings;
    /**
     * Set inside initStrings before the key bytes there are derived from it.
     */
    private static long decryptKey;

    static {
        index0 = 0;
        // Long.reverse mirrors the bit order of the literal. All four high/low pairs get the same
        // two values, so all four seeds are equal.
        keyHigh0 = Long.reverse(8075990117761106448L);
        keyLow0 = Long.reverse(1873497444986126336L);
        index1 = 1;
        keyHigh1 = Long.reverse(8075990117761106448L);
        keyLow1 = Long.reverse(1873497444986126336L);
        index2 = 2;
        keyHigh2 = Long.reverse(8075990117761106448L);
        keyLow2 = Long.reverse(1873497444986126336L);
        index3 = 3;
        keyHigh3 = Long.reverse(8075990117761106448L);
        keyLow3 = Long.reverse(1873497444986126336L);
        // Both arrays are sized 4 to match indices 0 to 3. The decrypted cache must exist before
        // any call to a.
        decryptedStrings = new String[4];
        encryptedStrings = new String[4];
        initStrings();
    }

    public BotRule(String label, String description, String version, @Nullable String author, RuleEntry... entries) {
        // defaultEnabled and defaultStrict are compile-time constants equal to true, so this
        // constructor always builds an enabled, strict rule.
        this(label, description, version, author, defaultEnabled == true, defaultStrict == true, entries);
    }

    public BotRule(String label, String description, String version, @Nullable String author, boolean enabled, boolean strict, RuleEntry... entries) {
        // Every occurrence of the first decrypted string in label is replaced by the second.
        // Resolving each decryptSite call may link its call site and run the cipher on first use.
        this.label = label.replace(decryptSite0(index0, keyHigh0 ^ keyLow0), decryptSite1(index1, keyHigh1 ^ keyLow1));
        // Same replacement scheme for the description, using slots 2 and 3.
        this.description = description.replace(decryptSite2(index2, keyHigh2 ^ keyLow2), decryptSite3(index3, keyHigh3 ^ keyLow3));
        this.version = version;
        this.author = author;
        this.enabled = enabled;
        this.strict = strict;
        this.entries = Arrays.asList(entries);
    }

    /**
     * Declared after the constructors, but a compile-time constant, so its value is inlined where
     * it is read.
     */
    private static final boolean defaultStrict = true;

    private static final boolean defaultEnabled = true;

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 88 and then with a fixed mask. The 64-bit result supplies the
        // eight key bytes.
        long key = seed;
        key ^= 88;
        key ^= 0xECE1406EAFFCFA01L;
        // Decryption runs only on the first request for an index. Later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(33 + 35), (byte)(35 + 34), (byte)(23 + 60), (byte)(14 + 33), (byte)(12 + 55), (byte)(57 + 9), (byte)(25 + 42), 47, (byte)(46 + 34), (byte)(73 + 2), (byte)(33 + 34), (byte)(19 + 64), (byte)(52 + 1), (byte)(75 + 5), (byte)(17 + 80), (byte)(75 + 25), (byte)(57 + 43), (byte)(82 + 23), 110, (byte)(50 + 53)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(41 + 28), (byte)(51 + 32)}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception, so
                // the caller sees no checked exception for that step.
                throw new RuntimeException(MaskedStrings.decode("\u015c\u0169\u0168\u012b\u016b\u0167\u0162\u016b\u0176\u0165\u0132\u0165\u0173\u017a\u0170\u016a\u0178\u017e\u013a\u04d0\u04c4\u04b7\u04cc\u04c2\u04b1\u04c3\u04c8\u04d2\u04d0\u04d0\u04db", (byte)61, 65));
            }
            byte[] keyBytes = new byte[8];
            // The key bytes are taken big-endian. For example, key 0x0102030405060708 gives bytes
            // 01 02 03 04 05 06 07 08, because shifting left by i*8 and then unsigned-right by 56
            // isolates byte i from the top.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key is wrapped in a DESKeySpec, and the IV is
            // eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted and read as UTF-8. The result is stored before
            // it is returned, so the slot is filled from then on.
            BotRule.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return BotRule.decryptedStrings[index];
    }

    // Bootstrap method, looked up by name, that links a call site to the string decryption method.
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Finds a static method of this class whose name and descriptor are built at runtime,
            // adapts it with asType to the requested type, and wraps it in a MutableCallSite. The
            // string argument is used only in the error message.
            return new MutableCallSite(lookup.findStatic(BotRule.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ExceptionMessages.decode("\u00dd\u00ff\u0101\u00e1\u0105\u0124\u011c\u0132\u011e\u00ed\u012b\u0121\u012f\u0129\u00f2\u0117\u0139\u0138\u0130\u0136\u0130\u0105", (byte)27, 66), BotRule.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // The message includes the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(EncodedText.decode("\u0469\u0476\u0475\u0438\u0478\u0474\u046f\u0478\u0483\u0472\u043f\u0472\u0480\u0487\u047d\u0477\u0485\u048b\u0447\u07dd\u07d1\u07c4\u07d9\u07cf\u07be\u07d0\u07d5\u07df\u07dd\u07dd\u07e8\u045f", (byte)27, 67) + string + KeyStringDecoder.decode("\u00ef", (byte)27, 65) + methodType.toString(), exception);
        }
    }

    private static void initStrings() {
        try {
            decryptKey = 595298971114915854L;
            // The key is derived like the one in a: a fixed mask is XORed into decryptKey, and the
            // bytes are then split out big-endian.
            long key = decryptKey ^ 0xECE1406EAFFCFA01L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte)(9 + 60), (byte)(27 + 56), (byte)(35 + 12), (byte)(29 + 38), (byte)(21 + 45), (byte)(38 + 29), (byte)(12 + 35), (byte)(73 + 7), (byte)(47 + 28), (byte)(46 + 21), (byte)(46 + 37), (byte)(14 + 39), (byte)(47 + 33), 97, (byte)(78 + 22), (byte)(64 + 36), (byte)(60 + 45), (byte)(109 + 1), (byte)(79 + 24)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(11 + 57), 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        // Fills all four slots that a reads later, each through a decoder with its
                        // own masked text and offsets.
                        encryptedStrings[0] = KeyStrings.decode("\u0559\u052c\u0524\u0559\u0538\u052d\u0535\u0531\u053b\u051d\u053e\u0527", (byte)35, 70);
                        encryptedStrings[1] = TextDecoder.decode("\u048f\u0464\u0481\u0463\u0455\u0456\u047a\u0456\u046d\u046e\u0475\u0466", (byte)35, 67);
                        encryptedStrings[2] = CharDecoder.decode("\u0498\u046b\u0463\u0498\u0477\u046c\u0474\u0470\u047a\u045c\u047d\u0466", (byte)35, 68);
                        encryptedStrings[3] = DescriptorStrings.decode("\u0550\u0525\u0542\u0524\u0516\u0517\u053b\u0517\u052e\u052f\u0536\u0527", (byte)35, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = LiteralDecoder.decode("\u010f\u0140\u0135\u0139\u00fc\u013e\u0131\u0140\u013b\u0100\u0110\u010d", (byte)35, 66);
                        encryptedStrings[1] = KeyStrings.reveal("\u0517\u0533\u0528\u0544\u052d\u055d\u0510\u055c\u0517\u055d\u0521\u0527", (byte)35, 69);
                        encryptedStrings[2] = ShiftedText.decode("\u00fb\u00ff\u0129\u0111\u00fe\u011a\u0111\u012f\u013e\u0102\u011c\u010d", (byte)35, 65);
                        encryptedStrings[3] = StringCrypt.decode("\u0526\u0528\u0537\u0525\u051a\u052e\u0517\u052e\u055b\u0519\u053e\u0527", (byte)35, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringUnmasker.decode("\u0131\u012c\u0140\u0100\u010f\u0116\u0102\u011e\u0130\u0145\u013b\u0144\u0145\u0128\u0106\u014d\u0105\u013d\u010f\u0123\u0144\u0141\u0118\u0119", (byte)35, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = LiteralDecoder.reveal("\u0476\u0468\u0455\u0486\u046b\u046f\u0458\u0467\u0496\u0498\u0481\u0466", (byte)35, 67);
                        break;
                    }
                    default: {
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Any throwable, checked or not, leaves the static initializer unwrapped. The JVM then
            // reports a non-Error as ExceptionInInitializerError.
            throw BotRule.rethrow(throwable);
        }
    }

    /**
     * Because of erasure the cast to T is not checked, so a checked throwable can be thrown
     * without declaring it. The RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Links the call site on first use and decodes the string through it.
    private static String decryptSite0(int index, long key) {
        // Cell 0 is reserved for this call site. A null cell means it has not been linked yet.
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                // The bootstrap handle is invoked with a lookup, a name and the (int,long)String
                // type, and site checks that the result is a CallSite of exactly that type.
                callLinkage = CallLinkage.keep(0, CallLinkage.site(BotRule.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", BotRule.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                // A failed link is stored too, so every later call rethrows the same error instead
                // of retrying.
                callLinkage = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String signature, which site already verified.
            // Exceptions thrown by the target pass through pass unchanged.
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap method c, which all four call sites share.
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(BotRule.class, "c", BotRule.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures are turned into the matching LinkageError, so the
                // cell only ever stores LinkageErrors.
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        // Returns the handle, or throws the stored error on this call and every later one.
        return (MethodHandle)callLinkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's signature: (Lookup, String, MethodType) returning Object.
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        // Matches a's signature: (int, long) returning String. site compares the linked target
        // against this type.
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String decryptSite1(int index, long key) {
        // Same linking scheme as decryptSite0, using cell 2 and its own site name.
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, CallLinkage.site(BotRule.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", BotRule.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String decryptSite2(int index, long key) {
        // Same linking scheme, using cell 3.
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(3, CallLinkage.site(BotRule.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", BotRule.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static String decryptSite3(int index, long key) {
        // Same linking scheme, using cell 4.
        CallLinkage callLinkage = CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(4, CallLinkage.site(BotRule.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", BotRule.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callLinkage.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Holds the outcome of one link, either a value or a LinkageError. Every call to keep in this
     * class passes exactly one non-null of the two.
     */
    private static final class CallLinkage {
        final Object value;

        final LinkageError error;

        /**
         * Five cells: 0, 2, 3 and 4 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(5);

        CallLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallLinkage keep(int cell, Object object, LinkageError linkageError) {
            // compareAndSet from null means the first stored outcome wins. Racing threads then
            // read back that same instance rather than their own.
            CallLinkage.cells.compareAndSet(cell, null, new CallLinkage(object, linkageError));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access, so a failed link fails the same way each
            // time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // The arguments are the lookup, name and type, and the type at position 2 is what
                // the target is checked against.
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                // Errors such as the LinkageErrors checked above propagate as they are. Any other
                // throwable is wrapped in BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and any other type
            // gives IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original exception's cause when it has one, or else the exception
            // itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as BotRule.rethrow, used to let target exceptions out of the
         * decryptSite methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
