/*
 * Runs as a repeating java.util.TimerTask for the anti-bot plugin. Each tick it stops if the
 * plugin is disabled, then either starts a check or counts towards ending the running one. It
 * broadcasts a status line with its placeholders filled in, and finally pushes the candidate state
 * to the registry. The log prefixes and placeholder tokens come from thirteen decryptSite methods,
 * each fed an index and a long from the static fields. On first use a site links a call site
 * through bootstrapHandle and bootstrap, caches it in a CallSiteLinkage cell, and afterwards calls
 * the linked (int, long)String target, shaped like a, which decrypts and caches one
 * encryptedStrings entry. The static initializer runs before any static method, so the table is
 * filled before a site reads it.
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

class BotCheckTask extends TimerTask {

    /**
     * Evaluates to 0: both shifts of 0 give 0 and & ~0 keeps every bit. run copies it into
     * fileHelper.counter to reset the count.
     */
    private static int decryptedCache = (0 >>> 112 | 0 << -112) & ~0;

    private static int logIndex = Integer.reverse(0);

    /**
     * XORed with logKeyMask at the log call to form the key for decryptSite0. The same pair of
     * reversed constants recurs for every XOR-keyed site below.
     */
    private static long logKey = Long.reverse(8647902541075456366L);

    private static long logKeyMask = Long.reverse(-2594073385365405696L);

    /**
     * Integer.reverse(0) is 0, so run passes false as the second argument of
     * TimeTracker.formatSize.
     */
    private static int timeFlag = Integer.reverse(0);

    /**
     * 0, like the other ArgCount fields, so each Logger2 and Messages call receives an empty
     * Object array.
     */
    private static int logArgCount = Integer.reverse(0);

    private static int startedArgCount = Integer.reverse(0);

    /**
     * The level fileHelper.counter must reach before run snapshots the session. Its value comes
     * from bit-reversing the literal.
     */
    private static int threshold = Integer.reverse(159383552);

    private static int activeArgCount = 0 >>> 191 | 0 << -191;

    private static int idleArgCount = Integer.reverse(0);

    /**
     * The form x >>> n | x << ~n + 1 is a right rotation of x by n: ~n + 1 equals -n, and Java
     * uses only the low five bits of an int shift count. The trailing & ~0 changes nothing.
     */
    private static int stateIndex = (256 >>> 200 | 256 << ~200 + 1) & ~0;

    private static long stateKey = Long.reverse(8647902541075456366L);

    private static long stateKeyMask = Long.reverse(-2594073385365405696L);

    /**
     * ANDed with descriptionMask before use. That mask is -1 rotated, which is still all ones, so
     * the AND leaves the index as it is.
     */
    private static int descriptionIndex = Integer.reverse(1073741824);

    private static int descriptionMask = (-1 >>> 213 | -1 << -213) & ~0;

    private static long descriptionKey = Long.reverse(-6628307394965266066L);

    private static int identifierIndex = 6144 >>> 11 | 6144 << ~11 + 1;

    private static long identifierKey = Long.reverse(-6628307394965266066L);

    private static int nameIndex = Integer.reverse(536870912);

    private static long nameKey = Long.reverse(-6628307394965266066L);

    private static int totalIndex = Integer.reverse(-1610612736);

    private static long totalKey = Long.reverse(8647902541075456366L);

    private static long totalKeyMask = Long.reverse(-2594073385365405696L);

    private static int captchaIndex = (-1073741824 >>> 221 | -1073741824 << ~221 + 1) & ~0;

    private static long captchaKey = Long.reverse(-6628307394965266066L);

    private static int countIndex = Integer.reverse(-536870912);

    private static long countKey = Long.reverse(-6628307394965266066L);

    /**
     * maskTwo is Integer.reverse(-1), which is -1, so maskOne & maskTwo in run is just maskOne.
     */
    private static int maskOne = (268435456 >>> 25 | 268435456 << -25) & ~0;

    private static int maskTwo = Integer.reverse(-1);

    private static long sizeKey = Long.reverse(-6628307394965266066L);

    private static int primaryIndex = Integer.reverse(-1879048192);

    private static long primaryKey = Long.reverse(8647902541075456366L);

    private static long primaryKeyMask = Long.reverse(-2594073385365405696L);

    private static int secondaryIndex = (10485760 >>> 148 | 10485760 << ~148 + 1) & ~0;

    /**
     * Also -1, so secondaryIndex & encryptedCount equals secondaryIndex.
     */
    private static int encryptedCount = Integer.reverse(-1);

    private static long encryptedCapacity = Long.reverse(-6628307394965266066L);

    private static int statusIndex = Integer.reverse(-805306368);

    private static long statusKey = Long.reverse(8647902541075456366L);

    private static long statusKeyMask = Long.reverse(-2594073385365405696L);

    /**
     * Integer.MIN_VALUE has only bit 31 set, so reversing it gives 1. updateOff is 0, which leaves
     * emit in run as 1 or 0.
     */
    private static int updateOn = Integer.reverse(Integer.MIN_VALUE);

    private static int updateOff = Integer.reverse(0);

    private static int errorIndex = (6144 >>> 233 | 6144 << -233) & ~0;

    private static long errorKey = Long.reverse(8647902541075456366L);

    private static long errorKeyMask = Long.reverse(-2594073385365405696L);

    private static int errorArgCount = (0 >>> 12 | 0 << -12) & ~0;

    /**
     * Length of the context cache. Any index handed to a must be below both this and
     * stringTableSize, or the array access throws.
     */
    private static int contextSize = (1073741827 >>> 126 | 1073741827 << ~126 + 1) & ~0;

    private static int stringTableSize = (1664 >>> 167 | 1664 << -167) & ~0;

    /**
     * Decrypted texts by index. A null slot means that entry has not been decrypted yet.
     */
    private static String[] context = new String[contextSize];

    /**
     * Base64 ciphertexts written by initStrings and read by a.
     */
    private static String[] encryptedStrings = new String[stringTableSize];

    /**
     * Assigned in initStrings and XORed there with the same constant a uses to build its key
     * bytes.
     */
    private static long desSeed;

    static {
        // Fills encryptedStrings before any decrypt site can run.
        initStrings();
    }

    /**
     * Shared check state: run resets and compares its counter and hands it to CheckState's static
     * helpers.
     */
    final CheckState fileHelper;
    /**
     * Owning plugin. run asks it whether it is enabled and fetches from it the registries, the
     * command handler and the captcha manager.
     */
    final AntiBotPlugin emptyKeyIndex;

    /**
     * Only stores the two references for run. The decryption tables are static and need no
     * per-instance setup.
     */
    BotCheckTask(CheckState fileHelper, AntiBotPlugin plugin) {
        super();
        this.fileHelper = fileHelper;
        this.emptyKeyIndex = plugin;
    }

    private static void initStrings() {
        try {
            desSeed = 8539951512030396446L;
            long seedKey = desSeed ^ 0x2c9838a790ca61d0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the long into eight bytes, most significant first. Byte i is the long shifted
            // left 8*i bits and then right 56, so 0x0102030405060708 gives the bytes 1, 2, up to
            // 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IvParameterSpec is eight bytes long, matching
            // the eight-byte DESKeySpec key.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With sections at 1 the loop runs once, so case 0 is the one that fills the table.
            int sections = 1;
            for (int section = 0; section < sections; section++) {
                switch (section) {
                    case 0:
                        // Fills slots 0 to 12 in turn. Each stored value is the Base64 text that a
                        // later decodes.
                        encryptedStrings[0] = TableCodec.unscramble("", (byte) 68, 69);
                        encryptedStrings[1] = EntryCodec.decipher("", (byte) 68, 67);
                        encryptedStrings[2] = RecordCodec.unscramble("", (byte) 68, 69);
                        encryptedStrings[3] = FieldCodec.unpack("", (byte) 68, 70);
                        encryptedStrings[4] = ValueCodec.unpack("", (byte) 68, 70);
                        encryptedStrings[5] = TokenCodec.decipher("", (byte) 68, 67);
                        encryptedStrings[6] = TableCodec.decode("", (byte) 68, 65);
                        encryptedStrings[7] = SegmentCodec.unpack("", (byte) 68, 70);
                        encryptedStrings[8] = TokenCodec.decipher("", (byte) 68, 67);
                        encryptedStrings[9] = BlockCodec.decrypt("", (byte) 68, 66);
                        encryptedStrings[10] = StringDecoder15.decode("", (byte) 68, 65);
                        encryptedStrings[11] = ChunkCodec.decode("", (byte) 68, 65);
                        encryptedStrings[12] = TokenCodec.unscramble("", (byte) 68, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = FrameCodec.unscramble("", (byte) 68, 69);
                        encryptedStrings[1] = StringDecoder05.decipher("", (byte) 68, 67);
                        encryptedStrings[2] = PacketCodec.decrypt("", (byte) 68, 66);
                        encryptedStrings[3] = ChunkCodec.unpack("", (byte) 68, 70);
                        encryptedStrings[4] = SymbolCodec.decipher("", (byte) 68, 67);
                        encryptedStrings[5] = LineCodec.unpack("", (byte) 68, 70);
                        encryptedStrings[6] = BlockCodec.unpack("", (byte) 68, 70);
                        encryptedStrings[7] = TableCodec.decipher("", (byte) 68, 67);
                        encryptedStrings[8] = WordCodec.unmask("", (byte) 68, 68);
                        encryptedStrings[9] = PhraseCodec.unpack("", (byte) 68, 70);
                        encryptedStrings[10] = BlockCodec.unscramble("", (byte) 68, 69);
                        encryptedStrings[11] = Descriptor.decipher("", (byte) 68, 67);
                        encryptedStrings[12] = TableCodec.unpack("", (byte) 68, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = LabelCodec.unmask("", (byte) 68, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = SymbolCodec.decrypt("", (byte) 68, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure leaves the static initializer. An Exception reaches callers wrapped in
            // ExceptionInInitializerError, an Error passes through unchanged, and later uses of
            // the class then fail with NoClassDefFoundError.
            throw rethrow(thrown);
        }
    }

    @Override
    public void run() {
        // cancel stops future runs but not the one in progress, hence the return.
        if (!emptyKeyIndex.isEnabled()) {
            cancel();
            return;
        }

        ProxyAddressRegistry registry = emptyKeyIndex.getSettingsHolder();
        ConnectionRegistry connections = emptyKeyIndex.getStatisticsManager();
        try {
            // current is the state in force. candidate is what the registry evaluates now and may
            // be null, which the later code guards against.
            PlayerRef current = registry.getCurrentState();
            PlayerRef candidate = registry.evaluateState();

            // Start a check, or count towards ending the running one
            if (!current.isLocked()) {
                if (candidate != null && candidate.isActive()) {
                    // While an active candidate exists, the counter goes back to 0 on every tick.
                    // The threshold test below therefore only sees a count built up on ticks
                    // without an active candidate.
                    fileHelper.counter = decryptedCache;

                    // Check just started
                    if (registry.getStartTime() == 0L) {
                        // A start time of 0 marks that no check is running. current is switched to
                        // the candidate here, so the rest of this tick, including the emit and
                        // level tests, sees the new state.
                        current = candidate;
                        registry.reset(candidate);
                        // The log line is the decrypted prefix followed by the current time
                        // formatted with a false flag.
                        Logger2.info(decryptSite0(logIndex, logKey ^ BotCheckTask.logKeyMask) + TimeTracker.formatSize(System.currentTimeMillis(), timeFlag != 0), new Object[logArgCount]);
                        connections.broadcastFormatted(Messages.CHECK_STARTED.format(new Object[startedArgCount]));
                        CheckState.access$300(fileHelper, emptyKeyIndex, current);
                    }

                } else if (current.isActive()) {
                    // Calls a CheckState helper on ticks where nothing new is active but the
                    // current state is. The counter test comes after it, so it reads the counter
                    // as that helper leaves it.
                    CheckState.access$200(fileHelper);
                    if (fileHelper.counter >= BotCheckTask.threshold) {
                        // Once the counter is at or past threshold, the registry snapshots the
                        // session and passes it to another CheckState helper. Because the test is
                        // >=, a count that overshoots still triggers it.
                        PlayerSession playerSession = registry.snapshot(emptyKeyIndex);
                        CheckState.access$400(fileHelper, emptyKeyIndex, playerSession);
                    }
                }
            }

            // Broadcast the status message with its placeholders filled in
            if (connections.size() != 0 && registry.refresh()) {
                CommandManager commands = emptyKeyIndex.getCommandHandler();

                // The cast applies to getSize before the multiply, so the product is computed in
                // long arithmetic and does not wrap as an int would.
                String data = TimeTracker.formatBytes((long) commands.getSize() * Constants.UNIT_SIZE);
                CounterReporter reporter = registry.getRateCounter();
                // Picks the active or idle template by current.isActive() and fills each
                // placeholder with String.replace. That call swaps every literal occurrence and is
                // not a regex. The replacements run in order, so a value inserted early that
                // contains a later placeholder's token gets substituted too.
                connections.broadcast((current.isActive() ? Messages.CHECK_ACTIVE.format(new Object[activeArgCount]) : Messages.CHECK_IDLE.format(new Object[idleArgCount]))
                        .replace(decryptSite11(stateIndex, stateKey ^ stateKeyMask), current.getDisplayName())
                        .replace(decryptSite10(descriptionIndex & descriptionMask, descriptionKey), registry.getDescription())
                        .replace(decryptSite9(identifierIndex, BotCheckTask.identifierKey), registry.getIdentifier())
                        .replace(decryptSite8(nameIndex, nameKey), registry.getName())
                        .replace(decryptSite7(totalIndex, totalKey ^ totalKeyMask), TextFormatter.formatLong(registry.getTotalCount().get()))
                        .replace(decryptSite6(captchaIndex, captchaKey), TextFormatter.formatLong(emptyKeyIndex.getCaptchaManager().getCount()))
                        .replace(decryptSite5(countIndex, countKey), TextFormatter.formatLong(commands.getCount()))
                        .replace(decryptSite4(maskOne & maskTwo, sizeKey), data)
                        .replace(decryptSite3(primaryIndex, primaryKey ^ primaryKeyMask), reporter.getPrimaryReport())
                        .replace(decryptSite2(secondaryIndex & encryptedCount, encryptedCapacity), reporter.getSecondaryReport())
                        .replace(decryptSite1(statusIndex, statusKey ^ statusKeyMask), registry.getStatusText()));
            }

            // emit is 1 only when current is unlocked and a candidate exists, otherwise 0. current
            // may already be the candidate from the start branch.
            int emit = !current.isLocked() && candidate != null ? updateOn : updateOff;
            // If the registry advances, any candidate is pushed. Otherwise only a candidate whose
            // level beats current is pushed. The emit test comes first in that &&, so getLevel is
            // never called on a null candidate.
            if (registry.advance()) {
                if (emit != 0) {
                    registry.update(candidate);
                }
            } else if (emit != 0 && candidate.getLevel() > current.getLevel()) {
                registry.update(candidate);
            }
        } catch (Exception ex) {
            // The registry text is escaped before it is logged. Only Exception is caught: a
            // checked exception passed through rethrow is still caught here, but an Error leaves
            // run, and an uncaught throwable ends the thread of a java.util.Timer.
            Logger2.error(decryptSite12(errorIndex, errorKey ^ errorKeyMask) + StringDecryptor.escape(registry.toString()), ex, new Object[errorArgCount]);
        }
    }

    /**
     * Supplies the prefix of the start log line. The first call links a call site through the
     * bootstrap handle and keeps it in cell 0, and later calls reuse it. A link failure is kept
     * too, so every later call rethrows that same LinkageError without trying again. invokeExact
     * needs the exact (int, long)String type, which the arguments and the cast supply. Changing
     * either one would raise WrongMethodTypeException.
     */
    private static String decryptSite0(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0x0)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // Passes lookup, name and type, the three parameters bootstrapType declares. site
                // then checks that the target's type equals decryptType.
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                // keep stores only into an empty cell and returns whatever the cell holds, so
                // threads racing on the first call all use the same linkage.
                linkage = CallSiteLinkage.keep(0x0, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0x0, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            // Lets a checked exception from the target leave without a throws clause.
            throw rethrow(throwable);
        }
    }

    /**
     * Same steps as decryptSite0, using cell 2, and supplies the token replaced by the status
     * text. Cell 1 belongs to bootstrapHandle, so the sites use cells 0 and 2 to 13.
     */
    private static String decryptSite1(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0x2)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                linkage = CallSiteLinkage.keep(0x2, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0x2, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Cell 3. Supplies the token replaced by the secondary rate report.
     */
    private static String decryptSite2(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0x3)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                linkage = CallSiteLinkage.keep(0x3, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0x3, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Cell 4. Supplies the token replaced by the primary rate report.
     */
    private static String decryptSite3(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0x4)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                linkage = CallSiteLinkage.keep(0x4, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0x4, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Cell 5. Supplies the token replaced by the formatted byte total computed in run.
     */
    private static String decryptSite4(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0x5)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                linkage = CallSiteLinkage.keep(0x5, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0x5, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Cell 6. Supplies the token replaced by the command handler's count.
     */
    private static String decryptSite5(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0x6)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                linkage = CallSiteLinkage.keep(0x6, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0x6, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Cell 7. Supplies the token replaced by the captcha manager's count.
     */
    private static String decryptSite6(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0x7)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                linkage = CallSiteLinkage.keep(0x7, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0x7, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Cell 8. Supplies the token replaced by the registry's total count.
     */
    private static String decryptSite7(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0x8)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                linkage = CallSiteLinkage.keep(0x8, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0x8, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Cell 9. Supplies the token replaced by the registry name.
     */
    private static String decryptSite8(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0x9)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                linkage = CallSiteLinkage.keep(0x9, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0x9, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Cell 10. Supplies the token replaced by the registry identifier.
     */
    private static String decryptSite9(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0xa)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                linkage = CallSiteLinkage.keep(0xa, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0xa, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Cell 11. Supplies the token replaced by the registry description.
     */
    private static String decryptSite10(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0xb)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                linkage = CallSiteLinkage.keep(0xb, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0xb, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Cell 12. Supplies the token replaced by the current state's display name.
     */
    private static String decryptSite11(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0xc)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                linkage = CallSiteLinkage.keep(0xc, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0xc, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Cell 13, the last of the fourteen. Supplies the prefix of the error log line in run.
     */
    private static String decryptSite12(int index, long key) {
        Object callSite;
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0xd)) == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                callSite = CallSiteLinkage.site(bootstrap, lookup, "", decryptType());
                linkage = CallSiteLinkage.keep(0xd, callSite, null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0xd, null, linkageError);
            }
        }
        try {
            callSite = linkage.get();
            MethodHandle target = ((CallSite) callSite).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Finds a static method of this class by a one-byte name and a descriptor text from
     * Descriptor.decrypt, then adapts it with asType to the type the caller asked for. The result
     * is wrapped in a MutableCallSite. A lookup or adaptation failure becomes a RuntimeException
     * naming the requested name and type, which CallSiteLinkage.site then wraps in
     * BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            Object obj = new MutableCallSite(lookup.findStatic(BotCheckTask.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Descriptor.decrypt("", ((byte)0x5c), 66), BotCheckTask.class.getClassLoader()))
                    .asType(type));
            return obj;
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoder15.unpack("", ((byte)0x5c), 70) + name + StringDecoder05.unscramble("", ((byte)0x5c), 69) + type.toString(), ex);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches one table entry
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the passed long XOR 0x3b XOR the fixed constant that initStrings also uses. A
        // site's index and key must therefore match how that entry was encrypted, or doFinal
        // yields wrong text or a padding failure.
        long keyMax = key ^ (long)0x3b ^ 0x2c9838a790ca61d0L;
        // After the first success, the cached text is returned without touching the cipher.
        if (context[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder15.unmask("", ((byte)0xc), 68));
            }
            // Same most-significant-first byte split as in initStrings.
            byte[] mixed = new byte[8];
            mixed[0] = (byte) (keyMax >>> 56);
            for (int k = 1; k < 8; k++) {
                mixed[k] = (byte) (keyMax << k * 8 >>> 56);
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(mixed)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it and reads the plain bytes as UTF-8. If any
            // step throws, the slot stays null and a later call tries again.
            context[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return context[index];
    }

    /**
     * Resolves, at most once, the static method used as the bootstrap, with the (Lookup, String,
     * MethodType)Object shape, and caches it in cell 1. A ReflectiveOperationException is turned
     * into a LinkageError by failure and cached, so every later call throws it from get.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage;
        if ((linkage = CallSiteLinkage.cells.get(0x1)) == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = bootstrapType();
                Object handle = lookup.findStatic(BotCheckTask.class, "", type);
                linkage = CallSiteLinkage.keep(0x1, handle, null);
            } catch (ReflectiveOperationException lookupError) {
                linkage = CallSiteLinkage.keep(0x1, null, CallSiteLinkage.failure(lookupError));
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0x1, null, linkageError);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, the shape site feeds through invokeWithArguments.
     */
    private static MethodType bootstrapType() {
        Class lookupClass = MethodHandles.Lookup.class;
        Class strClass = String.class;
        Class methodTypeClass = MethodType.class;
        Class[] types = new Class[]{lookupClass, strClass, methodTypeClass};
        Class objClass = Object.class;
        return MethodType.methodType(objClass, types);
    }

    /**
     * (int, long)String, the shape of a and of each decryptSite. site compares the linked target's
     * type with this.
     */
    private static MethodType decryptType() {
        Class intType = Integer.TYPE;
        Class longType = Long.TYPE;
        Class[] types = new Class[]{intType, longType};
        Class strClass = String.class;
        return MethodType.methodType(strClass, types);
    }

    /**
     * Throws the given throwable unchanged. T is inferred as RuntimeException at each call, so the
     * compiler asks for no throws clause. The declared return type lets callers write throw
     * rethrow(...), so flow analysis sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Outcome of linking one cell: either the linked value or the LinkageError that linking
     * raised.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;

        /**
         * Fourteen cells: 0 and 2 to 13 for the decrypt sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;

        static {
            cells = new AtomicReferenceArray<>(0xe);
        }

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer wins. Reading the cell back returns that winner even when this
            // call's own instance was dropped.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error, the same instance on every call, or else returns the value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name and type and requires a CallSite whose target type
         * equals the third argument. Errors pass through. Anything else is wrapped in
         * BootstrapMethodError, including the ClassCastException and WrongMethodTypeException
         * thrown here.
         */
        static Object site(MethodHandle bootstrap, Object... bootstrapArgs) {
            try {
                Object value = bootstrap.invokeWithArguments(bootstrapArgs);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) value).getTarget().type().equals(bootstrapArgs[2])) {
                    throw new WrongMethodTypeException();
                }

                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflection failure into a LinkageError. A LinkageError cause is returned as it
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * become IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError. The original cause, or the exception itself when
         * there is none, is attached.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }
    }
}
