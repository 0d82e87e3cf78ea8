/*
 * Records timed sections of work in a fixed-size array and renders them as text through a
 * configurable template. Callers open a section with beginSection and close it with endSection, or
 * wrap work in timed or timedRun. Each closed section stores its label and its start and end
 * nanoTime readings in the next free slot. toString walks the filled slots, replaces placeholder
 * tokens in the config's name template with the index, label and formatted times, and appends an
 * optional total line. Messages, separators and tokens come from a ten-slot string table that the
 * static initializer loads. Each accessor reaches that table through a call site that is linked on
 * first use and cached in CallSiteLinkage.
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

/**
 * Instance state is held in plain, unsynchronized fields that every begin, end and reset call
 * changes.
 */
public class SectionProfiler {
    /**
     * Supplies the name template, time unit, retryCount and optional title that toString reads.
     */
    private final TimedConfig config;
    /**
     * Slots fill in order from index 0 as sections end, so the first null slot marks the end of
     * recorded data for toString. The length is fixed at construction.
     */
    private final StringLongHolder[] entries;
    /**
     * Next slot endSection writes. It grows by one per closed section and returns to resetIndex on
     * reset. Once it equals entries.length, the next endSection throws
     * ArrayIndexOutOfBoundsException.
     */
    private int entryIndex;
    /**
     * Start of the open section, or null when none is open. It is boxed so that null can serve as
     * the "no open section" state that beginSection and endSection test.
     */
    private Long startNanos;
    /**
     * Base time for the stopwatch in toString. Set by the constructor and moved to the current
     * time by reset.
     */
    private long rootStartNanos;

    /**
     * Integer.reverse(0) is 0, so reset rewinds entryIndex to the first slot.
     */
    private static int resetIndex = Integer.reverse(0);
    /**
     * Each message accessor is called with a table slot index and a long key. The index
     * expressions give distinct slots 0 to 9: this one is 0 and notStartedIndex is 1.
     */
    private static int alreadyStartedIndex = Integer.reverse(0);
    private static int alreadyStartedMask;
    private static long alreadyStartedKey;
    private static int notStartedIndex;
    private static int notStartedMask;
    private static long notStartedKey;
    private static int emptyTextIndex;
    private static long emptyTextKey;
    private static long emptyTextKeyMask;
    private static int firstEntry;
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorKeyMask;
    private static int indexPlaceholderIndex;
    private static int indexPlaceholderMask;
    private static long indexPlaceholderKey;
    private static int textPlaceholderIndex;
    private static long textPlaceholderKey;
    private static long textPlaceholderKeyMask;
    private static int firstPlaceholderIndex;
    private static long firstPlaceholderKey;
    private static int secondPlaceholderIndex;
    private static long secondPlaceholderKey;
    private static int elapsedPlaceholderIndex;
    private static long elapsedPlaceholderKey;
    private static long elapsedPlaceholderKeyMask;
    private static int totalPrefixIndex;
    private static long totalPrefixKey;
    private static long totalPrefixKeyMask;
    private static int formatArgCount;
    private static int formatArgIndex;
    /**
     * decodedStrings caches each slot's plain result, with null meaning not yet decoded.
     * encodedStrings holds the Base64 text that loadEncodedStrings writes. Both arrays are sized
     * by these capacities.
     */
    private static int decodedCapacity;
    private static int encodedCapacity;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    /**
     * Assigned in loadEncodedStrings before its own key bytes are derived.
     */
    private static long tableKey;

