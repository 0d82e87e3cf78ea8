/*
 * Runs one tick of attack tracking. Each run asks the connection monitor to classify the current
 * stage. It starts an attack when an active stage appears and no start time is recorded, counts
 * quiet ticks, and closes the attack with a report once the count reaches a threshold. It may then
 * push a statistics line, built from a template, into the message queue. Log and placeholder text
 * comes from the decryptSite helpers, which lazily link cached call sites through CallSiteLinkage
 * and call them with (int, long) pairs taken from the static fields. The scheduler's counter field
 * is state shared between ticks.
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
 * A TimerTask created with the scheduler and the plugin context; both references are final, so
 * every tick works on the same pair.
 */
class AntiBotTimerTask extends TimerTask {

    /**
     * Context that supplies the settings monitor, the message queue, session data and the captcha
     * value read by run.
     */
    final AntiBotPlugin guardContext;
    /**
     * Scheduler whose public counter field run resets and advances, and which receives
     * sendCommands and finishAttack calls.
     */
    final AntiBotScheduler plugin;

    AntiBotTimerTask(AntiBotScheduler plugin, AntiBotPlugin guardContext) {
        this.plugin = plugin;
        this.guardContext = guardContext;
    }

    @Override
    public void run() {
        // Cancelling from inside run stops future executions of this task, and the return skips
        // the current tick so nothing is read from a disabled context.
        if (!this.guardContext.isEnabled()) {
            this.cancel();
            return;
        }

        // Get configurations
        ConnectionMonitor config = this.guardContext.getSettings();
        // The queue both receives broadcasts at attack start and holds statistics lines added
        // below.
        MessageQueue cache = this.guardContext.getCache();

        // Everything after the settings are read sits in this try, so an exception in any step is
        // logged with the settings' text instead of propagating out of run.
        try {
            // Get attack stage before update
            ConnectionHandler oldAttackStage = config.getState();

            // Update attack stage
            ConnectionHandler attackStage = config.classify();
            // A finished old stage skips both start and cooldown handling, and newLevel below then
            // takes falseLevel, so no stage update happens either.
            if (!oldAttackStage.isFinished()) {
                // Attack stage not cleared
                if (attackStage != null && attackStage.isActive()) {
                    // Reset attacks counter
                    this.plugin.counter = visibleBase;

                    // Change attack stage
                    if (config.getStartTime() == 0) {
                        // Reassigning the old stage here makes the statistics block below use the
                        // active template and the new stage's name in the same tick the attack
                        // starts.
                        oldAttackStage = attackStage;
                        config.setState(attackStage);

                        // Notifications
                        String startTime = NumberUnits.formatLong(System.currentTimeMillis(), debugFlag != 0);
                        // debugFlag is Integer.reverse(0), which is zero, so formatLong receives
                        // false here.
                        Logger2.info(decryptSite0(seedIndex, timeSalt) + startTime);
                        // emptyArgCount is a rotation of zero, which is zero, so format receives
                        // an empty argument array.
                        cache.broadcast(EmptyArrays.attackStarted.format(new Object[emptyArgCount]));

                        // Execute commands
                        this.plugin.sendCommands(this.guardContext, attackStage);
                    }
                } else if (oldAttackStage.isActive()) {
                    // This branch runs only when no active stage was classified while the old one
                    // is active. Any active tick resets the counter to visibleBase, so the
                    // threshold counts quiet ticks since the last active one.
                    this.plugin.incrementCounter();
                    // Once the counter reaches the threshold, rotate produces the report for the
                    // finished attack and finishAttack consumes it. Any tick that classifies an
                    // active stage before then puts the counter back to zero.
                    if (this.plugin.counter >= cooldownThreshold) {
                        AttackReport report = config.rotate(this.guardContext);
                        this.plugin.finishAttack(this.guardContext, report);
                    }
                }
            }

            // Check state changed and show statistics
            if (cache.size() != 0 && config.flush()) {
                // Statistics
                ConnectionTracker2 onlineStats = this.guardContext.getSessionData();
                // The session count is widened to long before multiplying, so the product cannot
                // overflow int. For example, 3 sessions with a timeout of 60000 give 180000, which
                // is passed to formatBytes.
                String totalTime = NumberUnits.formatBytes((long) onlineStats.getSessionCount() * LoginSession.timeoutMillis);

                // The buffer supplies the two values that fill the last two effectiveness
                // placeholders.
                PlaceholderValuesBase effectiveness = config.getBuffer();

                String msgTemplate;
                if (oldAttackStage.isActive()) {
                    msgTemplate = EmptyArrays.activeStats.format(new Object[noArgCount]);
                } else {
                    msgTemplate = EmptyArrays.idleStats.format(new Object[argSlots]);
                }

                // Each replace swaps one placeholder token, produced by a decryptSite call, for a
                // live value. String.replace substitutes every occurrence, and a token absent from
                // the template leaves the text unchanged. A null replacement value throws
                // NullPointerException, which the catch below logs.
                String statsMessage = msgTemplate
                        .replace(decryptSite11(maskJ & maskK, seedL), oldAttackStage.getName())
                        .replace(decryptSite10(hashSeedM, stampN ^ deadlineStamp), config.getAddress())
                        .replace(decryptSite9(flagMaskP & flagMaskQ, stampR), config.getSource())
                        .replace(decryptSite8(sizeS, stampT), config.getKey())
                        .replace(decryptSite7(flagMaskU & flagMaskV, stampW), TextFormatter.formatLong(config.getRequestCount().get()))
                        .replace(decryptSite6(flagMaskX, checkSeedY ^ lastCheckStamp), TextFormatter.formatLong(this.guardContext.getCaptcha().getCode()))
                        .replace(decryptSite5(flagMaskAa, stampAb), TextFormatter.formatLong(onlineStats.getCount()))
                        .replace(decryptSite4(flagMaskAc, stampAd ^ stampAe), totalTime)
                        .replace(decryptSite3(flagMaskAf & flagMaskAg, stampAh), effectiveness.getFirst())
                        .replace(decryptSite2(flagMaskAi & flagMaskAj, stampAk), effectiveness.getSecond())
                        .replace(decryptSite1(flagMaskAl, pendingTimeout), config.getLabel());

                // The finished line is appended to the same queue whose non-empty size gated this
                // block.
                cache.add(statsMessage);
            }

            // Update new attack stage
            int newLevel = !oldAttackStage.isFinished() && attackStage != null ? levelAn : falseLevel;
            // newLevel is levelAn, a rotation of a nonzero value and so nonzero, only when the old
            // stage is unfinished and a stage was classified; otherwise it is zero. When tick
            // returns true, any such stage is applied. Otherwise only a stage with a higher level
            // than the old one is applied. The nonzero test comes first, so getLevel is never
            // called on a null stage.
            if (config.tick()) {
                if (newLevel != 0) {
                    config.updateState(attackStage);
                }
            } else if (newLevel != 0 && attackStage.getLevel() > oldAttackStage.getLevel()) {
                config.updateState(attackStage);
            }

        } catch (Exception e) {
            // config is declared before the try, so its text can be appended here; it passes
            // through replaceSpecialsDefault before logging, and the exception itself goes to the
            // logger as the cause.
            Logger2.error(decryptSite12(flagMaskAp & flagMaskAq, checkSeedAr) + StringFormatter.replaceSpecialsDefault(config.toString()), e);
        }
    }

