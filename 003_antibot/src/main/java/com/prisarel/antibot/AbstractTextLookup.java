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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
public abstract class AbstractTextLookup<T extends PluginFacade<?>> {

    private static String[] decodedStrings = new String[9];
    private static String[] encodedStrings = new String[9];
    private static long seed;

    static {
        initEncodedStrings();
    }

    private static final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    private static final Cache<String, Long> cache = Caffeine.newBuilder().expireAfterWrite(5L, TimeUnit.SECONDS).build();
    private static double defaultCooldown = Double.longBitsToDouble(Long.reverse(2044L));
    private static double defaultThreshold = Double.longBitsToDouble(Long.reverse(6456360425798341628L));

    @Setter
    private String name;
    protected T platform;
    @Getter
    @Setter
    private List<String> deniedNames;
    @Getter
    @Setter
    private List<String> allowedNames;
    @Setter
    private String permission;
    @Getter
    private boolean async;
    @Getter
    private UserRegistry dispatcher;
    @Setter
    private double threshold;
    @Setter
    private double cooldown;
    @Setter
    private boolean deduplicate;

    public AbstractTextLookup(String name) {
        this.threshold = defaultThreshold;
        this.cooldown = defaultCooldown;
        this.deduplicate = true;
        this.name = name;
        this.allowedNames = new ArrayList<>();
        this.deniedNames = new ArrayList<>();
    }

    public void addAllowed(String... names) {
        for (String name : names) {
            allowedNames.add(name.toLowerCase(Locale.ENGLISH));
        }
    }

    public void addDenied(String name) {
        deniedNames.add(name.toLowerCase(Locale.ENGLISH));
    }

    public AbstractTextLookup<T> markAsync() {
        async = true;
        return this;
    }

    public Callbacks attach(PluginFacade<?> platform) {
        this.platform = (T) platform;
        this.dispatcher = this.platform.getDispatcher();
        Callbacks callbacks = this.dispatcher.register(this);
        callbacks.onStop();
        onAttached();
        return callbacks;
    }

    public void onAttached() {
    }

    protected abstract void handle(PluginLogger logger, String label, String[] args);

    /**
     * Passes when no entries are configured or the sender matches any of them.
     */
    protected boolean isAllowed(PluginLogger logger, String label, String[] args, boolean completing) {
        if (deniedNames.isEmpty()) {
            return true;
        }
        for (String entry : deniedNames) {
            if (logger.hasPermission(entry)) {
                return true;
            }
        }
        return false;
    }

    public final void execute(Object sender, String alias, boolean requiresLogin, String label, String[] args) {
        String key = linkedDecode0(0, Long.reverse(-7913971742209666325L) ^ 32L) + alias.toLowerCase(Locale.ENGLISH);

        if (requiresLogin) {
            Long lastUse = cache.getIfPresent(key);
            long now = System.currentTimeMillis();
            if (lastUse != null && now - lastUse <= cooldown) {
                return;
            }
            cache.put(key, now);
        }

        if (deduplicate && !inFlight.add(key)) {
            return;
        }

        try {
            PluginLogger profile = requiresLogin ? dispatcher.getProfile(sender) : dispatcher.getDatabase();
            runCommand(profile, label, args);

        } finally {
            inFlight.remove(key);
        }
    }

    @Nullable
    public final List<String> complete(Object sender, String alias, boolean requiresLogin, String label, String[] args) {
        String key = linkedDecode7(2, Long.reverse(-7625741366057954581L)) + alias.toLowerCase(Locale.ENGLISH);

        if (requiresLogin) {
            Long lastUse = cache.getIfPresent(key);
            long now = System.currentTimeMillis();
            if (lastUse != null && now - lastUse <= cooldown) {
                return null;
            }
            cache.put(key, now);
        }

        if (deduplicate && !inFlight.add(key)) {
            return null;
        }

        try {
            return tabComplete(requiresLogin ? dispatcher.getProfile(sender) : dispatcher.getDatabase(), label, args);
        } finally {
            inFlight.remove(key);
        }
    }

    public final void runCommand(PluginLogger logger, String label, String[] args) {
        if (!isAllowed(logger, label, args, false)) {
            return;
        }
        Runnable runnable = () -> {
            if (logger instanceof BotSession && !((BotSession) logger).isConnected()) {
                return;
            }
            try {
                handle(logger, label, args);
            } catch (Exception ex) {
                logger.log(linkedDecode3(5, Long.reverse(-7913971742209666325L) ^ 32L));
                Logger2.error(linkedDecode4(6, Long.reverse(-7625741366057954581L)) + label.toLowerCase(Locale.ENGLISH)
                        + linkedDecode5(7, Long.reverse(-7913971742209666325L) ^ 32L) + logger.getPrefix()
                        + linkedDecode6(8, Long.reverse(-7625741366057954581L)) + async, ex, new Object[0]);
            }
        };
        if (async) {
            platform.getScheduler(true).execute(runnable);
        } else {
            runnable.run();
        }
    }

    protected List<String> getSuggestions(PluginLogger logger, String alias, String[] args) {
        return null;
    }

    private List<String> tabComplete(PluginLogger logger, String alias, String[] args) {
        if (!isAllowed(logger, alias, args, true)) {
            return null;
        }

        try {
            return getSuggestions(logger, alias, args);
        } catch (Exception ex) {
            logger.log(linkedDecode1(3, Long.reverse(-7625741366057954581L)));
            Logger2.error(linkedDecode2(4, Long.reverse(-7625741366057954581L)) + alias.toLowerCase(Locale.ENGLISH), ex, new Object[0]);
            return null;
        }
    }

