/*
 * Records labelled time ranges measured with System.nanoTime into a fixed-size array and renders
 * them as text through the template held in a DesStringDecoder. startTiming opens a section, and
 * endSection or restartSection closes it into the next free slot; measure wraps a Runnable or
 * Callable between the two. A non-null startTime is the only mark of an open section, so start and
 * end calls must alternate. The message and placeholder strings are not literals: each accessor
 * lazily links a MutableCallSite through the Linkage cells to method a, which decrypts a Base64
 * entry of encodedStrings and caches it in decodedStrings. Class initialisation must fill
 * encodedStrings before any accessor runs.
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

import lombok.Getter;

/**
 * Instances hold mutable, unsynchronised state (startTime, entryCount, baseTime), so one instance
 * serves one timing sequence at a time.
 */
public class SectionProfiler {
    /**
     * The static index, key and mask fields come in sets, one set per message. The accessor
     * receives the index and the key, XORed with the mask where one exists, and method a turns
     * that pair into a decryption key and a slot in the string tables.
     */
    private static int entryStep;
    private static int durationPlaceholderIndexMask;
    private static int labelPlaceholderIndex;
    private static long separatorMask;
    private static int notStartedIndex;
    /**
     * Start of the open section in nanoTime units, or null when none is open. startTiming refuses
     * to run while it is set, and endSection refuses to run while it is null.
     */
    private Long startTime;
    private static long alreadyStartedKey;
    private static long suffixSeparatorKey;
    private static long emptyReportKey;
    /**
     * Index of the next free slot in entries. It is advanced by entryStep on each endSection and
     * set back by reset.
     */
    private int entryCount;
    private static long suffixSeparatorMask;
    private static long keySeed;
    private static int firstEntryIndex;
    /**
     * Base64 ciphertexts filled once by initEncodedStrings during class initialisation; method a
     * reads them by index.
     */
    private static String[] encodedStrings;
    private static long alreadyStartedMask;
    private static long notStartedKey;
    /**
     * Per-index cache of plaintexts; a null slot means that string has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static long startPlaceholderMask;
    /**
     * Reference point in nanoTime units for the start and end columns and for the suffix total;
     * reset moves it to the current time.
     */
    private long baseTime;
    private final DesStringDecoder report;
    private static long startPlaceholderKey;
    private static long separatorKey;
    private static long durationPlaceholderKey;
    private static int startPlaceholderIndex;
    private static int idPlaceholderIndex;
    private static int endPlaceholderIndex;
    private static int endPlaceholderIndexMask;
    private static long labelPlaceholderMask;
    private static int emptyReportIndex;
    private static int alreadyStartedIndex;
    private static long labelPlaceholderKey;
    private static int formatArgIndex;
    /**
     * Fixed-capacity record of closed sections in call order; toString treats the first null slot
     * as the end of the list.
     */
    @Getter
    private final TimeRange[] entries;
    private static int durationPlaceholderIndex;
    private static long notStartedMask;
    private static int separatorIndex;
    private static int formatArgCount;
    private static long endPlaceholderKey;
    /**
     * Any shift of zero is zero, so this is zero, the slot that reset restores.
     */
    private static int initialEntryCount = (0 >>> 240 | 0 << ~240 + 1) & ~0;
    private static int suffixSeparatorIndex;
    private static int encodedStringCount;
    private static long idPlaceholderKey;
    private static int decodedStringCount;

