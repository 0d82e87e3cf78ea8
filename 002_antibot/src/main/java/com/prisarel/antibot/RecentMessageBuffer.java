/*
 * Keeps a fixed-size ring of recent TimedSession records keyed by a string label, where a string
 * equal to the latest record's label bumps that record instead of taking a new slot. add writes at
 * writeIndex and wraps to slot 0 when it passes the end; get, size and toArray read back
 * newest-first from that index. Every public method is synchronized on the instance, so the ring
 * and writeIndex change under one lock. The exception text in get comes from the linkedString
 * helpers, which link lazily through the Linkage cells to the static method a, and a decrypts
 * entries of the static encryptedStrings table filled in at class initialization.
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
import java.time.Instant;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RecentMessageBuffer {
    private static long desKeySeed;
    private static int startIndex;
    private static long lookupKeyA;
    private static String[] encryptedStrings;
    private static int maskA;
    private static int maskB;
    private static int duplicateResult;
    private static long lookupKeyE;
    private static int stepSize;
    private static int offsetB;
    private static int scanStart;
    private static int offsetE;
    private static long lookupKeyF;
    private static int stringCount;
    private static int offsetA;
    private static long lookupKeyD;
    private static int recordFlags;
    private static int addedResult;
    private static int offsetC;
    private static int sizeStart;
    private static int entryCount;
    private static int bufferSize;
    private static int sizeBase;
    private static int offsetF;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the top bit to bit 0, giving 1; add subtracts it to
     * step back one slot from writeIndex.
     */
    private static int zeroValue = Integer.reverse(Integer.MIN_VALUE);
    private static int loopStart;
    /**
     * Slot the next new record goes to; it is 0 only before the first add, and afterwards it is
     * one past the slot last written.
     */
    private volatile int writeIndex;
    private static String[] decryptedStrings;
    /**
     * Capacity comes from entryCount, which the static block sets before any instance can be
     * built.
     */
    private final com.prisarel.antibot.TimedSession[] entries = new com.prisarel.antibot.TimedSession[RecentMessageBuffer.entryCount];
    private static long lookupKeyC;
    private static long lookupKeyG;
    private static int offsetD;
    private static long lookupKeyB;

    /**
     * Index 0 is the newest record, 1 the one before it, and so on backwards around the ring.
     */
    public synchronized com.prisarel.antibot.TimedSession get(final int nIndex) {
        // Negative indexes are rejected before any arithmetic, because the wrap step below only
        // handles one lap.
        if (nIndex < 0) {
            throw new ArrayIndexOutOfBoundsException(linkedString0(offsetF, lookupKeyF ^ lookupKeyG) + nIndex);
        }
        if (nIndex > entries.length) {
            throw new ArrayIndexOutOfBoundsException(linkedString1(offsetE & maskA, lookupKeyA) + nIndex + linkedString2(offsetA, lookupKeyB ^ lookupKeyC) + entries.length + linkedString3(maskB, lookupKeyD ^ lookupKeyE));
        }
        // Steps back from the slot before writeIndex (offsetB is
        // Integer.reverse(Integer.MIN_VALUE), i.e. 1); a negative result wraps from the end, e.g.
        // capacity 10, writeIndex 2, get(4) gives 2-1-4 = -3 and reads entries[7].
        int index = this.writeIndex - offsetB - nIndex;
        return (index >= 0) ? entries[index] : entries[entries.length + index];
    }

    /**
     * Builds a copy ordered newest first; calling the synchronized get and size from here is fine
     * because the monitor is reentrant.
     */
    public synchronized com.prisarel.antibot.TimedSession[] toArray() {
        final int nSize = this.size();
        final com.prisarel.antibot.TimedSession[] timedSessions = new com.prisarel.antibot.TimedSession[nSize];
        for (int i = RecentMessageBuffer.loopStart; i < nSize; ++i) {
            timedSessions[i] = this.get(i);
        }
        return timedSessions;
    }

    public synchronized int size() {
        // An empty slot 0 means nothing was ever added, since the first add always writes slot 0.
        if (this.entries[offsetC] == null) {
            return sizeBase;
        }
        // A filled last slot means the ring has reached the end at least once, so every slot is in
        // use.
        if (this.entries[this.entries.length - offsetD] != null) {
            return this.entries.length;
        }
        // Before the first wrap, slots fill from 0 upward without gaps, so counting leading
        // non-null slots gives the size; e.g. four adds into a ring of 10 fill slots 0 to 3 and
        // the scan stops at 4.
        int size = sizeStart;
        final com.prisarel.antibot.TimedSession[] entries = this.entries;
        final int length = entries.length;
        for (int i = RecentMessageBuffer.scanStart; i < length && entries[i] != null; ++i) {
            ++size;
        }
        return size;
    }

    private static void initStrings() {
        try {
            // Derives a 64-bit DES key from the seed XOR a constant and builds a decrypting
            // cipher, then fills the encryptedStrings table through the helper decoder classes.
            desKeySeed = 5055076131114302885L;
            final long key = desKeySeed ^ 0xD3E5282268111952L;
            final Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] key2 = new byte[8];
            key2[0] = (byte) (key >>> 56);
            // Shifting left by i*8 and then right by 56 isolates the i-th byte from the top, so
            // key2 holds the long in big-endian order.
            for (int i = 1; i < 8; ++i) {
                key2[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, instance2.generateSecret(new DESKeySpec(key2)), new IvParameterSpec(new byte[8]));
            for (int limit = 1, j = 0; j < limit; ++j) {
                switch (j) {
                    case 0: {
                        RecentMessageBuffer.encryptedStrings[0] = com.prisarel.antibot.StringDecoder4.decode("", (byte) 82, 66);
                        RecentMessageBuffer.encryptedStrings[1] = ChatStrings.decode("", (byte) 82, 66);
                        RecentMessageBuffer.encryptedStrings[2] = com.prisarel.antibot.MessageDecoder.unscramble("", (byte) 82, 69);
                        RecentMessageBuffer.encryptedStrings[3] = com.prisarel.antibot.StringDecoderE2.restore("", (byte) 82, 70);
                        continue;
                    }
                    case 1: {
                        RecentMessageBuffer.encryptedStrings[0] = com.prisarel.antibot.BlockDecryptor.decrypt("", (byte) 82, 68);
                        RecentMessageBuffer.encryptedStrings[1] = com.prisarel.antibot.StringDecoderB.unpack("", (byte) 82, 67);
                        RecentMessageBuffer.encryptedStrings[2] = com.prisarel.antibot.StringDecoderE2.resolve("", (byte) 82, 65);
                        RecentMessageBuffer.encryptedStrings[3] = ErrorStrings.resolve("", (byte) 82, 65);
                        continue;
                    }
                    case 2: {
                        RecentMessageBuffer.encryptedStrings[0] = com.prisarel.antibot.StringDecoderH2.restore("", (byte) 82, 70);
                        continue;
                    }
                    case 4: {
                        RecentMessageBuffer.encryptedStrings[0] = com.prisarel.antibot.StringDecoder04.decrypt("", (byte) 82, 68);
                        continue;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Passes the original throwable on unchanged, so checked exceptions escape the static
            // initializer without being wrapped here.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the value of duplicateResult when the string repeats the latest label and
     * addedResult when a new record is stored.
     */
    public synchronized boolean add(final String string) {
        // When writeIndex is 0 this looks at the last slot, otherwise at writeIndex-1, so it
        // always checks the most recently written slot.
        final com.prisarel.antibot.TimedSession timedSession = this.entries[((this.writeIndex == 0) ? this.entries.length : this.writeIndex) - RecentMessageBuffer.zeroValue];
        // Only a match with the newest record is merged; an equal label further back still gets a
        // new record.
        if (timedSession != null && timedSession.getLabel().equals(string)) {
            timedSession.increment();
            return RecentMessageBuffer.duplicateResult != 0;
        }
        int writeIndex = this.writeIndex;
        this.writeIndex = writeIndex + RecentMessageBuffer.stepSize;
        // The slot is claimed before wrapping is checked, so after writing slot 9 of a ring of 10
        // writeIndex is 10, and the next add writes slot 0 and sets writeIndex to 1.
        if ((writeIndex = writeIndex) >= this.entries.length) {
            // Wrap around to the start of the ring buffer
            writeIndex = RecentMessageBuffer.startIndex;
            this.writeIndex = writeIndex + RecentMessageBuffer.stepSize;
        }
        // The record is stamped with the current wall-clock time in epoch milliseconds.
        this.entries[writeIndex] = new com.prisarel.antibot.TimedSession(Instant.now().toEpochMilli(), string, RecentMessageBuffer.recordFlags);
        return RecentMessageBuffer.addedResult != 0;
    }

    // Resolved by name ("a") from the bootstrap method
    private static String a(final int nIndex, final long nMask) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller's mask, so each call site supplies its own value along
        // with the table index.
        final long key = nMask ^ 0x75L ^ 0xD3E5282268111952L;
        // Each index is decrypted at most once and then served from decryptedStrings.
        if (RecentMessageBuffer.decryptedStrings[nIndex] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherStrings.unscramble("", (byte) 34, 69));
            }
            final byte[] key2 = new byte[8];
            key2[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                key2[i] = (byte) (key << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(key2)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64 decoded first, then decrypted, and the plaintext bytes are
            // read as UTF-8.
            RecentMessageBuffer.decryptedStrings[nIndex] = new String(instance.doFinal(Base64.getDecoder().decode(RecentMessageBuffer.encryptedStrings[nIndex])), StandardCharsets.UTF_8);
        }
        return RecentMessageBuffer.decryptedStrings[nIndex];
    }

    /**
     * The unchecked cast to T is erased, so any throwable, checked or not, propagates without a
     * throws clause; the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Field order matters: entryCount, bufferSize and stringCount must be set before the
        // arrays are allocated and before initStrings writes into encryptedStrings.
        RecentMessageBuffer.duplicateResult = Integer.reverse(0);
        RecentMessageBuffer.stepSize = 8388608 >>> 119 | 8388608 << ~119 + 1;
        RecentMessageBuffer.startIndex = 0 >>> 128 | 0 << ~128 + 1;
        RecentMessageBuffer.recordFlags = Integer.reverse(Integer.MIN_VALUE);
        RecentMessageBuffer.addedResult = 16777216 >>> 56 | 16777216 << ~56 + 1;
        RecentMessageBuffer.offsetF = 0 >>> 112 | 0 << ~112 + 1;
        RecentMessageBuffer.lookupKeyF = Long.reverse(-6503767637934414750L);
        RecentMessageBuffer.lookupKeyG = Long.reverse(-5908722711110090752L);
        RecentMessageBuffer.offsetE = 268435456 >>> 60 | 268435456 << ~60 + 1;
        RecentMessageBuffer.maskA = Integer.reverse(-1);
        RecentMessageBuffer.lookupKeyA = Long.reverse(846106953934234722L);
        RecentMessageBuffer.offsetA = (4096 >>> 235 | 4096 << ~235 + 1) & ~0;
        RecentMessageBuffer.lookupKeyB = Long.reverse(-6503767637934414750L);
        RecentMessageBuffer.lookupKeyC = Long.reverse(-5908722711110090752L);
        RecentMessageBuffer.maskB = 196608 >>> 240 | 196608 << ~240 + 1;
        RecentMessageBuffer.lookupKeyD = Long.reverse(-6503767637934414750L);
        RecentMessageBuffer.lookupKeyE = Long.reverse(-5908722711110090752L);
        RecentMessageBuffer.offsetB = Integer.reverse(Integer.MIN_VALUE);
        RecentMessageBuffer.offsetC = 0 >>> 129 | 0 << ~129 + 1;
        RecentMessageBuffer.sizeBase = Integer.reverse(0);
        RecentMessageBuffer.offsetD = Integer.reverse(Integer.MIN_VALUE);
        RecentMessageBuffer.sizeStart = Integer.reverse(0);
        RecentMessageBuffer.scanStart = Integer.reverse(0);
        RecentMessageBuffer.loopStart = Integer.reverse(0);
        // Integer.reverse(1342177280) is 10, the ring capacity used by every instance.
        RecentMessageBuffer.entryCount = Integer.reverse(1342177280);
        RecentMessageBuffer.bufferSize = Integer.reverse(536870912);
        RecentMessageBuffer.stringCount = 2 >>> 31 | 2 << -31;
        RecentMessageBuffer.decryptedStrings = new String[RecentMessageBuffer.bufferSize];
        RecentMessageBuffer.encryptedStrings = new String[RecentMessageBuffer.stringCount];
        initStrings();
    }

    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            // Looks up the static string method with a descriptor from a helper, and adapts it
            // with asType to the type the caller asked for, inside a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(RecentMessageBuffer.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decrypt("", (byte)67, 68), RecentMessageBuffer.class.getClassLoader())).asType(methodType));
        }
        catch (Exception ex) {
            final StringBuilder sb = new StringBuilder();
            // The error message names the requested method name and type, with the lookup failure
            // kept as the cause.
            final String s2 = sb.append(FixationStrings.decrypt("", (byte)67, 68)).append(s).append(BootstrapStrings.resolve("", (byte)67, 65)).append(methodType.toString()).toString();
            throw new RuntimeException(s2, ex);
        }
    }

    /**
     * Caches one linkage result per slot, either a linked object or the LinkageError raised while
     * linking, so a failed link fails the same way on every later call.
     */
    private static final class Linkage
    {
        /**
         * Slot 1 holds the bootstrap handle, and slots 0, 2, 3 and 4 hold the call sites of
         * linkedString0 to linkedString3.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet from null means the first thread to finish linking wins, and every
            // racing thread reads back that same stored result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs the bootstrap handle and checks that it returned a CallSite whose target type
         * equals the requested type in array[2]; a failure that is not an Error is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Requires a handle whose first of at least two parameters is a Lookup, then passes its
         * result through an identity handle of the class in array[2], so a value of the wrong type
         * fails the cast.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Turns a reflective failure into the matching LinkageError subtype, falling back to
         * IncompatibleClassChangeError; an existing LinkageError cause is returned as is.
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
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
    
    private static String linkedString0(final int n, final long n2) {
        // Links on first use and caches the result in cell 0; later calls skip straight to
        // invoking the cached call site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call-site type to be exactly (int, long)String, which site
            // already checked against decryptType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Resolves the bootstrap handle once and shares it through cell 1; a lookup failure is stored
     * as a LinkageError and rethrown by get on every call.
     */
    private static MethodHandle linkedHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(RecentMessageBuffer.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType() {
        // These three parameter types and the Object return match the signature of bootstrap.
        final Class<?>[] ptypes = { null, null, null };
        ptypes[0] = MethodHandles.Lookup.class;
        ptypes[1] = String.class;
        ptypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, ptypes);
    }
    
    private static MethodType decryptType() {
        final Class<?>[] ptypes = { null, null };
        ptypes[0] = Integer.TYPE;
        ptypes[1] = Long.TYPE;
        return MethodType.methodType(String.class, ptypes);
    }
    
    /**
     * Same lazy linking as linkedString0, cached in cell 2.
     */
    private static String linkedString1(final int n, final long n2) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Same lazy linking as linkedString0, cached in cell 3.
     */
    private static String linkedString2(final int n, final long n2) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
    
    /**
     * Same lazy linking as linkedString0, cached in cell 4.
     */
    private static String linkedString3(final int n, final long n2) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