    static {
        // Rotating -1 by any distance leaves -1, and ANDing with ~0 changes nothing. This mask,
        // like the other all-ones masks, therefore passes an index through unchanged.
        alreadyStartedMask = (-1 >>> 125 | -1 << ~125 + 1) & ~0;
        alreadyStartedKey = Long.reverse(-2263836479084881990L);
        // Shift distances act modulo 32, so 208 becomes 16. 65536 >>> 16 gives 1 and 65536 << 16
        // overflows to 0, leaving slot 1.
        notStartedIndex = 65536 >>> 208 | 65536 << ~208 + 1;
        notStartedMask = (-1 >>> 183 | -1 << ~183 + 1) & ~0;
        notStartedKey = Long.reverse(-2263836479084881990L);
        // 1073741824 has only bit 30 set. Reversed, that becomes bit 1, giving slot 2.
        emptyTextIndex = Integer.reverse(1073741824);
        emptyTextKey = Long.reverse(-7740213625967405126L);
        emptyTextKeyMask = Long.reverse(8358680908399640576L);
        // Zero rotated stays zero, so toString starts its walk at slot 0.
        firstEntry = (0 >>> 78 | 0 << ~78 + 1) & ~0;
        // 68 modulo 32 is 4, so 48 >>> 4 gives 3 and 48 << 28 overflows to 0, leaving slot 3.
        separatorIndex = 48 >>> 68 | 48 << -68;
        separatorKey = Long.reverse(-7740213625967405126L);
        separatorKeyMask = Long.reverse(8358680908399640576L);
        // 36 modulo 32 is 4, so 64 >>> 4 gives 4 and the left part overflows to 0, leaving slot 4.
        indexPlaceholderIndex = (64 >>> 36 | 64 << ~36 + 1) & ~0;
        indexPlaceholderMask = (-1 >>> 151 | -1 << -151) & ~0;
        indexPlaceholderKey = Long.reverse(-2263836479084881990L);
        // The remaining Integer.reverse calls give slots 5 to 9 for the text, first, second,
        // elapsed and total-prefix accessors. For example, -1610612736 is 0xA0000000, with bits 31
        // and 29 set. Those reverse to bits 0 and 2, giving 5.
        textPlaceholderIndex = Integer.reverse(-1610612736);
        textPlaceholderKey = Long.reverse(-7740213625967405126L);
        textPlaceholderKeyMask = Long.reverse(8358680908399640576L);
        firstPlaceholderIndex = Integer.reverse(1610612736);
        firstPlaceholderKey = Long.reverse(-2263836479084881990L);
        secondPlaceholderIndex = Integer.reverse(-536870912);
        secondPlaceholderKey = Long.reverse(-2263836479084881990L);
        elapsedPlaceholderIndex = Integer.reverse(268435456);
        elapsedPlaceholderKey = Long.reverse(-7740213625967405126L);
        elapsedPlaceholderKeyMask = Long.reverse(8358680908399640576L);
        totalPrefixIndex = Integer.reverse(-1879048192);
        totalPrefixKey = Long.reverse(-7740213625967405126L);
        totalPrefixKeyMask = Long.reverse(8358680908399640576L);
        // 217 modulo 32 is 25, so 2^25 >>> 25 gives 1 while the left part overflows to 0. The
        // title format therefore gets a one-element argument array.
        formatArgCount = 33554432 >>> 217 | 33554432 << -217;
        formatArgIndex = Integer.reverse(0);
        // 0x50000000 reversed sets bits 1 and 3, giving 10. This matches slots 0 to 9, which the
        // indices above use and loadEncodedStrings fills.
        decodedCapacity = Integer.reverse(1342177280);
        encodedCapacity = Integer.reverse(1342177280);
        decodedStrings = new String[decodedCapacity];
        encodedStrings = new String[encodedCapacity];
        // Must come after both arrays are allocated, because it writes into encodedStrings.
        loadEncodedStrings();
    }

