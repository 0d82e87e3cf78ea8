/*
 * Base class for named anti-bot checks that runs a subclass's execute or resolve for a sender,
 * either on the calling thread or on the target's scheduler. start binds the target and its
 * PlatformBridge, and it must come before runCheck or checkAndCollect, which use that bridge to
 * find the sender. Each entry point builds a key from a stored string plus a lowercased action or
 * prefix. That key rate-limits repeats through recentRuns and blocks re-entry through inFlight.
 * Both maps are static, so every instance shares them. Subclasses may narrow who runs a check
 * through shouldRun, and onStarted is their setup hook.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;
import com.prisarel.antibot.lib.caffeine.cache.Caffeine;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
public abstract class ClassKey<T extends PluginWrapper<?>> {

    /**
     * Maps each key to the millisecond time of its last accepted run. Entries expire 5 s after
     * being written, so a gap longer than 5 s always passes the interval test, whatever intervalMs
     * is.
     */
    private static final Cache<String, Long> recentRuns = Caffeine.newBuilder()
            .expireAfterWrite(5, TimeUnit.SECONDS)
            .build();

    /**
     * Keys whose call is in progress on some thread; add returning false means the same key is
     * already running and the new call is dropped.
     */
    private static final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    protected T target;
    private PlatformBridge checkFactory;
    @Setter
    private String name;

    /**
     * Compared with a whole-millisecond difference. At 0.5 a repeat is skipped only within the
     * same millisecond: last 1000 and now 1000 gives 0 <= 0.5, so it is skipped, while now 1001
     * gives 1, so it runs.
     */
    @Setter
    private double intervalMs = 0.5D;
    @Setter
    private double timeout = 0.2D;

    private boolean async;
    @Setter
    private boolean preventReentry = true;
    @Setter
    private String checkName;
    @Setter
    private List<String> entries;
    @Setter
    private List<String> exclusions;

    public ClassKey(String checkName) {
        this.checkName = checkName;
        this.entries = new ArrayList<>();
        this.exclusions = new ArrayList<>();
    }

    /**
     * The unchecked cast trusts the caller to pass the type T this check was built for.
     * checkFactory is assigned only here, so the session lookup and registration happen before the
     * onStarted hook.
     */
    public PlayerSession start(PluginWrapper<?> target) {
        this.target = (T) target;
        this.checkFactory = this.target.getLogger();
        PlayerSession session = checkFactory.findByType(this);
        session.register();
        onStarted();
        return session;
    }

    public void onStarted() {
    }

    /**
     * Lowercasing with Locale.ENGLISH keeps stored names independent of the default locale,
     * matching the lowercased actions used elsewhere.
     */
    public void addEntries(String... entry) {
        for (String actionName : entry) {
            entries.add(actionName.toLowerCase(Locale.ENGLISH));
        }
    }

    public void addExclusion(String exclusion) {
        exclusions.add(exclusion.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Returns this for chaining; nothing in this class sets async back to false.
     */
    public ClassKey<T> enableAsync() {
        this.async = true;
        return this;
    }

    /**
     * Throttling applies only when includeSender is true. In that case the sender comes from
     * resolve(player); otherwise the bridge's store is used as the messenger.
     */
    public final void runCheck(Object player, String action, boolean includeSender, String s, String[] args) {
        String joinKey = decryptString(0, Long.reverse(-3292340814848801017L)) + action.toLowerCase(Locale.ENGLISH);
        if (includeSender) {
            Long lastRun = recentRuns.getIfPresent(joinKey);
            long now = System.currentTimeMillis();
            if (lastRun != null && now - lastRun <= intervalMs) {
                return;
            }
            recentRuns.put(joinKey, now);
        }
        // The finally block frees the key even if dispatch throws, so one failure does not block
        // later calls with the same action.
        if (preventReentry && !inFlight.add(joinKey)) {
            return;
        }
        try {
            Messenger2 messenger = includeSender
                    ? checkFactory.resolve(player) : checkFactory.getStore();
            dispatch(messenger, s, args);
        } finally {
            inFlight.remove(joinKey);
        }
    }

    /**
     * Keyed by the messenger's lowercased prefix instead of an action. Only AntiBotPlayer
     * messengers are rate-limited, while other messengers skip straight to the re-entry check.
     */
    public final void checkSender(Messenger2 messenger, String commandName, String[] args) {
        String joinKey = decryptString(1, Long.reverse(-3292340814848801017L))
                + messenger.getPrefix().toLowerCase(Locale.ENGLISH);
        if (messenger instanceof AntiBotPlayer) {
            Long lastRun = recentRuns.getIfPresent(joinKey);
            long now = System.currentTimeMillis();
            if (lastRun != null && now - lastRun <= intervalMs) {
                return;
            }
            recentRuns.put(joinKey, now);
        }
        if (preventReentry && !inFlight.add(joinKey)) {
            return;
        }
        try {
            dispatch(messenger, commandName, args);
        } finally {
            inFlight.remove(joinKey);
        }
    }

    // allowed when no entries are set or when the sender matches any of them
    protected boolean shouldRun(Messenger2 messenger, String alias, String[] args, boolean sideAware) {
        // Returns true when no exclusions are set, or when messenger.isValid accepts any one
        // exclusion. Entries are not consulted, and neither are alias, args nor sideAware.
        if (exclusions.isEmpty()) {
            return true;
        }
        for (String exclusion : exclusions) {
            if (messenger.isValid(exclusion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default returns null, so checkAndCollect yields null unless a subclass overrides this.
     */
    protected List<String> resolve(Messenger2 messenger, String alias, String[] args) {
        return null;
    }

    /**
     * Passes sideAware as true, while dispatch passes false, so an overriding shouldRun can tell
     * the two paths apart.
     */
    private List<String> collectOrNull(Messenger2 messenger, String alias, String[] args) {
        if (!shouldRun(messenger, alias, args, true)) {
            return null;
        }

        try {
            return resolve(messenger, alias, args);
        } catch (Exception ex) {
            // A throwing resolve is turned into a message to the sender, a console error naming
            // the alias, and a null result, so callers never see the exception.
            messenger.send2(decryptString(3, Long.reverse(-3292340814848801017L)));
            ConsoleLogger.error(decryptString(4, Long.reverse(-3292340814848801017L))
                    + alias.toLowerCase(Locale.ENGLISH), ex, new Object[0]);
            return null;
        }
    }

    @Nullable
    public final List<String> checkAndCollect(Object player, String action, boolean includeSender, String s, String[] args) {
        String joinKey = decryptString(2, Long.reverse(-4301147131379792121L) ^ Long.reverse(1585267068834414592L))
                + action.toLowerCase(Locale.ENGLISH);
        if (includeSender) {
            Long lastRun = recentRuns.getIfPresent(joinKey);
            long now = System.currentTimeMillis();
            if (lastRun != null && now - lastRun <= intervalMs) {
                return null;
            }
            recentRuns.put(joinKey, now);
        }
        if (preventReentry && !inFlight.add(joinKey)) {
            return null;
        }
        try {
            Messenger2 messenger = includeSender
                    ? checkFactory.resolve(player) : checkFactory.getStore();
            return collectOrNull(messenger, s, args);
        } finally {
            inFlight.remove(joinKey);
        }
    }

    protected abstract void execute(Messenger2 messenger, String alias, String[] args);

    /**
     * shouldRun is checked on the calling thread, before any scheduling happens.
     */
    public final void dispatch(Messenger2 messenger, String alias, String[] args) {
        if (!shouldRun(messenger, alias, args, false)) {
            return;
        }

        Runnable task = () -> {
            // Checked inside the task, so an async run also skips a player who went offline
            // between scheduling and execution.
            if (messenger instanceof AntiBotPlayer && !((AntiBotPlayer) messenger).isOnline()) {
                return;
            }
            try {
                execute(messenger, alias, args);
            } catch (Exception ex) {
                messenger.send2(decryptString(5, Long.reverse(-3292340814848801017L)));
                // The log line includes the alias, the sender's prefix and the async flag, so the
                // failing path can be identified.
                ConsoleLogger.error(decryptString(6, Long.reverse(-4301147131379792121L) ^ Long.reverse(1585267068834414592L))
                        + alias.toLowerCase(Locale.ENGLISH)
                        + decryptString(7, Long.reverse(-4301147131379792121L) ^ Long.reverse(1585267068834414592L))
                        + messenger.getPrefix()
                        + decryptString(8, Long.reverse(-4301147131379792121L) ^ Long.reverse(1585267068834414592L))
                        + async, ex, new Object[0]);
            }
        };

        // The async task goes to target.getScheduler(true). The finally blocks in the callers
        // release the inFlight key once execute has been scheduled, without waiting for it to run.
        if (async) {
            target.getScheduler(true).execute(task);
        } else {
            task.run();
        }
    }

    /**
     * Both arrays hold nine slots, matching indices 0 to 8 used by decryptString. decryptedStrings
     * caches each result after its first use.
     */
    private static String[] encryptedStrings = new String[9];
    private static String[] decryptedStrings = new String[9];

    static {
        // Runs at class load, so encryptedStrings is filled before any decryptString call.
        initStrings();
    }

    /**
     * Fills encryptedStrings through the helper classes. Any Throwable is rethrown unchecked, so a
     * failure here aborts class initialisation.
     */
    private static void initStrings() {
        try {
            long keyLong = -2241852741930257885L ^ 0x214f8b8977dc4389L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into 8 big-endian bytes. Shifting left by i*8 and then taking the
            // top byte gives byte i; for example, 0x0102030405060708 becomes 01 02 ... 08.
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyLong << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            for (int methodType = 1, methodID = 0; methodID < methodType; methodID++) {
                switch (methodID) {
                    case 4: {
                        encryptedStrings[0] = MessageDecoder6.unmask("", (byte) 108, 69);
                        break;
                    }
                    case 0: {
                        encryptedStrings[0] = StringDecryptor3.unscramble("", (byte) 108, 67);
                        encryptedStrings[1] = StringCipherBeta.decrypt("", (byte) 108, 65);
                        encryptedStrings[2] = ErrorMessageDecoder.decrypt("", (byte) 108, 65);
                        encryptedStrings[3] = DescriptorDecoder.unscramble("", (byte) 108, 67);
                        encryptedStrings[4] = MessageDecoder8.restore("", (byte) 108, 70);
                        encryptedStrings[5] = DecoderEleven.decryptA("", (byte) 108, 65);
                        encryptedStrings[6] = ErrorMessageDecoder.decode("", (byte) 108, 66);
                        encryptedStrings[7] = DecoderFive.restore("", (byte) 108, 70);
                        encryptedStrings[8] = DecoderEleven.reveal("", (byte) 108, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = DecoderSix.unscramble("", (byte) 108, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageDecoder6.restore("", (byte) 108, 70);
                        encryptedStrings[1] = StringDecoderTwo.restore("", (byte) 108, 70);
                        encryptedStrings[2] = DecoderTen.decrypt("", (byte) 108, 65);
                        encryptedStrings[3] = Base64Decoder.decrypt("", (byte) 108, 65);
                        encryptedStrings[4] = DecoderTwelve.unscramble("", (byte) 108, 67);
                        encryptedStrings[5] = MessageDecoder10.decrypt("", (byte) 108, 65);
                        encryptedStrings[6] = MessageDecoder8.reveal("", (byte) 108, 68);
                        encryptedStrings[7] = DecoderThree.unscramble("", (byte) 108, 67);
                        encryptedStrings[8] = MessageDecoder6.reveal("", (byte) 108, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Decrypts lazily and caches by index. The first call for an index builds a DES key from the
     * derived long, decrypts the Base64-decoded entry with a zero IV and decodes it as UTF-8.
     * Later calls return the cached string without touching the key argument.
     */
    private static String decryptString(int methodID, long key) {
        /*Decryption of String*/
        long k = key ^ 0x68L ^ 0x214f8b8977dc4389L;

        if (decryptedStrings[methodID] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher lookup failures become a RuntimeException, while failures in key or
                // decrypt steps below are rethrown as they are through sneakyThrow.
                throw new RuntimeException(StringCipherBeta.decrypt("", (byte) 112, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << i * 8 >>> 56);
            }
            try {
                cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
                decryptedStrings[methodID] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[methodID])), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException e) {
                throw sneakyThrow(e);
            }
        }

        return decryptedStrings[methodID];
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