    static {
        // Runs once at class load. The counts must be set before the two arrays are allocated, and
        // the arrays must exist before initEncodedStrings fills encodedStrings, because every
        // later string lookup reads them.
        alreadyStartedIndex = Integer.reverse(0);
        alreadyStartedKey = Long.reverse(-5470709898030466001L);
        alreadyStartedMask = Long.reverse(-8070450532247928832L);
        notStartedIndex = 64 >>> 198 | 64 << -198;
        notStartedKey = Long.reverse(-5470709898030466001L);
        notStartedMask = Long.reverse(-8070450532247928832L);
        entryStep = (16777216 >>> 248 | 16777216 << ~248 + 1) & ~0;
        emptyReportIndex = (134217728 >>> 26 | 134217728 << ~26 + 1) & ~0;
        emptyReportKey = Long.reverse(2599740634217462831L);
        firstEntryIndex = Integer.reverse(0);
        separatorIndex = Integer.reverse(-1073741824);
        separatorKey = Long.reverse(-5470709898030466001L);
        separatorMask = Long.reverse(-8070450532247928832L);
        idPlaceholderIndex = (2048 >>> 137 | 2048 << -137) & ~0;
        idPlaceholderKey = Long.reverse(2599740634217462831L);
        labelPlaceholderIndex = Integer.reverse(-1610612736);
        labelPlaceholderKey = Long.reverse(-5470709898030466001L);
        labelPlaceholderMask = Long.reverse(-8070450532247928832L);
        startPlaceholderIndex = Integer.reverse(1610612736);
        startPlaceholderKey = Long.reverse(-5470709898030466001L);
        startPlaceholderMask = Long.reverse(-8070450532247928832L);
        endPlaceholderIndex = Integer.reverse(-536870912);
        endPlaceholderIndexMask = (-1 >>> 230 | -1 << ~230 + 1) & ~0;
        endPlaceholderKey = Long.reverse(2599740634217462831L);
        durationPlaceholderIndex = Integer.reverse(268435456);
        durationPlaceholderIndexMask = Integer.reverse(-1);
        durationPlaceholderKey = Long.reverse(2599740634217462831L);
        suffixSeparatorIndex = 294912 >>> 111 | 294912 << -111;
        suffixSeparatorKey = Long.reverse(-5470709898030466001L);
        suffixSeparatorMask = Long.reverse(-8070450532247928832L);
        formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        formatArgIndex = 0 >>> 98 | 0 << ~98 + 1;
        decodedStringCount = Integer.reverse(1342177280);
        encodedStringCount = Integer.reverse(1342177280);
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
    }

    /**
     * Uses DesStringDecoder.DEFAULT as the report template; maxSections is the array capacity and
     * baseTime a System.nanoTime reading.
     */
    public SectionProfiler(int maxSections, long baseTime) {
        this(maxSections, baseTime, DesStringDecoder.DEFAULT);
    }

    @Override
    public String toString() {
        // A profiler built with zero capacity has nothing to list, so it returns a fixed message
        // rather than an empty string.
        if (entries.length == 0) {
            return emptyReportText(emptyReportIndex, emptyReportKey);
        }
        StringBuilder sb = new StringBuilder();
        ElapsedTimer rootTime = ElapsedTimer.fromNanos(baseTime);
        // Entries are filled in order without gaps, so the loop stops at the first null. For
        // example, with slots 0 and 1 filled out of four, exactly two entries are built.
        for (int id = firstEntryIndex; id < entries.length; id++) {
            TimeRange range = entries[id];
            if (range == null) {
                break;
            }
            // The separator goes only between entries, so the first entry gets none.
            if (sb.length() > 0) {
                sb.append(separatorText(separatorIndex, separatorKey ^ separatorMask));
            }
            // Each placeholder in the prefix template is replaced in turn. It receives the slot
            // index, the label, the start and end times passed to a timer built from baseTime, and
            // the duration from a timer built from the range's own start time.
            sb.append(report.prefix.replace(idPlaceholder(idPlaceholderIndex, idPlaceholderKey), Integer.toString(id))
                    .replace(labelPlaceholder(labelPlaceholderIndex, labelPlaceholderKey ^ labelPlaceholderMask),
                    range.label)
                    .replace(startPlaceholder(startPlaceholderIndex, startPlaceholderKey ^ startPlaceholderMask),
                    rootTime.formatElapsed(report.unit,
                    range.startTime, report.timeout))
                    .replace(endPlaceholder(endPlaceholderIndex & endPlaceholderIndexMask, endPlaceholderKey),
                    rootTime.formatElapsed(report.unit,
                    range.endTime, report.timeout))
                    .replace(durationPlaceholder(durationPlaceholderIndex & durationPlaceholderIndexMask,
                    durationPlaceholderKey),
                    ElapsedTimer.fromNanos(range.startTime)
                    .formatElapsed(report.unit, range.endTime, report.timeout)));
        }
        // A null suffix leaves the report without a trailer. Otherwise the suffix is a
        // String.format pattern; it receives the elapsed time formatted by the baseTime timer,
        // placed at formatArgIndex in an array of length formatArgCount.
        if (report.suffix != null) {
            sb.append(suffixSeparatorText(suffixSeparatorIndex, suffixSeparatorKey ^ suffixSeparatorMask));
            String suffix = report.suffix;
            Object[] args = new Object[formatArgCount];
            args[formatArgIndex] = rootTime.formatElapsed(report.unit, report.timeout);
            sb.append(String.format(suffix, args));
        }
        return sb.toString();
    }

