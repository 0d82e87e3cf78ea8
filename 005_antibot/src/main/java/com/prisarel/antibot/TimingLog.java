/*
 * Records named time intervals into a fixed-size array and renders them as text using the template
 * and units in an ExpiryConfig. A caller opens an interval with startTimer and closes it with
 * record, or uses timeCall, timeRun or stop, which combine those two steps. toString then walks
 * the filled slots in order. Its separators, placeholder tokens and error messages come from the
 * linkString methods, which build a call site once per cell in CallSiteLinkage.cells and invoke it
 * with an int and a long from the static constants. The static block fills those constants and the
 * string tables through initTables before any method runs. Instance methods share startNanos and
 * index without synchronization.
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

public class TimingLog {

    /**
     * Lombok generates getEntries(), which returns this array itself, so callers see slots filled
     * by later record calls. Slots past the last recorded entry stay null.
     */
    @Getter
    private final TimingEntry[] entries;
    /**
     * Read only by toString. key is the per-entry template, unit and duration are passed through
     * to Stopwatch formatting, and a non-null label adds a trailing total.
     */
    private final ExpiryConfig format;
    /**
     * Start of the interval being timed, or null when no timer is open. startTimer and record test
     * this null to enforce their start-then-record order.
     */
    private Long startNanos;

    /**
     * Base point for the start and end offsets that toString prints. It comes from the constructor
     * argument, and reset moves it to the current nanoTime.
     */
    private long startTime;
    /**
     * Next free slot in entries. record advances it by step, which the static block sets to 1.
     */
    private int index;

    /**
     * Uses ExpiryConfig.DEFAULT as the format. count sizes the entries array, and a negative count
     * throws NegativeArraySizeException in the main constructor.
     */
    public TimingLog(int count, long startTime) {
        this(count, startTime, ExpiryConfig.DEFAULT);
    }

    /**
     * Takes the current System.nanoTime() as the base, so printed offsets count from construction.
     */
    public TimingLog(int count) {
        this(count, System.nanoTime());
    }

    /**
     * Starts a fresh run: the base moves to now, recording resumes at slot startIndex (0), and any
     * open timer is dropped. Existing entries are not cleared; record overwrites them one by one
     * as it refills the array from slot 0.
     */
    public void reset() {
        startTime = System.nanoTime();
        index = startIndex;
        startNanos = null;
    }

    /**
     * Only one interval can be open at a time. A second call without record in between throws
     * IllegalArgumentException, with a message from linkString0.
     */
    public void startTimer() {
        if (startNanos != null) {
            throw new IllegalArgumentException(linkString0(keyB2 & keyC2, keyD));
        }
        startNanos = System.nanoTime();
    }

    /**
     * Closes the open interval. The entry gets the saved start and the current nanoTime as its
     * end, goes into slot index, and the timer is cleared.
     */
    public void record(String message) {
        Long start = startNanos;
        if (start == null) {
            // Recording with no open timer is rejected rather than storing an entry with no start.
            throw new IllegalArgumentException(linkString9(keyE, keyF ^ keyG));
        } else {
            // index is advanced before the store. Once count entries exist, the next call throws
            // ArrayIndexOutOfBoundsException with index already past the array and startNanos
            // still set.
            int slot = index;
            index = slot + step;
            entries[slot] = new TimingEntry(message, start, System.nanoTime());
            // Clearing here is what lets the next startTimer succeed.
            startNanos = null;
        }
    }

    /**
     * Times function.call() under msg. Any Exception it throws, checked or unchecked, is wrapped
     * in a RuntimeException, while Errors pass through unwrapped. The finally block records even
     * when the call fails, so a failed call still leaves an entry.
     */
    public <T> T timeCall(String msg, Callable<T> function) {
        try {
            startTimer();
            try {
                return function.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            // If startTimer threw because a timer was already open, this still runs. It records
            // that earlier timer under msg and clears it, while the IllegalArgumentException keeps
            // propagating.
            record(msg);
        }
    }

    /**
     * Like timeCall but with no result. Exceptions from run() propagate unwrapped, and the entry
     * is recorded in the finally block either way.
     */
    public void timeRun(String msg, Runnable runnable) {
        try {
            startTimer();
            runnable.run();
        } finally {
            record(msg);
        }
    }

    /**
     * Closes the open interval and at once opens a new one, so consecutive stop calls produce
     * back-to-back entries. With no open timer it throws exactly as record does.
     */
    public void stop(String message) {
        record(message);
        // The new start is read after record took its end time, so the short gap between the two
        // nanoTime calls belongs to neither entry.
        startNanos = System.nanoTime();
    }

    /**
     * Renders one part per recorded entry, from slot loopStart (0) up to the first null slot, then
     * an optional total. A zero-length array returns a fixed text from linkString1 instead.
     */
    @Override
    public String toString() {
        if (entries.length == 0) {
            return linkString1(keyI & keyJ, keyK);
        } else {
            StringBuilder s = new StringBuilder();
            // This one Stopwatch measures each entry's start and end offsets from the log's base
            // time. Each entry's duration uses its own Stopwatch started at that entry's start.
            Stopwatch sw = Stopwatch.startAt(startTime);
            for (int i = loopStart; i < entries.length; i++) {
                TimingEntry entry = entries[i];
                if (entry == null) {
                    // Slots fill in order from 0, so the first null marks the end of recorded data
                    // and later slots are not read.
                    break;
                }
                // The separator goes only between entries, never before the first one.
                if (s.length() > 0) {
                    s.append(linkString2(keyM, keyN ^ keyO));
                }
                // Replaces five tokens in format.key, in this order: slot index, message, start
                // offset, end offset and duration. For an entry that starts 2 ms and ends 5 ms
                // after the base, the offsets are 2 ms and 5 ms and the duration is 3 ms, each
                // formatted with format.unit and format.duration. The replacements are chained, so
                // token text inside a message is itself replaced by the later steps.
                s.append(format.key.replace(linkString7(keyP, keyQ ^ keyR), Integer.toString(i)).replace(linkString6(keyS, keyT ^ keyU), entry.message).replace(linkString5(keyV, keyW ^ keyX), sw.formatElapsedAt(format.unit, entry.startTime, format.duration)).replace(linkString4(keyY, keyZ ^ keyAa), sw.formatElapsedAt(format.unit, entry.endTime, format.duration)).replace(linkString3(keyAb & keyAc, keyAd), Stopwatch.startAt(entry.startTime).formatElapsedAt(format.unit, entry.endTime, format.duration)));
            }
            // With a label, a fixed separator and the label are appended. The label is a
            // String.format pattern that receives one argument: the time elapsed from the base to
            // now.
            if (format.label != null) {
                s.append(linkString8(keyAe, keyAf ^ keyAg));
                // argCount is 1 and zeroIndex is 0, so the array holds only the total elapsed
                // text.
                Object[] args = new Object[argCount];
                args[zeroIndex] = sw.formatElapsed(format.unit, format.duration);
                s.append(String.format(format.label, args));
            }
            return s.toString();
        }
    }

    /**
     * Main constructor, which the others chain to. Every slot starts null and the timer starts
     * closed.
     */
    public TimingLog(int count, long startTime, ExpiryConfig format) {
        this.startTime = startTime;
        this.entries = new TimingEntry[count];
        this.format = format;
    }

    /**
     * Slot that reset returns index to; the static block sets it to 0.
     */
    private static final int startIndex;
    /**
     * Lengths of decodedStrings and encodedStrings, both 10 from the static block.
     */
    private static final int decodedCount;
    private static final int encodedCount;
    /**
     * Cache filled lazily by a(). Slot i stays null until first requested and then holds the UTF-8
     * text decrypted from encodedStrings[i].
     */
    private static final String[] decodedStrings;
    /**
     * Base64 text stored by initTables, one entry per slot.
     */
    private static final String[] encodedStrings;
    /**
     * Set in initTables and XORed there with a fixed constant to form the key.
     */
    private static long tableSeed;


    static {
        // Assigns every static constant before initTables runs. The int arguments given to the
        // linkString calls work out to 0 through 9; for example, keyB2 & keyC2 is 0 & -1 = 0, and
        // keyAb & keyAc is 8 & -1 = 8.
        keyB2 = 0;
        keyC2 = -1;
        keyD = Long.reverse(2737902462733825472L);
        keyE = 1;
        keyF = Long.reverse(-1153207615314283072L);
        keyG = Long.reverse(-3891110078048108544L);
        // step and startIndex drive record and reset. A step other than 1 would leave null slots,
        // which toString treats as the end of the log.
        step = 1;
        startIndex = 0;
        keyI = 2;
        keyJ = -1;
        keyK = Long.reverse(2737902462733825472L);
        loopStart = 0;
        keyM = 3;
        keyN = Long.reverse(-1153207615314283072L);
        keyO = Long.reverse(-3891110078048108544L);
        keyP = 4;
        keyQ = Long.reverse(-1153207615314283072L);
        keyR = Long.reverse(-3891110078048108544L);
        keyS = 5;
        keyT = Long.reverse(-1153207615314283072L);
        keyU = Long.reverse(-3891110078048108544L);
        keyV = 6;
        keyW = Long.reverse(-1153207615314283072L);
        keyX = Long.reverse(-3891110078048108544L);
        keyY = 7;
        keyZ = Long.reverse(-1153207615314283072L);
        keyAa = Long.reverse(-3891110078048108544L);
        keyAb = 8;
        keyAc = -1;
        keyAd = Long.reverse(2737902462733825472L);
        keyAe = 9;
        keyAf = Long.reverse(-1153207615314283072L);
        keyAg = Long.reverse(-3891110078048108544L);
        argCount = 1;
        zeroIndex = 0;
        decodedCount = 10;
        encodedCount = 10;
        // Both arrays must exist before initTables writes into encodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initTables();
    }

    /**
     * Fills encodedStrings from the helper classes' calls. Any Throwable is rethrown unchanged;
     * thrown from the static initializer, a non-Error exception surfaces as
     * ExceptionInInitializerError and the class is unusable.
     */
    private static void initTables() {
        try {
            tableSeed = 264963701124071415L;
            long _key = tableSeed ^ 0x419e530ac49b5a66L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first. (key << 8*i) >>> 56
            // moves byte i to the bottom, so i = 0 takes bits 63..56 and i = 7 takes bits 7..0.
            for (int _i = 0; _i < 8; _i++) {
                keyBytes[_i] = (byte)((_key << (_i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With max at 1 the loop body runs once, for i = 0, and that pass assigns all ten
            // encodedStrings slots.
            int max = 1;
            int i = 0;
            while (i < max) {
                switch(i) {
                    case 0:
                        encodedStrings[0] = StringDecoderA2.decode("\u01c7\u01a9\u01ce\u01c5\u01c6\u01d1\u01ca\u01a0\u0190\u0191\u01a0\u0193\u01ba\u01b5\u01b2\u01b8\u01b7\u01ad\u0199\u01d9\u01d7\u019f\u01b5\u019c\u01db\u01a0\u019f\u01d6\u01a8\u01b3\u01b8\u01aa\u01e8\u01c5\u01aa\u01ba\u01ee\u01c9\u01d3\u01c3\u01c5\u01e4\u01d8\u01b4\u01c2\u01f1\u01e9\u01c8\u01ef\u01cc\u01d3\u01f5\u01f5\u01c3\u01e2\u01fe\u01de\u01e3\u0204\u01e1\u0209\u01fe\u01c7\u01d9",(byte)107,65);
                        encodedStrings[1] = StringDecoderA2.unmask("\u01c7\u01a9\u01ce\u01c5\u01c6\u01d1\u01ca\u01a0\u0190\u0191\u01a0\u0193\u01ba\u01b5\u01b2\u01b8\u01b7\u01ad\u0199\u01d9\u01d7\u019e\u01dd\u01e6\u01d7\u01af\u019e\u01bc\u01be\u01c1\u01c9\u01ed\u01c0\u01a1\u01f0\u01ae\u01db\u01f1\u01ca\u01f6\u01f6\u01c2\u01f0\u01f8\u01c6\u01b3\u01d9\u01fa\u01db\u01fa\u01d1\u01db\u0202\u01db\u01c8\u01c9",(byte)107,66);
                        encodedStrings[2] = StringDecoderC.unshift("\u053a\u0558\u0528\u052b\u054b\u0544\u0555\u056f\u0551\u0545\u0536\u0536\u054c\u054c\u053a\u054e\u055a\u0568\u054b\u053d\u0535\u054c\u0549\u054a",(byte)107,67);
                        encodedStrings[3] = ConfigStrings.unmask("\u0199\u01a9\u01a5\u01b2\u01b2\u019e\u01bd\u01c2\u01b1\u01a9\u01a8\u019d",(byte)107,66);
                        encodedStrings[4] = MessageDecoder.restore("\u0552\u0558\u0582\u0573\u0590\u059e\u05a3\u0581\u057a\u0592\u0598\u056f",(byte)107,70);
                        encodedStrings[5] = StringDecoderC2.unmask("\u01a1\u0188\u01a3\u01d2\u019c\u01c4\u0191\u01bf\u0188\u01a4\u01c2\u019d",(byte)107,66);
                        encodedStrings[6] = ErrorMessageDecoder.unshift("\u056c\u0549\u0546\u055c\u0543\u052b\u053d\u0567\u0543\u054c\u056b\u053e",(byte)107,67);
                        encodedStrings[7] = StringDecoder12.decode("\u01c3\u01cb\u018b\u01ca\u01c2\u01af\u0194\u01c0\u01c1\u01c8\u01ca\u019d",(byte)107,65);
                        encodedStrings[8] = StringDecoderC3.restore("\u0596\u059a\u0570\u0582\u059c\u05a5\u05a1\u0566\u0591\u0565\u0569\u056f",(byte)107,70);
                        encodedStrings[9] = StringDecoder26.unscramble("\u0546\u055d\u0567\u0563\u0544\u0553\u0551\u052d\u0574\u0549\u0534\u053e",(byte)107,68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder12.unmask("\u01c7\u01a9\u01ce\u01c5\u01c6\u01d1\u01ca\u01a0\u0190\u0191\u01a0\u0193\u01ba\u01b5\u01b2\u01b8\u01b7\u01ad\u0199\u01d9\u01d7\u019f\u01b5\u019c\u01db\u01a0\u019f\u01d6\u01a8\u01b3\u01b8\u01aa\u01e8\u01c5\u01aa\u01ba\u01ee\u01c9\u01d3\u01c3\u01c5\u01e4\u01d8\u01b4\u01c2\u01f1\u01e9\u01c8\u01ef\u01cc\u01d3\u01f5\u01f5\u01bc\u01e3\u01e3\u01f3\u01ff\u0200\u01e2\u01e4\u01cb\u01d9\u01ed\u01e4\u01fa\u020c\u0211\u01fb\u01cf\u0202\u01e1\u020f\u01e9\u01d3\u01dd",(byte)107,66);
                        encodedStrings[1] = StringDecoder152.unscramble("\u0568\u054a\u056f\u0566\u0567\u0572\u056b\u0541\u0531\u0532\u0541\u0534\u055b\u0556\u0553\u0559\u0558\u054e\u053a\u057a\u0578\u053f\u057e\u0587\u0578\u0550\u053f\u055d\u055f\u0562\u056a\u058e\u0561\u0542\u0591\u054f\u057c\u0592\u056b\u0597\u0597\u0563\u0591\u0569\u0594\u0564\u0555\u0575\u0590\u056d\u057c\u055b\u0599\u057a\u0586\u05a1\u0562\u05a2\u0561\u057b\u0584\u059d\u0582\u05ac",(byte)107,68);
                        encodedStrings[2] = StringDecoderE.reveal("\u056b\u0589\u0559\u055c\u057c\u0575\u0586\u05a0\u0582\u0576\u0568\u05a7\u0586\u0598\u0587\u0584\u058f\u05b0\u0581\u05a1\u056b\u058d\u057a\u057b",(byte)107,69);
                        encodedStrings[3] = StringDecoder12.reveal("\u056d\u0599\u0576\u057d\u059a\u0580\u0585\u0574\u057f\u058a\u0576\u056f",(byte)107,69);
                        encodedStrings[4] = StringDecoder04.reveal("\u055e\u057e\u0593\u0563\u055e\u057c\u0584\u0563\u0598\u0573\u0572\u056f",(byte)107,69);
                        encodedStrings[5] = StringDecoderC3.reveal("\u058b\u0572\u0577\u059d\u059e\u0595\u0570\u0580\u059c\u0569\u0572\u059d\u057c\u056d\u0598\u0565\u0578\u058b\u05a8\u05a8\u0584\u05a3\u057a\u057b",(byte)107,69);
                        encodedStrings[6] = StringDecoderE2.reveal("\u059d\u0582\u0579\u0572\u0574\u0563\u058e\u059a\u0572\u05a3\u0581\u05a9\u0562\u059f\u05a2\u057a\u05af\u0584\u05a7\u0570\u0590\u05b3\u057a\u057b",(byte)107,69);
                        encodedStrings[7] = CipherMessages.decode("\u0188\u018b\u019d\u018f\u019d\u01b2\u01a4\u01a0\u01b0\u01d0\u01ae\u01c5\u01db\u01a7\u01a4\u0194\u01b8\u01b5\u0196\u01ba\u01cd\u01bb\u01a8\u01a9",(byte)107,65);
                        encodedStrings[8] = StringDecoderG.reveal("\u059e\u0557\u055b\u0584\u0596\u0582\u0594\u0596\u057b\u0574\u0575\u0567\u0595\u05ac\u0580\u057d\u0566\u0580\u05b1\u057c\u0590\u058d\u057a\u057b",(byte)107,69);
                        encodedStrings[9] = StringDecoder15.unmask("\u019f\u019a\u01cf\u01a0\u018d\u019e\u01b3\u01d6\u019f\u01c8\u018f\u019d",(byte)107,66);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderC.unshift("\u054b\u0571\u0570\u0566\u0564\u052d\u0545\u0564\u0536\u0577\u0549\u0543\u0559\u0569\u055e\u055d\u054b\u0572\u0580\u0577\u055f\u0582\u0549\u054a",(byte)107,67);
                        break;
                    case 4:
                        encodedStrings[0] = ErrorMessages.reveal("\u058e\u05a1\u0598\u055b\u056f\u055c\u0582\u05a6\u0567\u0588\u059b\u0581\u0597\u0568\u059c\u0588\u059d\u0570\u05a0\u056c\u05ab\u05a3\u0584\u0591\u05a3\u0588\u0571\u0598\u058e\u0593\u0598\u0595",(byte)107,69);
                        break;
                }
                i++;
            }
        } catch (Throwable t) {
            // rethrow never returns. Its RuntimeException return type only lets this line be
            // written as a throw statement.
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Looked up by name from c(); decrypts and caches the string at the given slot.
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache check comes after this key is formed but before it is used. The seed therefore
        // only matters on the first call for a slot, and later calls return the cached text
        // whatever seed they pass.
        long _key = seed ^ 0x53L ^ 0x419e530ac49b5a66L;
        // There is no locking here, so concurrent first calls for one slot may each decrypt and
        // write it.
        if(decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory is reported as an unchecked RuntimeException
                // with a fixed message.
                throw new RuntimeException(CipherMessages.unscramble("\u04cc\u04d9\u04d8\u049b\u04db\u04d7\u04d2\u04db\u04e6\u04d5\u04a2\u04d5\u04e3\u04ea\u04e0\u04da\u04e8\u04ee\u04aa\u083a\u083e\u083b\u0830\u0814\u0848\u084a\u0842\u0837\u0828\u0844\u081b\u0851", (byte)60, 68));
            }
            byte[] keyBytes = new byte[8];
            for(int i2 = 0; i2 < 8; i2++) {
                // Uses the same most-significant-first byte split as initTables.
                keyBytes[i2] = (byte)((_key << (i2 * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is turned into ciphertext bytes, decrypted, and read as UTF-8 before
            // being cached.
            decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    // Bootstrap for the string call sites; looked up by name from bootstrapHandle().
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The static method's name and descriptor are built at runtime, and asType adapts the
            // handle to the type requested by site. The MutableCallSite lets the target be
            // replaced later.
            return new MutableCallSite(caller.findStatic(TimingLog.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Base64Decoder.reveal("\u0534\u0556\u0558\u0538\u055c\u057b\u0573\u0589\u0575\u0544\u0582\u0578\u0586\u0580\u0549\u056e\u0590\u058f\u0587\u058d\u0587\u055c",(byte)80,69), TimingLog.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type and keeps e as the cause.
            throw new RuntimeException(StringDecoderE2.unmask("\u0182\u018f\u018e\u0151\u0191\u018d\u0188\u0191\u019c\u018b\u0158\u018b\u0199\u01a0\u0196\u0190\u019e\u01a4\u0160\u04f0\u04f4\u04f1\u04e6\u04ca\u04fe\u0500\u04f8\u04ed\u04de\u04fa\u04d1\u0507\u0179", (byte)80, 66) + name + DescriptorDecoder.restore("\u0546", (byte)80, 70) + type.toString(), e);
        }
    }

    /**
     * Cell 1 caches the handle to c. Both success and failure are cached, so a failed lookup is
     * rethrown as the same LinkageError on every later call without a retry.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TimingLog.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective exception is turned into a matching LinkageError, so only one kind
                // of failure is cached and rethrown.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Signature that c must have for the lookup in bootstrapHandle: (Lookup, String, MethodType)
     * returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Type every call-site target must have: (int, long) returning String. site checks the
     * bootstrap result against it, and invokeExact in the linkString methods relies on an exact
     * match.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * The first call builds a call site through bootstrapHandle and caches it in cell 0. Every
     * call then invokes the site's current target with decodeKey and argKey. A LinkageError is
     * cached and rethrown on later calls, and anything the target throws passes through unchanged.
     */
    private static String linkString0(int decodeKey, long argKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the static types at this call to match the target exactly. The int
            // and long arguments and the String cast match decodeType, which the asType in c and
            // the check in site guarantee.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeKey, argKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same scheme as linkString0, using cell 2; cell 1 is kept for bootstrapHandle. toString calls
     * it with 2 & -1 = 2 for the empty-log text.
     */
    private static String linkString1(int decodeKey, long argKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeKey, argKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 3. toString calls it with 3 for the separator between entries.
     */
    private static String linkString2(int decodeKey, long argKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeKey, argKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 4. toString calls it with 8 & -1 = 8 for the duration token.
     */
    private static String linkString3(int decodeKey, long argKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeKey, argKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 5. toString calls it with 7 for the end-offset token.
     */
    private static String linkString4(int decodeKey, long argKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeKey, argKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 6. toString calls it with 6 for the start-offset token.
     */
    private static String linkString5(int decodeKey, long argKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(6, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeKey, argKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 7. toString calls it with 5 for the message token.
     */
    private static String linkString6(int decodeKey, long argKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(7, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeKey, argKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 8. toString calls it with 4 for the slot-index token.
     */
    private static String linkString7(int decodeKey, long argKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(8, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeKey, argKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 9. toString calls it with 9 for the separator placed before the label.
     */
    private static String linkString8(int decodeKey, long argKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(9, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeKey, argKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 10, the last index the 11-cell array allows. record calls it with 1 for its error
     * message.
     */
    private static String linkString9(int decodeKey, long argKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(10, null, e);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(decodeKey, argKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds the one-time result of a linkage step: either a value, or the LinkageError that step
     * produced.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first stored result wins. A thread that loses the
            // race gets the winner's object back, so all threads share one call site per cell.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every access rather than retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs bootstrap with (lookup, name, type) and accepts the result only if it is a CallSite
         * whose target type equals args[2]. Other Throwables, such as the ClassCastException or
         * WrongMethodTypeException thrown here, are wrapped in BootstrapMethodError. Errors pass
         * through unwrapped, so the callers' LinkageError handlers can cache them.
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
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. These exception classes are disjoint, so at most one
         * override applies.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The attached cause is e's own cause when it has one, and e itself otherwise.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static final int keyB2;
    private static final int keyC2;
    /**
     * The long constants here and below are built with Long.reverse in the static block and passed
     * as the long argument of each linkString call.
     */
    private static final long keyD;
    private static final int keyE;
    private static final long keyF;
    private static final long keyG;
    private static final int step;
    private static final int keyI;
    private static final int keyJ;
    private static final long keyK;
    /**
     * Slot where toString starts reading entries; 0 from the static block.
     */
    private static final int loopStart;
    private static final int keyM;
    private static final long keyN;
    private static final long keyO;
    private static final int keyP;
    private static final long keyQ;
    private static final long keyR;
    private static final int keyS;
    private static final long keyT;
    private static final long keyU;
    private static final int keyV;
    private static final long keyW;
    private static final long keyX;
    private static final int keyY;
    private static final long keyZ;
    private static final long keyAa;
    private static final int keyAb;
    private static final int keyAc;
    private static final long keyAd;
    private static final int keyAe;
    private static final long keyAf;
    private static final long keyAg;
    private static final int argCount;
    private static final int zeroIndex;
}
