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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Getter;

public abstract class AbstractAntiBotCheck<T extends BotPlugin<?>> {

    private static int dedupeFlag;
    private static int asyncFlag;
    private static int enforceKeyIndex;
    private static int enforceKeyIndexMask;
    private static long enforceKeyBase;
    private static int runFlag;
    private static int verifyKeyIndex;
    private static long verifyKeyBase;
    private static long verifyKeyMask;
    private static int checkNoticeIndex;
    private static int checkNoticeIndexMask;
    private static long checkNoticeBase;
    private static int checkLogIndex;
    private static long checkLogBase;
    private static long checkLogMask;
    private static int dispatchNoticeIndex;
    private static long dispatchNoticeBase;
    private static long dispatchNoticeMask;
    private static int dispatchLogIndex;
    private static int dispatchLogIndexMask;
    private static long dispatchLogBase;
    private static int dispatchSenderIndex;
    private static int dispatchSenderIndexMask;
    private static long dispatchSenderBase;
    private static int dispatchAsyncIndex;
    private static long dispatchAsyncBase;
    private static int cacheSize;
    private static int encryptedCount;
    private static long recentWindowSeconds;
    private static long keySeed;
    private static double defaultTimeout = Double.longBitsToDouble(Long.reverse(2044L));
    private static double defaultDelay = Double.longBitsToDouble(Long.reverse(6456360425798341628L));
    private static String[] decryptedCache;
    private static String[] decryptedStrings;

    private static final Set<String> inFlight;
    private static final Cache<String, Long> recentChecks;

    @Getter
    protected T target;
    @Getter
    private PlayerLookup handler;
    @Getter
    private String name;
    @Getter
    private List<String> allowedNames, filterNames;
    @Getter
    private double timeout = defaultTimeout, delay = defaultDelay;
    @Getter
    private String prefix;
    @Getter
    private boolean async, dedupe;

    public AbstractAntiBotCheck(String name) {
        this.dedupe = dedupeFlag != 0;
        this.name = name;
        this.allowedNames = new ArrayList<>();
        this.filterNames = new ArrayList<>();
    }

    public void onAttach() {
    }

    public Lifecycle attach(BotPlugin<?> plugin) {
        this.target = (T) plugin;
        this.handler = target.getPlayerLookup();
        Lifecycle lifecycle = handler.findByCriteria(this);
        lifecycle.stop();
        onAttach();
        return lifecycle;
    }

    public void addAllowedNames(String... names) {
        for (String name : names) {
            allowedNames.add(name.toLowerCase(Locale.ENGLISH));
        }
    }

    public void addFilterName(String name) {
        filterNames.add(name.toLowerCase(Locale.ENGLISH));
    }

    private List<String> runChecks(MessageLogger logger, String name, String[] args) {
        if (!filterNames.isEmpty()) {
            boolean allow = false;
            for (String filterName : filterNames) {
                if (logger.isEnabled(filterName)) {
                    allow = true;
                    break;
                }
            }
            if (!allow) {
                return null;
            }
        }
        try {
            return runCheck(logger, name, args);
        } catch (Exception e) {
            logger.log(checkFailureNotice(checkNoticeIndex & checkNoticeIndexMask, checkNoticeBase));
            Logger.error(checkFailureLog(checkLogIndex, checkLogBase ^ checkLogMask) + name.toLowerCase(Locale.ENGLISH), e);
        }
        return null;
    }

    @Nullable
    public final List<String> verify(Object subject, String name, boolean canonical, String username, String[] lastGroups) {
        String key;
        key = verifyKeyPrefix(verifyKeyIndex, verifyKeyBase ^ verifyKeyMask) + name.toLowerCase(Locale.ENGLISH);
        if (canonical) {
            Long lastCheck = recentChecks.getIfPresent(key);
            long now = System.currentTimeMillis();
            if (lastCheck != null && now - lastCheck <= timeout) {
                return null;
            }
            recentChecks.put(key, now);
        }
        if (dedupe && !inFlight.add(key)) {
            return null;
        }
        try {
            MessageLogger logger;
            if (canonical) {
                logger = handler.getByKey(subject);
            } else {
                logger = handler.getLogger();
            }
            return runChecks(logger, username, lastGroups);
        } finally {
            inFlight.remove(key);
        }
    }

