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

import lombok.Generated;

public class TimingTracker {
    private static int encodedCount;
    private static String[] encodedStrings;
    private static long sepKeyLow;
    private static long entryKeyLow;
    private static long prefixKeyLow;
    private static int entryStep;
    private static long suffixKeyLow;
    private static int entryCapacity;
    private static int entryCountFixed;
    private static int zeroIndex;
    private static long indexKeyHigh;
    private static long bracketKeyLow;
    private static long lockKeyLow;
    private static long dotKeyLow;
    private static long emptyKeyLow;
    private static long emptyKeyHigh;
    private static long sepKeyHigh;
    private static long cipherKeySeed;
    private static String[] decodedCache;
    private static long indexKeyLow;
    private static long nameKey;
    private static long keyLowB;
    private static long keyLowC;
    private static int maskA;
    private static int maskBits;
    private static int maskAll;
    private static int lockMask;
    private static int bracketCode;
    private static int indexCode;
    private static int closeCode;
    private static int dotCode;
    private static int keyCodeB;
    private static int separatorCode;
    private static int prefixKeyCode;
    private static int emptyKeyCode;
    private static int loopStart;
    private static int initialSlot = 0 >>> 80 | 0 << -80;
    private final TaggedRange[] entries;
    private int nextSlot;
    private long startNanos;
    private Long pendingStart;
    private final StringTable table;