    /**
     * Length of the argument array for the active-statistics format; a rotation of zero, so it is
     * zero.
     */
    private static int noArgCount = 0 >>> 42 | 0 << -42;

    /**
     * Long half of the key pair that decryptSite0 receives together with seedIndex for the
     * attack-start log prefix.
     */
    private static long timeSalt = Long.reverse(-1643475269813806162L);

    private static int sizeS = Integer.reverse(536870912);
    private static long pendingTimeout = Long.reverse(-1643475269813806162L);
    private static long stampT = Long.reverse(-1643475269813806162L);
    /**
     * Length of the encrypted string table created in the static block; each case of the fill
     * switch writes slots from 0 upward.
     */
    private static int encryptedCount = Integer.reverse(-1342177280);
    private static int maskK = (-1 >>> 67 | -1 << -67) & ~0;
    private static int hashSeedM = (128 >>> 198 | 128 << -198) & ~0;
    private static long seedL = Long.reverse(-1643475269813806162L);
    /**
     * Number of counted quiet ticks at which run closes the attack.
     */
    private static int cooldownThreshold = (819200 >>> 235 | 819200 << -235) & ~0;
    private static long stampN = Long.reverse(1094713303627455406L);
    private static long deadlineStamp = Long.reverse(-1873497444986126336L);
    /**
     * Value newLevel takes when an update is allowed; since rotating a nonzero int never yields
     * zero, the test against zero in run works.
     */
    private static int levelAn = (512 >>> 41 | 512 << -41) & ~0;
    private static int maskJ = Integer.reverse(Integer.MIN_VALUE);
    private static int flagMaskP = Integer.reverse(-1073741824);
    private static int flagMaskU = Integer.reverse(-1610612736);
    private static int flagMaskX = (12288 >>> 107 | 12288 << -107);
    private static long checkSeedY = Long.reverse(1094713303627455406L);
    private static long lastCheckStamp = Long.reverse(-1873497444986126336L);
    private static int flagMaskAf = Integer.reverse(-1879048192);
    /**
     * Length of the attack-started format arguments; a rotation of zero, so the array is empty.
     */
    private static int emptyArgCount = (0 >>> 226 | 0 << -226) & ~0;

