/*
 * Named checks that run against a command sender, either returning a result list through verify
 * (runCheck) or running check for its effects (checkAndRun), inline or on the plugin's event
 * manager. Both entry points share a static five-second cache of last run times and a static set
 * of in-progress keys, so one lower-cased key can be held back by cooldown and kept from running
 * twice at once across every instance. attach must come before either entry point, because it
 * stores the plugin and the ProfileManager that supply the sender. Key prefixes and error texts
 * are entries of an encrypted string table, decrypted on first use through mutable call sites
 * whose links are cached in Linkage cells.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;
import com.prisarel.antibot.lib.caffeine.cache.Caffeine;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * attach casts the wrapper to T without a check, and the cast is erased, so a wrapper of the wrong
 * type does not fail inside attach itself.
 */
public abstract class AbstractBotCheck<T extends PluginWrapper<?>> {
    /**
     * runningChecks and recentRuns are static, so their keys are shared by every subclass instance
     * and thread. A recentRuns entry disappears five seconds after it was written, after which its
     * key counts as never run. The gap since the last run is measured in milliseconds and compared
     * with cooldown exactly as stored. limit is only stored and returned here.
     */
    private static final Set<String> runningChecks = ConcurrentHashMap.newKeySet(); private static final Cache<String, Long> recentRuns = Caffeine.newBuilder().expireAfterWrite(5L, TimeUnit.SECONDS).build(); private boolean async; private String tag; private double cooldown = 0.5d; private boolean deduplicating; private double limit = 0.2d;
    /**
     * context is null until attach runs. whitelist is only stored and returned here, while
     * exemptNames gates checkSafe.
     */
    private ProfileManager context; private String name; protected T plugin;  private List<String> whitelist; private List<String> exemptNames;

    /**
     * Deduplication is on by default, and both name lists start empty and mutable.
     */
    public AbstractBotCheck(String name) {
        deduplicating = true; this.name = name;
        whitelist = new ArrayList<>(); exemptNames = new ArrayList<>();
    }

    /**
     * Turns on asynchronous dispatch, so dispatch hands check to the event manager instead of
     * running it on the caller's thread. Nothing here turns it back off.
     */
    public AbstractBotCheck<T> getConfig2() {
        async = true;
        return this;
    }

    /**
     * Like the other setters, this returns this so configuration calls can be chained.
     */
    public AbstractBotCheck<T> setCooldown(double cooldown) {
        this.cooldown = cooldown; return this;
    }

    public AbstractBotCheck<T> setTag(String tag) {
        this.tag = tag; return this;
    }

    public AbstractBotCheck<T> setName(String name) {
        this.name = name; return this;
    }

    public AbstractBotCheck<T> setDeduplicating(boolean deduplicating) {
        this.deduplicating = deduplicating; return this;
    }

    /**
     * Lower-cases with Locale.ENGLISH so the stored form does not depend on the default locale. A
     * null element throws. After setWhitelist the names go into the list that was passed in, which
     * must then be modifiable.
     */
    public void addWhitelist(String... names) {
        for (String arg : names) { whitelist.add(arg.toLowerCase(Locale.ENGLISH)); }
    }
    /**
     * Stores the caller's list by reference and without lower-casing, unlike addWhitelist.
     */
    public AbstractBotCheck<T> setWhitelist(List<String> whitelist) {
        this.whitelist = whitelist; return this;
    }
    public List<String> getWhitelist() {
        return whitelist;
    }
    /**
     * Lower-cases the name the same way as addWhitelist. Duplicates are kept.
     */
    public void addExemptName(String name) {
        String encrypted = name.toLowerCase(Locale.ENGLISH); exemptNames.add(encrypted);
    }
    public List<String> getExemptNames() {
        return exemptNames;
    }
    /**
     * Stores the reference as given. An empty list turns off the exempt gate in checkSafe.
     */
    public AbstractBotCheck<T> setExemptNames(List<String> exemptNames) {
        this.exemptNames = exemptNames; return this;
    }
    public AbstractBotCheck<T> setLimit(double limit) {
        this.limit = limit; return this;
    }

