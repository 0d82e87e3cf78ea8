/*
 * Decides whether an InetAddress is blocked by testing it against a list of CIDR matchers, and
 * remembers the hash of each matching address so later checks skip the range scan. The host list
 * is replaced as a whole by setHosts or loadHosts, and entries that fail to parse are logged with
 * the filter name. The parts of each log message are held as Base64 DES ciphertext, which a()
 * decrypts on first use and caches. decodeLinked0 to decodeLinked3 reach a() through call sites
 * that the bootstrap c() links once and that are stored in LinkageCell slots. The static block
 * must fill encodedStrings through initStrings before any of these decodes can run.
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

/**
 * Instance state is the filter name, the host matchers and the remembered hashes; every static
 * field is a constant set in the static block.
 */
public class AddressFilter {
    private static int noMatchResult;
    private static int keyMask0;
    private final String name;
    private static int matchResult;
    private static int keyMask2;
    /**
     * A copy-on-write list lets matchesAnyHost iterate while setHosts or loadHosts replace the
     * entries, without a ConcurrentModificationException.
     */
    private final List<CidrMatcher> hosts = new CopyOnWriteArrayList<>();
    private static int newEntryResult;
    private static int startIndex;
    /**
     * Holds hashes of addresses that matched a host. Neither host loader clears it, so entries
     * outlive a reload of the host list.
     */
    private final Set<String> seenAddresses = new HashSet<>();
    private static int keyIndex0;
    private static long keyLong2;
    private static int encodedCount;
    private static int keyMask1;
    private static String[] decodedStrings;
    private static int keyIndex1;
    private static long cipherSeed;
    private static long keyLong0;
    private static long keyLong3;
    private static long keyLong1;
    private static int stringCount;
    private static int keyIndex2 = Integer.reverse(0);
    private static String[] encodedStrings;
    private static int unknownResult;
    private static int cachedResult;
    private static long keyLong4;
    private static int keyIndex3;

    static {
        // Each value here is a bit reversal or a rotation of a literal. For example, cachedResult
        // rotates 2^27 right by 251 mod 32 = 27, which gives 1. unknownResult and noMatchResult
        // work out to 0 (false), while newEntryResult and matchResult work out to 1 (true).
        keyMask2 = Integer.reverse(-1);
        keyLong2 = Long.reverse(-7100567069044775530L);
        keyIndex3 = Integer.reverse(Integer.MIN_VALUE);
        keyLong3 = Long.reverse(-7532912633272343146L);
        keyLong4 = Long.reverse(720575940379279360L);
        startIndex = Integer.reverse(0);
        // keyIndex0 moves bit 30 to bit 1, giving 2. keyIndex1 rotates 0x18000000 right by 27,
        // giving 3. keyIndex2 is 0 and keyIndex3 is 1, and every mask is -1, so the four log
        // fragments read string slots 2, 3, 0 and 1.
        keyIndex0 = Integer.reverse(1073741824);
        keyMask0 = (-1 >>> 206 | -1 << ~206 + 1);
        keyLong0 = Long.reverse(-7100567069044775530L);
        keyIndex1 = ((402653184 >>> 91 | 402653184 << -91) & ~0);
        keyMask1 = Integer.reverse(-1);
        keyLong1 = Long.reverse(-7100567069044775530L);
        cachedResult = (134217728 >>> 251 | 134217728 << ~251 + 1);
        unknownResult = ((0 >>> 177 | 0 << ~177 + 1) & ~0);
        newEntryResult = ((524288 >>> 51 | 524288 << ~51 + 1) & ~0);
        matchResult = ((Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << -63) & ~0);
        noMatchResult = (0 >>> 188 | 0 << -188);
        // Both counts come to 4: bit 29 reverses to bit 2, and bit 30 rotated right by 28 lands on
        // bit 2. The two arrays therefore match in length, and every key index above is in range.
        stringCount = Integer.reverse(536870912);
        encodedCount = (1073741824 >>> 92 | 1073741824 << ~92 + 1);
        decodedStrings = new String[stringCount];
        encodedStrings = new String[encodedCount];
        // This call must come after both arrays are created, because it writes into
        // encodedStrings.
        initStrings();
    }

