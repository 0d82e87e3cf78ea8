/*
 * Turns an InetAddress or its raw bytes into text, giving IPv4 as four decimal octets and IPv6 as
 * eight hex groups. The separators and the error-message prefix are not literals. Each comes from
 * a decryptSiteN helper that links a call site once through bootstrap. That call site's target is
 * a(), which decrypts a Base64 entry of colorCodeB with a key built into a DESKeySpec and caches
 * the plaintext in cacheSize. The static initializer must fill colorCodeB before any formatting
 * call. The linked call sites and the bootstrap handle are shared across threads through
 * CallSiteCell's slot array.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class AddressFormatter {

    /**
     * Mixed into the key both in a() and in initStrings, so a caller's key only works after this
     * XOR.
     */
    private static final long xorSeedB = 0x5dffce4a38b4460cL;
    // Keys handed to the string decryption call sites
    private static final long combinedKey = Long.reverse(167747565355851008L) ^ Long.reverse(-7638104968020361216L);
    private static final long reversedKey = Long.reverse(-7758587778816221952L);

    /**
     * Set inside initStrings and then XORed with xorSeedB to form that method's key.
     */
    private static long seedHex2E;
    /**
     * Decrypted plaintext per table index, filled lazily by a(); a null entry means that index has
     * not been decrypted yet.
     */
    private static String[] cacheSize;
    /**
     * Base64 ciphertext per table index; a() reads it only when the matching cacheSize entry is
     * still null.
     */
    private static String[] colorCodeB;

    static {
        // Both arrays must exist before initStrings writes colorCodeB, or the static initializer
        // fails with a NullPointerException.
        cacheSize = new String[5];
        colorCodeB = new String[5];
        initStrings();
    }

    /**
     * Delegates to formatBytes, so it shows the same 4-versus-16 byte split and the same exception
     * for other lengths.
     */
    public static String formatAddress(InetAddress inetAddress) {
        return formatBytes(inetAddress.getAddress());
    }

    // Decrypts the table entry at the given index and caches it; the bootstrap method looks this up by name
    private static String a(int index, long key) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        // Undoes the caller's side of the key; the same index with a different key would give
        // different bytes or a padding failure.
        key ^= 0x69L ^ xorSeedB;
        // Decrypts at most once per index, though two threads racing here may both decrypt and
        // write the same text.
        if (cacheSize[index] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory keyFactory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
				keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MethodDescriptorDecoder.decrypt("", (byte) 86, 66));
            }
            // Spreads the 64-bit key big-endian into 8 bytes, so 0x0102030405060708 gives
            // {01,02,…,08}: (key << 8*i) >>> 56 keeps byte i.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(bytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            cacheSize[index] = new String(cipher.doFinal(Base64.getDecoder().decode(colorCodeB[index])), StandardCharsets.UTF_8);
        }
        return cacheSize[index];
    }

    // Fills the encrypted string table; only the first case is reached
    private static void initStrings() {
        try {
            // Fixed seed.
            seedHex2E = 52670153031141952L;
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory keyFactory;
            // This key is derived with the same byte spreading as in a().
            long key = seedHex2E ^ xorSeedB;
            cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(bytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
			for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Only the five slots written here exist, and formatBytes reads indices 0
                        // to 4 through its call sites.
                        colorCodeB[0] = StringCipherA2.unmask("", (byte) 19, 69);
                        colorCodeB[1] = StringCipherB3.decipher("", (byte) 19, 68);
                        colorCodeB[2] = ErrorTextDecoder.decipher("", (byte) 19, 68);
                        colorCodeB[3] = StringDecoderI.unscramble("", (byte) 19, 67);
                        colorCodeB[4] = StringDecryptorL.unscramble("", (byte) 19, 67);
                        break;
                    case 1:
                        colorCodeB[0] = ConstantDecoder.decode("", (byte) 19, 65);
                        colorCodeB[1] = StringCipherD.decipher("", (byte) 19, 68);
                        colorCodeB[2] = StringDecoderG.unscramble("", (byte) 19, 67);
                        colorCodeB[3] = ChatTextDecoder.decode("", (byte) 19, 65);
                        colorCodeB[4] = StringDecryptorL.decipher("", (byte) 19, 68);
                        break;
                    case 2:
                        colorCodeB[0] = StringCipherA2.decode("", (byte) 19, 65);
                        break;
                    case 4:
                        colorCodeB[0] = StringCipherF.decrypt("", (byte) 19, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped. Thrown from the static initializer, a
            // non-Error still reaches the first user as ExceptionInInitializerError.
            throw rethrow0(throwable);
        }
    }

    /**
     * Builds the call-site target by finding a static method of this class by a one-byte name and
     * a descriptor from StringDecoderI.reveal, adapted with asType to the requested
     * (int,long)String type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String type, MethodType methodType) {
        try {
            // A MutableCallSite lets the target be swapped later; nothing shown here swaps it.
            return new java.lang.invoke.MutableCallSite(caller.findStatic(AddressFormatter.class,
                    new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderI.reveal("", (byte) 29, 70), AddressFormatter.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // The message names the requested call name and type so a link failure can be traced
            // to its site.
            throw new RuntimeException(MessageCipher.unmask("", (byte) 29, 69) + type + StringCipherF.decrypt("", (byte) 29, 66) + methodType.toString(), e);
        }
    }

    // Formats a 4-byte IPv4 or 16-byte IPv6 address
    public static String formatBytes(byte[] bytes) {
        // Only address byte lengths 4 and 16 are handled.
        switch (bytes.length) {
            case 4:
                String address = "";
                // & 0xff turns a signed byte such as -64 into 192 before it is appended as a
                // decimal number.
                address += (bytes[0] & 0xff);
                // Each site passes a table index and a key; indices 1 to 3 supply the IPv4
                // separators.
                address += decryptSite0(1, combinedKey);
                address += (bytes[1] & 0xff);
                address += decryptSite1(2, reversedKey);
                address += (bytes[2] & 0x0000ff);
                address += decryptSite2(3, reversedKey);
                address += (bytes[3] & 0xff);
                return address;
            case 16:
                // 39 fits eight four-digit groups plus seven one-character separators; the builder
                // grows if a separator is longer.
                StringBuilder sizedAddress = new StringBuilder(39);

                for (int i = 0; i < 8; i++) {
                    // Each group joins two bytes big-endian. For 0xFE, 0x01, the byte -2 shifted
                    // gives 0xFFFFFE00, & 0xff00 leaves 0xFE00, and OR 0x01 gives "fe01". Leading
                    // zeros are dropped, so 0x000A prints "a", and zero runs are not compressed.
                    sizedAddress.append(Integer.toHexString((bytes[i << 1] << 8) & 0xff00 | (bytes[(i << 1) + 1] & 0xff)));
                    // The separator goes only between groups, giving seven for eight groups.
                    if (i < 7) {
                        sizedAddress.append(decryptSite3(0, combinedKey));
                    }
                }

                return sizedAddress.toString();
            default:
                // The message is the decrypted prefix followed by the bad length, for example 5.
                throw new IllegalArgumentException(decryptSite4(4, reversedKey) + bytes.length);
        }
    }

    /**
     * Throws any throwable without declaring it. The RuntimeException return type only lets
     * callers write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrow0(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Slot 0 caches the linked call site, or the LinkageError from linking so that every later
     * call rethrows that same error.
     */
    private static String decryptSite0(int key, long specific) {
        AddressFormatter.CallSiteCell linked = AddressFormatter.CallSiteCell.cells.get(0);
        // Linking happens on first use. If threads race, store keeps the first result and all of
        // them use it.
        if(linked == null) {
            try {
                linked = AddressFormatter.CallSiteCell.store(0, AddressFormatter.CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = AddressFormatter.CallSiteCell.store(0, null, error);
            }
        }

        try {
            // invokeExact requires the exact (int,long)String shape, which link has already
            // checked against stringCallType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, specific);
        } catch (Throwable thrown) {
            throw AddressFormatter.CallSiteCell.passThrough(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to a static bootstrap of this class with bootstrapType's shape; all
     * five sites share it.
     */
    private static MethodHandle bootstrapHandle() {
        AddressFormatter.CallSiteCell linked = AddressFormatter.CallSiteCell.cells.get(1);
        if(linked == null) {
            try {
                linked = AddressFormatter.CallSiteCell.store(1, MethodHandles.lookup().findStatic(AddressFormatter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                // Reflective failures are converted so the slot always holds a LinkageError,
                // matching what get() throws.
                linked = AddressFormatter.CallSiteCell.store(1, null, AddressFormatter.CallSiteCell.toLinkageError(thrown));
            } catch (LinkageError error) {
                linked = AddressFormatter.CallSiteCell.store(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object is the shape bootstrap is declared with.
     */
    private static MethodType bootstrapType() {
        Class lookupType = MethodHandles.Lookup.class;
        Class nameType = String.class;
        Class callType = MethodType.class;
        Class[] parameters = new Class[]{lookupType, nameType, callType};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int index, long key) returning String is the signature every decryptSite target must have.
     */
    private static MethodType stringCallType() {
        Class indexType = Integer.TYPE;
        Class keyType = Long.TYPE;
        Class[] parameters = new Class[]{indexType, keyType};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int key, long specific) {
        AddressFormatter.CallSiteCell linked = AddressFormatter.CallSiteCell.cells.get(2);
        if(linked == null) {
            try {
                linked = AddressFormatter.CallSiteCell.store(2, AddressFormatter.CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = AddressFormatter.CallSiteCell.store(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, specific);
        } catch (Throwable thrown) {
            throw AddressFormatter.CallSiteCell.passThrough(thrown);
        }
    }

    private static String decryptSite2(int key, long specific) {
        AddressFormatter.CallSiteCell linked = AddressFormatter.CallSiteCell.cells.get(3);
        if(linked == null) {
            try {
                linked = AddressFormatter.CallSiteCell.store(3, AddressFormatter.CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = AddressFormatter.CallSiteCell.store(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, specific);
        } catch (Throwable thrown) {
            throw AddressFormatter.CallSiteCell.passThrough(thrown);
        }
    }

    private static String decryptSite3(int key, long specific) {
        AddressFormatter.CallSiteCell linked = AddressFormatter.CallSiteCell.cells.get(4);
        if(linked == null) {
            try {
                linked = AddressFormatter.CallSiteCell.store(4, AddressFormatter.CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = AddressFormatter.CallSiteCell.store(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, specific);
        } catch (Throwable thrown) {
            throw AddressFormatter.CallSiteCell.passThrough(thrown);
        }
    }

    private static String decryptSite4(int key, long specific) {
        AddressFormatter.CallSiteCell linked = AddressFormatter.CallSiteCell.cells.get(5);
        if(linked == null) {
            try {
                linked = AddressFormatter.CallSiteCell.store(5, AddressFormatter.CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = AddressFormatter.CallSiteCell.store(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, specific);
        } catch (Throwable thrown) {
            throw AddressFormatter.CallSiteCell.passThrough(thrown);
        }
    }

    /**
     * An immutable pair of a linked value and a LinkageError, with at most one of them set. The
     * value is handed out only while no error is stored.
     */
    private static final class CallSiteCell {
        /**
         * Slots 0 and 2 to 5 hold call sites and slot 1 holds the bootstrap handle, so six slots
         * are needed.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell store(int slot, Object value, LinkageError error) {
            // compareAndSet from null means the first writer wins, and later stores return the
            // existing cell instead of replacing it.
            cells.compareAndSet(slot, null, new CallSiteCell(value, error));
            return cells.get(slot);
        }

        /**
         * A cached link error is rethrown on every call instead of linking again.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args follow the bootstrap order of lookup, name and type, so args[2] is the MethodType
         * the target must match exactly.
         */
        static Object link(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                // Any non-CallSite result fails the link.
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Resolves a constant by running a bootstrap that takes a Lookup first, then passes the
         * result through identity on the class in args[2]. That step casts the result to that type
         * or fails on a mismatch.
         */
        static Object constantValue(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2
                        || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // invoke, unlike invokeExact, lets the Object result be cast to the target class.
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective failures onto the matching LinkageError subclass. Later checks override
         * the IncompatibleClassChangeError default, and an existing LinkageError cause is returned
         * as is.
         */
        static LinkageError toLinkageError(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) err = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) err = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) err = new NoSuchFieldError(cause.getMessage());
            // The cause is kept for diagnostics: the inner cause if present, otherwise the
            // reflective exception itself.
            err.initCause(cause.getCause() == null ? cause : cause.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }
    }

}
