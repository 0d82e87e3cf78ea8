/*
 * Runs as a periodic timer check that reads traffic snapshots from AttackStatistics, decides when
 * an attack starts or ends, pushes a filled-in status message to the notifier, and records
 * snapshots. Each tick, run() reads the shared AntiBotContext and BotSession. The session's
 * tickCounter is reset while an attack continues and advanced while it fades, so an end is
 * declared only after enough quiet ticks. Placeholder tokens and log prefixes come from the
 * decryptLinkedN methods, each of which lazily links a CallSite through bootstrapHandle and
 * bootstrapCallSite to a(), which turns entries of encodedStrings into cached plain strings. The
 * static initializer sets every key field and fills the encoded table, so it must finish before
 * any tick runs.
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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Extends TimerTask so a java.util.Timer calls run() on its timer thread; calling cancel() from
 * run() stops all later executions of this task.
 */
class BotCheckTask
extends TimerTask {

    /**
     * Most keyLong and keyIndex fields feed the seed and index arguments of the decryptLinkedN
     * calls in run(). A few serve as array sizes or as the end-of-attack tick threshold. All are
     * assigned once in the static initializer.
     */
    private static long keyLongA;
    /**
     * Cache parallel to encodedStrings by index; a null entry means that index has not been
     * decoded yet.
     */
    private static String[] decodedStrings;
    private static int zeroFlag;
    private static int encodedCount;
    /**
     * Base64 text written once by initEncodedStrings; a() decodes entry i into decodedStrings[i].
     */
    private static String[] encodedStrings;
    private static int keyIndexO;
    private static long keyLongD;
    private static int keyIndexF;
    private static int zeroArgs;
    private static int keyIndexG;
    private static int keyIndexM;
    private static int keyIndexE;
    private static long keyLongH;
    private static long keyLongS;
    private static int keyIndexC;
    private static int keyIndexA;
    private static long keyLongQ;
    private static long keyLongN;
    private static int emptyArgs;
    private static long keyLongE;
    private static int keyIndexL;
    private static long xorKey;
    private static int formatKey;
    private static long keyLongF;
    private static long keyLongM;
    private static int keyIndexN;
    private static int keyIndexH;
    private static int keyIndexB;
    private static long keyLongK;
    private static long keyLongI;
    private static long keyLongB;
    private static long cipherSeed;
    /**
     * Source of the enabled flag, statistics, notifier, settings and tracker, all read again on
     * every tick.
     */
    final AntiBotContext context;
    private static int keyIndexD;
    private static long keyLongL;
    private static int keyIndexQ;
    private static long keyLongR;
    private static int keyIndexJ;
    private static int flagValue;
    private static long keyLongP;
    private static long timeKey;
    private static int decodedCount;
    private static int keyIndexP;
    private static long keyLongO;
    private static long keyLongC;
    private static int nonZeroValue;
    private static int keyIndexK;
    /**
     * Its tickCounter is the countdown that run() resets while an attack continues and advances
     * once it quiets.
     */
    final BotSession session;
    private static int keyIndexI;
    private static int zeroCount;
    private static int resetValue;
    private static long keyLongJ;
    private static long keyLongG;

    /**
     * Only stores the two references; scheduling the task on a Timer is left to the caller.
     */
    BotCheckTask(BotSession botSession, AntiBotContext antiBotContext) {
        this.session = botSession;
        this.context = antiBotContext;
    }

    @Override
    public void run() {
        // A disabled context cancels the task so the Timer never runs it again, and returns before
        // any statistics are read.
        if (!this.context.isEnabled()) {
            this.cancel();
            return;
        }
        AttackStatistics statistics = this.context.getStatistics();
        AttackNotifier notifier = this.context.getNotifier();
        try {
            // current is the working snapshot; latest is the newest one and may be null, which the
            // checks below allow for.
            TrafficSnapshot current = statistics.getCurrentSnapshot();
            TrafficSnapshot latest = statistics.getLatestSnapshot();
            // A locked current snapshot skips start and end detection. Through hasLatest below, it
            // also blocks recording, but the status update still runs.
            if (!current.isLocked()) {
                if (latest != null && latest.isAttacking()) {
                    // Resetting on every tick where latest shows an attack means the end can only
                    // be reached after a run of consecutive non-attacking ticks.
                    this.session.tickCounter = resetValue;
                    // No start time recorded yet: the attack begins with this snapshot.
                    if (statistics.getStartTime() == 0L) {
                        current = latest;
                        // current is swapped for latest both locally and in statistics, so the
                        // status text and handleAttackStart see the snapshot that began the
                        // attack.
                        statistics.setCurrentSnapshot(latest);
                        // flagValue != 0 turns the int field into the boolean that formatDate
                        // takes; the timestamp is the wall-clock time of this tick.
                        PluginLogger.info(BotCheckTask.decryptLinked0(formatKey, xorKey ^ timeKey) + TimeFormatter.formatDate(System.currentTimeMillis(), flagValue != 0), new Object[zeroArgs]);
                        notifier.announce(Messages.ATTACK_STARTED.format(new Object[zeroCount]));
                        BotSession.handleAttackStart(this.session, this.context, current);
                    }
                } else if (current.isAttacking()) {
                    BotSession.advanceTickCounter(this.session);
                    // The comparison is >=, so a counter that steps past keyIndexK still ends the
                    // attack rather than being missed.
                    if (this.session.tickCounter >= keyIndexK) {
                        // The summary is built first and handed over, so handleAttackEnd receives
                        // the figures as they stand on this tick.
                        AttackSummary summary = statistics.summarize(this.context);
                        BotSession.handleAttackEnd(this.session, this.context, summary);
                    }
                }
            }
            // The status message is only built when the notifier has entries and statistics is in
            // notifying mode.
            if (notifier.size() != 0 && statistics.isNotifying()) {
                AttackSettings settings = this.context.getSettings();
                // The cast to long happens before the multiply, so the product is computed in
                // long. For example, a duration of 3,000,000 times a factor of 1000 gives
                // 3,000,000,000, which overflows an int but fits a long.
                String duration = TimeFormatter.formatDuration((long)settings.getDuration() * Constants.DURATION_FACTOR);
                // Feeds two placeholders. If it returns null, the call that reads from it throws
                // inside the try, the catch below logs it, and recording is skipped for this tick.
                SourceInfo source = statistics.getTopSource();
                // The template depends on whether current is attacking. Each chained replace swaps
                // a token from a decryptLinkedN call for a live value, and each replace runs on
                // the result of the one before, so a value containing a later token is replaced
                // too.
                notifier.update((current.isAttacking() ? Messages.ATTACK_STATUS_ACTIVE.format(new Object[keyIndexG]) : Messages.ATTACK_STATUS_IDLE.format(new Object[keyIndexP]))
                        .replace(BotCheckTask.decryptLinked11(keyIndexM, keyLongI ^ keyLongF), current.describe())
                        .replace(BotCheckTask.decryptLinked10(keyIndexH, keyLongA), statistics.getStartedAt())
                        .replace(BotCheckTask.decryptLinked9(keyIndexD, keyLongK ^ keyLongD), statistics.getPeakRate())
                        .replace(BotCheckTask.decryptLinked8(keyIndexB, keyLongB ^ keyLongG), statistics.getElapsed())
                        .replace(BotCheckTask.decryptLinked7(keyIndexF, keyLongN ^ keyLongE), NumberFormatter.format(statistics.getBlockedCounter().get()))
                        .replace(BotCheckTask.decryptLinked6(keyIndexN, keyLongH ^ keyLongM), NumberFormatter.format(this.context.getTracker().getCount()))
                        .replace(BotCheckTask.decryptLinked5(keyIndexA, keyLongL ^ keyLongR), NumberFormatter.format(settings.getLimit()))
                        .replace(BotCheckTask.decryptLinked4(keyIndexJ & keyIndexQ, keyLongC), duration)
                        .replace(BotCheckTask.decryptLinked3(keyIndexI, keyLongP ^ keyLongO), source.getName())
                        .replace(BotCheckTask.decryptLinked2(keyIndexO, keyLongQ), source.getDetails())
                        .replace(BotCheckTask.decryptLinked1(keyIndexC, keyLongS), statistics.getTotalBlocked()));
            }
            // Nonzero only when current is unlocked and latest exists; this is what guards every
            // use of latest below.
            int hasLatest = !current.isLocked() && latest != null ? nonZeroValue : zeroFlag;
            // In record-every mode, any available latest snapshot is stored; otherwise only a
            // higher one is.
            if (statistics.recordsEverySnapshot()) {
                if (hasLatest != 0) {
                    statistics.record(latest);
                }
            } else if (hasLatest != 0 && latest.getValue() > current.getValue()) {
                statistics.record(latest);
            }
        }
        catch (Exception e) {
            // Catching here keeps one failing tick from escaping run(); an uncaught exception
            // would end the Timer's thread and with it every task on that Timer.
            PluginLogger.error(BotCheckTask.decryptLinked12(keyIndexL & keyIndexE, keyLongJ) + TextUtil.escape(statistics.toString()), e, new Object[emptyArgs]);
        }
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked ones included, leaves
     * without being declared. The return type only lets callers write throw rethrow(x); the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T)cause;
    }

    /**
     * Bootstrap with the (Lookup, String, MethodType) shape. It finds the static decoder in this
     * class, adapts it to the requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The descriptor string is parsed against this class's loader so any class names in it
            // resolve there. asType then adapts the handle to the caller's type and throws if the
            // two are incompatible.
            MethodHandle handle = lookup.findStatic(BotCheckTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextFragments.decrypt("", (byte)98, 69), BotCheckTask.class.getClassLoader())).asType(type);
            return new MutableCallSite(handle);
        }
        catch (Exception ex) {
            // Any Exception from the lookup becomes a RuntimeException whose message includes the
            // requested name and type; Errors are not caught here.
            throw new RuntimeException(TextSegments.resolve("", (byte)98, 65) + name + TextSlices.decrypt("", (byte)98, 69) + type.toString(), ex);
        }
    }

    // Looked up by its name "a" in bootstrapCallSite.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two constants, so the same seed always gives the same key and
        // therefore the same decoded text.
        long key = seed ^ 0x61L ^ 0x12d0c73ec8c61a32L;
        // Decoding happens only while the entry is null. There is no locking, so concurrent first
        // calls may each decode the entry and store it.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // RuntimeException.
                throw new RuntimeException(TextShards.decrypt("", (byte)112, 69));
            }
            // The key is split into bytes from the most significant end. For key
            // 0x1122334455667788, j=1 shifts left 8 to 0x2233445566778800, and >>>56 gives 0x22,
            // so keyBytes become 11, 22, …, 88.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte)(key << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the eight key bytes, and the IV is a
            // fresh eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, deciphered, read as UTF-8 and cached. Padding and
            // block-size failures propagate as the declared checked exceptions.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Called once from the static initializer, after both string arrays exist.
     */
    private static void initEncodedStrings() {
        try {
            // The seed is kept in a static field and mixed with the same constant that a() uses.
            cipherSeed = 7702635563939627659L;
            long key = cipherSeed ^ 0x12d0c73ec8c61a32L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte)(key << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Fills the encrypted string table; only the first pass is ever reached.
            int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = TextChunks.resolve("", (byte)35, 65);
                        encodedStrings[1] = TextPieces.unscramble("", (byte)35, 70);
                        encodedStrings[2] = TextParts.decrypt("", (byte)35, 69);
                        encodedStrings[3] = TextBlocks.unscramble("", (byte)35, 70);
                        encodedStrings[4] = TextPortions.unscramble("", (byte)35, 70);
                        encodedStrings[5] = TextSections.expand("", (byte)35, 66);
                        encodedStrings[6] = TextSegments.decode("", (byte)35, 68);
                        encodedStrings[7] = TextStrands.expand("", (byte)35, 66);
                        encodedStrings[8] = TextTokens.unmask("", (byte)35, 67);
                        encodedStrings[9] = TextSpans.resolve("", (byte)35, 65);
                        encodedStrings[10] = TextScraps.decode("", (byte)35, 68);
                        encodedStrings[11] = TextFragments.decrypt("", (byte)35, 69);
                        encodedStrings[12] = TextSections.resolve("", (byte)35, 65);
                        break;
                    case 1:
                        encodedStrings[0] = TextSnippets.decode("", (byte)35, 68);
                        encodedStrings[1] = TextPieces.unscramble("", (byte)35, 70);
                        encodedStrings[2] = TextSnippets.expand("", (byte)35, 66);
                        encodedStrings[3] = TextPieces.decrypt("", (byte)35, 69);
                        encodedStrings[4] = TextShards.decode("", (byte)35, 68);
                        encodedStrings[5] = TextSlices.decrypt("", (byte)35, 69);
                        encodedStrings[6] = TextSpans.unmask("", (byte)35, 67);
                        encodedStrings[7] = TextExcerpts.expand("", (byte)35, 66);
                        encodedStrings[8] = TextClauses.expand("", (byte)35, 66);
                        encodedStrings[9] = TextClauses.decrypt("", (byte)35, 69);
                        encodedStrings[10] = TextBlocks.decrypt("", (byte)35, 69);
                        encodedStrings[11] = TextChunks.decode("", (byte)35, 68);
                        encodedStrings[12] = TextLines.unmask("", (byte)35, 67);
                        break;
                    case 2:
                        encodedStrings[0] = TextPassages.unscramble("", (byte)35, 70);
                        break;
                    case 4:
                        encodedStrings[0] = TextVerses.decrypt("", (byte)35, 69);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Any Throwable is rethrown unchanged, so a failure here aborts class initialization.
            throw BotCheckTask.rethrow(thrown);
        }
    }

    /**
     * Links call-site cell 0 on first use; this one supplies the prefix of the attack-start log
     * line. Cell 1 holds the bootstrap handle, and decryptLinked1 to decryptLinked12 use cells 2
     * to 13.
     */
    private static String decryptLinked0(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(0);
        if (callSite == null) {
            try {
                // site() calls the bootstrap with this lookup, a name and the (int,long)String
                // type, then checks the returned CallSite's target type.
                callSite = CallLinkage.keep(0, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                // A linkage failure is cached, so every later call rethrows the same error instead
                // of linking again.
                callSite = CallLinkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which the int and long arguments
            // and the String cast supply.
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            // Rethrows unchanged, including the checked exceptions a() can raise.
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Lazily looks up the bootstrap method and caches it in cell 1, shared by every
     * decryptLinkedN.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage bootstrap = CallLinkage.cells.get(1);
        if (bootstrap == null) {
            try {
                // The looked-up type matches bootstrapCallSite's (Lookup, String, MethodType) to
                // Object signature.
                bootstrap = CallLinkage.keep(1, MethodHandles.lookup().findStatic(BotCheckTask.class, "", BotCheckTask.bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into a LinkageError through failure() so they can
                // be cached like linkage errors.
                bootstrap = CallLinkage.keep(1, null, CallLinkage.failure(ex));
            }
            catch (LinkageError err) {
                bootstrap = CallLinkage.keep(1, null, err);
            }
        }
        // get() rethrows a cached failure instead of returning a handle.
        return (MethodHandle)bootstrap.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a()'s parameters and result; site() compares the linked target against this type.
     */
    private static MethodType decodeSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; supplies the token replaced by the total blocked figure.
     */
    private static String decryptLinked1(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallLinkage.keep(2, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                callSite = CallLinkage.keep(2, null, err);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 3; supplies the token replaced by the top source's details.
     */
    private static String decryptLinked2(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(3);
        if (callSite == null) {
            try {
                callSite = CallLinkage.keep(3, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                callSite = CallLinkage.keep(3, null, err);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 4; supplies the token replaced by the top source's name.
     */
    private static String decryptLinked3(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(4);
        if (callSite == null) {
            try {
                callSite = CallLinkage.keep(4, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                callSite = CallLinkage.keep(4, null, err);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 5; supplies the token replaced by the formatted duration.
     */
    private static String decryptLinked4(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(5);
        if (callSite == null) {
            try {
                callSite = CallLinkage.keep(5, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                callSite = CallLinkage.keep(5, null, err);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 6; supplies the token replaced by the settings limit.
     */
    private static String decryptLinked5(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(6);
        if (callSite == null) {
            try {
                callSite = CallLinkage.keep(6, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                callSite = CallLinkage.keep(6, null, err);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 7; supplies the token replaced by the tracker count.
     */
    private static String decryptLinked6(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(7);
        if (callSite == null) {
            try {
                callSite = CallLinkage.keep(7, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                callSite = CallLinkage.keep(7, null, err);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 8; supplies the token replaced by the blocked counter.
     */
    private static String decryptLinked7(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(8);
        if (callSite == null) {
            try {
                callSite = CallLinkage.keep(8, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                callSite = CallLinkage.keep(8, null, err);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 9; supplies the token replaced by the elapsed time.
     */
    private static String decryptLinked8(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(9);
        if (callSite == null) {
            try {
                callSite = CallLinkage.keep(9, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                callSite = CallLinkage.keep(9, null, err);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 10; supplies the token replaced by the peak rate.
     */
    private static String decryptLinked9(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(10);
        if (callSite == null) {
            try {
                callSite = CallLinkage.keep(10, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                callSite = CallLinkage.keep(10, null, err);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 11; supplies the token replaced by the start time.
     */
    private static String decryptLinked10(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(11);
        if (callSite == null) {
            try {
                callSite = CallLinkage.keep(11, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                callSite = CallLinkage.keep(11, null, err);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 12; supplies the token replaced by the current snapshot's description.
     */
    private static String decryptLinked11(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(12);
        if (callSite == null) {
            try {
                callSite = CallLinkage.keep(12, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                callSite = CallLinkage.keep(12, null, err);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Cell 13; supplies the prefix of the per-tick error log line.
     */
    private static String decryptLinked12(int index, long key) {
        CallLinkage callSite = CallLinkage.cells.get(13);
        if (callSite == null) {
            try {
                callSite = CallLinkage.keep(13, CallLinkage.site(BotCheckTask.bootstrapHandle(), MethodHandles.lookup(), "", BotCheckTask.decodeSiteType()), null);
            }
            catch (LinkageError err) {
                callSite = CallLinkage.keep(13, null, err);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    static {
        // Int shift counts use only their low five bits and long counts their low six, so counts
        // such as 204 or -204 act as much smaller shifts.
        resetValue = (0 >>> 204 | 0 << -204) & -1;
        timeKey = Long.reverse(-8791026472627208192L);
        flagValue = Integer.reverse(0);
        zeroCount = 0 >>> 144 | 0 << -144 + 1;
        zeroArgs = Integer.reverse(0);
        keyIndexK = Integer.reverse(159383552);
        keyIndexG = Integer.reverse(0);
        keyIndexP = Integer.reverse(0);
        keyIndexM = Integer.reverse(Integer.MIN_VALUE);
        keyLongI = Long.reverse(-3368244520813418666L);
        keyIndexH = Integer.reverse(1073741824);
        keyLongF = Long.reverse(-8791026472627208192L);
        keyLongA = Long.reverse(6287473080268924758L);
        keyIndexD = Integer.reverse(-1073741824);
        keyLongK = Long.reverse(-3368244520813418666L);
        keyLongD = Long.reverse(-8791026472627208192L);
        keyIndexB = (Integer.MIN_VALUE >>> 189 | Integer.MIN_VALUE << -189 + 1) & -1;
        keyLongB = Long.reverse(-3368244520813418666L);
        keyIndexF = (41943040 >>> 183 | 41943040 << -183 + 1) & -1;
        keyLongG = Long.reverse(-8791026472627208192L);
        keyLongN = Long.reverse(-3368244520813418666L);
        keyIndexN = Integer.reverse(1610612736);
        keyLongE = Long.reverse(-8791026472627208192L);
        keyLongH = Long.reverse(-3368244520813418666L);
        keyLongM = Long.reverse(-8791026472627208192L);
        keyIndexA = (14336 >>> 43 | 14336 << -43) & -1;
        keyLongL = Long.reverse(-3368244520813418666L);
        keyIndexJ = Integer.reverse(268435456);
        keyLongR = Long.reverse(-8791026472627208192L);
        keyIndexQ = -1 >>> 236 | -1 << -236;
        keyLongC = Long.reverse(6287473080268924758L);
        keyIndexI = (-1879048192 >>> 220 | -1879048192 << -220) & -1;
        keyLongP = Long.reverse(-3368244520813418666L);
        keyLongO = Long.reverse(-8791026472627208192L);
        keyIndexO = (20 >>> 97 | 20 << -97) & -1;
        keyLongQ = Long.reverse(6287473080268924758L);
        keyIndexC = Integer.reverse(-805306368);
        keyLongS = Long.reverse(6287473080268924758L);
        nonZeroValue = Integer.reverse(Integer.MIN_VALUE);
        zeroFlag = Integer.reverse(0);
        keyIndexL = Integer.reverse(805306368);
        keyIndexE = -1 >>> 234 | -1 << -234 + 1;
        keyLongJ = Long.reverse(6287473080268924758L);
        emptyArgs = Integer.reverse(0);
        formatKey = (0 >>> 240 | 0 << -240 + 1) & -1;
        xorKey = Long.reverse(-3368244520813418666L);
        decodedCount = (13312 >>> 10 | 13312 << -10 + 1) & -1;
        encodedCount = Integer.reverse(-1342177280);
        // Both arrays must be allocated here, before initEncodedStrings writes into encodedStrings
        // and before a() reads either array.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Runs last, after every key field is set.
        BotCheckTask.initEncodedStrings();
    }

    /**
     * One slot per linkage holding either a linked value or the LinkageError from linking it;
     * entries never change after creation.
     */
    private static final class CallLinkage {
        /**
         * Fourteen cells: 0 and 2 to 13 for the call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(14);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win. Returning whatever is stored means
            // racing threads all end up using the same entry.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the caller passed, so the linked target must
                // match it exactly.
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                // Errors pass through as they are; anything else is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the class in arguments[2] casts it to
                // that class. A mismatched value raises ClassCastException, which the catch below
                // turns into BootstrapMethodError.
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is returned as it is.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below replace it for access,
            // missing-method and missing-field failures.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the original cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow(); never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