    /**
     * Work done by checkAndRun through dispatch. Any Exception thrown here is caught there,
     * reported to the sender and logged.
     */
    protected abstract void check(MessageLogger sender, String message, String[] params);

    public String getTag() {
        return tag;
    }

    /**
     * Reports the flag that getConfig2 sets, the same one dispatch reads.
     */
    public boolean isActive() {
        return async;
    }

    public double getLimit() {
        return limit;
    }

    public double getCooldown() {
        return cooldown;
    }

    public String getName() {
        return name;
    }

    public boolean isDeduplicating() {
        return deduplicating;
    }

    /**
     * The order matters: the plugin is stored first, then its scheduler becomes context, this
     * check is registered and the returned lifecycle activated, and only then does onAttach run,
     * so the hook sees plugin and context already set.
     */
    public PluginLifecycle attach(PluginWrapper<?> plugin) {
        this.plugin = (T) plugin;
        context = this.plugin.getScheduler();
        var store = context.register(this);
        store.activate();
        onAttach();
        return store;
    }

    /**
     * Hook for subclasses, called at the end of attach. It does nothing by default.
     */
    public void onAttach() {}

    /**
     * Returns the ProfileManager taken from the plugin in attach, or null before attach.
     */
    public ProfileManager getDataFolder() {
        return context;
    }

    public T getRegistry() {
        return plugin;
    }

    /**
     * Returns null when the cooldown has not passed, when the same key is already running, when
     * the exempt gate rejects the sender, or when verify throws. Otherwise it returns what verify
     * returns. The key is table entry 1 plus s lower-cased, so "Alice" and "ALICE" share one key.
     * A null s throws. When throttled is true the sender is looked up from source, and otherwise
     * context.getStore() is used.
     */
    public final @Nullable List<String> runCheck(Object source, String s, boolean throttled, String method, String[] paramA) {
        String cacheKey = checkKeyPrefix(1, Long.reverse(4560282029645219657L)) + s.toLowerCase(Locale.ENGLISH);
        if (throttled) {
            Long lastRun = recentRuns.getIfPresent(cacheKey);
            long now = System.currentTimeMillis();
            // The time is written before deduplication and before the check runs, so a call that
            // deduplication then rejects, or one whose check fails, still starts a new cooldown.
            if (lastRun != null && (now - lastRun) <= cooldown) { return null; }
            recentRuns.put(cacheKey, now);
        }

        // Set.add returns false while the key is present, so a second concurrent or nested call
        // with the same key is dropped. This method and checkAndRun take their prefixes from
        // different table entries, 1 and 0.
        if (deduplicating && !runningChecks.add(cacheKey)) { return null; }
        // The finally block clears the key even when the lookup or the check throws, so a failure
        // never leaves the key blocked.
        try { return checkSafe(throttled ? context.findByObject(source) : context.getStore(), method, paramA); }
        finally { runningChecks.remove(cacheKey); }
    }

    /**
     * Uses the same throttle and deduplication steps as runCheck but with prefix entry 0, and
     * returns nothing. When async is set, dispatch returns once the task is scheduled, so the key
     * is removed then and deduplication covers only the scheduling, not the check itself.
     */
    public final void checkAndRun(Object source, String s, boolean throttled, String key, String[] args) {
        String cacheKey = runKeyPrefix(0, Long.reverse(4560282029645219657L)) + s.toLowerCase(Locale.ENGLISH);
        if (throttled) {
            Long lastRun = recentRuns.getIfPresent(cacheKey);
            long now = System.currentTimeMillis(); if (lastRun != null && (now - lastRun) <= cooldown) { return; }
            recentRuns.put(cacheKey, now); }

        if (this.deduplicating && !runningChecks.add(cacheKey)) { return; }
        try { dispatch(throttled ? context.findByObject(source) : context.getStore(), key, args); }
        finally { runningChecks.remove(cacheKey); }
    }