    public final void enforce(Object subject, String name, boolean canonical, String username, String[] lastGroups) {
        String key;
        key = enforceKeyPrefix(enforceKeyIndex & enforceKeyIndexMask, enforceKeyBase) + name.toLowerCase(Locale.ENGLISH);
        if (canonical) {
            Long lastCheck = recentChecks.getIfPresent(key);
            long now = System.currentTimeMillis();
            if (lastCheck != null && now - lastCheck <= timeout) {
                return;
            }
            recentChecks.put(key, now);
        }
        if (dedupe && !inFlight.add(key)) {
            return;
        }
        try {
            MessageLogger logger;
            if (canonical) {
                logger = handler.getByKey(subject);
            } else {
                logger = handler.getLogger();
            }
            dispatch(logger, username, lastGroups);
        } finally {
            inFlight.remove(key);
        }
    }

    public final void dispatch(MessageLogger logger, String name, String[] lastGroups) {
        Runnable r = () -> {
            if (logger instanceof PlayerConnection connection && !connection.isOnline()) {
                return;
            }
            try {
                processRequest(logger, name, lastGroups);
            } catch (Exception e) {
                logger.log(dispatchFailureNotice(dispatchNoticeIndex, dispatchNoticeBase ^ dispatchNoticeMask));
                Logger.error(dispatchFailureLog(dispatchLogIndex & dispatchLogIndexMask, dispatchLogBase) + name.toLowerCase(Locale.ENGLISH) + dispatchFailureSender(dispatchSenderIndex & dispatchSenderIndexMask, dispatchSenderBase) + logger.getName() + dispatchFailureAsync(dispatchAsyncIndex, dispatchAsyncBase) + async, e);
            }
        };
        if (async) {
            target.getScheduler().runTask(runFlag != 0, r);
        } else {
            r.run();
        }
    }

