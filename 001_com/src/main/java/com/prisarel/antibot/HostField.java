/*
 * HostField holds a host name that is read from and written to a Netty buffer as a protocol
 * string, and resolved to an InetAddress when asked. Its toString text and its error messages for
 * a null or empty host come from a table of Base64, DES-encrypted strings. The static initializer
 * fills that table, and a() decrypts each entry once and caches it. Each message helper links a
 * MutableCallSite through the bootstrap c on first use and stores it in its own CallSiteLinker
 * slot, so later calls reuse the same site or rethrow the same linkage error.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class HostField implements IpAddress {

    /**
     * Stays null on a freshly constructed object until readFrom succeeds, so getHost, getAddress,
     * writeTo and toString all see null before that.
     */
    private String host;
    /**
     * Each index/key pair is combined with its mask at the call site and passed to a message
     * helper, which uses the index to select a table slot and the key to derive the decryption
     * key.
     */
    private static int prefixIndex;
    private static int encodedCount;
    private static int suffixIndex;
    private static long prefixKey;
    private static int nullMask;
    private static long suffixKey;
    /**
     * Plaintext cache parallel to encoded; a null slot means that entry has not been decrypted
     * yet.
     */
    private static String[] decrypted;
    private static long seed;
    /**
     * Base64 ciphertext for each index, written once by initEncodedTable during class
     * initialization.
     */
    private static String[] encoded;
    private static long prefixMask;
    private static int emptyIndex;
    private static int nullIndex = (0 >>> 240 | 0 << -240) & ~0;
    private static int decryptedCount;
    private static long nullKey;
    private static int emptyMask;
    private static int suffixMask;
    private static long emptyKey;

    static {
        nullMask = Integer.reverse(-1);
        nullKey = Long.reverse(6138678017191852061L);
        emptyIndex = (16777216 >>> 216 | 16777216 << ~216 + 1) & ~0;
        emptyMask = Integer.reverse(-1);
        emptyKey = Long.reverse(6138678017191852061L);
        prefixIndex = 131072 >>> 112 | 131072 << ~112 + 1;
        prefixKey = Long.reverse(-2508233267359500259L);
        prefixMask = Long.reverse(-8646911284551352320L);
        suffixIndex = Integer.reverse(-1073741824);
        suffixMask = (-1 >>> 15 | -1 << -15) & ~0;
        suffixKey = Long.reverse(6138678017191852061L);
        decryptedCount = 134217728 >>> 89 | 134217728 << -89;
        encodedCount = Integer.reverse(536870912);
        // Both counts must be assigned before these arrays are allocated, and the arrays must
        // exist before initEncodedTable writes into encoded, so this order cannot change.
        decrypted = new String[decryptedCount];
        encoded = new String[encodedCount];
        initEncodedTable();
    }

    @Override
    public InetAddress getAddress() throws UnknownHostException {
        // Resolution happens on every call and is never cached; an UnknownHostException from the
        // lookup reaches the caller unchanged.
        return InetAddress.getByName(host);
    }

    public String getHost() {
        return host;
    }

    // Decrypts the encoded entry at the given index once and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants, so the key passed in is never used
        // directly as the DES key.
        long derivedKey = key ^ 0x11L ^ 0xba65fe60bd9bbba0L;
        // Two threads missing at once both decrypt the same ciphertext with the same key and store
        // equal text, so the second write changes nothing.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A fresh cipher and key factory are created on each cache miss, and any lookup
                // failure becomes a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorStrings.cipherError("",
                        (byte) 21, 65));
            }
            // The 64-bit key is split big-endian: shifting left by i*8 and then unsigned right by
            // 56 isolates byte i, so 0x0102030405060708 yields bytes 01, 02, up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // CBC-style initialization with an all-zero eight-byte IV; DESKeySpec reads the first
            // eight key bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64 is decoded first, then decrypted, and the result is read as UTF-8 before it
            // is cached.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    // Bootstrap that links each string call site to the static method "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The found static method handle is adapted with asType to the type the call site asks
        // for; any failure is rethrown with the requested name and type appended for diagnosis.
        try {
            return new MutableCallSite(lookup.findStatic(HostField.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.targetDescriptor("",
                    (byte) 6, 65), HostField.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.linkError("",
                    (byte) 6, 70) + name + LinkStrings.typeSeparator("", (byte) 6, 66) + type.toString(), e);
        }
    }

    @Override
    public byte[] getBytes() {
        // Every call throws; callers need getHost or getAddress to obtain the host.
        throw new UnsupportedOperationException();
    }

    private static void initEncodedTable() {
        try {
            seed = -5180233896848061253L;
            // The table key is derived from seed here, so seed must be set before this line.
            long key = seed ^ 0xba65fe60bd9bbba0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int parts = 1;
            for (int part = 0; part < parts; part++) {
                switch (part) {
                    case 0:
                        // Fills encoded slots 0 to 3, which a() later decodes by index.
                        encoded[0] = StringBank.load("",
                                (byte) 119, 68);
                        encoded[1] = StringStore.load("",
                                (byte) 119, 69);
                        encoded[2] = StringVault.load("",
                                (byte) 119, 70);
                        encoded[3] = StringCache.fetch("",
                                (byte) 119, 66);
                        break;
                    case 1:
                        encoded[0] = StringArchive.load("",
                                (byte) 119, 66);
                        encoded[1] = StringRegistry.load("",
                                (byte) 119, 70);
                        encoded[2] = StringBank.fetch("",
                                (byte) 119, 66);
                        encoded[3] = StringShelf.load("",
                                (byte) 119, 67);
                        break;
                    case 2:
                        encoded[0] = StringDepot.load("",
                                (byte) 119, 66);
                        break;
                    case 4:
                        encoded[0] = StringCache.load("",
                                (byte) 119, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable without wrapping; because this runs from the static
            // initializer, a non-Error surfaces to class users as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String toString() {
        // With a null host, string concatenation inserts the text null between the prefix and the
        // suffix.
        return prefix(prefixIndex, prefixKey ^ prefixMask) + getHost() + hostSuffix(suffixIndex & suffixMask, suffixKey);
    }

    /**
     * Package-private, so instances are created in this package and get their host only through
     * readFrom.
     */
    HostField() {
    }

    @Override
    public void writeTo(ByteBuf buf, int version) {
        // The protocol version is ignored; the host is always written in the same string format.
        ProtocolStrings.writeString(buf, host);
    }

    @Override
    public void readFrom(ByteBuf buf, int version) {
        // The host is assigned only after both checks pass, so a rejected read leaves any earlier
        // host unchanged.
        String value = ProtocolStrings.readDefaultString(buf);
        if (value == null) {
            throw new IllegalArgumentException(nullHostMessage(nullIndex & nullMask, nullKey));
        }
        if (value.isEmpty()) {
            throw new IllegalArgumentException(emptyHostMessage(emptyIndex & emptyMask, emptyKey));
        }
        this.host = value;
    }

    /**
     * Erasure makes the cast to T unchecked, which lets a checked throwable escape without a
     * throws clause; the return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // Each of the following resolves its string through a lazily linked call site
    private static String prefix(int index, long key) {
        // Slot 0 is linked on first use. If linking fails, the LinkageError is stored in the slot,
        // so every later call rethrows that same error instead of retrying.
        CallSiteLinker cells = CallSiteLinker.cells.get(0);
        if (cells == null) {
            try {
                cells = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cells = CallSiteLinker.keep(0, null, err);
            }
        }
        try {
            // invokeExact requires the exact (int, long)String signature, which stringSiteType
            // supplies and site() verifies.
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle that all four string sites share; a
        // ReflectiveOperationException is converted into a LinkageError before it is stored.
        CallSiteLinker cells = CallSiteLinker.cells.get(1);
        if (cells == null) {
            try {
                cells = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(HostField.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cells = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError err) {
                cells = CallSiteLinker.keep(1, null, err);
            }
        }
        return (MethodHandle) cells.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One shared (int, long)String type for all four string call sites.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works the same way as prefix, but through slot 2.
     */
    private static String hostSuffix(int index, long key) {
        CallSiteLinker cells = CallSiteLinker.cells.get(2);
        if (cells == null) {
            try {
                cells = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cells = CallSiteLinker.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Works the same way as prefix, but through slot 3; its text becomes the message when the read
     * value is null.
     */
    private static String nullHostMessage(int index, long key) {
        CallSiteLinker cells = CallSiteLinker.cells.get(3);
        if (cells == null) {
            try {
                cells = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cells = CallSiteLinker.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Works the same way as prefix, but through slot 4; its text becomes the message when the read
     * value is empty.
     */
    private static String emptyHostMessage(int index, long key) {
        CallSiteLinker cells = CallSiteLinker.cells.get(4);
        if (cells == null) {
            try {
                cells = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError err) {
                cells = CallSiteLinker.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) cells.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Each record holds either a linked value or the LinkageError from linking, and it never
     * changes once stored.
     */
    private static final class CallSiteLinker {

        /**
         * Slot 0 is for prefix, 1 for the bootstrap handle, 2 for hostSuffix, 3 for the null-host
         * message and 4 for the empty-host message.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            // Only the first record stored survives. If two threads link slot 0 at once, both
            // build a call site, but the loser discards its own and returns the winner's, so all
            // callers share one result.
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is rethrown on every access rather than only the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                // args[2] is the requested MethodType. The result must be a CallSite whose target
                // has exactly that type; Errors pass through unchanged, and any other throwable is
                // wrapped in BootstrapMethodError.
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise IllegalAccess, NoSuchMethod and
            // NoSuchField map to their matching Error types, any other kind falls back to
            // IncompatibleClassChangeError, and the cause is set to the original cause or the
            // exception itself.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Uses the same erasure trick as sneakyThrow to rethrow whatever a call-site target threw,
         * without wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