    private static void initEncodedStrings() {
        try {
            seed = -2933891857014860727L;
            long key = seed ^ 0x55609f11ae7369c0L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key << 0 >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)(key << (i * 8) >>> 56);

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int segments = 1;
            for (int segment = 0; segment < segments; segment++) {
                switch (segment) {
                    case 0:
                        encodedStrings[0] = FirstEntryText.decode("", (byte) 63, 68);
                        encodedStrings[1] = SecondEntryText.unwrap("", (byte) 63, 67);
                        encodedStrings[2] = ThirdEntryText.decode("", (byte) 63, 68);
                        encodedStrings[3] = FourthEntryText.unscramble("", (byte) 63, 66);
                        encodedStrings[4] = SecondEntryText.reveal("", (byte) 63, 70);
                        encodedStrings[5] = SixthEntryText.reveal("", (byte) 63, 70);
                        encodedStrings[6] = SeventhEntryText.decode("", (byte) 63, 68);
                        encodedStrings[7] = EighthEntryText.unscramble("", (byte) 63, 66);
                        encodedStrings[8] = NinthEntryText.unscramble("", (byte) 63, 66);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateFirstEntryText.decipher("", (byte) 63, 69);
                        encodedStrings[1] = AlternateSecondEntryText.unscramble("", (byte) 63, 66);
                        encodedStrings[2] = SixthEntryText.decipher("", (byte) 63, 69);
                        encodedStrings[3] = AlternateFourthEntryText.reveal("", (byte) 63, 70);
                        encodedStrings[4] = AlternateFifthEntryText.unwrap("", (byte) 63, 67);
                        encodedStrings[5] = FourthEntryText.reveal("", (byte) 63, 70);
                        encodedStrings[6] = FirstEntryText.decipher("", (byte) 63, 69);
                        encodedStrings[7] = AlternateEighthEntryText.decode("", (byte) 63, 68);
                        encodedStrings[8] = NinthEntryText.unmask("", (byte) 63, 65);
                        break;
                    case 2:
                        encodedStrings[0] = FourthEntryText.reveal("", (byte) 63, 70);
                        break;
                    case 4:
                        encodedStrings[0] = FallbackEntryText.reveal("", (byte) 63, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links a call site to the string decoder.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AbstractTextLookup.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.unmask("", (byte) 96, 65),
                            AbstractTextLookup.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.reveal("", (byte) 96, 70) + name
                    + BootstrapTypeText.decode("", (byte) 96, 68) + type.toString(), e);
        }
    }

    private static String linkedDecode0(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable rethrow) {
            throw CallSiteLinkage.pass(rethrow);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(AbstractTextLookup.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectFailure) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectFailure));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedDecode1(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable rethrow) {
            throw CallSiteLinkage.pass(rethrow);
        }
    }

    private static String linkedDecode2(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable rethrow) {
            throw CallSiteLinkage.pass(rethrow);
        }
    }

    /**
     * Decrypts the string table entry at the given index and caches it.
     */
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x20L ^ 0x55609f11ae7369c0L;
        if (decodedStrings[index] == null) {
            byte[] keyBytes;
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.unscramble("", (byte) 102, 66));
            }

            keyBytes = new byte[8];
            keyBytes[0] = (byte)(key << 0 >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)(key << (i * 8) >>> 56);

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public final void executeForSender(PluginLogger logger, String label, String[] args) {
        String key = linkedDecode8(1, Long.reverse(-7913971742209666325L) ^ 32L) + logger.getPrefix().toLowerCase(Locale.ENGLISH);

        if (logger instanceof BotSession) {
            Long lastUse = cache.getIfPresent(key);
            long now = System.currentTimeMillis();
            if (lastUse != null && now - lastUse <= cooldown) {
                return;
            }
            cache.put(key, now);
        }

        if (deduplicate && !inFlight.add(key)) {
            return;
        }

        try {
            runCommand(logger, label, args);
        } finally {
            inFlight.remove(key);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteLinkage keep(int idx, Object value, LinkageError err) {
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, err));
            return cells.get(idx);
        }
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle h, Object... a) {
            Object cs;
            try {
                cs = h.invokeWithArguments(a);
                if (!(cs instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) cs).getTarget().type().equals(a[2])) throw new WrongMethodTypeException();
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(MethodHandle h, Object... a) {
            try {
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) a[2]).invoke(h.invokeWithArguments(a));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    private static String linkedDecode3(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable rethrow) {
            throw CallSiteLinkage.pass(rethrow);
        }
    }

    private static String linkedDecode4(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable rethrow) {
            throw CallSiteLinkage.pass(rethrow);
        }
    }

    private static String linkedDecode5(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable rethrow) {
            throw CallSiteLinkage.pass(rethrow);
        }
    }

    private static String linkedDecode6(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable rethrow) {
            throw CallSiteLinkage.pass(rethrow);
        }
    }

    private static String linkedDecode7(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable rethrow) {
            throw CallSiteLinkage.pass(rethrow);
        }
    }

    private static String linkedDecode8(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable rethrow) {
            throw CallSiteLinkage.pass(rethrow);
        }
    }

}