    static {
        lockMask = Integer.reverse(0);
        maskAll = Integer.reverse(-1);
        lockKeyLow = Long.reverse(7186497976250365827L);
        prefixKeyCode = Integer.reverse(-2147483648);
        prefixKeyLow = Long.reverse(7186497976250365827L);
        entryStep = Integer.reverse(-2147483648);
        emptyKeyCode = Integer.reverse(1073741824);
        emptyKeyHigh = Long.reverse(5601230907415951235L);
        emptyKeyLow = Long.reverse(3314649325744685056L);
        loopStart = Integer.reverse(0);
        separatorCode = Integer.reverse(-1073741824);
        sepKeyHigh = Long.reverse(5601230907415951235L);
        sepKeyLow = Long.reverse(3314649325744685056L);
        indexCode = Integer.reverse(536870912);
        indexKeyLow = Long.reverse(5601230907415951235L);
        indexKeyHigh = Long.reverse(3314649325744685056L);
        bracketCode = Integer.reverse(-1610612736);
        bracketKeyLow = Long.reverse(7186497976250365827L);
        maskA = (-1073741824 >>> 157 | -1073741824 << ~157 + 1) & ~0;
        maskBits = -1 >>> 136 | -1 << -136;
        nameKey = Long.reverse(7186497976250365827L);
        dotCode = Integer.reverse(-536870912);
        dotKeyLow = Long.reverse(5601230907415951235L);
        entryKeyLow = Long.reverse(3314649325744685056L);
        keyCodeB = Integer.reverse(268435456);
        keyLowB = Long.reverse(5601230907415951235L);
        keyLowC = Long.reverse(3314649325744685056L);
        closeCode = Integer.reverse(-1879048192);
        suffixKeyLow = Long.reverse(7186497976250365827L);
        entryCountFixed = (65536 >>> 144 | 65536 << ~144 + 1) & ~0;
        zeroIndex = 0 >>> 96 | 0 << ~96 + 1;
        entryCapacity = (10 >>> 0 | 10 << -0) & ~0;
        encodedCount = (5 >>> 255 | 5 << -255) & ~0;
        decodedCache = new String[entryCapacity];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    /**
     * Restarts the timeline from now and clears any pending lap.
     * New entries are written again from the first slot.
     */
    public void reset() {
        startNanos = System.nanoTime();
        nextSlot = initialSlot;
        pendingStart = null;
    }

    public TimingTracker(int capacity) {
		this(capacity, System.nanoTime());
	}
	
    public TimingTracker(int capacity, long startNanos) {
		this(capacity, startNanos, StringTable.DEFAULTS);
	}

    public TimingTracker(int capacity, long startNanos, StringTable table) {
		this.startNanos = startNanos;
		entries = new TaggedRange[capacity];
        this.table = table;
    }
	
	/**
	 * Marks the start of a new timed block without recording it.
	 *
	 * <p>If a lap is already in progress, an {@link IllegalArgumentException}
	 * will be thrown.
	 *
	 * <p>Usage:
	 * <pre>
	 * tracker.start();
	 * doPartOfWork();
	 * tracker.addEntry("part-of-work");
	 * </pre>
	 *
	 * @throws IllegalArgumentException if a lap was already started but not ended
	 */
    public void start() {
        if (pendingStart != null) {
            throw new IllegalArgumentException(linkCall9(lockMask & maskAll, lockKeyLow));
        }
        pendingStart = System.nanoTime();
    }

	/**
	 * Adds a timing entry for the most recently started (but not yet ended) lap.
	 * The end time is captured when this method is called.
	 *
	 * <p>Records an end timestamp using {@link System#nanoTime()},
	 * and pairs it with the start timestamp from {@link #start()} or the previous {@link #lap(String)} call.
	 *
	 * <p>Typical usage:
	 * <pre>
	 * tracker.start();
	 * doSomething();
	 * tracker.addEntry("operation");
	 * </pre>
	 *
	 * @param tag a label describing the timed section
	 * @throws IllegalArgumentException if no start was set
	 */
    public void addEntry(String tag) {
        if (pendingStart == null) {
            throw new IllegalArgumentException(linkCall0(prefixKeyCode, prefixKeyLow));
        }

		int slot = nextSlot;
		nextSlot = slot + entryStep;
		entries[slot] = new TaggedRange(tag, pendingStart, System.nanoTime());
        pendingStart = null;
    }
	
	/**
	 * Adds a timing entry for the current lap, and immediately starts a new lap.
	 *
	 * <p><b>Usage example:</b></p>
	 * <pre>
	 * tracker.start();               // Start initial lap
	 * doSetup();
	 * tracker.lap("setup");          // End setup, start work
	 * doWork();
	 * tracker.addEntry("work");      // End work
	 * </pre>
	 *
	 * @param tag a label for the ended section
	 * @throws IllegalArgumentException if no lap was previously started
	 */
    public void lap(String tag) {
        addEntry(tag);
        pendingStart = System.nanoTime();
    }

	/**
	 * Times the execution of the given task and records a timing entry with the given tag,
	 * even if the task throws.
	 *
	 * <p><b>Example use:</b></p>
	 * <pre>
	 * String result = tracker.measure("op", () -> foo());
	 * </pre>
	 *
	 * @param tag a label to identify this task in the report
	 * @param task the {@link Callable} to run and time
	 * @param <T> the type returned by the task
	 * @return the result of the task
	 * @throws RuntimeException wrapping any exception thrown by the task
	 * @see #start()
	 */
    public <T> T measure(String tag, Callable<T> task) {
        try {
            start();
            try {
                return task.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            addEntry(tag);
        }
    }

	/**
	 * Executes a {@link Runnable} under timing control, and records its duration under the given tag,
	 * even if the task throws.
	 *
	 * <p><b>Example usage:</b></p>
	 * <pre>
	 * tracker.runTimed("step1", () -> System.out.println("step1"));
	 * </pre>
	 *
	 * @param tag a label to identify this timed block in the report
	 * @param task the {@link Runnable} to execute
	 * @throws IllegalArgumentException if a lap is already in progress
	 * @see #measure(String, Callable)
	 */
    public void runTimed(String tag, Runnable task) {
        try {
            start();
            task.run();
        } finally {
            addEntry(tag);
        }
    }

    @Override
    public String toString() {
		if (entries.length == 0) {
            return linkCall1(emptyKeyCode, emptyKeyHigh ^ emptyKeyLow);
		}

		StringBuilder sb = new StringBuilder();
		Stopwatch timeline = Stopwatch.of(startNanos);
        for (int i = loopStart; i < entries.length; i++) {
            TaggedRange entry = entries[i];
            if (entry == null) break;

            if (sb.length() > 0) {
                sb.append(linkCall2(separatorCode, sepKeyHigh ^ sepKeyLow));
            }
            
            sb.append(table.name.replace(linkCall7(indexCode, indexKeyLow ^ indexKeyHigh), Integer.toString(i))
                .replace(linkCall6(bracketCode, bracketKeyLow), entry.tag)
                .replace(linkCall5(maskA & maskBits, nameKey), timeline.format(table.timeUnit, entry.start, table.timeout))
                .replace(linkCall4(dotCode, dotKeyLow ^ entryKeyLow), timeline.format(table.timeUnit, entry.end, table.timeout))
                .replace(linkCall3(keyCodeB, keyLowB ^ keyLowC), Stopwatch.of(entry.start).format(table.timeUnit, entry.end, table.timeout)));
        }

        if (table.label != null) {
            sb.append(linkCall8(closeCode, suffixKeyLow));
            Object[] args = new Object[entryCountFixed];
            args[zeroIndex] = timeline.formatElapsed(table.timeUnit, table.timeout);
            sb.append(String.format(table.label, args));
        }

        return sb.toString();
    }

    @Generated
    public TaggedRange[] getEntries() {
        return entries;
    }

    // Bootstrap for the string call sites; looked up by name, always links to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TimingTracker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decrypt("\u00d5\u00f7\u00f9\u00d9\u00fd\u011c\u0114\u012a\u0116\u00e5\u0123\u0119\u0127\u0121\u00ea\u010f\u0131\u0130\u0128\u012e\u0128\u00fd",
                    (byte) 23, 66), TimingTracker.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.unscramble("\u045d\u046a\u0469\u042c\u046c\u0468\u0463\u046c\u0477\u0466\u0433\u0466\u0474\u047b\u0471\u046b\u0479\u047f\u043b\u07cb\u07cf\u07cc\u07c1\u07a5\u07d9\u07db\u07d3\u07c8\u07b9\u07d5\u07ac\u07e2\u0454",
                    (byte) 23, 67) + name
                    + SuffixDecoder.reveal("\u050d", (byte) 23, 70)
                    + type.toString(), e);
        }
    }

    // Looked up by name from c(); decrypts and caches one string constant.
    private static String a(int bootstrapId, long bootstrapKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptedKey = bootstrapKey ^ 0x74L ^ 0x6b512b11077cdeb7L;
        if (decodedCache[bootstrapId] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("\u0134\u0141\u0140\u0103\u0143\u013f\u013a\u0143\u014e\u013d\u010a\u013d\u014b\u0152\u0148\u0142\u0150\u0156\u0112\u04a2\u04a6\u04a3\u0498\u047c\u04b0\u04b2\u04aa\u049f\u0490\u04ac\u0483\u04b9", (byte)41, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(decryptedKey >>> 56);
            int i2 = 1;
            while (i2 < 8) {
                keyBytes[i2] = (byte)(decryptedKey << i2 * 8 >>> 56);
                ++i2;
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[bootstrapId] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[bootstrapId])), StandardCharsets.UTF_8);
        }
        return decodedCache[bootstrapId];
    }

    private static void initEncodedStrings() {
        try {
            cipherKeySeed = -4472374911602926158L;
            long decryptedKey = cipherKeySeed ^ 0x6b512b11077cdeb7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83, (byte)47, (byte)67, (byte)66, (byte)67, (byte)47, (byte)80, (byte)75, (byte)67, (byte)83, (byte)53, (byte)80, (byte)97, (byte)100, (byte)100, (byte)105, (byte)110, (byte)103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)69, (byte)83}, StandardCharsets.UTF_8));
            byte[] decryptedKeyBytes = new byte[8];
            decryptedKeyBytes[0] = (byte)(decryptedKey >>> 56);
            int i2 = 1;
            while (i2 < 8) {
                decryptedKeyBytes[i2] = (byte)(decryptedKey << i2++ * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(decryptedKeyBytes)), new IvParameterSpec(new byte[8]));
            int l2 = 1;
            int i4 = 0;
            while (i4 < l2) {
                switch (i4) {
                    case 0: {
                        encodedStrings[0] = PoolDecoder.decode("\u0108\u00ea\u0105\u0113\u00eb\u0122\u00f6\u0125\u0124\u0110\u0102\u013b\u0129\u0132\u013c\u0116\u011e\u00fa\u0120\u0136\u010c\u00f7\u0113\u013d\u0136\u0100\u010a\u0145\u00fe\u0118\u0143\u010b\u0123\u011b\u014c\u0127\u0106\u0153\u0133\u0109\u014f\u0156\u0133\u015c\u0126\u0127\u0130\u0140\u015a\u0134\u0157\u015b\u013d\u014e\u0138\u0139\u0152\u015e\u0133\u0147\u0160\u0161\u016a\u015f", (byte)28, 65);
                        encodedStrings[1] = TableDecoder.unwrap("\u0529\u050b\u0526\u0534\u050c\u0543\u0517\u0546\u0545\u0531\u0523\u055c\u054a\u0553\u055d\u0537\u053f\u051b\u0541\u0557\u052d\u0525\u0535\u0527\u0563\u055d\u051d\u052c\u055a\u0567\u0567\u0549\u0541\u055e\u0532\u056f\u0542\u052d\u056d\u0547\u0577\u0554\u0539\u0579\u057d\u057e\u0571\u0561\u0552\u0573\u053c\u0579\u0563\u054e\u054b\u054c", (byte)28, 69);
                        encodedStrings[2] = EntryDecoder.decode("\u0118\u0109\u00f1\u00e9\u0133\u012e\u0101\u0112\u0114\u012f\u00ec\u010a\u0129\u0107\u0109\u0131\u0112\u012a\u010e\u0140\u0115\u0143\u010a\u010b", (byte)28, 65);
                        encodedStrings[3] = LabelDecoder.unscramble("\u044c\u0451\u043c\u0477\u0486\u0487\u0450\u0462\u0460\u0481\u0460\u0451", (byte)28, 67);
                        encodedStrings[4] = ConstantDecoder.decrypt("\u011e\u0108\u0127\u0107\u0107\u00ed\u012e\u00f4\u0101\u00f0\u00f9\u00ff", (byte)28, 66);
                        encodedStrings[5] = DescriptorDecoder.unscramble("\u0477\u0475\u044d\u047e\u0486\u0442\u0473\u0485\u0474\u0445\u0468\u0451", (byte)28, 67);
                        encodedStrings[6] = LiteralDecoder.unscramble("\u045b\u0435\u0472\u045f\u046f\u0464\u0464\u0469\u0443\u0457\u047a\u0451", (byte)28, 67);
                        encodedStrings[7] = TextDecoder.unscramble("\u0455\u0475\u0483\u045b\u0482\u0484\u0478\u0442\u047d\u045e\u0468\u0451", (byte)28, 67);
                        encodedStrings[8] = KeyTextDecoder.reveal("\u050f\u0544\u0541\u051e\u053f\u051e\u0515\u0522\u052c\u0546\u0559\u0520", (byte)28, 70);
                        encodedStrings[9] = EntryDecoder.reveal("\u054c\u053d\u0521\u0553\u0546\u0530\u0544\u0538\u0526\u053a\u0512\u0520", (byte)28, 70);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = TableDecoder.unmask("\u045a\u043c\u0457\u0465\u043d\u0474\u0448\u0477\u0476\u0462\u0454\u048d\u047b\u0484\u048e\u0468\u0470\u044c\u0472\u0488\u045e\u0449\u0465\u048f\u0488\u0452\u045c\u0497\u0450\u046a\u0495\u045d\u0475\u046d\u049e\u0479\u0458\u04a5\u0485\u045b\u04a1\u04a8\u0485\u04ae\u0478\u0479\u0482\u0492\u04ac\u0486\u04a9\u04ad\u048f\u0491\u04b6\u0482\u0477\u04a6\u04bc\u049b\u0496\u047b\u04a9\u047f\u04af\u04ab\u04a4\u0477\u04a3\u047e\u04b8\u047f\u04a1\u0497\u048b\u0491", (byte)28, 68);
                        encodedStrings[1] = SuffixDecoder.decrypt("\u0108\u00ea\u0105\u0113\u00eb\u0122\u00f6\u0125\u0124\u0110\u0102\u013b\u0129\u0132\u013c\u0116\u011e\u00fa\u0120\u0136\u010c\u0104\u0114\u0106\u0142\u013c\u00fc\u010b\u0139\u0146\u0146\u0128\u0120\u013d\u0111\u014e\u0121\u010c\u014c\u0126\u0156\u0133\u0115\u0118\u0116\u014e\u013a\u013d\u014f\u0133\u0114\u014d\u012c\u0163\u012a\u012b", (byte)28, 66);
                        encodedStrings[2] = LiteralDecoder.unscramble("\u046a\u045b\u0443\u043b\u0485\u0480\u0453\u0464\u0466\u0481\u0442\u045a\u048d\u0469\u046e\u0492\u046a\u0482\u0473\u046a\u0481\u046f\u045c\u045d", (byte)28, 67);
                        encodedStrings[3] = ConstantDecoder.decrypt("\u0123\u0108\u00fe\u0130\u00f0\u010f\u0110\u00ee\u0110\u00f6\u00f1\u00ff", (byte)28, 66);
                        encodedStrings[4] = MessageDecoder.unscramble("\u0438\u045c\u0471\u0474\u0453\u047f\u0486\u0454\u0478\u0461\u0460\u045d\u046b\u044b\u0447\u0463\u0469\u044c\u0486\u0465\u048a\u0495\u045c\u045d", (byte)28, 67);
                        encodedStrings[5] = ValueDecoder.decrypt("\u0126\u0104\u00f1\u0101\u012b\u0123\u0131\u0132\u00ee\u00f9\u00f5\u00ff", (byte)28, 66);
                        encodedStrings[6] = ResourceDecoder.decode("\u00e6\u012d\u0124\u012c\u0101\u0101\u012b\u00f4\u0119\u00f4\u0104\u0110\u0127\u010a\u0126\u0132\u00fb\u013d\u0112\u00f5\u0139\u011d\u010a\u010b", (byte)28, 65);
                        encodedStrings[7] = MessageDecoder.unscramble("\u0461\u047e\u043b\u047c\u044e\u047d\u0446\u0477\u047e\u0447\u0488\u0460\u0481\u0465\u048b\u0481\u0464\u046d\u048f\u047e\u0497\u045f\u045c\u045d", (byte)28, 67);
                        encodedStrings[8] = DescriptorDecoder.decrypt("\u012c\u00e3\u00e9\u00f1\u012f\u0100\u0134\u010b\u0102\u0132\u0135\u0118\u013a\u0119\u012f\u0139\u0114\u0112\u0135\u013e\u0141\u011d\u010a\u010b", (byte)28, 66);
                        encodedStrings[9] = CipherErrorDecoder.decrypt("\u0124\u0119\u0124\u0131\u0112\u00eb\u00f4\u00f4\u012b\u00f7\u00f9\u00ff", (byte)28, 66);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = SuffixDecoder.decrypt("\u0109\u012f\u012e\u0133\u010d\u0120\u0100\u0125\u0112\u0104\u00f5\u0105\u00f3\u0110\u013b\u0110\u012c\u0131\u0116\u013b\u0123\u0133\u010a\u010b", (byte)28, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ResourceDecoder.unwrap("\u0530\u050c\u050b\u054e\u050b\u0527\u0509\u0549\u050b\u0518\u050d\u0530\u0546\u053f\u053b\u051b\u0552\u0562\u053e\u052c\u0558\u0554\u052b\u052c", (byte)28, 69);
                        break;
                    }
                    default:
                        break;
                }
                ++i4;
            }
        }
        catch (Throwable throwable) {
            throw TimingTracker.rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static String linkCall0(int linkSlot, long linkSalt) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                CallSite site = CallSiteLinker.site(TimingTracker.bootstrapHandle(), (Object)MethodHandles.lookup(), "\u3e80", TimingTracker.siteType());
                cell = CallSiteLinker.keep(0, site, null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(linkSlot, linkSalt);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TimingTracker.class, "c", TimingTracker.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            }
            catch (LinkageError error) {
                cell = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType siteType() {
        Class[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String linkCall1(int linkSlot, long linkSalt) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                CallSite site = CallSiteLinker.site(TimingTracker.bootstrapHandle(), (Object)MethodHandles.lookup(), "\u3e80", TimingTracker.siteType());
                cell = CallSiteLinker.keep(2, site, null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(linkSlot, linkSalt);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkCall2(int linkSlot, long linkSalt) {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                CallSite site = CallSiteLinker.site(TimingTracker.bootstrapHandle(), (Object)MethodHandles.lookup(), "\u3e83", TimingTracker.siteType());
                cell = CallSiteLinker.keep(3, site, null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(linkSlot, linkSalt);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkCall3(int linkSlot, long linkSalt) {
        CallSiteLinker cell = CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                CallSite site = CallSiteLinker.site(TimingTracker.bootstrapHandle(), (Object)MethodHandles.lookup(), "\u3e92", TimingTracker.siteType());
                cell = CallSiteLinker.keep(4, site, null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(linkSlot, linkSalt);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkCall4(int linkSlot, long linkSalt) {
        CallSiteLinker cell = CallSiteLinker.cells.get(5);
        if (cell == null) {
            try {
                CallSite site = CallSiteLinker.site(TimingTracker.bootstrapHandle(), (Object)MethodHandles.lookup(), "\u3e8f", TimingTracker.siteType());
                cell = CallSiteLinker.keep(5, site, null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(linkSlot, linkSalt);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkCall5(int linkSlot, long linkSalt) {
        CallSiteLinker cell = CallSiteLinker.cells.get(6);
        if (cell == null) {
            try {
                CallSite site = CallSiteLinker.site(TimingTracker.bootstrapHandle(), (Object)MethodHandles.lookup(), "\u3e8c", TimingTracker.siteType());
                cell = CallSiteLinker.keep(6, site, null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(linkSlot, linkSalt);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkCall6(int linkSlot, long linkSalt) {
        CallSiteLinker cell = CallSiteLinker.cells.get(7);
        if (cell == null) {
            try {
                CallSite site = CallSiteLinker.site(TimingTracker.bootstrapHandle(), (Object)MethodHandles.lookup(), "\u3e89", TimingTracker.siteType());
                cell = CallSiteLinker.keep(7, site, null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(linkSlot, linkSalt);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkCall7(int linkSlot, long linkSalt) {
        CallSiteLinker cell = CallSiteLinker.cells.get(8);
        if (cell == null) {
            try {
                CallSite site = CallSiteLinker.site(TimingTracker.bootstrapHandle(), (Object)MethodHandles.lookup(), "\u3e86", TimingTracker.siteType());
                cell = CallSiteLinker.keep(8, site, null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(linkSlot, linkSalt);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkCall8(int linkSlot, long linkSalt) {
        CallSiteLinker cell = CallSiteLinker.cells.get(9);
        if (cell == null) {
            try {
                CallSite site = CallSiteLinker.site(TimingTracker.bootstrapHandle(), (Object)MethodHandles.lookup(), "\u3e95", TimingTracker.siteType());
                cell = CallSiteLinker.keep(9, site, null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(linkSlot, linkSalt);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static String linkCall9(int linkSlot, long linkSalt) {
        CallSiteLinker cell = CallSiteLinker.cells.get(10);
        if (cell == null) {
            try {
                CallSite site = CallSiteLinker.site(TimingTracker.bootstrapHandle(), (Object)MethodHandles.lookup(), "\u3e80", TimingTracker.siteType());
                cell = CallSiteLinker.keep(10, site, null);
            }
            catch (LinkageError error) {
                cell = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(linkSlot, linkSalt);
        }
        catch (Throwable error) {
            throw CallSiteLinker.pass(error);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            CallSiteLinker.cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static CallSite site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return (CallSite)result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class)arguments[2]).invoke(constant);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }
    }

}
