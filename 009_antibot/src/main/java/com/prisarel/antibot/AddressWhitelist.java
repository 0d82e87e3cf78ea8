/*
 * Keeps a labelled list of IP ranges and answers whether an address falls inside one, remembering
 * each address that matched so later checks skip the scan. setHosts replaces the list from strings
 * and logs and skips entries that IpRange rejects, building the log text from strings held as
 * Base64 ciphertext in a table filled at class initialisation and decrypted on demand by index.
 * Each decryptLinked method reaches the decrypting code through a call site built once by a
 * looked-up bootstrap handle and cached in CallLinkage.cells. Lookups and sites are created lazily
 * on first use, not at load.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AddressWhitelist {

    /**
     * Plaintext cache per slot; a null entry means that slot has not been decrypted yet.
     */
    private static final String[] decryptedStrings = new String[4];
    /**
     * The static block comes after both arrays are assigned, so initStrings can write into
     * encryptedStrings.
     */
    private static final String[] encryptedStrings = new String[4]; static { initStrings(); }

    // Found by name through the bootstrap method; results are cached per index.
    private static String a(int index, long keyFirst) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two fixed constants to give the 64-bit DES key, so a
        // different caller value gives a different key.
        long key = keyFirst ^ 0x4CL ^ 0x6e7839d8bf89dd4eL;
        // Two threads racing on an empty slot both decrypt and store the same text, so the cache
        // stays consistent.
        if (decryptedStrings[index] == null) {
            Cipher dcipher;
            SecretKeyFactory keyFactory;
            try {
                // Cipher and key factory are created per call; any failure here becomes an
                // unchecked RuntimeException.
                dcipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception kk) {
                throw new RuntimeException(FailureMessageDecoder.B("", (byte) 108, 66));
            }
            // Shifting left by 8·k and then unsigned right by 56 isolates byte k from the top, so
            // key 0x0102030405060708 yields bytes 01 to 08 in order.
            DESKeySpec desKeySpec = new DESKeySpec(new byte[]{(byte) (key >>> 56),
                    (byte) (key << 8 >>> 56),
                    (byte) (key << 16 >>> 56),
                    (byte) (key << 24 >>> 56),
                    (byte) (key << 32 >>> 56),
                    (byte) (key << 40 >>> 56),
                    (byte) (key << 48 >>> 56),
                    (byte) (key << 56 >>> 56)});
            SecretKey key1 = keyFactory.generateSecret(desKeySpec);
            dcipher.init(Cipher.DECRYPT_MODE, key1, new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted, read as UTF-8 and kept for later calls
            // to the same slot.
            decryptedStrings[index] = new String(dcipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            long keyFirst = 4892198661276895957L;
            long key = keyFirst ^ 0x6e7839d8bf89dd4eL;
            Cipher dcipher;
            SecretKey key1;
            dcipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            DESKeySpec desKeySpec = new DESKeySpec(new byte[]{(byte) (key >>> 56),
                    (byte) (key << 8 >>> 56),
                    (byte) (key << 16 >>> 56),
                    (byte) (key << 24 >>> 56),
                    (byte) (key << 32 >>> 56),
                    (byte) (key << 40 >>> 56),
                    (byte) (key << 48 >>> 56),
                    (byte) (key << 56 >>> 56)});
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            key1 = keyFactory.generateSecret(desKeySpec);
            dcipher.init(Cipher.DECRYPT_MODE, key1, new IvParameterSpec(new byte[8]));
            int tmp = 1;

            // Only the first table is loaded; the other cases are never reached.
            for (int i = 0; i < tmp; i++) {
                switch (i) {
                    case 2:
                        encryptedStrings[0] = SpareEntryDecoder.C("", (byte) 109, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackEntryDecoder.D("", (byte) 109, 68);
                        break;
                    case 0:
                        encryptedStrings[0] = DefaultEntryDecoder.A("", (byte) 109, 65);
                        encryptedStrings[1] = DefaultSecondEntryDecoder.E("", (byte) 109, 69);
                        encryptedStrings[2] = DefaultThirdEntryDecoder.B("", (byte) 109, 66);
                        encryptedStrings[3] = DefaultFourthEntryDecoder.B("", (byte) 109, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateEntryDecoder.A("", (byte) 109, 65);
                        encryptedStrings[1] = AlternateSecondEntryDecoder.F("", (byte) 109, 70);
                        encryptedStrings[2] = AlternateThirdEntryDecoder.E("", (byte) 109, 69);
                        encryptedStrings[3] = AlternateFourthEntryDecoder.E("", (byte) 109, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable bb) {
            // Rethrown unwrapped; because this runs in the static initialiser, the class then
            // fails to initialise and later uses of it fail too.
            throw sneakyThrow(bb);
        }
    }

    /**
     * Resolves a static method of this class by a name and a descriptor decoded at run time,
     * adapts it to invokedType and wraps it in a MutableCallSite; any lookup failure becomes a
     * RuntimeException carrying invokedName and invokedType.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(caller.findStatic(AddressWhitelist.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder2.F("",(byte) 14,70), AddressWhitelist.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderH.B("",(byte) 14, 66) + invokedName + ErrorMessageDecoder.D("",(byte) 14, 68) + invokedType.toString(), e);
        }
    }

    /**
     * Used only in log messages and by getLabel.
     */
    private final String label;
    /**
     * Copy-on-write, so isListed iterates a snapshot while setHosts clears and refills; a check in
     * between can see an empty or partly filled list.
     */
    private final List<IpRange> hosts = new CopyOnWriteArrayList<>();
    /**
     * Only ever added to, and setHosts does not clear it, so an address approved once stays
     * approved after the host list changes.
     */
    private final Set<String> seenHosts = new HashSet<>();

    public AddressWhitelist(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Linear scan that stops at the first containing range; an empty list gives false.
     */
    private boolean isListed(InetAddress address) {
        for (IpRange ipRange : hosts) {
            if (ipRange.contains(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The formatted address string is the cache key; only matches are remembered, so a refused
     * address is scanned again on every call.
     */
    public boolean isAllowed(InetAddress address) {
        String ip = IpAddressFormatter.formatAddress(address);
        if (seenHosts.contains(ip)) {
            return true;
        }

        if (!isListed(address)) {
            return false;
        }

        seenHosts.add(ip);
        return true;
    }

    /**
     * The list is cleared before parsing, so an entry that throws UnknownHostException is logged
     * with the label and raw text and left out while the rest still load.
     */
    public void setHosts(Set<String> set) {
        hosts.clear();
        for (String s : set) {
            try {
                IpRange hostname = new IpRange(s);
                hosts.add(hostname);
            } catch (UnknownHostException e) {
                // Each message part comes through a linked call with a table slot and a key-input
                // long.
                ErrorLogger.logError(decryptLinked0(0, Long.reverse(-7399220618909374526L)) + label + decryptLinked1(1, Long.reverse(-6102183926226671678L) ^ Long.reverse(3602879701896396800L)) + s, e);
            }
        }
    }

    /**
     * Same as the Set overload, but repeated array entries add repeated ranges, which changes no
     * result.
     */
    public void setHosts(String[] hosts) {
        this.hosts.clear();
        for (String host : hosts) {
            try {
                IpRange hostname = new IpRange(host);
                this.hosts.add(hostname);
            } catch (UnknownHostException e) {
                ErrorLogger.logError(decryptLinked2(2, Long.reverse(-7399220618909374526L)) + label + decryptLinked3(3, Long.reverse(-7399220618909374526L)) + host, e);
            }
        }
    }

    /**
     * The cast to the erased T is unchecked, so any Throwable, checked or not, leaves without
     * being declared; it never returns, and the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 holds this call site; a LinkageError raised while building it is stored, so every
     * later call rethrows that same error instead of retrying.
     */
    private static String decryptLinked0(int in_0, long in_1) {
        CallLinkage cl = CallLinkage.cells.get(0);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cl = CallLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String, which
            // CallLinkage.site has already checked.
            return (String) ((CallSite)(cl.get())).getTarget().invokeExact(in_0, in_1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all four linked calls; reflective failures are
     * turned into LinkageErrors by failure and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage cl = CallLinkage.cells.get(1);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(1, MethodHandles.lookup().findStatic(AddressWhitelist.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                cl = CallLinkage.keep(1, null, CallLinkage.failure(err));
            } catch (LinkageError err) {
                cl = CallLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) cl.get();
    }

    private static MethodType bootstrapType() {
        Class[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType decryptType() {
        Class[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same as decryptLinked0 but cached in cell 2; cells 3 and 4 serve the other two.
     */
    private static String decryptLinked1(int in_0, long in_1) {
        CallLinkage cl = CallLinkage.cells.get(2);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cl = CallLinkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite)(cl.get())).getTarget().invokeExact(in_0, in_1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptLinked2(int in_0, long in_1) {
        CallLinkage cl = CallLinkage.cells.get(3);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cl = CallLinkage.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite)(cl.get())).getTarget().invokeExact(in_0, in_1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptLinked3(int in_0, long in_1) {
        CallLinkage cl = CallLinkage.cells.get(4);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cl = CallLinkage.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite)(cl.get())).getTarget().invokeExact(in_0, in_1);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * One write-once cell per index, holding either the linked value or the error that linking
     * raised.
     */
    private static final class CallLinkage {
        /**
         * Five slots: index 1 is the bootstrap handle, indexes 0, 2, 3 and 4 are the call sites.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(5);
        final Object value;
        final LinkageError error;
        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet stores only into an empty slot and the slot is then read back, so threads
         * racing on first use all get the winner and discard their own result.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * The args are lookup, name and type; the result must be a CallSite whose target type
         * equals args[2], and Errors pass through while other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A mismatch is thrown here so the catch below wraps it as a LinkageError, which
                // the caller then caches.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then converts
         * its result to the class in args[2]; a failed conversion is wrapped as
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (
                        bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class
                ) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class) args[2]).invoke(value);
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error twins and anything
         * else to IncompatibleClassChangeError, keeping the original cause or the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError) t.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                err = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(t.getMessage());
            }
            err.initCause(t.getCause() == null ? t : t.getCause());
            return err;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
