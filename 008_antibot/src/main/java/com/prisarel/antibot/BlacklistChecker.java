/*
 * Keeps a labelled list of address ranges and answers whether an address falls inside any of them,
 * remembering each blocked address so later checks skip the range scan. Both loadHosts overloads
 * replace the ranges and log each host that fails to parse. The log text is assembled from four
 * strings fetched through lazily linked call sites. Each call site is linked once by the bootstrap
 * method c to the decrypting method a, which decodes one slot of encryptedStrings with a key
 * derived from its long argument and caches the result in decryptedStrings. The static initializer
 * must fill the index and key fields and the encrypted table before any message is built.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BlacklistChecker {

    final String label;
    /**
     * Formatted addresses already found blocked; only isBlocked adds to it and nothing here
     * removes entries, so an address stays blocked after loadHosts replaces the ranges.
     */
    final Set<String> seenHosts = new HashSet<>();
    /**
     * A copy-on-write list, so containsAddress iterates a snapshot even while loadHosts clears and
     * refills it.
     */
    final List<CidrRange> entries = new CopyOnWriteArrayList<>();

    // String decryption state
    static String[] decryptedStrings;
    /**
     * Base64 ciphertexts, slot for slot with decryptedStrings; filled by initStrings.
     */
    static String[] encryptedStrings;
    /**
     * Assigned in initStrings, where it is XORed with a constant to form that method's key; a
     * derives its key from its own argument instead.
     */
    static long stringSeed;

    // Arguments passed to the call sites that build the log messages
    static int arrayPrefixIndex;
    /**
     * Only arrayPrefixIndex & arrayPrefixMask reaches the call, so the mask of -1 set below leaves
     * the index unchanged.
     */
    static int arrayPrefixMask;
    static long arrayPrefixKey;
    static int arrayInfixIndex;
    static long arrayInfixKey;
    static long arrayInfixKeyMask;
    static long setPrefixKey;
    static long setPrefixKeyMask;
    static int setInfixIndex;
    static long setInfixKey;
    /**
     * Integer.reverse(0) is 0, so the set overload's prefix reads slot 0.
     */
    static int setPrefixIndex = Integer.reverse(0);

    static {
        setPrefixKey = Long.reverse(-95195252015767016L);
        setPrefixKeyMask = Long.reverse(-5476377146882523136L);
        // Reversing the sign bit gives 1, so the set overload's infix reads slot 1.
        setInfixIndex = Integer.reverse(Integer.MIN_VALUE);
        setInfixKey = Long.reverse(5381181894866756120L);
        // Shift counts use only their low five bits: 107 acts as 11 and ~107 + 1 as 21, so 4096
        // >>> 11 is 2, 4096 << 21 overflows to 0, and the prefix index is 2.
        arrayPrefixIndex = 4096 >>> 107 | 4096 << ~107 + 1;
        arrayPrefixMask = -1 >>> 247 | -1 << ~247 + 1;
        arrayPrefixKey = Long.reverse(5381181894866756120L);
        // Same rotation with 41 acting as 9 and -41 as 23: 1536 >>> 9 is 3 and 1536 << 23 is 0, so
        // the infix index is 3.
        arrayInfixIndex = (1536 >>> 41 | 1536 << ~41 + 1) & ~0;
        arrayInfixKey = Long.reverse(-95195252015767016L);
        arrayInfixKeyMask = Long.reverse(-5476377146882523136L);
        // Integer.reverse(536870912) moves bit 29 to bit 2, giving 4 slots, one per message part.
        decryptedStrings = new String[Integer.reverse(536870912)];
        encryptedStrings = new String[Integer.reverse(536870912)];
        // Must run after both arrays exist, since it writes into encryptedStrings.
        initStrings();
    }

    public String getLabel() {
        return label;
    }

    public BlacklistChecker(String label) {
        this.label = label;
    }

    /**
     * Stops at the first range that matches; with no ranges loaded it returns false.
     */
    final boolean containsAddress(InetAddress addr) {
        for (CidrRange entry : entries) {
            if (entry.matches(addr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears first, so the list is empty while hosts are parsed, and a host that fails to parse is
     * logged and skipped without stopping the rest.
     */
    public void loadHosts(String[] hosts) {
        entries.clear();

        for (String s : hosts) {
            try {
                CidrRange entry = new CidrRange(s);
                entries.add(entry);
            } catch (UnknownHostException ex) {
                // The message is slot 2, the label, slot 3, then the bad host string.
                PluginLogger.error(arrayErrorPrefix(arrayPrefixIndex & arrayPrefixMask, arrayPrefixKey) + label
                        + arrayErrorInfix(arrayInfixIndex, arrayInfixKey ^ arrayInfixKeyMask) + s, ex);
            }
        }
    }

    /**
     * Only positive results are cached, so an address outside every range is rescanned on each
     * call.
     */
    public boolean isBlocked(InetAddress addr) {
        String host = AddressHasher.formatAddress(addr);
        // A cached hit returns true even if the current ranges no longer cover the address.
        if (seenHosts.contains(host)) {
            return true;
        }

        if (!containsAddress(addr)) {
            return false;
        }

        seenHosts.add(host);
        return true;
    }

    /**
     * Same flow as the array overload, in the set's iteration order, but the message uses slots 0
     * and 1.
     */
    public void loadHosts(Set<String> hosts) {
        entries.clear();

        for (String s : hosts) {
            try {
                CidrRange entry = new CidrRange(s);
                entries.add(entry);
            } catch (UnknownHostException ex) {
                PluginLogger.error(setErrorPrefix(setPrefixIndex, setPrefixKey ^ setPrefixKeyMask) + label
                        + setErrorInfix(setInfixIndex, setInfixKey) + s, ex);
            }
        }
    }

    // ----- String decryption -----

    // Looked up by name from the bootstrap method c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Key material for this slot is the caller's key XORed with 0x2D and a fixed constant.
        long polyKey = 0x2D ^ key ^ 0x83F1CF1F9ADDAA49L;
        // Each slot is decrypted on its first request only; later calls return the cached text.
        if (decryptedStrings[index] == null) {
            Cipher des;
            SecretKeyFactory skf;
            try {
                // The cipher and key factory are looked up on each uncached call; a lookup failure
                // is rethrown as a RuntimeException.
                des = Cipher.getInstance(new String(new byte[] { (byte) (10 + 58), (byte) (25 + 44), (byte) (8 + 75),
                        (byte) (34 + 13), 67, (byte) (36 + 30), (byte) (42 + 25), (byte) (39 + 8), (byte) (6 + 74),
                        (byte) (65 + 10), 67, (byte) (10 + 73), (byte) (28 + 25), (byte) (36 + 44), (byte) (5 + 92),
                        (byte) (80 + 20), (byte) (70 + 30), (byte) (34 + 71), (byte) (82 + 28), (byte) (48 + 55) },
                        StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (52 + 16), 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringVault.decode("\u0448\u0455\u0454\u0417\u0457\u0453\u044e\u0457\u0462\u0451\u041e\u0451\u045f\u0466\u045c\u0456\u0464\u046a\u0426\u07aa\u07c1\u07bf\u07af\u078f\u07b0\u07c0\u07a5\u07c0\u07c5",
                        (byte) 16, 67));
            }
            // Splits polyKey into eight bytes, most significant first: shifting left by 8·i and
            // keeping the top 8 bits yields byte i, so 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            byte[] raw = new byte[8];
            raw[0] = (byte) (polyKey >>> 56);
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) (polyKey << (i << 3) >>> 56);
            }
            // A zero IV is used, so the plaintext depends only on the key and the ciphertext.
            des.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(raw)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8.
            decryptedStrings[index] = new String(des.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Builds a cipher from stringSeed the same way a builds its own, then fills encryptedStrings;
     * any failure is rethrown from the static initializer.
     */
    static void initStrings() {
        try {
            Cipher des;
            SecretKeyFactory skf;
            byte[] raw;
            stringSeed = 1749598754781246847L;
            long polyKey = stringSeed ^ 0x83F1CF1F9ADDAA49L;

            des = Cipher.getInstance(new String(new byte[] { (byte) (52 + 16), (byte) (60 + 9),
                    (byte) (62 + 21), (byte) (40 + 7), (byte) (36 + 31), (byte) (8 + 58), (byte) (44 + 23),
                    (byte) (30 + 17), 80, (byte) (58 + 17), (byte) (45 + 22), (byte) (34 + 49), (byte) (18 + 35),
                    (byte) (75 + 5), (byte) (82 + 15), (byte) (79 + 21), (byte) (62 + 38), (byte) (91 + 14),
                    (byte) (72 + 38), (byte) (3 + 100) }, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (67 + 1), 69, 83 }, StandardCharsets.UTF_8));
            raw = new byte[8];
            raw[0] = (byte) (polyKey >>> 56);
            for (int i = 1; i < 8; i++) {
                raw[i] = (byte) (polyKey << (i << 3) >>> 56);
            }
            des.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(raw)),
                    new IvParameterSpec(new byte[8]));
            // With a bound of 1, the switch runs only for i = 0, whose case fills slots 0 to 3.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0 -> {
                        encryptedStrings[0] = TextTable.decipher("\u052e\u055c\u055e\u0552\u0550\u0552\u0537\u0558\u0549\u0554\u0550\u0541", (byte) 108, 68);
                        encryptedStrings[1] = CharMask.reveal("\u05a2\u0575\u0577\u059c\u0562\u0582\u059b\u05a0\u0561\u0594\u0576\u058c\u0584\u056e\u0581\u057f\u05a4\u057b\u05ab\u05a0\u0584\u0580\u0581\u05ae\u05b2\u0576\u05aa\u05b8\u0591\u0592\u0589\u05b2", (byte) 108, 70);
                        encryptedStrings[2] = ByteMask.unmask("\u018c\u01ba\u01bc\u01b0\u01ae\u01b0\u0195\u01b6\u01a7\u01b2\u01ae\u019f", (byte) 108, 65);
                        encryptedStrings[3] = NameTable.reveal("\u05a2\u0575\u0577\u059c\u0562\u0582\u059b\u05a0\u0561\u0594\u0576\u058c\u0584\u056e\u0581\u057f\u05a4\u057b\u05ab\u05a0\u0584\u0580\u0581\u05ae\u05b2\u0576\u05aa\u05b8\u0591\u0592\u0589\u05b2", (byte) 108, 70);
                    }
                    case 1 -> {
                        encryptedStrings[0] = eValueProcessor.unwrap("\u0578\u0576\u0595\u057f\u0563\u0578\u0591\u0572\u05a9\u0566\u0577\u0570", (byte) 108, 69);
                        encryptedStrings[1] = NameTable.reveal("\u05a2\u0575\u0577\u059c\u0562\u0582\u059b\u05a0\u0561\u0594\u0576\u058c\u0584\u056e\u0581\u057f\u05a4\u057b\u05ab\u05a0\u0584\u058a\u05ac\u0570\u0576\u05b7\u057a\u0588\u05b0\u05b8\u05b5\u05ae", (byte) 108, 70);
                        encryptedStrings[2] = KeyTable.unmask("\u01ab\u019c\u01a5\u0190\u019d\u01a4\u01c2\u01d0\u01a8\u01d8\u01a2\u019f", (byte) 108, 65);
                        encryptedStrings[3] = KeyTable.reveal("\u05a2\u0575\u0577\u059c\u0562\u0582\u059b\u05a0\u0561\u0594\u0576\u058c\u0584\u056e\u0581\u057f\u05a4\u057b\u05ab\u05a0\u0584\u0587\u0597\u05a3\u0585\u05b5\u05bc\u0588\u057a\u05b7\u05a9\u05c1", (byte) 108, 70);
                    }
                    case 2 -> {
                        encryptedStrings[0] = SymbolTable.decipher("\u056b\u055d\u0534\u0554\u054e\u0551\u054d\u0579\u0573\u0537\u0533\u0546\u055d\u0569\u056d\u053b\u053c\u0541\u0573\u0540\u053f\u055f\u054c\u054d", (byte) 108, 68);
                    }
                    case 4 -> {
                        encryptedStrings[0] = StringVault.decode("\u0550\u0547\u0560\u052d\u0533\u0545\u0551\u0579\u0565\u052d\u055a\u053d\u055e\u053a\u053d\u054f\u054a\u0543\u0555\u0570\u053d\u054f\u054c\u054d", (byte) 108, 67);
                    }
                    default -> {
                    }
                }
            }
        } catch (Throwable t) {
            // Passes the throwable on unchanged; thrown during class initialization, an Error
            // propagates as is and anything else surfaces as ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception is thrown without being declared; the
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    /**
     * Five cells, each written once with the outcome of a linking attempt: cell 1 holds the
     * bootstrap handle, and cells 0, 2, 3 and 4 hold call sites; a stored LinkageError is rethrown
     * on every later use.
     */
    private static final class Linkage {  // bootstrap dispatch
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value; final LinkageError error;  // value = CallSite or constant value
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet installs only into an empty cell, and the cell is read back, so racing
         * threads all use the first stored outcome.
         */
        static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }
        Object get() { if (error != null) throw error; return value; }
        /**
         * Calls the bootstrap with lookup, name and type; the result must be a CallSite whose
         * target type equals the requested type in arguments[2]. Errors pass through, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {  // CallSite factory
            try { Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made; } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {  // constant factory
            // Requires a bootstrap with at least two parameters, the first a Lookup, and passes
            // its result through an identity handle of the class in arguments[2].
            try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error e) { throw e; } catch (Throwable e) { throw new BootstrapMethodError(e); }
        }
        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is reused; otherwise
         * the type follows the exception, defaulting to IncompatibleClassChangeError, with the
         * original cause attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause()); return le;
        }
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }
    /**
     * Resolves c once and keeps it in cell 1; a failed lookup is stored too, so every later call
     * rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) try {
            cell = Linkage.keep(1, MethodHandles.lookup().findStatic(BlacklistChecker.class, "c",
                    MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class})), null);
        } catch (ReflectiveOperationException e) { cell = Linkage.keep(1, null, Linkage.failure(e)); }
        catch (LinkageError e) { cell = Linkage.keep(1, null, e); }
        return (MethodHandle) cell.get();
    }
    /**
     * Whatever name n is requested, the site targets the same static method adapted to t, so the
     * int index passed at the call picks the slot. n and t appear only in the failure message.
     */
    static Object c(MethodHandles.Lookup l, String n, MethodType t) {
        try { return new MutableCallSite(l.findStatic(BlacklistChecker.class, new String(new byte[] { 96+1 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStrings.reveal("\u04f4\u0516\u0518\u04f8\u051c\u053b\u0533\u0549\u0535\u0504\u0542\u0538\u0546\u0540\u0509\u052e\u0550\u054f\u0547\u054d\u0547\u051c", (byte) 16, 32+38), BlacklistChecker.class.getClassLoader())).asType(t)); }
        catch (Exception e) { throw new RuntimeException(Decoder3.unmask("\u0102\u010f\u010e\u00d1\u0111\u010d\u0108\u0111\u011c\u010b\u00d8\u010b\u0119\u0120\u0116\u0110\u011e\u0124\u00e0\u0464\u047b\u0479\u0469\u0449\u046a\u047a\u045f\u047a\u047f\u00f6", (byte) 16, 25 + 40) + n + StringVault.unscramble("\u00d9", (byte) 16, 34 + 32) + t.toString(), e); }
    }

    // Lazily linked call sites resolving the parts of the log messages
    private static String arrayErrorPrefix(int index, long key) {
        // Links cell 0 on first use; invokeExact needs the exact (int, long) to String type, which
        // site has already checked.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) try {
            cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", MethodType.methodType(String.class, new Class<?>[]{ int.class, long.class })), null);
        } catch (LinkageError e) { cell = Linkage.keep(0, null, e); }
        // Any throwable from the target, including checked ones, is rethrown unchanged through
        // pass.
        try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * As arrayErrorPrefix, but the site lives in cell 2.
     */
    private static String arrayErrorInfix(int index, long key) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) try {
            cell = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", MethodType.methodType(String.class, new Class<?>[]{ int.class, long.class })), null);
        } catch (LinkageError e) { cell = Linkage.keep(2, null, e); }
        try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Uses its own cell 3, so it gets a separate call site from arrayErrorPrefix even though the
     * requested name is the same.
     */
    private static String setErrorPrefix(int index, long key) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) try {
            cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", MethodType.methodType(String.class, new Class<?>[]{ int.class, long.class })), null);
        } catch (LinkageError error) { cell = Linkage.keep(3, null, error); }
        try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * As setErrorPrefix, with its site in cell 4.
     */
    private static String setErrorInfix(int index, long key) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) try {
            cell = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", MethodType.methodType(String.class, new Class<?>[]{ int.class, long.class })), null);
        } catch (LinkageError error) { cell = Linkage.keep(4, null, error); }
        try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw Linkage.pass(t); }
    }

}
