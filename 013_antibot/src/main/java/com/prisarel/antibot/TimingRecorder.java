/*
 * Records labelled time intervals into a fixed-capacity array and renders them as text. begin()
 * stamps a start time and end(label) stores an entry from that start to now, then clears it; lap()
 * and the two time() overloads are built from that pair. toString() fills a template from the
 * RetryOptions for each stored entry, with times formatted by ElapsedTimer against the recorder's
 * base time. Its placeholder texts and exception messages come from the linkSite methods, which
 * link a CallSite once, cache it in IndyLinkage.cells, and route to a(), where strings from the
 * clock table are decrypted and cached. Instance state is plain fields with no locking, and begin
 * and end must alternate on one instance.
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
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TimingRecorder {
    /**
     * Entry storage sized once by the constructor; end() fills it contiguously from slot 0, and
     * toString() stops at the first null slot.
     */
    private final TimedEntry[] emptyChain;
    /**
     * Supplies the row template (label), the time unit and amount passed to every ElapsedTimer
     * call, and the optional summary format (tag).
     */
    private final RetryOptions sessionTracker;
    /**
     * Number of stored entries and the next slot end() writes; it is not bounds-checked, so
     * writing past capacity throws ArrayIndexOutOfBoundsException.
     */
    private int sizeBc;
    /**
     * Start time in nanoseconds of the interval currently open, or null when none is open; begin()
     * and end() both test it.
     */
    private Long decryptedStrings;
    /**
     * Base nanosecond time that entry start and end columns are formatted against in toString();
     * set by the constructor and by reset().
     */
    private long indexP;

    /**
     * These static values are assigned once in the static initializer and are used only as index
     * and key arguments to the linkSite methods, and as array sizes and indices.
     */
    private static int encryptedStrings;
    private static long encodedStrings;
    private static long cipherSeed2;
    private static int denyFlag;
    private static int secondFlag;
    private static long keyH;
    private static int keyJ;
    private static int keyKappa;
    private static long joinChain;
    private static int queueChain;
    private static int counterN;
    private static long partCount;
    private static int padIndex;
    private static long flagQ;
    private static int maskR;
    private static int flagS;
    private static long keyTau;
    private static int maskU;
    private static long blockValueV;
    private static int keyOmega;
    private static long arrayLenX;
    private static long flagY;
    private static int limitZ;
    private static int countAa;
    private static long indexAb;
    private static int attemptCount;
    private static int partsExpected;
    private static long indexOne;
    private static int indexAf;
    private static int maskG;
    private static int stringCacheSize;
    private static int cipherTextCount;
    /**
     * Lazily filled cache of decrypted strings, indexed by the same n that a() receives; a null
     * slot means not yet decrypted.
     */
    private static String[] connectionState;
    /**
     * Base64 ciphertext per index, filled by initStrings() and read by a() on a cache miss.
     */
    private static String[] clock;
    /**
     * Seed from which initStrings() derives its DES key.
     */
    private static long decodedCache;

    static {
        encryptedStrings = 0 >>> 82 | 0 << ~82 + 1;
        encodedStrings = Long.reverse(-1763190921614109325L);
        cipherSeed2 = Long.reverse(1152921504606846976L);
        denyFlag = (16777216 >>> 24 | 16777216 << ~24 + 1) & ~0;
        secondFlag = -1 >>> 238 | -1 << ~238 + 1;
        keyH = Long.reverse(-610269417007262349L);
        keyJ = Integer.reverse(1073741824);
        keyKappa = (-1 >>> 179 | -1 << -179) & ~0;
        joinChain = Long.reverse(-610269417007262349L);
        queueChain = (0 >>> 186 | 0 << ~186 + 1) & ~0;
        counterN = Integer.reverse(-1073741824);
        partCount = Long.reverse(-610269417007262349L);
        padIndex = (2097152 >>> 243 | 2097152 << -243) & ~0;
        flagQ = Long.reverse(-610269417007262349L);
        maskR = Integer.reverse(-1610612736);
        flagS = Integer.reverse(-1);
        keyTau = Long.reverse(-610269417007262349L);
        maskU = 805306368 >>> 59 | 805306368 << ~59 + 1;
        blockValueV = Long.reverse(-610269417007262349L);
        keyOmega = Integer.reverse(-536870912);
        arrayLenX = Long.reverse(-1763190921614109325L);
        flagY = Long.reverse(1152921504606846976L);
        limitZ = Integer.reverse(268435456);
        countAa = Integer.reverse(-1);
        indexAb = Long.reverse(-610269417007262349L);
        attemptCount = (75497472 >>> 215 | 75497472 << ~215 + 1) & ~0;
        partsExpected = Integer.reverse(-1);
        indexOne = Long.reverse(-610269417007262349L);
        indexAf = Integer.reverse(Integer.MIN_VALUE);
        maskG = (0 >>> 224 | 0 << ~224 + 1) & ~0;
        stringCacheSize = (640 >>> 70 | 640 << -70) & ~0;
        cipherTextCount = Integer.reverse(1342177280);
        // Both string tables must be allocated here, after their size fields are set and before
        // initStrings() writes into clock.
        connectionState = new String[stringCacheSize];
        clock = new String[cipherTextCount];
        initStrings();
    }

    /**
     * 重置
     */
    public void reset() {
        // Moves the base time to now and forgets the entry count and any open interval; the
        // entries array itself is left as it is.
        indexP = System.nanoTime();
        sizeBc = 0;
        decryptedStrings = null;
    }

    @Override
    public String toString() {
        // When the array length equals queueChain, the same value the loop below starts from,
        // there is no entry to render, so a fixed string is returned.
        if (emptyChain.length == queueChain) {
            return linkSite0(keyJ & keyKappa, joinChain);
        }

        StringBuilder sb = new StringBuilder();
        // Start and end columns of every row are measured from the recorder's base time through
        // this one formatter.
        ElapsedTimer formatter = ElapsedTimer.of(indexP);

        for (int i = queueChain; i < emptyChain.length; i++) {
            TimedEntry entry = emptyChain[i];
            // Slots are filled in order, so the first null marks the end of recorded entries.
            if (entry == null) {
                break;
            }
            // The separator goes between rows only, never before the first.
            if (sb.length() > 0) {
                sb.append(linkSite1(counterN, partCount));
            }
            // Each row starts from the template and has five placeholders replaced: the slot
            // index, the entry label, the start and end formatted against the base time, and the
            // duration, formatted by a timer rooted at the entry's own start.
            sb.append(sessionTracker.label.replace(linkSite6(padIndex, flagQ), Integer.toString(i))
                    .replace(linkSite5(maskR & flagS, keyTau), entry.label)
                    .replace(linkSite4(maskU, blockValueV),
                            formatter.formatElapsedAt(sessionTracker.timeUnit,
                                    entry.start,
                                    sessionTracker.amount))
                    .replace(linkSite3(keyOmega, arrayLenX ^ flagY),
                            formatter.formatElapsedAt(sessionTracker.timeUnit, entry.end, sessionTracker.amount))
                    .replace(linkSite2(limitZ & countAa, indexAb),
                            ElapsedTimer.of(entry.start).formatElapsedAt(sessionTracker.timeUnit,
                                    entry.end,
                                    sessionTracker.amount)));
        }

        // With a tag configured, a separator and one summary line follow the rows; the summary is
        // the tag used as a String.format pattern with a single argument, the formatter's elapsed
        // value.
        if (sessionTracker.tag != null) {
            sb.append(linkSite7(attemptCount & partsExpected, indexOne));
            Object[] formatArgs = new Object[indexAf];
            formatArgs[maskG] = formatter.formatElapsed(sessionTracker.timeUnit, sessionTracker.amount);
            sb.append(String.format(sessionTracker.tag, formatArgs));
        }
        return sb.toString();
    }

    /**
     * 完成操作并开始计时
     */
    public void lap(String label) {
        // end() clears the open interval, and the new start is assigned directly afterwards, so
        // the next interval begins about when this one stopped, with two separate nanoTime reads
        // between them.
        end(label);
        decryptedStrings = System.nanoTime();
    }

    public void time(String label, Runnable runnable) {
        // begin() is inside the try, so if it throws because an interval is already open, the
        // finally still calls end(label), which closes that earlier interval under this label
        // before the exception propagates.
        try {
            begin();
            runnable.run();
        } finally {
            end(label);
        }
    }


    /**
     * 解码，由引导方法按名称查找
     */
    private static String a(int n, long k) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // j = 8 serves as the DES key length in bytes, the shift step in bits, and the IV length.
        int j = 8;
        // The per-call key comes from k XORed with j and a fixed mask, so each caller's key
        // argument selects its own decryption key.
        long key = k ^ j ^ 0x45557d81cc3f52ebL;
        // Decryption happens at most once per index as long as it succeeds; later calls return the
        // cached string.
        if (connectionState[n] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception impossible) {
                throw new RuntimeException(MessageCatalogE.decode(
                        "", (byte) 79, 70));
            }

            // Unpacks the 64-bit key big-endian into eight bytes: for i = 1, (key << 8) >>> 56
            // takes the second-highest byte, and i = 7 takes the lowest.
            byte[] keyBytes = new byte[j];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < j; i++) {
                keyBytes[i] = (byte) (key << i * j >>> 56);
            }

            // Decrypts with an all-zero 8-byte IV; any padding or key error escapes as a declared
            // checked exception and is not cached.
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[j]));
            // clock[n] is Base64-decoded, decrypted, read as UTF-8, then cached in
            // connectionState[n].
            connectionState[n] = new String(cipher.doFinal(Base64.getDecoder().decode(clock[n])), StandardCharsets.UTF_8);
        }
        return connectionState[n];
    }


    /**
     * 开始计时
     */
    public void begin() {
        // A second begin() without an end() in between is rejected, and the open interval keeps
        // its original start.
        if (decryptedStrings != null) {
            throw new IllegalArgumentException(
                    linkSite8(encryptedStrings,
                            encodedStrings ^ cipherSeed2));
        }
        decryptedStrings = System.nanoTime();
    }


    /**
     * 实例化，这里用了默认的RetryOptions
     */
    public TimingRecorder(int entries) {
        // Uses the current time as the base for formatting.
        this(entries, System.nanoTime());
    }

    /**
     * 实例化，这里用了默认的RetryOptions
     */
    public TimingRecorder(int entries, long nanosBegin) {
        // Falls back to the shared RetryOptions.defaultOptions.
        this(entries, nanosBegin, RetryOptions.defaultOptions);
    }

    /**
     * 实例化
     */
    public TimingRecorder(int entries, long nanosBegin, RetryOptions sessionTracker) {
        this.indexP = nanosBegin;
        // Capacity is fixed here; a negative count throws NegativeArraySizeException, and zero
        // capacity makes every end() fail.
        emptyChain = new TimedEntry[entries];
        this.sessionTracker = sessionTracker;
    }

    public void end(String label) {
        // end() requires an open interval from begin() or lap().
        if (decryptedStrings == null) {
            throw new IllegalArgumentException(
                    linkSite9(denyFlag & secondFlag, keyH));
        }
        // If the array is full the store throws before the next line runs, so the interval stays
        // open and a later begin() will also fail.
        emptyChain[sizeBc++] = new TimedEntry(label, decryptedStrings, System.nanoTime());
        decryptedStrings = null;
    }


    /**
     * 获取entry组
     */
    public TimedEntry[] entries() {
        // Returns the internal array itself, including trailing null slots, so callers see later
        // writes and can alter stored entries.
        return emptyChain;
    }


    /**
     * 计时执行，受检异常包装为RuntimeException
     */
    public <T> T time(String label, Callable<T> runnable) {
        // begin() sits inside the outer try, so a failed begin still reaches end(label) in the
        // finally, as in the Runnable overload.
        try {
            begin();
            try {
                return runnable.call();
            } catch (Exception e) {
                // Every Exception, unchecked ones included, is wrapped in a new RuntimeException;
                // Errors pass through unwrapped.
                throw new RuntimeException(e);
            }
        } finally {
            end(label);
        }
    }

    private static void initStrings() {
        try {
            decodedCache = -3554747844662926873L;
            // The key is derived the same way as in a(), from a seed XORed with the same fixed
            // mask, and unpacked below into eight big-endian bytes.
            long key = decodedCache ^ 0x45557d81cc3f52ebL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With i fixed at 1, the loop body runs for k = 0, which fills clock slots 0 through
            // 9.
            loop:
            for (int k = 0, i = 1; k < i; k++) {
                switch (k) {
                    case 0: {
                        clock[0] = MessageCatalogT.unscramble("",
                                (byte) 45,
                                67);
                        clock[1] = DescriptorCatalog.decode("",
                                (byte) 45,
                                70);
                        clock[2] = MessageCatalogC.unscramble("",
                                (byte) 45,
                                67);
                        clock[3] = MessageCatalogC.unwrap("",
                                (byte) 45,
                                65);
                        clock[4] = MessageCatalogM.reveal("",
                                (byte) 45,
                                69);
                        clock[5] = StringDecoder08.reveal("",
                                (byte) 45,
                                69);
                        clock[6] = StringDecoderA.decipher("",
                                (byte) 45,
                                66);
                        clock[7] = MessageCatalogM.decipher("",
                                (byte) 45,
                                66);
                        clock[8] = MessageCatalogP.decode("",
                                (byte) 45,
                                70);
                        clock[9] = DescriptorCatalog.unwrap("",
                                (byte) 45,
                                65);
                    }
                    continue loop;
                    case 1: {
                        clock[0] = MessageCatalogV.reveal("",
                                (byte) 45,
                                69);
                        clock[1] = StringDecoder09.decipher("",
                                (byte) 45,
                                66);
                        clock[2] = MessageCatalogS.unscramble("",
                                (byte) 45,
                                67);
                        clock[3] = MessageCatalogU.resolve("",
                                (byte) 45,
                                68);
                        clock[4] = MessageCatalogC.reveal("",
                                (byte) 45,
                                69);
                        clock[5] = MessageCatalogJ.reveal("",
                                (byte) 45,
                                69);
                        clock[6] = MessageCatalogT.decipher("",
                                (byte) 45,
                                66);
                        clock[7] = MessageCatalogM.unscramble("",
                                (byte) 45,
                                67);
                        clock[8] = MessageCatalogJ.unscramble("",
                                (byte) 45,
                                67);
                        clock[9] = StringDecoderD.decode("",
                                (byte) 45,
                                70);
                    }
                    continue loop;
                    case 2: {
                        clock[0] = MessageCatalogP.resolve("",
                                (byte) 45,
                                68);
                    }
                    continue loop;
                    case 4: {
                        clock[0] = StringDecoder09.reveal("",
                                (byte) 45,
                                69);
                    }
                    continue loop;
                }
            }
        } catch (Throwable undeclared) {
            // rethrow throws the original Throwable unchanged, so a checked failure leaves the
            // static initializer unwrapped by any RuntimeException and surfaces as an
            // ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    /**
     * 引导方法，将调用点链接到解码方法
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method of this class by a name built from bytes and by a type parsed from
        // a descriptor string, adapts it to the requested call-site type with asType, and wraps it
        // in a MutableCallSite.
        try {
            return new MutableCallSite(lookup.findStatic(TimingRecorder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageCatalogS.decipher("",
                            (byte) 70, 66), TimingRecorder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Failures to find or adapt the method become a RuntimeException whose message carries
            // the requested name and type, with the cause attached.
            throw new RuntimeException(ErrorTextDecoder.decipher("",
                    (byte) 70, 66) + name + StringDecoderA.decipher("", (byte) 70, 66) + type.toString(),
                    e);
        }
    }

    /**
     * T is inferred as RuntimeException at each call site, and the cast is unchecked, so any
     * Throwable, checked or not, is thrown as is; the return type only lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links its call site on first use into cell 0 and reuses it afterwards; a LinkageError during
     * linking is cached, so every later call rethrows that same error.
     */
    private static String linkSite0(int index, long key) {
        IndyLinkage linked = IndyLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which siteType() supplies and
            // which site() verifies against the call-site target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the target throws, including the checked exceptions from a(), is rethrown
            // unchanged through pass.
            throw IndyLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap MethodHandle, which is shared by all ten call sites and is
        // kept apart from their cells.
        IndyLinkage linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(1,
                        MethodHandles.lookup().findStatic(TimingRecorder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError by
                // failure() and cached, so later calls fail the same way.
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap method's signature: lookup, name and type in, Object out.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Every linkSite method calls through this (int, long)String type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as linkSite0, cached in cell 2; toString() uses its result as the
     * separator between rows.
     */
    private static String linkSite1(int index, long key) {
        IndyLinkage linked = IndyLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; yields the placeholder that toString() replaces with the entry's duration.
     */
    private static String linkSite2(int index, long key) {
        IndyLinkage linked = IndyLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; yields the placeholder that toString() replaces with the entry's end time.
     */
    private static String linkSite3(int index, long key) {
        IndyLinkage linked = IndyLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; yields the placeholder that toString() replaces with the entry's start time.
     */
    private static String linkSite4(int index, long key) {
        IndyLinkage linked = IndyLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; yields the placeholder that toString() replaces with the entry label.
     */
    private static String linkSite5(int index, long key) {
        IndyLinkage linked = IndyLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(6, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; yields the placeholder that toString() replaces with the slot index.
     */
    private static String linkSite6(int index, long key) {
        IndyLinkage linked = IndyLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(7, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; yields the separator that toString() inserts before the summary line.
     */
    private static String linkSite7(int index, long key) {
        IndyLinkage linked = IndyLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(8, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; supplies the message of the exception thrown by begin().
     */
    private static String linkSite8(int index, long key) {
        IndyLinkage linked = IndyLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(9, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; supplies the message of the exception thrown by end().
     */
    private static String linkSite9(int index, long key) {
        IndyLinkage linked = IndyLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(10, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a lookup is attempted
     * once and its outcome, good or bad, is replayed.
     */
    private static final class IndyLinkage {
        /**
         * Eleven cells: 0 and 2 through 10 for the ten linkSite methods, 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int i, Object value, LinkageError error) {
            // Only the first store into an empty cell wins; every caller returns whatever the cell
            // holds, so threads racing to link all end up using one result.
            cells.compareAndSet(i, null, new IndyLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every access instead of retrying the link.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args holds the lookup, name and type, in that order, so args[2] is the expected
                // call-site type.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested one, which is
                // what lets the linkSite callers use invokeExact.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first, then
                // passes its result through an identity handle of the class in args[2], which
                // casts it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflective) {
            // A LinkageError cause is returned directly; otherwise IncompatibleClassChangeError is
            // the default, replaced by the error that matches the reflective exception's type.
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError error =
                    new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            // Keeps the underlying cause when there is one, and otherwise the reflective exception
            // itself.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        /**
         * Same unchecked-throw approach as rethrow, used to pass call-site failures through
         * without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable validated) throws T {
            throw (T) validated;
        }
    }
}