    /**
     * Closes the open section and therefore must follow startTiming. It stores the label with the
     * saved start and the current nanoTime in the next slot, then clears startTime so a new
     * section may open. Past the array's capacity the store throws ArrayIndexOutOfBoundsException,
     * and startTime stays set.
     */
    public void endSection(String label) {
        if (startTime == null) {
            throw new IllegalArgumentException(notStartedMessage(notStartedIndex, notStartedKey ^ notStartedMask));
        }
        TimeRange[] entries = this.entries;
        int index = this.entryCount;
        this.entryCount = index + entryStep;
        entries[index] = new TimeRange(label, startTime, System.nanoTime());
        startTime = null;
    }

    // Bootstrap for the string call sites: links to the static decoder method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up the decoder using a descriptor read from SignatureStore and adapts it with
        // asType to the call site's type, so the exact-type invoke in the accessors matches. Any
        // lookup failure is rethrown unchecked, with the site name and type in the message.
        try {
            return new MutableCallSite(lookup.findStatic(SectionProfiler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureStore.expand("",
                    (byte) 29, 69), SectionProfiler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ConstantStore.fetch("",
                    (byte) 29, 70) + name + MessageStore.fetch("", (byte) 29, 70) + type.toString(),
                    e);
        }
    }

    /**
     * Times action as one section. endSection runs in finally, so the section is recorded under
     * label even when action throws, and the action's exception then propagates.
     */
    public void measure(String label, Runnable action) {
        try {
            startTiming();
            action.run();
        } finally {
            endSection(label);
        }
    }

    /**
     * Derives the key from keySeed, prepares a decrypting cipher, then fills encodedStrings from
     * the string stores. Any failure, checked or not, is rethrown unchanged through rethrow, so
     * class initialisation fails.
     */
    private static void initEncodedStrings() {
        try {
            keySeed = -847673657717938131L;
            long key = keySeed ^ 0xb0138c5d47ef6422L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long big-endian into eight bytes: byte 0 is bits 63 to 56, and byte i is
            // found by shifting that byte to the top and back down. For example, key
            // 0x0102030405060708 gives bytes 01, 02, 03 and so on up to 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight bytes long.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = ConstantStore.fetch("",
                                (byte) 50, 70);
                        encodedStrings[1] = TextTable.resolve("",
                                (byte) 50, 68);
                        encodedStrings[2] = MessageStore.fetch("",
                                (byte) 50, 70);
                        encodedStrings[3] = PhraseTable.decode("",
                                (byte) 50, 65);
                        encodedStrings[4] = LiteralStore.fetch("",
                                (byte) 50, 70);
                        encodedStrings[5] = StringVault.decrypt("",
                                (byte) 50, 66);
                        encodedStrings[6] = TokenTable.decrypt("",
                                (byte) 50, 66);
                        encodedStrings[7] = PhraseTable.resolve("",
                                (byte) 50, 68);
                        encodedStrings[8] = CipherTexts.decode("",
                                (byte) 50, 65);
                        encodedStrings[9] = EncodedTexts.decode("",
                                (byte) 50, 65);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedTexts.fetch("",
                                (byte) 50, 70);
                        encodedStrings[1] = TextArchive.expand("",
                                (byte) 50, 69);
                        encodedStrings[2] = CipherTexts.resolve("",
                                (byte) 50, 68);
                        encodedStrings[3] = WordStore.unscramble("",
                                (byte) 50, 67);
                        encodedStrings[4] = SignatureStore.fetch("",
                                (byte) 50, 70);
                        encodedStrings[5] = LiteralStore.decrypt("",
                                (byte) 50, 66);
                        encodedStrings[6] = GlyphTable.unscramble("",
                                (byte) 50, 67);
                        encodedStrings[7] = CipherTexts.decode("",
                                (byte) 50, 65);
                        encodedStrings[8] = ScriptStore.expand("",
                                (byte) 50, 69);
                        encodedStrings[9] = TextTable.resolve("",
                                (byte) 50, 68);
                        break;
                    case 2:
                        encodedStrings[0] = ConstantStore.decrypt("",
                                (byte) 50, 66);
                        break;
                    case 4:
                        encodedStrings[0] = LexiconStore.fetch("",
                                (byte) 50, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception leave a method that declares none.
            throw rethrow(thrown);
        }
    }

    /**
     * Closes the open section under label, then starts the next one immediately after. Like
     * endSection, it requires a section to be open.
     */
    public void restartSection(String label) {
        endSection(label);
        startTime = System.nanoTime();
    }

