/*
 * Holds an address given as a hostname and moves it to and from a Netty ByteBuf: readPrefixed
 * reads a string with ByteBufCodec2 and rejects null or empty values, writeAddress writes it back,
 * and toInetAddress resolves it through InetAddress. Text for error messages and toString comes
 * from the invokeSite helpers, which link a call site once through the bootstrap method, keep it
 * in the shared CallSiteLinker.cells slots, and call its target with an (int, long) pair. That
 * target decrypts a Base64 entry of encryptedTable with a key built from the long and caches the
 * plain text in decryptedCache by index. The static initializer must size both arrays before
 * initStringTable fills the table, and both must run before any string is requested.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class HostnamePacket implements IpAddress2 {
    /**
     * Long halves passed as the key argument of the error-message call sites; readPrefixed XORs
     * errorKeyA with errorKeyB and passes errorKeyC on its own.
     */
    private static long errorKeyC, errorKeyB, errorKeyA;

    /**
     * Plain-text strings, filled lazily by index on first decryption and then returned without
     * decrypting again.
     */
    private static String[] decryptedCache;
    private static int siteFlagA;
    private static long siteKeyB;
    /**
     * Integer.reverse(0) is 0, so this is the table index used for the null-hostname message.
     */
    private static int zeroInt = Integer.reverse(0), siteMaskB;
    /**
     * Base64 ciphertext entries, indexed like decryptedCache; initStringTable writes indices 0 to
     * 3.
     */
    private static String[] encryptedTable;
    private static int tableSize;
    private static long siteKeyA;
    private static int errorFlag;
    /**
     * Stays null until a successful readPrefixed call, so toString and writeAddress see null on a
     * fresh instance.
     */
    private String hostname;
    private static int cacheSize;
    private static long desKeyBits;
    private static int siteMaskA;

    static {
        siteKeyB = Long.reverse(1240748900050587152L);
        errorKeyC = Long.reverse(1240748900050587152L);
        errorKeyA = Long.reverse(2970131156960857616L);
        // A right rotation by 217 is a rotation by 217 mod 32 = 25, and 0x6000000 is 3 << 25, so
        // this is 3.
        siteMaskA = (0x6000000 >>> 217 | 0x6000000 << -217) & 0xffffffff;
        errorKeyB = Long.reverse(4035225266123964416L);
        siteKeyA = Long.reverse(1240748900050587152L);
        // Rotating -1 by any distance gives -1, so masking with this leaves the other operand
        // unchanged; siteMaskA & siteMaskB is 3.
        siteMaskB = (-1 >>> (11 << 3) | -1 << -(11 << 3)) & 0xffffffff;
        // The rotation distance 114 mod 32 is 18, and 0x100000 >>> 18 is 4, so the cache has four
        // slots.
        cacheSize = (0x100000 >>> 114 | 0x100000 << -114) & 0xffffffff;
        // 0x400000 >>> 20 is 4, matching the cache size so every table index has a cache slot.
        tableSize = (0x400000 >>> 20 | 0x400000 << -20) & 0xffffffff;
        decryptedCache = new String[cacheSize];
        // Reversing only the sign bit moves it to bit 0, giving 1, the index used for the
        // empty-hostname message.
        errorFlag = Integer.reverse(-2147483648);
        // Bit 30 reversed lands on bit 1, giving 2, the index of the text placed before the
        // hostname in toString.
        siteFlagA = Integer.reverse((1 << 30));
        encryptedTable = new String[tableSize];
        // Must come after both arrays are created, since it writes into encryptedTable.
        initStringTable();
    }

    HostnamePacket() {
    }

    public String getHostname() {
        return hostname;
    }

    @Override
    public byte[] getAddressBytes() {
        // No raw address bytes exist for a hostname; callers need toInetAddress or getHostname
        // instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Joins the strings at table indices 2 and 3 around the hostname; a null hostname appears
        // as "null" through string concatenation.
        return invokeSite0(siteFlagA, siteKeyA) + getHostname() + invokeSite1(siteMaskA & siteMaskB, siteKeyB);
    }
    /**
     * Bootstrap for the call sites: returns a MutableCallSite whose target is a static method of
     * this class, adapted with asType to the requested call type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType callType) {
        try {
            // asType makes the handle match callType exactly, which the invokeExact calls in the
            // invokeSite helpers require.
            return new MutableCallSite(lookup.findStatic(HostnamePacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder05.decode("", (byte) 104, 66), HostnamePacket.class.getClassLoader())).asType(callType));
        } catch (Exception e) {
            // Any lookup failure is wrapped with the requested name and call type in the message,
            // keeping the original exception as the cause.
            throw new RuntimeException(StringDecoder9.decode("", (byte) 104, 66) + name + ResourceKeyTable.decrypt("", (byte) 104, 67) + callType.toString(), e);
        }
    }

    @Override
    public void readPrefixed(ByteBuf buf, int protocol) {
        // The hostname field is only assigned after both checks below pass, so a rejected read
        // leaves any earlier value in place.
        String readHostname = ByteBufCodec2.readString(buf);
        if (readHostname == null) {
            // Null read: the message comes from table index 0, decrypted with the XOR of the two
            // error keys.
            throw new IllegalArgumentException(invokeSite2(zeroInt, errorKeyA ^ errorKeyB));
        } else if (readHostname.isEmpty()) {
            // Empty read: the message comes from table index 1.
            throw new IllegalArgumentException(invokeSite3(errorFlag, errorKeyC));
        }
        this.hostname = readHostname;
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        // A literal IP string is parsed without a lookup; otherwise resolution may block on name
        // service and throws UnknownHostException when the name cannot be resolved.
        return InetAddress.getByName(hostname);
    }

    @Override
    public void writeAddress(ByteBuf buf, int protocol) {
        // Writes the stored value as it is; it is null if readPrefixed never succeeded.
        ByteBufCodec2.writeString(buf, hostname);
    }


    // Decrypts a string table entry on first use and caches it; found by name through the bootstrap method.
    private static String a(int index, long keyedMixBefore) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long, XORed with these constants, becomes the key material, so the key
        // depends entirely on that argument.
        keyedMixBefore ^= 0x1cL ^ 0x983895b5d6bb9cbbL;
        String[] selfDecryptedCache = decryptedCache;
        String selfDecryptedCache_s = selfDecryptedCache[index];
        // A non-null slot means an earlier call already decrypted this index; an index outside 0
        // to 3 throws ArrayIndexOutOfBoundsException here.
        if (selfDecryptedCache_s == null) {
            byte[] encodedData = new byte[8];
            Cipher cbc_decryptor;
            SecretKeyFactory desKeyGen;
            try {
                cbc_decryptor = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                desKeyGen = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ResourceKeyTable.unmask("", (byte) 98, 69));
            }
            // Splits the long into eight bytes, most significant first: at byte_idx 0 no shift is
            // applied and >>> 56 keeps bits 63..56, and at byte_idx 7 the shift of 56 moves the
            // low byte to the top before >>> 56.
            for (int byte_idx = 0, offset_off = 56; offset_off >= 0; ++byte_idx, offset_off -= 8) {
                encodedData[byte_idx] = (byte) ((keyedMixBefore << (56 - offset_off)) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(encodedData);
            SecretKey desKey = desKeyGen.generateSecret(desKeySpec);
            // An all-zero eight-byte IV, so the first ciphertext block is decrypted against zeros.
            IvParameterSpec ivParam = new IvParameterSpec(new byte[8]);
            cbc_decryptor.init(Cipher.DECRYPT_MODE, desKey, ivParam);
            // Entries are Base64 text; a malformed entry throws IllegalArgumentException before
            // any decryption.
            byte[] cipherText = Base64.getDecoder().decode(encryptedTable[index]);
            byte[] decoded = cbc_decryptor.doFinal(cipherText);
            // Calls are not synchronized, so concurrent first calls for one index may each decrypt
            // and store the result.
            decryptedCache[index] = new String(decoded, StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initStringTable() {
        try {
            desKeyBits = 608864737339382932L;
            // Builds the same eight-byte key layout as a, starting from desKeyBits instead of a
            // call argument.
            long keyedMixBefore = desKeyBits ^ 0x983895b5d6bb9cbbL;
            SecretKeyFactory desKeyGen;
            byte[] encodedData = new byte[8];
            Cipher cbc_decryptor = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            desKeyGen = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            for (int byte_idx = 0, offset_off = 56; offset_off >= 0; ++byte_idx, offset_off -= 8) {
                encodedData[byte_idx] = (byte) ((keyedMixBefore << (56 - offset_off)) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(encodedData);
            SecretKey desKey = desKeyGen.generateSecret(desKeySpec);
            IvParameterSpec ivParam = new IvParameterSpec(new byte[8]);
            cbc_decryptor.init(Cipher.DECRYPT_MODE, desKey, ivParam);

            // idx runs only from 0 while below 1, so the switch takes the case 0 branch once,
            // filling indices 0 to 3.
            for (int idx = 0; idx < 1; idx++) {
                switch (idx) {
                    case 0:
                        encryptedTable[0] = StringDecoder06.unscramble("", (byte) 69, 68);
                        encryptedTable[1] = StringDecoderJ.decrypt("", (byte) 69, 67);
                        encryptedTable[2] = MessageCodec.resolve("", (byte) 69, 65);
                        encryptedTable[3] = StringDecoder12.restore("", (byte) 69, 70);
                        break;
                    case 1:
                        encryptedTable[0] = PipelineHelper.decrypt("", (byte) 69, 67);
                        encryptedTable[1] = StringDecoder12.decrypt("", (byte) 69, 67);
                        encryptedTable[2] = StringDecoder8.unscramble("", (byte) 69, 68);
                        encryptedTable[3] = StringDecoder1.unmask("", (byte) 69, 69);
                        break;
                    case 4:
                        encryptedTable[0] = StringDecoderL.resolve("", (byte) 69, 65);
                        break;
                    case 2:
                        encryptedTable[0] = StringDecoder03.resolve("", (byte) 69, 65);
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unwrapped; when it escapes the static initializer,
            // the JVM reports it as ExceptionInInitializerError.
            throw rethrow(t);
        }

    }
    /**
     * The unchecked cast to T is erased, so a checked throwable leaves without being wrapped; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    private static String invokeSite0(int p0, long p1) {
        // Slot 0 of the shared cells holds this site; bootstrapHandle uses slot 1 and invokeSite1
        // to invokeSite3 use slots 2 to 4.
        AtomicReferenceArray<HostnamePacket.CallSiteLinker> memo = HostnamePacket.CallSiteLinker.cells;
        HostnamePacket.CallSiteLinker linker = memo.get(0);
        if (linker == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodType type = stringIntLongType();
                // Calls the bootstrap with this lookup, a name and the (int, long) to String type;
                // CallSiteLinker.site checks the returned site against that type.
                Object target = HostnamePacket.CallSiteLinker.site(bootstrapHandle(), lookup, "", type);
                linker = HostnamePacket.CallSiteLinker.keep(0, target, null);
            } catch (LinkageError e) {
                linker = HostnamePacket.CallSiteLinker.keep(0, null, e);
            }
        }
        // get rethrows a stored LinkageError, so a failed link fails every later call the same way
        // instead of retrying.
        java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linker.get();
        java.lang.invoke.MethodHandle mh = cs.getTarget();
        try {
            // invokeExact needs the exact (int, long) to String signature, which the bootstrap
            // guaranteed with asType.
            return (String) mh.invokeExact(p0, p1);
        } catch (Throwable t) {
            // Passes the target's throwable through unchanged, including checked exceptions from
            // decryption.
            throw HostnamePacket.CallSiteLinker.pass(t);
        }
    }

    /**
     * Looks up the static bootstrap method once, caches its handle or failure in slot 1, and
     * returns it to every invokeSite helper.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<HostnamePacket.CallSiteLinker> memo = HostnamePacket.CallSiteLinker.cells;
        HostnamePacket.CallSiteLinker linker = memo.get(1);
        if (linker == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType bootstrapType = bootstrapType();
                MethodHandle handle = lookup.findStatic(HostnamePacket.class, "", bootstrapType);
                linker = HostnamePacket.CallSiteLinker.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                // Reflection failures are turned into the matching LinkageError so they can be
                // cached and rethrown like other link errors.
                linker = HostnamePacket.CallSiteLinker.keep(1, null, HostnamePacket.CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = HostnamePacket.CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * (Lookup, String, MethodType) to Object, the same signature as bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, params);
    }

    /**
     * (int, long) to String, the shape of each invokeSite helper and of the decrypting target.
     */
    private static MethodType stringIntLongType() {
        Class<?>[] params = {
                int.class,
                long.class
        };
        return MethodType.methodType(String.class, params);
    }

    private static String invokeSite1(int p0, long p1) {
        AtomicReferenceArray<HostnamePacket.CallSiteLinker> memo = HostnamePacket.CallSiteLinker.cells;
        HostnamePacket.CallSiteLinker linker = memo.get(2);
        if (linker == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodType type = stringIntLongType();
                Object target = HostnamePacket.CallSiteLinker.site(bootstrapHandle(), lookup, "", type);
                linker = HostnamePacket.CallSiteLinker.keep(2, target, null);
            } catch (LinkageError e) {
                linker = HostnamePacket.CallSiteLinker.keep(2, null, e);
            }
        }
        java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linker.get();
        java.lang.invoke.MethodHandle mh = cs.getTarget();
        try {
            return (String) mh.invokeExact(p0, p1);
        } catch (Throwable t) {
            throw HostnamePacket.CallSiteLinker.pass(t);
        }
    }

    private static String invokeSite2(int p0, long p1) {
        AtomicReferenceArray<HostnamePacket.CallSiteLinker> memo = HostnamePacket.CallSiteLinker.cells;
        HostnamePacket.CallSiteLinker linker = memo.get(3);
        if (linker == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodType type = stringIntLongType();
                Object target = HostnamePacket.CallSiteLinker.site(bootstrapHandle(), lookup, "", type);
                linker = HostnamePacket.CallSiteLinker.keep(3, target, null);
            } catch (LinkageError e) {
                linker = HostnamePacket.CallSiteLinker.keep(3, null, e);
            }
        }
        java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linker.get();
        java.lang.invoke.MethodHandle mh = cs.getTarget();
        try {
            return (String) mh.invokeExact(p0, p1);
        } catch (Throwable t) {
            throw HostnamePacket.CallSiteLinker.pass(t);
        }
    }

    private static String invokeSite3(int p0, long p1) {
        AtomicReferenceArray<HostnamePacket.CallSiteLinker> memo = HostnamePacket.CallSiteLinker.cells;
        HostnamePacket.CallSiteLinker linker = memo.get(4);
        if (linker == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.lookup();
                java.lang.invoke.MethodType type = stringIntLongType();
                Object target = HostnamePacket.CallSiteLinker.site(bootstrapHandle(), lookup, "", type);
                linker = HostnamePacket.CallSiteLinker.keep(4, target, null);
            } catch (LinkageError e) {
                linker = HostnamePacket.CallSiteLinker.keep(4, null, e);
            }
        }
        java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) linker.get();
        java.lang.invoke.MethodHandle mh = cs.getTarget();
        try {
            return (String) mh.invokeExact(p0, p1);
        } catch (Throwable t) {
            throw HostnamePacket.CallSiteLinker.pass(t);
        }
    }

    /**
     * One cached link result per slot: either the linked value or the LinkageError from linking,
     * never replaced once stored.
     */
    private static final class CallSiteLinker {
        final java.lang.Object value;
        final java.lang.LinkageError error;
        CallSiteLinker(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Five slots: 0 and 2 to 4 for call sites, 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker>(5);
        static HostnamePacket.CallSiteLinker keep(int p1, java.lang.Object p2, java.lang.LinkageError p3) {
            java.util.concurrent.atomic.AtomicReferenceArray<HostnamePacket.CallSiteLinker> box = HostnamePacket.CallSiteLinker.cells;
            HostnamePacket.CallSiteLinker candidate = new HostnamePacket.CallSiteLinker(p2, p3);
            // Only the first linker stored in a slot wins; a thread that loses the race discards
            // its candidate and returns the stored one, so all callers share one result.
            box.compareAndSet(p1, (HostnamePacket.CallSiteLinker) null, candidate);
            return box.get(p1);
        }
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * p2 must be the lookup, the name and the MethodType, in that order, because index 2 is
         * compared with the target's type.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle p1, java.lang.Object... p2) {
            try {
                java.lang.Object result = p1.invokeWithArguments(p2);
                if (result instanceof java.lang.invoke.CallSite == false) {
                    throw new java.lang.ClassCastException();
                }
                java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) result;
                // A site whose target type differs from the requested type is rejected before
                // invokeExact could fail later.
                if (!callSite.getTarget().type().equals(p2[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error boom) {
                throw boom;
            } catch (java.lang.Throwable boom) {
                throw new java.lang.BootstrapMethodError(boom);
            }
        }

        /**
         * Like site, but requires a bootstrap whose first parameter is a Lookup and returns the
         * bootstrap's result converted to the class at p2[2].
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle p1, java.lang.Object... p2) {
            try {
                if (p1.type().parameterCount() < 2 || p1.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                java.lang.Object result = p1.invokeWithArguments(p2);
                // The identity handle for the class at p2[2] casts the result, so a value of the
                // wrong class raises ClassCastException, which is wrapped below.
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) p2[2]).invoke(result);
            } catch (java.lang.Error boom) {
                throw boom;
            } catch (java.lang.Throwable boom) {
                throw new java.lang.BootstrapMethodError(boom);
            }
        }

        /**
         * Maps a reflection exception to a LinkageError of the same kind: for example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            java.lang.Throwable cause = e;
            // An existing LinkageError cause is returned as it is rather than wrapped again.
            if (cause.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) cause.getCause();
            }
            java.lang.LinkageError replacement = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                replacement = new java.lang.IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                replacement = new java.lang.NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                replacement = new java.lang.NoSuchFieldError(e.getMessage());
            }
            java.lang.Throwable cause2 = cause.getCause();
            // The replacement's cause is the original's cause when it has one, otherwise the
            // original exception itself.
            replacement.initCause(cause.getCause() != null ? cause2 : cause);
            return replacement;
        }

        /**
         * Rethrows p0 unwrapped through an erased generic cast, the same way rethrow does for the
         * outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable p0) throws T {
            throw (T) p0;
        }
    }
}