    // Looked up by its name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 106L ^ 0xeb9720289810a0dfL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextVeil.unmask("", (byte) 93, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << 8 * i >>> 56);
            }
            SecretKey secretKey = skf.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    public AbstractAntiBotCheck<T> enableAsync() {
        this.async = asyncFlag != 0;
        return this;
    }

    protected List<String> runCheck(MessageLogger logger, String name, String[] lastGroups) {
        return null;
    }

    protected abstract void processRequest(MessageLogger logger, String name, String[] lastGroups);

    @Generated
    public AbstractAntiBotCheck<T> setName(String name) {
        this.name = name;
        return this;
    }

    @Generated
    public AbstractAntiBotCheck<T> setAllowedNames(List<String> allowedNames) {
        this.allowedNames = allowedNames;
        return this;
    }

    @Generated
    public AbstractAntiBotCheck<T> setFilterNames(List<String> filterNames) {
        this.filterNames = filterNames;
        return this;
    }

    @Generated
    public AbstractAntiBotCheck<T> setTimeout(double timeout) {
        this.timeout = timeout;
        return this;
    }

    @Generated
    public AbstractAntiBotCheck<T> setDelay(double delay) {
        this.delay = delay;
        return this;
    }

    @Generated
    public AbstractAntiBotCheck<T> setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    @Generated
    public AbstractAntiBotCheck<T> setDedupe(boolean dedupe) {
        this.dedupe = dedupe;
        return this;
    }

    static {
        dedupeFlag = 2097152 >>> 53 | 2097152 << -53;
        asyncFlag = Integer.reverse(Integer.MIN_VALUE);
        enforceKeyIndex = Integer.reverse(0);
        enforceKeyIndexMask = Integer.reverse(-1);
        enforceKeyBase = Long.reverse(5353706982803356718L);
        runFlag = Integer.reverse(Integer.MIN_VALUE);
        verifyKeyIndex = 64 >>> 102 | 64 << -102;
        verifyKeyBase = Long.reverse(2039057657058671662L);
        verifyKeyMask = Long.reverse(6196953087261802496L);
        checkNoticeIndex = Integer.reverse(1073741824);
        checkNoticeIndexMask = Integer.reverse(-1);
        checkNoticeBase = Long.reverse(5353706982803356718L);
        checkLogIndex = 49152 >>> 142 | 49152 << ~142 + 1;
        checkLogBase = Long.reverse(2039057657058671662L);
        checkLogMask = Long.reverse(6196953087261802496L);
        dispatchNoticeIndex = Integer.reverse(536870912);
        dispatchNoticeBase = Long.reverse(2039057657058671662L);
        dispatchNoticeMask = Long.reverse(6196953087261802496L);
        dispatchLogIndex = (40 >>> 67 | 40 << ~67 + 1) & ~0;
        dispatchLogIndexMask = -1 >>> 165 | -1 << -165;
        dispatchLogBase = Long.reverse(5353706982803356718L);
        dispatchSenderIndex = (402653184 >>> 58 | 402653184 << ~58 + 1) & ~0;
        dispatchSenderIndexMask = Integer.reverse(-1);
        dispatchSenderBase = Long.reverse(5353706982803356718L);
        dispatchAsyncIndex = Integer.reverse(-536870912);
        dispatchAsyncBase = Long.reverse(5353706982803356718L);
        cacheSize = (128 >>> 68 | 128 << -68) & ~0;
        encryptedCount = Integer.reverse(268435456);
        recentWindowSeconds = Long.reverse(-6917529027641081856L);
        decryptedCache = new String[cacheSize];
        decryptedStrings = new String[encryptedCount];
        AbstractAntiBotCheck.initDecryptedStrings();
        inFlight = ConcurrentHashMap.newKeySet();
        recentChecks = Caffeine.newBuilder().expireAfterWrite(recentWindowSeconds, TimeUnit.SECONDS).build();
    }

    // Fills the table of encoded strings that the call sites decrypt on demand.
    private static void initDecryptedStrings() {
        try {
            keySeed = 8376028716241531448L;
            long key = keySeed ^ 0xeb9720289810a0dfL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        decryptedStrings[0] = TextCipher.decode("", (byte) 19, 65);
                        decryptedStrings[1] = TextMask.restore("", (byte) 19, 69);
                        decryptedStrings[2] = TextVeil.reveal("", (byte) 19, 68);
                        decryptedStrings[3] = TextCloak.reveal("", (byte) 19, 68);
                        decryptedStrings[4] = TextShield.decode("", (byte) 19, 65);
                        decryptedStrings[5] = TextCipher.translate("", (byte) 19, 70);
                        decryptedStrings[6] = TextVeil.unscramble("", (byte) 19, 67);
                        decryptedStrings[7] = TextCloak.unscramble("", (byte) 19, 67);
                        break;
                    case 1:
                        decryptedStrings[0] = TextCipher.reveal("", (byte) 19, 68);
                        decryptedStrings[1] = TextVeil.unscramble("", (byte) 19, 67);
                        decryptedStrings[2] = TextGuard.translate("", (byte) 19, 70);
                        decryptedStrings[3] = TextMask.reveal("", (byte) 19, 68);
                        decryptedStrings[4] = TextSeal.unmask("", (byte) 19, 66);
                        decryptedStrings[5] = TextWrap.decode("", (byte) 19, 65);
                        decryptedStrings[6] = TextCloak.translate("", (byte) 19, 70);
                        decryptedStrings[7] = TextLock.unmask("", (byte) 19, 66);
                        break;
                    case 2:
                        decryptedStrings[0] = TextShield.translate("", (byte) 19, 70);
                        break;
                    case 4:
                        decryptedStrings[0] = TextScramble.unscramble("", (byte) 19, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AbstractAntiBotCheck.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextCloak.unscramble("", (byte) 63, 67),
                            AbstractAntiBotCheck.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextShroud.reveal("", (byte) 63, 68) + name
                    + TextCover.translate("", (byte) 63, 70) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String verifyKeyPrefix(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(AbstractAntiBotCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String enforceKeyPrefix(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String checkFailureNotice(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String checkFailureLog(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String dispatchFailureNotice(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String dispatchFailureLog(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String dispatchFailureSender(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String dispatchFailureAsync(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Keeps each lazily linked call site, or the error raised while linking it.
    private static final class CallSiteLinker
    {
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
            CallSiteLinker.cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (final Error e) {
                throw e;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError e2;
            e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                e2 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                e2 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                e2 = new NoSuchFieldError(e.getMessage());
            }
            e2.initCause((e.getCause() == null) ? e : e.getCause());
            return e2;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
        
        static {
            cells = new AtomicReferenceArray<>(9);
        }
    }
}