    // Decrypts and caches the string at the given index; linked by name from bootstrap.
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The decryption key is the caller's mask XORed with 9 and with the constant shared with
        // initEncodedStrings, so each accessor's key and mask pair selects the key for its own
        // entry.
        long key = mask ^ 9L ^ 0xb0138c5d47ef6422L;
        // Once a slot is filled, later calls return the cached plaintext without touching the
        // cipher.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory becomes an unchecked exception whose
                // message comes from MessageStore.
                throw new RuntimeException(MessageStore.unscramble("",
                        (byte) 64, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8.
            // BadPaddingException or IllegalBlockSizeException from doFinal propagate as declared.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Primary constructor. It allocates maxSections empty slots and keeps the template as given; a
     * negative capacity throws NegativeArraySizeException.
     */
    public SectionProfiler(int maxSections, long baseTime, DesStringDecoder report) {
        this.baseTime = baseTime;
        this.entries = new TimeRange[maxSections];
        this.report = report;
    }

    /**
     * Same as the Runnable form, but returns the action's value. Every Exception from call,
     * checked or unchecked, is wrapped in a RuntimeException, while Errors pass through unwrapped.
     * The section is recorded in finally before the result is returned.
     */
    public <T> T measure(String label, Callable<T> action) {
        T result;
        try {
            startTiming();
            try {
                result = action.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            endSection(label);
        }
        return result;
    }

    /**
     * Starts a new timing run. The base time moves to now, the next section goes to the slot given
     * by initialEntryCount, and any open section is discarded without being recorded.
     */
    public void reset() {
        this.baseTime = System.nanoTime();
        this.entryCount = initialEntryCount;
        this.startTime = null;
    }

    /**
     * Uses the current nanoTime as the base time.
     */
    public SectionProfiler(int maxSections) {
        this(maxSections, System.nanoTime());
    }

    /**
     * Opens a section. Calling it again before endSection throws IllegalArgumentException, so
     * sections do not nest.
     */
    public void startTiming() {
        if (startTime != null) {
            throw new IllegalArgumentException(alreadyStartedMessage(alreadyStartedIndex,
                    alreadyStartedKey ^ alreadyStartedMask));
        }
        startTime = System.nanoTime();
    }

    /**
     * Returns RuntimeException only so callers can write throw rethrow(x). It always throws the
     * argument itself, because the unchecked cast to T hides its checked type.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Every accessor below follows this shape with its own cell. The first call links a call site
     * through bootstrapHandle and stores it in Linkage.cells, or stores the LinkageError if
     * linking fails; later calls reuse the cell, and a stored error is thrown again on every call.
     * The site's target is then invoked with (index, key), which must match the (int, long) to
     * String type exactly.
     */
    private static String emptyReportText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap method handle itself, shared by every string accessor. Reflective
     * failures are converted to the matching LinkageError and cached like a link failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(SectionProfiler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap shape: Lookup, name and MethodType in, with the call site returned as
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string call site must have; Linkage.site rejects a site whose target type
     * differs.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as emptyReportText, using cell 2; supplies the text placed between
     * entries.
     */
    private static String separatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 3; supplies the placeholder replaced by a section's duration.
     */
    private static String durationPlaceholder(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 4; supplies the placeholder replaced by a section's end time.
     */
    private static String endPlaceholder(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 5; supplies the placeholder replaced by a section's start
     * time.
     */
    private static String startPlaceholder(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 6; supplies the placeholder replaced by the label.
     */
    private static String labelPlaceholder(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 7; supplies the placeholder replaced by the slot index.
     */
    private static String idPlaceholder(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 8; supplies the text placed before the formatted suffix.
     */
    private static String suffixSeparatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 9; supplies the message for endSection without an open
     * section.
     */
    private static String notStartedMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same lazy linking, using cell 10; supplies the message for startTiming while a section is
     * open.
     */
    private static String alreadyStartedMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell per site.
    private static final class Linkage {
        /**
         * One slot per call site or handle: cells 0 and 2 to 10 hold call sites, and cell 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored value, so threads racing to link a cell all return
         * the same Linkage, whichever thread won.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cell that failed to link throws its stored error on every use instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then checks that the result is a
         * CallSite whose target type equals arguments[2]. Errors pass unchanged; other throwables
         * are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. It runs the bootstrap and passes the result through an identity handle for
         * the class in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a cause that is already a LinkageError as is. Otherwise IllegalAccessException
         * maps to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
         * NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow; the accessors use it so a Throwable from
         * the invoked target leaves unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
