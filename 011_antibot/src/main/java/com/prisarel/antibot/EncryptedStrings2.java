/*
 * Turns a raw network address into text and supplies the literal pieces of that text through a
 * decryption path that is linked and cached on first use. toHex chooses a layout by byte count and
 * gets its separators and its error message from siteString0 to siteString4. On its first call,
 * each of these links a call site through the bootstrap handle from handleLookup and stores either
 * the site or the linkage failure in CallSiteLinker.cells, so later calls reuse it. The linked
 * target derives a DES key from its long argument, then decrypts and caches the Base64 entry of
 * encodedStrings at the given index. The static initializer must fill encodedStrings before any of
 * this runs.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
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

public class EncryptedStrings2 {

    /**
     * These constants are fixed at class initialization from bit reversals and rotations; toHex
     * uses them as byte indices, masks, shift counts, loop bounds and key arguments, so changing
     * one changes which byte or which decrypted piece is used.
     */
    private static final long firstKey = Long.reverse(-3987160304785773406L);
    private static final long keyC = Long.reverse(-3987160304785773406L);
    private static final long keyE = Long.reverse(-3987160304785773406L);
    private static final int lowByteMask = Integer.reverse(-16777216);
    private static final long keyI = Long.reverse(6677363612827561122L);
    /**
     * Because ~n + 1 equals -n and Java uses only the low five bits of an int shift count, the
     * pair of shifts rotates the literal right by n mod 32.
     */
    private static final int indexB = (3072 >>> 138 | 3072 << ~138 + 1) & ~0;
    private static final int shiftC = (8388608 >>> 215 | 8388608 << -215) & ~0;
    private static final int indexA = (0 >>> 11 | 0 << ~11 + 1) & ~0;
    private static final int shiftE = 6291456 >>> 181 | 6291456 << ~181 + 1;
    private static final int maskB = 261120 >>> 98 | 261120 << -98;
    private static final long keyF = Long.reverse(6677363612827561122L);
    private static final int indexC = Integer.reverse(Integer.MIN_VALUE);
    private static final int indexD = Integer.reverse(Integer.MIN_VALUE);
    private static final int shiftB = 512 >>> 72 | 512 << ~72 + 1;
    private static final int shiftG = (4 >>> 159 | 4 << ~159 + 1) & ~0;
    private static final int hexLoopStart = Integer.reverse(0);
    private static final int separatorMask = 0 >>> 171 | 0 << -171;
    private static final int maskE = Integer.reverse(-16777216);
    private static final int maskI = (-134217721 >>> 219 | -134217721 << ~219 + 1) & ~0;
    private static final int offsetC = Integer.reverse(Integer.MIN_VALUE);
    private static final long keyH = Long.reverse(-7782220156096217088L);
    private static final int shiftH = Integer.reverse(1073741824);
    private static final int encodedCount = Integer.reverse(-1610612736);
    private static final int separatorLimit = Integer.reverse(-536870912);
    private static final int shiftD = Integer.reverse(Integer.MIN_VALUE);
    private static final int maskD = 32640 >>> 199 | 32640 << -199;
    private static final int maskH = -536870881 >>> 93 | -536870881 << ~93 + 1;
    private static final int maskG = (128 >>> 101 | 128 << ~101 + 1) & ~0;
    private static final int maskA = (-1 >>> 148 | -1 << -148) & ~0;
    /**
     * XORed with a fixed constant in initEncodedStrings to form the key built there.
     */
    private static final long cipherKeySeed = 4986941948758807866L;
    private static final int builderCapacity = Integer.reverse(-469762048);
    private static final int maskF = (-1 >>> 221 | -1 << -221) & ~0;
    private static final int hexLoopLimit = Integer.reverse(268435456);
    private static final long keyG = Long.reverse(-7782220156096217088L);
    private static final int cacheSize = (80 >>> 132 | 80 << -132) & ~0;
    /**
     * A null slot means that index has not been decrypted yet; a(int, long) fills each slot on its
     * first request.
     */
    private static final String[] decryptedCache = new String[cacheSize];
    /**
     * Holds the Base64 cipher texts that a(int, long) reads by index.
     */
    private static final String[] encodedStrings = new String[encodedCount];

    static {
        // Static initializers run in text order, so both arrays above already exist when this
        // fills encodedStrings.
        initEncodedStrings();
    }

    // Formats a raw 4-byte (IPv4) or 16-byte (IPv6) address as text.
    public static String toHex(byte[] data) {
        switch (data.length) {
            case 4:
                // The four bytes, each ANDed with its own mask, are joined by three strings
                // fetched through siteString0 to siteString2; the second and third key arguments
                // are formed by XORing two constants at the call.
                return (data[indexA] & maskE) + siteString0(indexD, firstKey) + (data[indexC] & maskH)
                        + siteString1(shiftB, keyI ^ keyH) + (data[shiftH] & maskI) + siteString2(shiftE, keyF ^ keyG)
                        + (data[indexB] & maskD);
            case 16: {
                StringBuilder hex = new StringBuilder(builderCapacity);
                // Each pass builds one group from two bytes: the byte at group << shiftD, shifted
                // left by shiftG and masked with maskB, ORed with the byte at (group << shiftC) +
                // offsetC masked with lowByteMask, and printed by Integer.toHexString, which
                // writes no leading zeros.
                for (int group = hexLoopStart; group < hexLoopLimit; group++) {
                    hex.append(Integer.toHexString(data[group << shiftD] << shiftG & maskB
                            | data[(group << shiftC) + offsetC] & lowByteMask));
                    // A separator follows a group only while group is below separatorLimit.
                    if (group < separatorLimit) {
                        hex.append(siteString3(separatorMask & maskF, keyC));
                    }
                }
                return hex.toString();
            }
            default:
                // Any other length fails, with the actual length appended to the message from
                // siteString4.
                throw new IllegalArgumentException(siteString4(maskG & maskA, keyE) + data.length);
        }
    }

    // Links the string call sites to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup caller, String key, MethodType type) {
        try {
            byte[] nameBytes = {97};
            // The handle is found by name and by a method type parsed from a descriptor string
            // resolved against this class's loader; asType adapts it to the requested call-site
            // type before MutableCallSite wraps it.
            return new MutableCallSite(caller.findStatic(EncryptedStrings2.class, new String(nameBytes, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(Codebook.decipher("", (byte) 121, 67),
                            EncryptedStrings2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped, and the message carries the requested
            // key and type.
            throw new RuntimeException(Lexicon.decrypt("", (byte) 121, 65) + key
                    + Glossary.reveal("", (byte) 121, 70) + type.toString(), e);
        }
    }

    private static void initEncodedStrings() {
        try {
            long masterKey = cipherKeySeed ^ 0x5119e257e6041e9aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // DES key bytes taken from the long, most significant byte first
            byte[] keyData = new byte[8];
            // With the loop below, for index 3 the long is shifted left 24 bits, dropping its top
            // three bytes, and >>> 56 then leaves what was the fourth byte from the top.
            keyData[0] = (byte) (masterKey >>> 56);
            for (int index = 1; index < 8; index++) {
                keyData[index] = (byte) (masterKey << index * 8 >>> 56);
            }
            // The IV is eight zero bytes, and DESKeySpec reads the first eight bytes of keyData.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Fills slots 0 to 4, which hold the cipher texts that a(int, long) later
                        // decodes and decrypts.
                        encodedStrings[0] = Phrasebook.decrypt("", (byte) 36, 65);
                        encodedStrings[1] = Codebook.decode("", (byte) 36, 66);
                        encodedStrings[2] = Almanac.decode("", (byte) 36, 66);
                        encodedStrings[3] = Ledger.decipher("", (byte) 36, 67);
                        encodedStrings[4] = Register.decode("", (byte) 36, 66);
                        break;
                    case 1:
                        encodedStrings[0] = Catalog.decode("", (byte) 36, 66);
                        encodedStrings[1] = Lexicon.unmask("", (byte) 36, 68);
                        encodedStrings[2] = Register.decode("", (byte) 36, 66);
                        encodedStrings[3] = Codebook.decrypt("", (byte) 36, 65);
                        encodedStrings[4] = Archive.decrypt("", (byte) 36, 65);
                        break;
                    case 2:
                        encodedStrings[0] = Roster.decode("", (byte) 36, 66);
                        break;
                    case 4:
                        encodedStrings[0] = Vocabulary.decode("", (byte) 36, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Checked exceptions leave the static initializer unchanged through rethrow, and the
            // JVM reports them as ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    public static String a(InetAddress address) {
        // getAddress gives 4 bytes for an IPv4 address and 16 for IPv6, matching the two cases in
        // toHex.
        return toHex(address.getAddress());
    }

    private static String a(int encodedStringIndex, long masterKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long selects the key and the index selects the entry, so both must match
        // what the entry was encrypted with.
        long key = masterKey ^ 0x29L ^ 0x5119e257e6041e9aL;
        if (decryptedCache[encodedStringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failures to obtain the cipher or key factory surface as an unchecked exception.
                throw new RuntimeException(Thesaurus.decode("", (byte) 64, 66));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyData[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded, then DES is applied with doFinal and the result read as UTF-8; if
            // decryption throws, the slot stays null and the next call tries again.
            decryptedCache[encodedStringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[encodedStringIndex])), StandardCharsets.UTF_8);
        }
        return decryptedCache[encodedStringIndex];
    }

    /**
     * The cast to T is erased, so the original throwable, checked or not, is thrown unchanged; the
     * RuntimeException return type lets callers write throw rethrow(t) to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String siteString0(int lambda0, long lambda1) {
        // Cell 0 holds this site; on first use it is linked and stored, and if linking fails the
        // LinkageError is stored instead and thrown again on every later call.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(handleLookup(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String signature, which the String cast and
            // the parameter types supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(lambda0, lambda1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodHandle handleLookup() {
        // Cell 1 holds the bootstrap handle that all five string sites share, so the lookup runs
        // once.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(EncryptedStrings2.class, "", bootstrapType());
                linked = CallSiteLinker.keep(1, handle, null);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                // Reflective lookup failures are turned into the matching LinkageError so they can
                // be cached like any other link failure.
                LinkageError error = CallSiteLinker.failure(e);
                linked = CallSiteLinker.keep(1, null, error);
            } catch (LinkageError e) {
                linked = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's parameters (Lookup, String, MethodType) and its Object return.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        // site() compares the linked target's type with this type and rejects any mismatch.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String siteString1(int lambda0, long lambda1) {
        // Same linking pattern as siteString0, using cell 2.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(handleLookup(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(lambda0, lambda1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String siteString2(int lambda0, long lambda1) {
        // Same linking pattern, using cell 3.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(handleLookup(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(lambda0, lambda1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String siteString3(int lambda0, long lambda1) {
        // Same linking pattern, using cell 4, which supplies the separator in the 16-byte layout.
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(handleLookup(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(lambda0, lambda1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String siteString4(int lambda0, long lambda1) {
        // Same linking pattern, using cell 5, which supplies the error message prefix.
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(handleLookup(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(lambda0, lambda1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * An immutable holder of one link result for one cell: either a value or the LinkageError that
     * linking produced.
     */
    private static final class CallSiteLinker {

        /**
         * Six cells: 0 and 2 to 5 hold string call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<EncryptedStrings2.CallSiteLinker> cells = new AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static EncryptedStrings2.CallSiteLinker keep(int id, Object value, LinkageError error) {
            // compareAndSet only replaces null, so when threads race the first stored result wins;
            // returning cells.get(id) makes every caller use that winner rather than its own new
            // object.
            cells.compareAndSet(id, null, new EncryptedStrings2.CallSiteLinker(value, error));
            return cells.get(id);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is thrown on every access instead of relinking.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are (lookup, name, type), so args[2] is the call-site type checked below.
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new BootstrapMethodError(new ClassCastException());
                } else {
                    CallSite site = (CallSite) value;
                    if (!site.getTarget().type().equals(args[2])) {
                        throw new BootstrapMethodError(new WrongMethodTypeException());
                    } else {
                        return site;
                    }
                }
            } catch (Error error) {
                // Errors pass through as they are, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstraper, Object... args) {
            try {
                if (bootstraper.type().parameterCount() < 2 || bootstraper.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    Class<?> type = (Class<?>) args[2];
                    // Invoking through identity(type) converts the bootstrap result to args[2]'s
                    // class, and a failed conversion becomes a BootstrapMethodError.
                    return MethodHandles.identity(type).invoke(bootstraper.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already inside the exception is returned as it is; otherwise the
            // later instanceof checks replace the IncompatibleClassChangeError default with a more
            // specific error.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }
                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }
                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }
                // The new error's cause is the underlying cause if there is one, else the
                // reflective exception itself.
                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same erased-cast throw as rethrow, used by the string sites.
            throw (T) throwable;
        }
    }
}