    // Decrypts and caches an entry of the string table; looked up by name from c().
    private static String a(int seedInput, long anchorInput) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The int picks the slot and the long feeds the key. Only the first successful decode is
        // stored, so a later call for the same slot returns the cached text whatever long it
        // passes.
        long keyBits = anchorInput ^ 0x2eL ^ 0xf2b7c99a5d8430baL;
        if (decodedStrings[seedInput] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            // The cipher and key factory names are built from byte arrays. A lookup failure for
            // either becomes a RuntimeException whose message comes from ErrorMessages.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (59 + 9), (byte) (37 + 32), (byte) (35 + 48),
                        (byte) (14 + 33), (byte) (55 + 12), (byte) (51 + 15), (byte) (66 + 1), (byte) (38 + 9),
                        (byte) (51 + 29), (byte) (55 + 20), 67, (byte) (14 + 69), (byte) (21 + 32), (byte) (72 + 8),
                        (byte) (37 + 60), (byte) (51 + 49), 100, (byte) (12 + 93), (byte) (97 + 13), (byte) (68 + 35)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (29 + 40), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessages.decode("\u016c\u0179\u0178\u013b\u017b\u0177\u0172\u017b\u0186\u0175\u0142\u0175\u0183\u018a\u0180\u017a\u0188\u018e\u014a\u04d4\u04b8\u04d4\u04dc\u04d2\u04c4\u04c8\u04d6\u04ed\u04b8\u04dd",
                        (byte) 69, 66));
            }

            // Splits keyBits into eight bytes, most significant first: byte i takes bits 63-8i
            // down to 56-8i. For example, 0x0102030405060708 yields 01, 02, … 08 in order, which
            // DESKeySpec reads as its 8-byte key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (keyBits >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (keyBits << i * 8 >>> 56));
            }

            // Uses an all-zero 8-byte IV. Base64 decoding and doFinal can throw
            // IllegalArgumentException, BadPaddingException or IllegalBlockSizeException. These
            // propagate unwrapped through the invokeExact callers, which rethrow them with pass.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[seedInput] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[seedInput])), StandardCharsets.UTF_8);
        }

        return decodedStrings[seedInput];
    }

    /**
     * Closes the open section under the label anchor and stores the label, the start and the
     * current time. With no open section it throws IllegalArgumentException carrying table message
     * slot 1.
     */
    public void endSection(String anchor) {
        if (this.startNanos == null)
            throw new IllegalArgumentException(notStartedMessage(notStartedIndex & notStartedMask, notStartedKey));
        else {
            // startNanos is unboxed here. If the array is full, the store throws before the next
            // line runs, so the section stays open.
            this.entries[this.entryIndex++] = new StringLongHolder(anchor, this.startNanos, System.nanoTime());
            this.startNanos = null;
        }
    }

    /**
     * Runs action inside one section. Any Exception from call, checked or unchecked, is wrapped in
     * RuntimeException, while Errors pass through. The finally block closes the section even when
     * the action fails, so a failed run is still recorded.
     */
    public <T> T timed(String anchor, Callable<T> action) {
        T result;
        try {
            this.beginSection();
            try {
                result = action.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            this.endSection(anchor);
        }

        // Reached only when both the call and endSection succeed.
        return result;
    }

    /**
     * A negative size throws NegativeArraySizeException. A size of zero makes toString return the
     * empty-table text, and every endSection then throws on the store.
     */
    public SectionProfiler(int size, long rootStartNanos, TimedConfig config) {
        this.rootStartNanos = rootStartNanos;
        this.entries = new StringLongHolder[size];
        this.config = config;
    }

    /**
     * Uses TimedConfig.defaultInstance for the template, unit and title.
     */
    public SectionProfiler(int capacity, long startNanos) {
        this(capacity, startNanos, TimedConfig.defaultInstance);
    }

    /**
     * Roots the timeline at the moment of construction.
     */
    public SectionProfiler(int capacity) {
        this(capacity, System.nanoTime());
    }

    // Bootstrap that binds each lookup site to the string table method; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Bootstrap for the accessors' call sites. The target's name and descriptor are fixed, so
        // the name argument only appears in the failure message. asType adapts the found handle to
        // the requested type. Any failure becomes a RuntimeException that site() wraps in
        // BootstrapMethodError.
        try {
            return new MutableCallSite(lookup.findStatic(SectionProfiler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStrings.decode("\u052d\u054f\u0551\u0531\u0555\u0574\u056c\u0582\u056e\u053d\u057b\u0571\u057f\u0579\u0542\u0567\u0589\u0588\u0580\u0586\u0580\u0555",
                    (byte) 73, 69), SectionProfiler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decode("\u0174\u0181\u0180\u0143\u0183\u017f\u017a\u0183\u018e\u017d\u014a\u017d\u018b\u0192\u0188\u0182\u0190\u0196\u0152\u04dc\u04c0\u04dc\u04e4\u04da\u04cc\u04d0\u04de\u04f5\u04c0\u04e5\u0169",
                    (byte) 73, 65) + name + MessageDecoder.unscramble("\u014b", (byte) 73, 66) + type.toString(), e);
        }
    }

    /**
     * Requires an open section. The new start is read after endSection has taken its own end time
     * and stored the entry, so consecutive sections are separated only by that store.
     */
    public void restartSection(String anchor) {
        this.endSection(anchor);
        this.startNanos = System.nanoTime();
    }

    /**
     * Only one section may be open at a time; a nested begin throws IllegalArgumentException with
     * table slot 0.
     */
    public void beginSection() {
        if (this.startNanos != null) {
            throw new IllegalArgumentException(alreadyStartedMessage(alreadyStartedIndex & alreadyStartedMask, alreadyStartedKey));
        } else {
            this.startNanos = System.nanoTime();
        }
    }

    /**
     * Returns the live array rather than a copy, so callers see null tail slots and any later
     * writes.
     */
    public StringLongHolder[] getEntries() {
        return this.entries;
    }

    /**
     * Like timed, but exceptions from the Runnable propagate unwrapped; the section is still
     * closed in finally.
     */
    public void timedRun(String anchor, Runnable action) {
        try {
            this.beginSection();
            action.run();
        } finally {
            this.endSection(anchor);
        }

    }

    /**
     * Discards any open section and restarts the timeline. Slots are not cleared; new sections
     * overwrite them from slot 0.
     */
    public void reset() {
        this.rootStartNanos = System.nanoTime();
        this.entryIndex = resetIndex;
        this.startNanos = null;
    }

    @Override
    public String toString() {
        // A zero-capacity profiler has nothing to show and returns table slot 2.
        if (this.entries.length == 0) {
            return emptyText(emptyTextIndex, emptyTextKey ^ emptyTextKeyMask);
        } else {
            StringBuilder builder = new StringBuilder();
            // One stopwatch anchored at the root start formats every absolute time and the total.
            Stopwatch stopwatch = Stopwatch.at(this.rootStartNanos);

            for (int index = firstEntry; index < this.entries.length; ++index) {
                StringLongHolder entry = this.entries[index];
                // Slots fill in order, so the first null means no later slot holds a new entry.
                if (entry == null) {
                    break;
                }

                // The separator (slot 3) goes only between entries, never before the first.
                if (builder.length() > 0) {
                    builder.append(entrySeparator(separatorIndex, separatorKey ^ separatorKeyMask));
                }

                // Replaces tokens from slots 4 to 8 in turn: index, label, start, end, then the
                // span from the entry's start to its end. Each replace works on the previous
                // result, so a label containing a later token has that token substituted too.
                builder.append(this.config.name.replace(indexPlaceholder(indexPlaceholderIndex & indexPlaceholderMask, indexPlaceholderKey), Integer.toString(index)).replace(textPlaceholder(textPlaceholderIndex, textPlaceholderKey ^ textPlaceholderKeyMask), entry.text).replace(firstPlaceholder(firstPlaceholderIndex, firstPlaceholderKey), stopwatch.format(this.config.unit, entry.first, this.config.retryCount)).replace(secondPlaceholder(secondPlaceholderIndex, secondPlaceholderKey), stopwatch.format(this.config.unit, entry.second, this.config.retryCount)).replace(elapsedPlaceholder(elapsedPlaceholderIndex, elapsedPlaceholderKey ^ elapsedPlaceholderKeyMask), Stopwatch.at(entry.first).format(this.config.unit, entry.second, this.config.retryCount)));
            }

            // A null title means no total line is added.
            if (this.config.title != null) {
                builder.append(totalPrefix(totalPrefixIndex, totalPrefixKey ^ totalPrefixKeyMask));
                String title = this.config.title;
                // formatArgCount is 1, so the title can reference only its first argument. A
                // reference such as %2$s makes String.format throw MissingFormatArgumentException.
                Object[] args = new Object[formatArgCount];
                args[formatArgIndex] = stopwatch.format(this.config.unit, this.config.retryCount);
                builder.append(String.format(title, args));
            }

            return builder.toString();
        }
    }

    /**
     * Runs once from the static initializer. Any Throwable it raises is rethrown unchanged, so a
     * failure here fails class initialization.
     */
    private static void loadEncodedStrings() {
        try {
            tableKey = 6766879780948977961L;
            long keyBits = tableKey ^ 0xf2b7c99a5d8430baL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (31 + 37), (byte) (14 + 55),
                    (byte) (13 + 70), (byte) (31 + 16), (byte) (6 + 61), (byte) (33 + 33), (byte) (27 + 40),
                    (byte) (40 + 7), (byte) (72 + 8), (byte) (38 + 37), (byte) (51 + 16), (byte) (2 + 81),
                    (byte) (50 + 3), (byte) (46 + 34), 97, (byte) (66 + 34), (byte) (94 + 6), 105, (byte) (67 + 43),
                    (byte) (43 + 60)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (54 + 14), 69,
                    (byte) (71 + 12)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (keyBits >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (keyBits << i * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With caseCount at 1, the loop takes only step 0, whose case writes all ten slots
            // through a different decoder class each.
            int caseCount = 1;

            for (int step = 0; step < caseCount; ++step) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = LabelDecoder.decode("\u050e\u050f\u0522\u053a\u0520\u0523\u0508\u0539\u052d\u052a\u053a\u0528\u0544\u050f\u0533\u054e\u0546\u0546\u0550\u052f\u0549\u0534\u0528\u0537\u0544\u0536\u055e\u0518\u052d\u0513\u053b\u0552\u0556\u055c\u055e\u051d\u0550\u0562\u0549\u053b\u0558\u052c\u052d\u056c\u0569\u052d\u054e\u0569\u0545\u0535\u0540\u0540\u0551\u0576\u0545\u0531\u0533\u0575\u055e\u056c\u0558\u0558\u056a\u0579",
                                (byte) 15, 69);
                        encodedStrings[1] = ComponentTextDecoder.decode("\u00e0\u00e1\u00f4\u010c\u00f2\u00f5\u00da\u010b\u00ff\u00fc\u010c\u00fa\u0116\u00e1\u0105\u0120\u0118\u0118\u0122\u0101\u011b\u010c\u011e\u00ff\u012d\u0100\u00ef\u010c\u00fb\u0133\u0114\u0136\u00f4\u0137\u0103\u0105\u0111\u0135\u0111\u0118\u013b\u012c\u0116\u0110\u013f\u0141\u0134\u0126\u011b\u011f\u013b\u013f\u0109\u0149\u0110\u0111",
                                (byte) 15, 66);
                        encodedStrings[2] = AlignmentTextDecoder.decode("\u00e9\u00d2\u00d8\u00f1\u00f9\u00d1\u00ef\u0116\u00e8\u00ed\u00db\u00f5\u00ff\u0103\u00e3\u0102\u0116\u00fb\u0129\u00fd\u0105\u0129\u00f0\u00f1",
                                (byte) 15, 65);
                        encodedStrings[3] = EncodedStringReader.decode("\u0113\u00cd\u010a\u00d4\u00f2\u0107\u00f9\u00e8\u00d7\u00dd\u00d7\u00e5",
                                (byte) 15, 65);
                        encodedStrings[4] = StringProcessor.decode("\u00e2\u0112\u00f1\u00eb\u00f0\u0112\u010f\u011b\u0107\u0119\u00fc\u00e5",
                                (byte) 15, 66);
                        encodedStrings[5] = ContainerDecoder.decode("\u00d3\u00e2\u00d5\u010b\u0113\u00ee\u011d\u0116\u00fc\u011e\u0112\u00e5",
                                (byte) 15, 66);
                        encodedStrings[6] = StringHandlerSequence.decode("\u0113\u0117\u00f8\u00ed\u010d\u00e5\u0114\u0106\u0119\u00fd\u0116\u00e5",
                                (byte) 15, 66);
                        encodedStrings[7] = TextFieldDecoder.decode("\u00e8\u010a\u00cf\u0110\u00d2\u00f9\u00d9\u00e5\u00f7\u010a\u010e\u00e5",
                                (byte) 15, 66);
                        encodedStrings[8] = StringTable.decode("\u00f1\u0110\u00ce\u00ef\u010d\u00ee\u010b\u00f7\u00f7\u010c\u0112\u00e5",
                                (byte) 15, 65);
                        encodedStrings[9] = KeyProcessor.decode("\u0110\u00d2\u00d2\u0113\u0104\u00f7\u00dc\u0107\u00f8\u0112\u0112\u00e5",
                                (byte) 15, 65);
                        break;
                    case 1:
                        encodedStrings[0] = CellConfigParser.decode("\u00e0\u00e1\u00f4\u010c\u00f2\u00f5\u00da\u010b\u00ff\u00fc\u010c\u00fa\u0116\u00e1\u0105\u0120\u0118\u0118\u0122\u0101\u011b\u0106\u00fa\u0109\u0116\u0108\u0130\u00ea\u00ff\u00e5\u010d\u0124\u0128\u012e\u0130\u00ef\u0122\u0134\u011b\u010d\u012a\u00fe\u00ff\u013e\u013b\u00ff\u0120\u013b\u0117\u0107\u0112\u0112\u0123\u0146\u0106\u0148\u012e\u011b\u011e\u0140\u013c\u0122\u0120\u0113",
                                (byte) 15, 65);
                        encodedStrings[1] = ChoiceDecoder.decode("\u0425\u0426\u0439\u0451\u0437\u043a\u041f\u0450\u0444\u0441\u0451\u043f\u045b\u0426\u044a\u0465\u045d\u045d\u0467\u0446\u0460\u0451\u0463\u0444\u0472\u0445\u0434\u0451\u0440\u0478\u0459\u047b\u0439\u047c\u0448\u044a\u0456\u047a\u0456\u045d\u0480\u0471\u045b\u0467\u0486\u047f\u0468\u0489\u0489\u044b\u046a\u0465\u0477\u0478\u0459\u048f\u0471\u0468\u0465\u0472\u044f\u046c\u048c\u048d",
                                (byte) 15, 67);
                        encodedStrings[2] = EncodedStringReader.decode("\u00e9\u00d2\u00d8\u00f1\u00f9\u00d1\u00ef\u0116\u00e8\u00ed\u00dc\u00ea\u00da\u0115\u0123\u0101\u0127\u00e3\u00fa\u0112\u00e3\u0103\u00f0\u00f1",
                                (byte) 15, 65);
                        encodedStrings[3] = ChoiceDecoder.unscramble("\u0503\u04f7\u052f\u0512\u0516\u0502\u0500\u0515\u0507\u0542\u0548\u0513",
                                (byte) 15, 69);
                        encodedStrings[4] = StringProcessor.unscramble("\u045c\u045b\u0426\u045b\u042e\u0419\u0456\u0442\u042c\u0461\u0435\u042a",
                                (byte) 15, 68);
                        encodedStrings[5] = SpinnerDecoder.decode("\u0108\u00d6\u00ed\u0104\u00f2\u0103\u0106\u00f4\u00e8\u0100\u00fc\u00e5",
                                (byte) 15, 66);
                        encodedStrings[6] = InsetDecoder.decode("\u00e2\u00cf\u0100\u00e5\u010a\u0113\u0114\u00d9\u00fe\u0117\u010b\u00f9\u0113\u0124\u00f9\u00f9\u00de\u0123\u011a\u0122\u00fe\u0119\u00f0\u00f1",
                                (byte) 15, 65);
                        encodedStrings[7] = ErrorMessageDecoder.decode("\u0111\u00e7\u00f0\u0103\u010f\u00d6\u00d6\u010b\u00e9\u011a\u00d2\u00d8\u00d9\u011e\u0104\u011e\u011c\u011b\u00de\u00e1\u00fc\u0103\u00f0\u00f1",
                                (byte) 15, 66);
                        encodedStrings[8] = ContainerDecoder.unscramble("\u050c\u0531\u0541\u0525\u0511\u0532\u051b\u053f\u0543\u0540\u0525\u052c\u0507\u0503\u0511\u0548\u054b\u050c\u0536\u051f\u0556\u0557\u051e\u051f",
                                (byte) 15, 69);
                        encodedStrings[9] = StringSequenceHandler.decode("\u053b\u0524\u0502\u0519\u051a\u051c\u0509\u0515\u0505\u0516\u052a\u0513",
                                (byte) 15, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringTable.unscramble("\u010f\u00d5\u00f2\u00ee\u00e4\u00ee\u00da\u00f7\u00ee\u0100\u010b\u010e\u0123\u00d9\u00ff\u011f\u011c\u00e1\u00fb\u0122\u0122\u00f3\u00f0\u00f1",
                                (byte) 15, 66);
                        break;
                    case 4:
                        encodedStrings[0] = ErrorMessageDecoder.unscramble("\u0530\u050d\u0530\u0518\u053b\u0527\u053a\u0526\u052c\u053f\u054b\u0549\u0542\u0546\u0525\u053e\u0547\u0510\u0557\u052e\u0522\u054f\u0531\u0559\u051c\u0518\u0535\u053c\u054e\u055f\u0535\u0531",
                                (byte) 15, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrown as is, without wrapping, through the generic cast in rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged without a
     * throws clause. The RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 caches this accessor's call site. The first call links it through site(). A
     * LinkageError from linking is stored instead, so every later call rethrows that same error.
     * Both arguments are passed straight to the linked target.
     */
    private static String notStartedMessage(int p0, long p1) {
        CallSiteLinkage s = CallSiteLinkage.cells.get(0);
        if (s == null) {
            try {
                s = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "㾀",
                        linkedCallType()), null);
            } catch (LinkageError e) {
                s = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static argument and return types here to match linkedCallType
            // exactly. Any Throwable from the target, including its checked cipher exceptions, is
            // rethrown unchanged by pass.
            return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 1 caches the handle to bootstrap method c, shared by all ten accessors, so the
     * reflective lookup happens once. A ReflectiveOperationException is converted with failure so
     * it can be cached like any LinkageError.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage s = CallSiteLinkage.cells.get(1);
        if (s == null) {
            try {
                s = CallSiteLinkage.keep(1, 
                MethodHandles.lookup().findStatic(SectionProfiler.class,
                        "c",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                s = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                s = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) s.get();
    }

    /**
     * Must match c exactly, (Lookup, String, MethodType) returning Object, or findStatic throws
     * NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }

    /**
     * (int, long) returning String. site() compares the linked target's type against this, and
     * every accessor's invokeExact relies on it.
     */
    private static MethodType linkedCallType() {
        Class<?>[] types = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linking pattern as notStartedMessage, using cell 2. It supplies beginSection's message
     * for a section that is already open.
     */
    private static String alreadyStartedMessage(int p0, long p1) {
        CallSiteLinkage s = CallSiteLinkage.cells.get(2);
        if (s == null) {
            try {
                s = CallSiteLinkage.keep(2, CallSiteLinkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "㾀",
                        linkedCallType()), null);
            } catch (LinkageError e) {
                s = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 3 and supplies the text toString returns for a zero-capacity profiler.
     */
    private static String emptyText(int p0, long p1) {
        CallSiteLinkage s = CallSiteLinkage.cells.get(3);
        if (s == null) {
            try {
                s = CallSiteLinkage.keep(3, CallSiteLinkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "㾀",
                        linkedCallType()), null);
            } catch (LinkageError e) {
                s = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 4 and supplies the text placed between rendered entries.
     */
    private static String entrySeparator(int p0, long p1) {
        CallSiteLinkage s = CallSiteLinkage.cells.get(4);
        if (s == null) {
            try {
                s = CallSiteLinkage.keep(4, CallSiteLinkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "㾃",
                        linkedCallType()), null);
            } catch (LinkageError e) {
                s = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 5 and supplies the template token replaced by an entry's own start-to-end span.
     */
    private static String elapsedPlaceholder(int p0, long p1) {
        CallSiteLinkage s = CallSiteLinkage.cells.get(5);
        if (s == null) {
            try {
                s = CallSiteLinkage.keep(5, CallSiteLinkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "㾒",
                        linkedCallType()), null);
            } catch (LinkageError e) {
                s = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 6 and supplies the token replaced by the entry's end time relative to the root.
     */
    private static String secondPlaceholder(int p0, long p1) {
        CallSiteLinkage s = CallSiteLinkage.cells.get(6);
        if (s == null) {
            try {
                s = CallSiteLinkage.keep(6, CallSiteLinkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "㾏",
                        linkedCallType()), null);
            } catch (LinkageError e) {
                s = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 7 and supplies the token replaced by the entry's start time relative to the root.
     */
    private static String firstPlaceholder(int p0, long p1) {
        CallSiteLinkage s = CallSiteLinkage.cells.get(7);
        if (s == null) {
            try {
                s = CallSiteLinkage.keep(7, CallSiteLinkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "㾌",
                        linkedCallType()), null);
            } catch (LinkageError e) {
                s = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 8 and supplies the token replaced by the entry's label.
     */
    private static String textPlaceholder(int p0, long p1) {
        CallSiteLinkage s = CallSiteLinkage.cells.get(8);
        if (s == null) {
            try {
                s = CallSiteLinkage.keep(8, CallSiteLinkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "㾉",
                        linkedCallType()), null);
            } catch (LinkageError e) {
                s = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 9 and supplies the token replaced by the entry's slot index.
     */
    private static String indexPlaceholder(int p0, long p1) {
        CallSiteLinkage s = CallSiteLinkage.cells.get(9);
        if (s == null) {
            try {
                s = CallSiteLinkage.keep(9, CallSiteLinkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "㾆",
                        linkedCallType()), null);
            } catch (LinkageError e) {
                s = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Uses cell 10 and supplies the text appended before the formatted title line.
     */
    private static String totalPrefix(int p0, long p1) {
        CallSiteLinkage s = CallSiteLinkage.cells.get(10);
        if (s == null) {
            try {
                s = CallSiteLinkage.keep(10, CallSiteLinkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "㾕",
                        linkedCallType()), null);
            } catch (LinkageError e) {
                s = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Holds the outcome of one link attempt, either a value or the LinkageError that prevented it,
     * so that neither success nor failure is recomputed.
     */
    private static final class CallSiteLinkage {
        /**
         * Eleven cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 10 hold each
         * accessor's call site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever result was stored first. A thread that loses the race
         * returns the winner's cell, so all threads share one site or one error per cell.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every use rather than retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals args[2]. Errors pass through. Other throwables, including these
         * checks' ClassCastException and WrongMethodTypeException, become BootstrapMethodError, a
         * LinkageError the accessors cache.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                Object result = bootstrap.invokeWithArguments(args);
                return identity.invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A cause that is already a LinkageError is returned directly. Otherwise the default
         * IncompatibleClassChangeError is replaced by the error matching the exception's type. The
         * original cause, or the exception itself when there is none, is attached as the cause.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError) reflective.getCause();
            }
            LinkageError replacement = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(reflective.getMessage());
            }
            replacement.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return replacement;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow. Callers write throw pass(e) so the
         * compiler accepts the method's end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