    /**
     * Value the scheduler counter is reset to on every active tick; rotating zero gives zero.
     */
    private static int visibleBase = (0 >>> 161 | 0 << -161) & ~0;

    private static int seedIndex = (0 >>> 64 | 0 << -64) & ~0;

    /**
     * Assigned inside loadEncryptedStrings rather than at declaration, then combined with a fixed
     * constant to form that method's key.
     */
    private static long desKeySeed;

    private static int argSlots = (0 >>> 198 | 0 << -198) & ~0;
    /**
     * Value newLevel takes when no update is allowed; reversing zero gives zero.
     */
    private static int falseLevel = Integer.reverse(0);
    private static int debugFlag = Integer.reverse(0);
    private static int flagMaskAg = -1 >>> 45 | -1 << -45;
    private static long stampAh = Long.reverse(-1643475269813806162L);
    private static long checkSeedAr = Long.reverse(-1643475269813806162L);
    private static int flagMaskAp = Integer.reverse(805306368);
    private static int flagMaskAi = Integer.reverse(1342177280);
    private static int flagMaskAj = -1 >>> 171 | -1 << -171;
    private static long stampAk = Long.reverse(-1643475269813806162L);
    private static int flagMaskAl = Integer.reverse(-805306368);
    private static long stampAd = Long.reverse(1094713303627455406L);
    private static long stampAe = Long.reverse(-1873497444986126336L);
    private static int flagMaskQ = (-1 >>> 63 | -1 << -63) & ~0;
    private static int flagMaskAq = (-1 >>> 127 | -1 << -127) & ~0;
    /**
     * Length of the decrypted-string cache that a() indexes.
     */
    private static int stringCacheSize = 53248 >>> 172 | 53248 << -172;
    /**
     * Base64 ciphertexts filled by loadEncryptedStrings and read by a() on a cache miss.
     */
    private static String[] encryptedStrings;
    /**
     * Memo of plaintexts; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;

    private static long stampAb = Long.reverse(-1643475269813806162L);
    private static int flagMaskAc = Integer.reverse(268435456);
    private static long stampW = Long.reverse(-1643475269813806162L);
    private static int flagMaskV = Integer.reverse(-1);
    private static long stampR = Long.reverse(-1643475269813806162L);
    private static int flagMaskAa = Integer.reverse(-536870912);

    static {
        // Static initializers run in textual order and this block follows every field, so both
        // lengths are already set when the arrays are created, and the table is filled before any
        // decrypt call can run.
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    // Decrypts the string at the given index on first use and caches it
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed constants to form the 64-bit key. The cache is
        // keyed by index alone, so once a slot is filled, later calls with that index return it
        // whatever key they pass.
        long desKey = key ^ 0x67L ^ 0x896dee528f27be46L;
        // A cache hit returns before any cipher work, so each index is decrypted once per slot
        // fill.
        if (decryptedStrings[i] != null) {
            return decryptedStrings[i];
        }
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // Any failure obtaining the cipher or key factory is turned into an unchecked
            // RuntimeException with a decoded message.
            throw new RuntimeException(ErrorTextDecoder.decrypt("", (byte) 27, 67));
        }
        byte[] keyBytes = new byte[8];
        // The key is split big-endian into eight bytes: shifting left by j*8 and then right by 56
        // isolates byte j. For example, 0x0102030405060708 gives bytes 01 through 08.
        keyBytes[0] = (byte) (desKey >>> 56);
        for (int j = 1; j < 8; j++) {
            keyBytes[j] = (byte) (desKey << (j * 8) >>> 56);
        }
        // The cipher is initialised for decryption with a DES key built from those bytes and an
        // IvParameterSpec of eight zero bytes.
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

        // Slot text is Base64-decoded, decrypted and read as UTF-8. An index past either array's
        // length throws ArrayIndexOutOfBoundsException, and padding or block errors from doFinal
        // propagate to the caller.
        decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        return decryptedStrings[i];
    }

    // Fills the table of encrypted strings
    private static void loadEncryptedStrings() {
        // Any throwable, checked crypto exceptions included, is rethrown unchanged through
        // sneakyThrow; escaping the static block, it fails class initialisation.
        try {
            desKeySeed = 8492620772681747696L;
            long seed = desKeySeed ^ 0x896dee528f27be46L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byteKey = new byte[8];
            byteKey[0] = (byte) (seed >>> 56);
            for (int index = 1; index < 8; index++) {
                // Same big-endian byte split as in a(), applied to the seed.
                byteKey[index] = (byte) (seed << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(byteKey)), new IvParameterSpec(new byte[8]));
            int iterations = 1;
            for (int step = 0; step < iterations; step++) {
                switch (step) {
                    // This case fills slots 0 through 12 with one helper decoder call per slot.
                    case 0:
                        encryptedStrings[0] = StringDecoderD.reveal("", (byte) 75, 70);
                        encryptedStrings[1] = CaseTextDecoderC.decipher("", (byte) 75, 66);
                        encryptedStrings[2] = StringDecoderF3.decrypt("", (byte) 75, 67);
                        encryptedStrings[3] = StringDecoderE2.unmask("", (byte) 75, 69);
                        encryptedStrings[4] = ExceptionMessages.reveal("", (byte) 75, 70);
                        encryptedStrings[5] = StringDecoderD.decrypt("", (byte) 75, 67);
                        encryptedStrings[6] = StringDecoderE.decrypt("", (byte) 75, 67);
                        encryptedStrings[7] = MessageCatalogF.unscramble("", (byte) 75, 68);
                        encryptedStrings[8] = StringDecoderA4.decrypt("", (byte) 75, 67);
                        encryptedStrings[9] = StringDecryptorH.decipher("", (byte) 75, 66);
                        encryptedStrings[10] = StringDecoderE.unscramble("", (byte) 75, 68);
                        encryptedStrings[11] = StringDecoderD.decipher("", (byte) 75, 66);
                        encryptedStrings[12] = StringDecoderC2.decode("", (byte) 75, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC.decrypt("", (byte) 75, 67);
                        encryptedStrings[1] = StringDecoderA2.decode("", (byte) 75, 65);
                        encryptedStrings[2] = StringCipher2.unscramble("", (byte) 75, 68);
                        encryptedStrings[3] = StringDecoderB2.unmask("", (byte) 75, 69);
                        encryptedStrings[4] = StringDecoderB2.unscramble("", (byte) 75, 68);
                        encryptedStrings[5] = StringDecoderH2.decode("", (byte) 75, 65);
                        encryptedStrings[6] = StringDecoderB4.reveal("", (byte) 75, 70);
                        encryptedStrings[7] = StringDecoderF.unscramble("", (byte) 75, 68);
                        encryptedStrings[8] = StringCipher2.unmask("", (byte) 75, 69);
                        encryptedStrings[9] = StringDecoderE2.decode("", (byte) 75, 65);
                        encryptedStrings[10] = StringDecoderF.decipher("", (byte) 75, 66);
                        encryptedStrings[11] = MessageCatalogF.decode("", (byte) 75, 65);
                        encryptedStrings[12] = StringDecoderC2.reveal("", (byte) 75, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC2.decipher("", (byte) 75, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderJ.unmask("", (byte) 75, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Bootstrap that binds a call site to a(int, long)
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        // A static method of this class is looked up by a name and descriptor built from encoded
        // data, adapted with asType to the requested type, and wrapped in a MutableCallSite. A
        // lookup or adaptation failure becomes a RuntimeException that carries the site name and
        // type.
        try {
            return new MutableCallSite(caller.findStatic(AntiBotTimerTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC2.reveal("", (byte) 118, 70),
                            AntiBotTimerTask.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderC2.decode("", (byte) 118, 65) + name
                    + StringCipher2.reveal("", (byte) 118, 70) + type.toString(), ex);
        }
    }

    /**
     * The cast to T is erased, so a checked throwable leaves without being declared or wrapped.
     * The RuntimeException return type lets callers write throw sneakyThrow(t), so the compiler
     * sees that the path ends.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the outcome of one lazy link, either a value or the LinkageError raised while
     * producing it, in a shared per-site table.
     */
    private static final class CallSiteLinkage {
        /**
         * Fourteen cells: cell 0 serves decryptSite0, cell 1 the shared bootstrap handle, and
         * cells 2 to 13 decryptSite1 through decryptSite12.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store an entry. A thread that loses the
            // race reads back the winner's entry, so every caller sees one outcome per cell.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A recorded error is rethrown on every later use, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle target, Object... args) {
            try {
                // args are the lookup, the name and the expected MethodType, in that order, as the
                // decryptSite methods pass them.
                Object created = target.invokeWithArguments(args);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) created;
                // The linked target's type must equal the requested type in args[2]; this is the
                // type that the later invokeExact call relies on.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle target, Object... args) {
            try {
                // The target must take at least two parameters, the first a Lookup; otherwise the
                // link fails.
                if (target.type().parameterCount() < 2
                        || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in args[2] passes the bootstrap result through a handle of
                // that class, which checks the result's type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned as is. Otherwise the reflective
            // exception maps to its matching error (IllegalAccessError, NoSuchMethodError or
            // NoSuchFieldError), with IncompatibleClassChangeError for any other kind.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is kept for diagnosis: the original cause if present, or else the
            // reflective exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used by the decryptSite methods to pass the
         * target's throwables through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

    private static String decryptSite0(int arg0, long arg1) {
        int site = 0;
        // Cell 0 caches this site's CallSite or its linking error; a null cell means linking has
        // not been attempted yet.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(site);
        if (linked == null) {
            try {
                // The shared bootstrap handle is invoked with a fresh lookup, an empty name and
                // the (int, long) String type, and the result must be a CallSite of exactly that
                // type.
                linked = CallSiteLinkage.keep(site, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError mm) {
                // The error is stored in the cell, so later calls rethrow it instead of linking
                // again.
                linked = CallSiteLinkage.keep(site, null, mm);
            }
        }
        try {
            // invokeExact needs an exact type match: int and long arguments and a String result
            // from the cast, which is the type checked when the site was linked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds one bootstrap handle that all thirteen decrypt sites share, so the lookup
        // happens at most once per successful store.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(1);
        if (entry == null) {
            try {
                // The handle is looked up with bindHandleType, the same shape of parameters and
                // return type as bootstrapCallSite.
                entry = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotTimerTask.class, "", bindHandleType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are converted to the matching LinkageError before being
                // stored.
                entry = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get either returns the stored handle or rethrows the stored error.
        return (MethodHandle) entry.get();
    }

    private static MethodType bindHandleType() {
        // Bootstrap shape: a Lookup, a name and a MethodType in, an Object out.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType paramTextType() {
        // The type every decrypt site is linked and invoked with: an int and a long in, a String
        // out.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String decryptSite1(int arg0, long arg1) {
        // Same lazy link and invoke as decryptSite0, cached in cell 2; this site yields the label
        // placeholder token.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(2);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite2(int arg0, long arg1) {
        // Cell 3, the site for the second effectiveness value's token.
        int site = 3;
        CallSiteLinkage linked = CallSiteLinkage.cells.get(site);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(site, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError mm) {
                linked = CallSiteLinkage.keep(site, null, mm);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite3(int arg0, long arg1) {
        // Cell 4, the site for the first effectiveness value's token.
        int site = 4;
        CallSiteLinkage linked = CallSiteLinkage.cells.get(site);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(site, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError mm) {
                linked = CallSiteLinkage.keep(site, null, mm);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite4(int arg0, long arg1) {
        // Cell 5, the site for the total-time token.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(5);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite5(int arg0, long arg1) {
        // Cell 6, the site for the online-count token.
        int site = 6;
        CallSiteLinkage linked = CallSiteLinkage.cells.get(site);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(site, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(site, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite6(int arg0, long arg1) {
        // Cell 7, the site for the captcha-code token.
        int site = 7;
        CallSiteLinkage linked = CallSiteLinkage.cells.get(site);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(site, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(site, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite7(int arg0, long arg1) {
        // Cell 8, the site for the request-count token.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(8);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite8(int arg0, long arg1) {
        // Cell 9, the site for the key token.
        int site = 9;
        CallSiteLinkage linked = CallSiteLinkage.cells.get(site);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(site, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(site, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite9(int arg0, long arg1) {
        // Cell 10, the site for the source token.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(10);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite10(int arg0, long arg1) {
        // Cell 11, the site for the address token.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(11);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite11(int arg0, long arg1) {
        // Cell 12, the site for the stage-name token.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(12);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decryptSite12(int arg0, long arg1) {
        // Cell 13, the site for the prefix that run logs when a tick fails.
        CallSiteLinkage entry = CallSiteLinkage.cells.get(13);
        if (entry == null) {
            try {
                entry = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", paramTextType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