    /**
     * With a non-empty exemptNames, the call goes on only if sender.isBlocked is true for at least
     * one listed name, and otherwise returns null. An Exception from verify sends entry 2 to the
     * sender and logs entry 3 followed by the lower-cased message, and then the method returns
     * null. Errors are not caught here.
     */
    private List<String> checkSafe(MessageLogger sender, String message, String[] rawText) {
        if (!exemptNames.isEmpty()) {
            boolean safe = false;
            for (String name : exemptNames) {
                if (sender.isBlocked(name)) { safe = true; break; }
            }
            if (!safe) { return null; }
        }
        try { return verify(sender, message, rawText); } catch (Exception e) {
            sender.send2(checkErrorMessage(2, Long.reverse(4560282029645219657L)));
            Logger2.error(checkErrorLog(3, Long.reverse(4560282029645219657L)) + message.toLowerCase(Locale.ENGLISH), e);
            return null; } }

    /**
     * The offline test runs inside the task, so in async mode it sees the sender's state at run
     * time, not at scheduling time. When async is set, plugin must already be attached, because
     * plugin is null before attach. An Exception from check sends entry 4 to the sender and logs
     * entries 5, 6 and 7 interleaved with the lower-cased method, the sender's name and the async
     * flag.
     */
    public final void dispatch(MessageLogger MessageLoggerf, String methoder, String args[]) {
        Runnable task = () -> {

            if (MessageLoggerf instanceof SessionKey p && !p.isOnline()) {
                return;
            }

            try {
                check(MessageLoggerf, methoder, args);
            } catch (Exception e) {
                MessageLoggerf.send2(dispatchErrorMessage(4, Long.reverse(4560282029645219657L)));
                Logger2.error(dispatchErrorLog(5, Long.reverse(3695590901190084425L) ^ Long.reverse(864691128455135232L)) + methoder.toLowerCase(Locale.ENGLISH) + dispatchLogBeforeSender(6, Long.reverse(4560282029645219657L)) + MessageLoggerf.getName() + dispatchLogBeforeAsync(7, Long.reverse(4560282029645219657L)) + async, e); }
        };
        if (async) { plugin.getEventManager().schedule(true, task); }
        else { task.run(); }
    }

    /**
     * Default used by runCheck through checkSafe. It returns null unless a subclass overrides it.
     */
    protected List<String> verify(MessageLogger sender, String label, String[] params) { return null; }