    private static void initStrings() {
        try {
            cipherSeed = 7613332425517412073L;
            long key = cipherSeed ^ 0x2fe19ba1cdf3f720L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // The key long is split big-endian into 8 bytes, most significant byte first, to form
            // the DES key spec.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1, only step 0 runs, and it fills all four encoded slots; the other
            // cases are never reached.
            int count = 1;
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0: {
                        encodedStrings[0] = DescriptorDecoder.unscramble("", (byte)75, 67);
                        encodedStrings[1] = CipherStringsFour.decrypt("", (byte)75, 66);
                        encodedStrings[2] = EncodedStrings12.reveal("", (byte)75, 69);
                        encodedStrings[3] = DecoderEight.decode("", (byte)75, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = EncodedStrings12.unmask("", (byte)75, 68);
                        encodedStrings[1] = CipherStringsTwo.reveal("", (byte)75, 69);
                        encodedStrings[2] = MessageStringsJ.decrypt("", (byte)75, 66);
                        encodedStrings[3] = DecoderTen.unmask("", (byte)75, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = DescriptorDecoder.reveal("", (byte)75, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = CipherStringsNine.decode("", (byte)75, 65);
                        break;
                    }
                }
            }
        }
        catch (Throwable undeclaredThrowable) {
            // rethrow passes the throwable on unchanged, so any failure here surfaces as a failure
            // of class initialization.
            throw rethrow(undeclaredThrowable);
        }
    }

    // Bootstrap that links each call site to the string decoder "a"; it is resolved by name in bootstrapHandle()
    private static Object c(final MethodHandles.Lookup lookup, final String methodName, final MethodType methodType) {
        try {
            // The static target is looked up by name, adapted with asType to the type the call
            // site asks for, and wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(AddressFilter.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringsOne.reveal("", (byte)36, 69), AddressFilter.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message carries the requested
            // method name and type.
            throw new RuntimeException(DecoderNine.unmask("", (byte)36, 68) + methodName + CipherStringsNine.decrypt("", (byte)36, 66) + methodType.toString(), e);
        }
    }

    /**
     * Replaces the host list. startIndex is 0, so every entry is parsed. An entry that throws
     * UnknownHostException is logged and dropped rather than ending the loop. seenAddresses is
     * left as it is.
     */
    public void setHosts(final String[] hostNames) {
        this.hosts.clear();
        for (int index = startIndex; index < hostNames.length; index++) {
            final String host = hostNames[index];
            try {
                CidrMatcher cidr = new CidrMatcher(host);
                this.hosts.add(cidr);
            }
            catch (UnknownHostException e) {
                AntiBotLogger.log(decodeLinked0(keyIndex0 & keyMask0, keyLong0) + this.name + decodeLinked1(keyIndex1 & keyMask1, keyLong1) + host, e);
            }
        }
    }

    public String getName() {
        return this.name;
    }

    /**
     * Three outcomes are possible. A remembered hash returns true without scanning. An address
     * matching no host returns false and is not remembered. A newly matching address has its hash
     * recorded and returns true, so it stays blocked even if a later reload removes its range.
     */
    public boolean isBlocked(final InetAddress address) {
        final String hash = AddressFormat.hashAddress(address);
        if (this.seenAddresses.contains(hash)) {
            return cachedResult != 0;
        }
        if (!this.matchesAnyHost(address)) {
            return unknownResult != 0;
        }
        this.seenAddresses.add(hash);
        return newEntryResult != 0;
    }

    /**
     * Works like setHosts but takes a Set, so matchers are added in the set's iteration order and
     * duplicate strings are already gone.
     */
    public void loadHosts(final Set<String> set) {
        this.hosts.clear();
        for (final String host : set) {
            try {
                CidrMatcher cidr = new CidrMatcher(host);
                this.hosts.add(cidr);
            }
            catch (UnknownHostException e) {
                // Slot 1 is decrypted with the key argument keyLong3 ^ keyLong4 instead of a
                // single stored long.
                AntiBotLogger.log(decodeLinked2(keyIndex2 & keyMask2, keyLong2) + this.name + decodeLinked3(keyIndex3, keyLong3 ^ keyLong4) + host, e);
            }
        }
    }

    // Decrypts and caches the encoded string at the given index; looked up by name from c()
    private static String a(final int index, final long n) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key comes from the caller's long, so each slot decrypts correctly only with the
        // long its caller passes.
        long key = n ^ 0x50L ^ 0x2fe19ba1cdf3f720L;
        // Each slot is decrypted at most once in the normal path; later calls return the cached
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(DecoderTen.restore("", (byte)108, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the plaintext as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public AddressFilter(final String name) {
        this.name = name;
    }

    /**
     * Returns at the first matching range, so the order of hosts affects only how long the scan
     * takes.
     */
    private boolean matchesAnyHost(final InetAddress address) {
        for (final CidrMatcher cidr : this.hosts) {
            if (cidr.matches(address)) {
                return matchResult != 0;
            }
        }
        return noMatchResult != 0;
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, leaves unchanged. The declared
     * RuntimeException return only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * On the first call, slot 0 is linked: the bootstrap handle is invoked with a lookup, an empty
     * name and the (int,long)String type. Either the call site or the LinkageError is kept in cell
     * 0, so later calls reuse the site or rethrow the same error.
     */
    private static String decodeLinked0(final int index, final long n) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to match decodeType exactly, which is why
            // the arguments are int and long and the result is cast to String.
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, n);
        }
        catch (Throwable undeclaredThrowable) {
            throw LinkageCell.pass(undeclaredThrowable);
        }
    }

    /**
     * Cell 1 caches the one bootstrap handle shared by all four decode slots. A reflective failure
     * is turned into a LinkageError by failure, so get throws it on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(AddressFilter.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These parameters match c's signature: Lookup, name and MethodType, returning Object.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        // This (int,long)String type matches a(), and every linked call site's target must have
        // exactly this type.
        Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking steps as decodeLinked0, but cached in cell 2.
     */
    private static String decodeLinked1(final int index, final long n) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, n);
        }
        catch (Throwable undeclaredThrowable) {
            throw LinkageCell.pass(undeclaredThrowable);
        }
    }

    /**
     * Same linking steps as decodeLinked0, but cached in cell 3.
     */
    private static String decodeLinked2(final int index, final long n) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, n);
        }
        catch (Throwable undeclaredThrowable) {
            throw LinkageCell.pass(undeclaredThrowable);
        }
    }

    /**
     * Same linking steps as decodeLinked0, but cached in cell 4.
     */
    private static String decodeLinked3(final int index, final long n) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(index, n);
        }
        catch (Throwable undeclaredThrowable) {
            throw LinkageCell.pass(undeclaredThrowable);
        }
    }

    // Lazily linked call sites and handles, stored once per cell together with any linkage error
    private static final class LinkageCell {
        /**
         * There are five slots: 0, 2, 3 and 4 hold decode call sites, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells;
        final Object value;
        final LinkageError error;

        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(final int cell, final Object o, final LinkageError linkageError) {
            // compareAndSet stores only into an empty slot, so if threads race, the first value
            // stored wins and every caller gets that stored cell back.
            LinkageCell.cells.compareAndSet(cell, null, new LinkageCell(o, linkageError));
            return LinkageCell.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A failed link rethrows the same error instance on every use instead of retrying.
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... array) {
            try {
                // The array holds lookup, name and type in that order; array[2] is the type the
                // site's target must have.
                Object o = bootstrap.invokeWithArguments(array);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)o).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable undeclaredThrowable) {
                throw new BootstrapMethodError(undeclaredThrowable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... array) {
            try {
                // Rejects a bootstrap that has fewer than two parameters or whose first parameter
                // is not a Lookup. It then casts the bootstrap's result through an identity handle
                // for the class given as array[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(bootstrap.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable undeclaredThrowable) {
                throw new BootstrapMethodError(undeclaredThrowable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError subtype. If the exception's cause
         * is already a LinkageError, that cause is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The new error keeps the original cause, or the exception itself if there is no
            // cause, so the stack trace still leads back to the failed lookup.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Uses the same erased-cast throw as rethrow, so checked throwables from invokeExact leave
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            cells = new AtomicReferenceArray(5);
        }
    }
}