 // Bootstrap for the string call sites below; found by its name "c" and links each site to the static method "a".
 private static Object c(MethodHandles.Lookup lookup, String name, MethodType x) {
   // Builds a MutableCallSite whose target is the found handle adapted by asType to the requested
   // type x. The name argument is used only in the failure message, and any exception is wrapped
   // in a RuntimeException carrying the name and x.
   try { return new MutableCallSite(lookup.findStatic(AbstractBotCheck.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u043d\u045f\u0461\u0441\u0465\u0484\u047c\u0492\u047e\u044d\u048b\u0481\u048f\u0489\u0452\u0477\u0499\u0498\u0490\u0496\u0490\u0465", (byte)32, 68), AbstractBotCheck.class.getClassLoader())).asType(x)); } catch (Exception e) {
       throw new RuntimeException(
              BootstrapErrorDecoder.decode("\u0478\u0485\u0484\u0447\u0487\u0483\u047e\u0487\u0492\u0481\u044e\u0481\u048f\u0496\u048c\u0486\u0494\u049a\u0456\u07e8\u07e0\u07e5\u07ce\u07ed\u07e4\u07c9\u07f0\u07eb\u07d9\u07e4\u07fa\u07ef\u046f", (byte)32, 68) + name + BootstrapDetailDecoder.decode("\u0516", (byte)32, 70) + x.toString(), e); } }



  /**
   * Seed for the key bytes in loadEncodedStrings. a builds its own key from the key argument it
   * receives.
   */
  private static final long keySeed = (-7862272109764504884L ^ 0xD4FC7CA5F7081FCAL);
  /**
   * encodedStrings holds Base64 ciphertext, and decodedStrings caches the plaintext that a
   * produces for the same index. Both have eight slots, so valid indexes are 0 to 7.
   */
  private static final String[] encodedStrings = new String[8];
  private static final String[] decodedStrings = new String[8]; static {
loadEncodedStrings(); }

  /**
   * Runs once from the static initializer and fills encodedStrings from the decoder helper
   * classes. Any Throwable, checked ones included, goes out unchanged through rethrow, so a
   * failure here surfaces when the class is initialized.
   */
  private static void loadEncodedStrings() {
    try {
      Cipher cipher = Cipher.getInstance(
              new String(new byte[] { (byte) (8 + 60), (byte) (17 + 52), (byte) (37 + 46), (byte) (30 + 17), (byte) (50 + 17), (byte) (29 + 37), 67, (byte) (14 + 33), (byte) (42 + 38), (byte) (70 + 5), (byte) (50 + 17), (byte) (58 + 25), (byte) (51 + 2), (byte) (13 + 67), (byte) (37 + 60), (byte) (90 + 10), (byte) (40 + 60), (byte) (48 + 57), (byte) (6 + 104), 103 }, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (41 + 27), (byte) (66 + 3), 83 }, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      // Splits the long big-endian: shifting left by 8·i and then unsigned right by 56 isolates
      // byte i. For example, 0x0102030405060708 gives the bytes 1, 2, 3, 4, 5, 6, 7, 8.
      keyBytes[0] = (byte)(keySeed >>> 56);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(keySeed << i * 8 >>> 56);
      // Mode 2 is Cipher.DECRYPT_MODE, with a DES key from the eight bytes and an IV of eight zero
      // bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      for (int step = 0, steps = 1; step < steps; step++) {
        switch (step) {
        case 0:
            encodedStrings[0] = TableTextDecoder.decode("\u0464\u0444\u045c\u046c\u044e\u0461\u0430\u0442\u042d\u0430\u0462\u0439", (byte)20, 68);
            encodedStrings[1] = DescriptorDecoder.decodeAlternate("\u0507\u053a\u0546\u0548\u052b\u0525\u0540\u050b\u0546\u0540\u0551\u0518", (byte)20, 70);
            encodedStrings[2] = TableTextDecoder.decode("\u0444\u0464\u0444\u0426\u0448\u0469\u044f\u0449\u044d\u045d\u044a\u046c\u0472\u0477\u0471\u0465\u047b\u044d\u047b\u046c\u044f\u044c\u0472\u0471\u0438\u0461\u0473\u0443\u0486\u0445\u0465\u047f\u0488\u046b\u0467\u0463\u0446\u0477\u0458\u0448\u0472\u047b\u048c\u044c\u0454\u0476\u0474\u0499\u046b\u0488\u0479\u0494\u048e\u046e\u0495\u04a1\u047f\u0499\u049d\u0472\u0464\u047c\u049b\u0465\u04a6\u0482\u0482\u046c\u0467\u0477\u04a9\u04af\u0484\u048c\u048c\u0472\u04b3\u04ac\u04a3\u0478\u04a2\u0498\u04b4\u049c\u04b6\u0475\u0489\u04b1\u04c1\u049a\u0476\u04b5\u04c1\u04c5\u04be\u049c\u04a1\u04be\u048b\u049a\u04a2\u0481\u04af\u048d\u04b3\u04c0\u04d2\u04c8\u04b4\u0493\u04d7\u04ba\u04d6\u04ba\u0493\u04d0\u04d3\u049c\u049a\u04d9\u04bf\u04a3\u04a1\u04e6\u049f\u04d0\u04e2\u04b5", (byte)20, 68);
            encodedStrings[3] = TableEntryDecoder.decode("\u00d8\u00f0\u0119\u010d\u00ec\u0100\u0120\u0115\u00f2\u00f1\u00f4\u0127\u011c\u0122\u0119\u00fe\u00fd\u011d\u010d\u0121\u00fe\u011e\u0117\u00f4\u0110\u012a\u0103\u0104\u0109\u0133\u0113\u0140\u011f\u0137\u0130\u00fd\u0121\u013c\u0137\u00fe\u0139\u0133\u0101\u010f", (byte)20, 65);
            encodedStrings[4] = TableValueDecoder.decode("\u0444\u0464\u0444\u0426\u0448\u0469\u044f\u0449\u044d\u045d\u044a\u046c\u0472\u0477\u0471\u0465\u047b\u044d\u047b\u046c\u044f\u044c\u0472\u0471\u0438\u0461\u0473\u0443\u0486\u0445\u0465\u047f\u0488\u046b\u0467\u0463\u0446\u0477\u0458\u0448\u0472\u047b\u048d\u0451\u0456\u044f\u046d\u0489\u0485\u0465\u0489\u0487\u046d\u049b\u0498\u048e\u0497\u0490\u048d\u0474\u0481\u0479\u0477\u0491\u0494\u04a6\u0480\u04a5\u0482\u048a\u0490\u0468\u04b2\u04b2\u04a2\u0485\u0488\u0498\u0473\u04a1\u0476\u04a5\u0495\u048c\u047c\u0479\u0499\u04a1\u0499\u04be\u0476\u049d\u04c3\u04b2\u04bd\u049f\u04c1\u04b5\u04c0\u04bc\u04a7\u049f\u04c0\u04cc\u04d0\u04c7\u04b2\u04b1\u04c1\u04c5\u04b8\u048b\u04a4\u04d4\u04b5\u04b6\u049a\u04d0\u04ce\u04b0\u04c0\u04b8\u04de\u04be\u04d4\u049f\u04c6\u04b4", (byte)20, 68);
            encodedStrings[5] = TableRowDecoder.decode("\u0422\u043a\u0463\u0457\u0436\u044a\u046a\u045f\u043c\u043b\u043c\u0469\u0477\u0458\u0465\u0433\u0476\u046b\u046a\u0435\u043c\u0447\u0481\u044f\u045a\u044f\u047d\u0464\u045e\u0442\u0462\u047c", (byte)20, 67);
            encodedStrings[6] = TableCellDecoder.decodeAlternate("\u0540\u0512\u0542\u0542\u0549\u050d\u050b\u0510\u053b\u0511\u0534\u0532\u0511\u0547\u052a\u0556\u0536\u0534\u0527\u053a\u0556\u055c\u0523\u0524", (byte)20, 70);
            encodedStrings[7] = TableRowDecoder.decodeAlternate("\u051b\u0519\u0533\u0543\u0542\u051c\u0541\u053f\u0546\u0530\u0545\u0550\u0531\u0510\u0558\u0529\u052f\u053a\u055b\u0535\u052a\u055c\u0523\u0524", (byte)20, 70);
          break;
        case 1:
            encodedStrings[0] = BootstrapDetailDecoder.decodeAlternate("\u00f9\u00dd\u00ef\u00eb\u00e4\u00ef\u0105\u00e0\u0100\u00fc\u00e9\u00ef", (byte)20, 65);
            encodedStrings[1] = TableItemDecoder.decode("\u0114\u0102\u0111\u00dc\u0120\u00db\u00f1\u00e7\u011d\u0100\u00e5\u00ef", (byte)20, 65);
            encodedStrings[2] = TableBlockDecoder.decode("\u00fa\u011a\u00fa\u00dc\u00fe\u011f\u0105\u00ff\u0103\u0113\u0100\u0122\u0128\u012d\u0127\u011b\u0131\u0103\u0131\u0122\u0105\u0102\u0128\u0127\u00ee\u0117\u0129\u00f9\u013c\u00fb\u011b\u0135\u013e\u0121\u011d\u0119\u00fc\u012d\u010e\u00fe\u0128\u0131\u0142\u0102\u010a\u012c\u012a\u014f\u0121\u013e\u012f\u014a\u0144\u0124\u014b\u0157\u0135\u014f\u0153\u0128\u011a\u0132\u0151\u011b\u015c\u0138\u0138\u0122\u011d\u012d\u015f\u0165\u013a\u0142\u0142\u0128\u0169\u0162\u0159\u012e\u0158\u014e\u016a\u0152\u016c\u012b\u013f\u0167\u0177\u0150\u012c\u016b\u0177\u017b\u0174\u0152\u0157\u0174\u0141\u0150\u0158\u0137\u0165\u0143\u0169\u0176\u0188\u017e\u016a\u0149\u018d\u0170\u018c\u0170\u0149\u0186\u0189\u0150\u0192\u0195\u0156\u0174\u0150\u016e\u0158\u0156\u019e\u017e", (byte)20, 66);
            encodedStrings[3] = TableSegmentDecoder.decode("\u00d8\u00f0\u0119\u010d\u00ec\u0100\u0120\u0115\u00f2\u00f1\u00f4\u0127\u011c\u0122\u0119\u00fe\u00fd\u011d\u010d\u0121\u00fe\u011e\u0117\u00f4\u0110\u012a\u0103\u0104\u0109\u0133\u0113\u0140\u012d\u010a\u010a\u0117\u0117\u0130\u013d\u0128\u013b\u0105\u0102\u0141\u0106\u0148\u0148\u0127\u0140\u010c\u0132\u012b\u0141\u0143\u011a\u011b", (byte)20, 65);
            encodedStrings[4] = TableCellDecoder.decode("\u0444\u0464\u0444\u0426\u0448\u0469\u044f\u0449\u044d\u045d\u044a\u046c\u0472\u0477\u0471\u0465\u047b\u044d\u047b\u046c\u044f\u044c\u0472\u0471\u0438\u0461\u0473\u0443\u0486\u0445\u0465\u047f\u0488\u046b\u0467\u0463\u0446\u0477\u0458\u0448\u0472\u047b\u048d\u0451\u0456\u044f\u046d\u0489\u0485\u0465\u0489\u0487\u046d\u049b\u0498\u048e\u0497\u0490\u048d\u0474\u0481\u0479\u0477\u0491\u0494\u04a6\u0480\u04a5\u0482\u048a\u0490\u0468\u04b2\u04b2\u04a2\u0485\u0488\u0498\u0473\u04a1\u0476\u04a5\u0495\u048c\u047c\u0479\u0499\u04a1\u0499\u04be\u0476\u049d\u04c3\u04b2\u04bd\u049f\u04c1\u04b5\u04c0\u04bc\u04a7\u049f\u04c0\u04cc\u04d0\u04c7\u04b2\u04b1\u04c1\u04c5\u04b8\u048b\u04a4\u04d4\u04b5\u04b6\u049a\u04d7\u04af\u04cb\u04d4\u049c\u04c0\u04c6\u04d1\u049f\u04a6\u04a6\u04e0\u04b3\u04a4\u04c5\u04d8\u04cb\u04c2\u04ec\u04ea\u04c3\u04c8\u04b9", (byte)20, 68);
            encodedStrings[5] = TableFragmentDecoder.decode("\u0422\u043a\u0463\u0457\u0436\u044a\u046a\u045f\u043c\u043b\u043c\u0469\u0477\u0458\u0465\u0433\u0476\u046b\u046a\u0435\u043c\u044f\u0477\u047e\u0458\u0475\u0436\u046e\u043d\u0465\u0486\u0442\u047b\u047a\u0445\u044c\u0460\u044b\u0463\u0465\u0449\u048d\u0474\u0459", (byte)20, 67);
            encodedStrings[6] = TableTokenDecoder.decode("\u0461\u0433\u0463\u0463\u046a\u042e\u042c\u0431\u045c\u0432\u0455\u043e\u0450\u0443\u0473\u0469\u0434\u0474\u0470\u047e\u045b\u0457\u0444\u0445", (byte)20, 68);
            encodedStrings[7] = TableLineDecoder.decode("\u051b\u0519\u0533\u0543\u0542\u051c\u0541\u053f\u0546\u0530\u0548\u050f\u0541\u052e\u0521\u054f\u0516\u0515\u0514\u053a\u0551\u055c\u0523\u0524", (byte)20, 70);
          break;
        case 2:
            encodedStrings[0] = TableTokenDecoder.decodeAlternate("\u0111\u00f9\u00ef\u00fe\u0101\u00f5\u00f5\u00df\u0128\u00fe\u00f4\u011b\u0126\u00ec\u011f\u011e\u00fe\u0109\u00e9\u0107\u010c\u0133\u00fa\u00fb", (byte)20, 66);
          break;
        case 4:
            encodedStrings[0] = TableWordDecoder.decode("\u0535\u0519\u0519\u0535\u051d\u052a\u054d\u0506\u0530\u0512\u0545\u0518", (byte)20, 69);
          break;
        default:
          break;
      }

    }
  } catch (Throwable thrown) {
      // rethrow throws the original Throwable itself, without wrapping it.
      throw rethrow(thrown); }
       
  }

  // Decrypts the encoded string at the given index once and caches the result; linked by name from c.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
          InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The key argument is XORed with 0x30 and a fixed constant to give the DES key. Each index is
    // decrypted at most once per cached slot. Without synchronization, concurrent first calls may
    // each decrypt and store a result, and the last write wins.
    long derivedKey = (key ^ 0x30L) ^ 0xD4FC7CA5F7081FCAL;
    if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try { cipher = Cipher.getInstance(
       new String(new byte[] { (byte) (27 + 41), (byte) (49 + 20), (byte) (73 + 10), (byte) (37 + 10), (byte) (26 + 41), (byte) (65 + 1), (byte) (10 + 57), (byte) (42 + 5), 80, (byte) (74 + 1), (byte) (38 + 29), 83, (byte) (24 + 29), (byte) (39 + 41), (byte) (33 + 64), (byte) (51 + 49), (byte) (32 + 68), (byte) (52 + 53), (byte) (48 + 62), (byte) (35 + 68) }, StandardCharsets.UTF_8));
      keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (54 + 14), 69, 83 }, StandardCharsets.UTF_8)); } catch (Exception e) {
       // A failure to get the cipher or key factory becomes a RuntimeException with a decoded
       // message, and the original exception is not attached.
       throw new RuntimeException(CipherErrorDecoder.decode("\u0186\u0193\u0192\u0155\u0195\u0191\u018c\u0195\u01a0\u018f\u015c\u018f\u019d\u01a4\u019a\u0194\u01a2\u01a8\u0164\u04f6\u04ee\u04f3\u04dc\u04fb\u04f2\u04d7\u04fe\u04f9\u04e7\u04f2\u0508\u04fd", (byte)82, 66)); }
      byte[] keyBytes = new byte[8];
      // The same big-endian byte split as in loadEncodedStrings, applied to derivedKey.
      keyBytes[0] = (byte)(derivedKey >>> 56);
      for (int i = 1; i < 8; i++)
        keyBytes[i] = (byte)(derivedKey << i * 8 >>> 56);
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8. Padding or key
      // errors propagate as the declared checked exceptions, and an index outside 0 to 7 throws
      // ArrayIndexOutOfBoundsException.
      decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8); }
    return decodedStrings[index];
  }





  /**
   * T is inferred as an unchecked type at the call site, so checked throwables pass through
   * without being declared. It never returns, and the RuntimeException return type only lets
   * callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }

  /**
   * On first use this links a call site into Linkage slot 0 and caches it. A LinkageError is
   * cached instead, so every later call rethrows that same error. Slot 1 is reserved for the
   * bootstrap handle, so the eight accessors use slots 0 and 2 to 8.
   */
  private static String checkKeyPrefix(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The one-character name reaches c, which uses it only in its error text. Linkage.site
        // checks that the returned target has exactly siteType.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call's static type to equal (int,long)String exactly, which the int
      // and long arguments and the String cast supply. Any other shape throws
      // WrongMethodTypeException.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Rethrows whatever a threw, checked cipher exceptions included, without wrapping it.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Finds c once and caches the handle, or the failure, in slot 1. A ReflectiveOperationException
   * is turned into the matching LinkageError by failure, so the cached entry can always be
   * rethrown from get.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AbstractBotCheck.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The standard bootstrap shape (Lookup, String, MethodType) returning Object, which matches the
   * signature of c.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * The (int,long)String type that every string call site must have, and which Linkage.site
   * checks.
   */
  private static MethodType siteType() {
    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Same linking pattern as checkKeyPrefix, cached in slot 2. Its value is the prefix for
   * checkAndRun keys.
   */
  private static String runKeyPrefix(int index, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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
   * Slot 3. checkSafe sends its result to the sender when verify throws.
   */
  private static String checkErrorMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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
   * Slot 4. Its result opens the log line that checkSafe writes on failure.
   */
  private static String checkErrorLog(int index, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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
   * Slot 5. dispatch sends its result to the sender when check throws.
   */
  private static String dispatchErrorMessage(int index, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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
   * Slot 6. Its result opens dispatch's failure log line.
   */
  private static String dispatchErrorLog(int index, long key) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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
   * Slot 7. Its result is placed before the sender's name in dispatch's log line.
   */
  private static String dispatchLogBeforeSender(int index, long key) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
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
   * Slot 8. Its result is placed before the async flag in dispatch's log line.
   */
  private static String dispatchLogBeforeAsync(int index, long key) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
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
   * An immutable cell holding either a linked value or the LinkageError from trying to link it.
   * cells has nine slots, indexed 0 to 8 as the accessors use them.
   */
  private static final class Linkage {
   static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
   final Object value;  final LinkageError error;

    Linkage(Object value, LinkageError error) {
       this.value = value;
       this.error = error;
     }


  /**
   * Calls entry with the arguments only when entry has at least two parameters and its first is a
   * Lookup. It then converts the result to the class in soles[2] through an identity handle. Any
   * other entry shape throws BootstrapMethodError, Errors pass through unchanged, and other
   * throwables are wrapped.
   */
  static Object constant(MethodHandle entry, Object... soles) {
     try {
       if (entry.type().parameterCount() >= 2 && entry.type()
        .parameterType(0) == MethodHandles.Lookup.class)
         return MethodHandles.identity((Class<?>) soles[2]).invoke(entry
             .invokeWithArguments(soles));
       throw new BootstrapMethodError();
     } catch (Error e) {
       throw e;
     } catch (Throwable apple) {
       throw new BootstrapMethodError(apple);
     } }

    /**
     * compareAndSet keeps the first Linkage stored in slot i, and every caller gets back the
     * stored one. A thread that loses a race to link therefore uses the winner's result, or the
     * winner's error.
     */
    static Linkage keep(int i, Object co, LinkageError ap) {
       cells.compareAndSet(i, null, new Linkage(co, ap));
       return cells.get(i);
     }


    /**
     * Rethrows the same stored error on every call, so a failed link fails the same way each time
     * instead of being retried.
     */
    Object get() throws LinkageError {
       if (error != null) throw error;
       return value;
     }



   /**
    * Calls the bootstrap with lookup, name and type. The result must be a CallSite whose target
    * type equals methods[2]. Those two failures, and any other non-Error, are wrapped in
    * BootstrapMethodError, which is a LinkageError, so the accessors cache it.
    */
   static Object site(MethodHandle body, Object... methods) {
         try {
           Object whetherOpt = body.invokeWithArguments(methods);
           if (!(whetherOpt instanceof CallSite)) throw new ClassCastException();
           if (!((CallSite) whetherOpt).getTarget().type().equals(methods[2])) throw new WrongMethodTypeException();
           return whetherOpt;
         }
         catch (Error e) {
           throw e;
         } catch (Throwable e) {
           throw new BootstrapMethodError(e);
         }
     }



    /**
     * Maps a reflective failure to its LinkageError counterpart, reusing a cause that is already a
     * LinkageError. For example, NoSuchMethodException("x") becomes NoSuchMethodError("x"), with
     * the exception itself as cause when it has none.
     */
    static LinkageError failure(ReflectiveOperationException what) {
       if (what.getCause() instanceof LinkageError) return (LinkageError)what.getCause();
       LinkageError problem = new IncompatibleClassChangeError(what.getMessage());
       if (what instanceof IllegalAccessException) problem = new IllegalAccessError(what.getMessage());
       if (what instanceof NoSuchMethodException) problem = new NoSuchMethodError(what.getMessage());
       if (what instanceof NoSuchFieldException) problem = new NoSuchFieldError(what.getMessage());
       problem.initCause((what.getCause() != null) ? what.getCause() : what);
       return problem;
     }

   /**
    * Works like rethrow: it throws q unchanged and never returns normally.
    */
   static <T extends Throwable> RuntimeException pass(Throwable q) throws T { throw (T)q; }
   }

}
