/*
 * Provides the base for commands that gate each call by a per-sender lock key, built from a table
 * string plus the lowercased sender name. The key is checked against a short-lived cooldown cache
 * and an in-flight set, both static and so shared by every command instance. tryDispatch leads to
 * dispatchChecked and filter, while dispatch and invoke2 lead to execute, which runs
 * executeCommand inline or through the owner's submit when async. attach must run first, because
 * it sets the owner and context the dispatch paths read. Key prefixes and error texts come from a
 * string table filled at class load and decrypted lazily through cached call sites made by a
 * bootstrap method.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Lombok's chained accessors make each generated setter return this, so calls such as setName and
 * setPermission can be strung together.
 */
@Accessors(chain = true)
public abstract class AbstractCommand<T extends AntiBotPlatform<?>> {

    // Keys of invocations that are currently running.
    private static final Set<String> inFlight;
    // Time of the last invocation per key, in milliseconds.
    private static final Cache<String, Long> cooldowns;

    // Keys passed to the string call sites.
    private static final long SITE_KEY = Long.reverse(-6009790545237304131L);
    private static final long LOG_SITE_KEY = Long.reverse(-7306827237920006979L) ^ Long.reverse(3891110078048108544L);

    static {
        // Both arrays must exist before initStrings writes into encryptedStrings. Their size of
        // nine matches indexes 0 to 8, which site0 through site8 pass in.
        decryptedStrings = new String[9];
        encryptedStrings = new String[9];
        initStrings();
        // The set is concurrent so that add can act as a try-lock across threads: it returns false
        // while another call holds the same key.
        inFlight = ConcurrentHashMap.newKeySet();
        // Entries are dropped five seconds after they are written, so the cache does not keep one
        // entry per sender forever.
        cooldowns = Caffeine.newBuilder()
                .expireAfterWrite(5, TimeUnit.SECONDS)
                .build();
    }

    @Getter
    protected T owner;
    /**
     * Null until attach sets it from the owner's storage; every dispatch path reads it, so attach
     * must come first.
     */
    @Getter
    private CommandHandler context;
    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private String permission;
    @Getter
    @Setter
    private List<String> names;
    @Getter
    @Setter
    private List<String> requiredTags;

    /**
     * Has no setter; only enableAsync changes it. execute reads it to choose inline or submitted
     * execution.
     */
    private boolean async;
    @Getter
    @Setter
    private boolean deduplicate = true;

    @Getter
    @Setter
    private double maxWait = 0.2;
    @Getter
    @Setter
    private double cooldown = 0.5;

    public AbstractCommand(String name) {
        this.name = name;
        this.names = new ArrayList<>();
        this.requiredTags = new ArrayList<>();
    }

    /**
     * Returns null when the call is cooled down, duplicated, lacks a required tag, or fails;
     * otherwise returns what filter returns. Example: senders "Steve" and "STEVE" both give the
     * table prefix plus "steve", so they share one lock.
     */
    @Nullable
    public final List<String> tryDispatch(
            Object key,
            String senderName,
            boolean hasCooldown,
            String label,
            String[] args
    ) {
        // Locale.ENGLISH keeps case mapping independent of the default locale, so one name always
        // maps to one key.
        String lockKey = site0(2, SITE_KEY) + senderName.toLowerCase(Locale.ENGLISH);

        if (hasCooldown) {
            Long lastUse = cooldowns.getIfPresent(lockKey);
            long now = System.currentTimeMillis();
            // A hit inside the window returns before inFlight is touched. Otherwise the time is
            // stored below before the duplicate check, so a call later rejected as a duplicate
            // still stamps the cooldown.
            if (lastUse != null && now - lastUse <= cooldown) {
                return null;
            }
            cooldowns.put(lockKey, now);
        }

        if (deduplicate) {
            // This return sits outside the try, so the finally cannot remove a key that another
            // running call holds.
            if (!inFlight.add(lockKey)) return null;
        }
        try {
            // hasCooldown also picks the sender lookup: findByValue(key) when true, the context's
            // default user when false.
            Logger2 logger = hasCooldown ? context.findByValue(key) : context.getDefaultUser();
            return dispatchChecked(logger, label, args);
        } finally {
            // Runs even if the lookup or the command throws, so the key is always released after a
            // run that took it.
            inFlight.remove(lockKey);
        }
    }

    /**
     * Same gating as tryDispatch, but it runs execute and returns nothing. It reads its lock
     * prefix from table slot 0 instead of slot 2.
     */
    public final void dispatch(
            Object key,
            String senderName,
            boolean hasCooldown,
            String label,
            String[] args
    ) {
        String lockKey = site1(0, SITE_KEY) + senderName.toLowerCase(Locale.ENGLISH);

        if (hasCooldown) {
            Long lastUse = cooldowns.getIfPresent(lockKey);
            long now = System.currentTimeMillis();
            if (lastUse != null && now - lastUse <= cooldown) {
                return;
            }
            cooldowns.put(lockKey, now);
        }

        if (deduplicate) {
            if (!inFlight.add(lockKey)) return;
        }
        try {
            Logger2 logger = hasCooldown ? context.findByValue(key) : context.getDefaultUser();
            execute(logger, label, args);
        } finally {
            inFlight.remove(lockKey);
        }
    }

    /**
     * Takes an already resolved Logger2. The cooldown applies only when it is a PlayerSession, and
     * the lock name comes from key.prefix() instead of a sender name.
     */
    public final void invoke2(Logger2 key, String prefix, String[] raw) {
        String lockKey =
                site2(1, SITE_KEY) + key.prefix().toLowerCase(Locale.ENGLISH);
        if (key instanceof PlayerSession) {
            Long lastUse = cooldowns.getIfPresent(lockKey);
            long now = System.currentTimeMillis();
            if (lastUse != null && now - lastUse <= cooldown) return;
            cooldowns.put(lockKey, now);
        }
        if (deduplicate) {
            if (!inFlight.add(lockKey)) return;
        }
        try {
            execute(key, prefix, raw);
        } finally {
            inFlight.remove(lockKey);
        }
    }

    /**
     * A non-empty requiredTags list lets the call through only if isSilenced returns true for at
     * least one tag. An empty list means no restriction. addRequiredTag stores tags lowercased,
     * but setRequiredTags can install any list.
     */
    private List<String> dispatchChecked(Logger2 logger, String prefix, String[] raw) {
        if (!this.requiredTags.isEmpty()) {
            boolean found = false;
            for (String tag : this.requiredTags) {
                if (logger.isSilenced(tag)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return null;
            }
        }

        try {
            return filter(logger, prefix, raw);
        } catch (Exception e) {
            logger.log(site3(3, LOG_SITE_KEY));
            ErrorLogger.error(
                    site4(4, LOG_SITE_KEY) + prefix.toLowerCase(Locale.ENGLISH),
                    e,
                    new Object[0]
            );
            return null;
        }
    }

    /**
     * Wraps the body in a Runnable so the same code runs either inline or on the owner's executor.
     * In async mode the PlayerSession online check runs when the task runs, not when it is
     * submitted.
     */
    public final void execute(Logger2 key, String prefix, String[] raw) {
        Runnable callback = () -> {
            if (key instanceof PlayerSession) {
                PlayerSession player = (PlayerSession) key;
                if (!player.isOnline()) {
                    return;
                }
            }

            try {
                executeCommand(key, prefix, raw);
            } catch (Exception e) {
                key.log(site5(5, LOG_SITE_KEY));
                ErrorLogger.error(
                        site6(6, LOG_SITE_KEY)
                                + prefix.toLowerCase(Locale.ENGLISH)
                                + site7(7, LOG_SITE_KEY)
                                + key.prefix()
                                + site8(8, LOG_SITE_KEY)
                                + this.async,
                        e,
                        new Object[0]
                );
            }
        };
        // In async mode this returns right after submit, so the finally in dispatch or invoke2
        // frees the lock before executeCommand runs. For async commands, deduplicate guards only
        // the submission.
        if (this.async) {
            owner.setDebug(true).submit(callback);
        } else {
            callback.run();
        }
    }

    /**
     * Default returns null, so tryDispatch yields null unless a subclass overrides this.
     */
    protected List<String> filter(Logger2 key, String prefix, String[] raw) {
        return null;
    }

    /**
     * Any exception thrown here is caught by execute and logged, not passed to the caller.
     */
    protected abstract void executeCommand(Logger2 key, String prefix, String[] raw);

    public void onAttached() {

    }

    /**
     * Stores the owner through an unchecked cast to T, so a platform of the wrong type only fails
     * later where T is used. It then fetches this command's Lifecycle from storage and starts it
     * before onAttached, so the hook runs on a started lifecycle.
     */
    public Lifecycle attach(AntiBotPlatform<?> owner) {
        this.owner = (T) owner;
        this.context = this.owner.getStorage();
        Lifecycle lc = this.context.findByKey(this);
        lc.start();
        onAttached();
        return lc;
    }

    /**
     * Returns this for chaining. This is the only place async changes, and it only ever sets it to
     * true.
     */
    public AbstractCommand<T> enableAsync() {
        this.async = true;
        return this;
    }

    public boolean isAsync() {
        return async;
    }

    /**
     * Lowercases with Locale.ENGLISH to match the lowercased lock keys; duplicate tags are kept.
     */
    public void addRequiredTag(String tag) {
        this.requiredTags.add(tag.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Each alias is lowercased and appended; duplicates are not removed.
     */
    public void addNames(String... names) {
        for (String name : names) {
            this.names.add(name.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Caches one linkage result per slot in ten atomic slots. Slot 1 holds the bootstrap handle,
     * and slots 0 and 2 to 9 hold the call sites used by site0 to site8. A failure is stored as
     * the error and thrown again on every get, so a failed link is never retried.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Only the first writer's cell is kept. A thread that loses the race gets the winner's
            // cell back, so all callers see one result per slot.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in args[2]. Errors pass through unchanged; any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) out).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. Passing the
         * result through identity for the class in args[2] casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError, or reuses its cause if that
         * already is one. For example, NoSuchMethodException becomes NoSuchMethodError, and any
         * other case becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        /**
         * Erasure makes the cast to T unchecked, so t is thrown as it is, checked exceptions
         * included, without a throws clause on callers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static long desKey;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    // Bootstrap for the string call sites; links them to the static decrypt method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found static method to the call site's type, here type1's (int, long)
        // returning String, and MutableCallSite wraps the adapted handle.
        try {
            return new MutableCallSite(lookup.findStatic(AbstractCommand.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureStrings.reveal("", (byte) 117, 70),
                            AbstractCommand.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorStrings.unscramble("", (byte) 117, 69) + name
                    + StringDecryptorF.reveal("", (byte) 117, 70)
                    + type.toString(), e);
        }
    }

    // Decrypts one entry of the string table and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decrypts only the first time an index is asked for; later calls return the cached entry.
        // There is no lock, so two threads may both decrypt a slot and store equal strings.
        long k = key ^ 0x6cL ^ 0x7c0bc6b35a53bdc2L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.decrypt("", (byte) 115, 68));
            }
            // Splits k big-endian into eight key bytes: k << i*8 >>> 56 keeps byte i from the top.
            // For example, k = 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            // The IV is eight zero bytes, and each table entry is Base64-decoded before it is
            // decrypted as UTF-8 text.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            desKey = -4811949945676949159L;
            // Uses the same XOR constant as a, so keys built here and in a come from the same
            // mixing step.
            long key = desKey ^ 0x7c0bc6b35a53bdc2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            int switcher = 1;
            for (int i = 0; i < switcher; i++) {
                switch (i) {
                    case 0: {
                        // This case fills all nine slots that a later decrypts on demand.
                        encryptedStrings[0] = StringDecoderD.decode("", (byte) 106, 67);
                        encryptedStrings[1] = StringDecoderC2.unscramble("", (byte) 106, 69);
                        encryptedStrings[2] = StringDecoderJ.decode("", (byte) 106, 67);
                        encryptedStrings[3] = ChatStringsB.decrypt("", (byte) 106, 68);
                        encryptedStrings[4] = SignatureStrings.decode("", (byte) 106, 67);
                        encryptedStrings[5] = StringCipherC.unmask("", (byte) 106, 65);
                        encryptedStrings[6] = StringDecoderC.decode("", (byte) 106, 67);
                        encryptedStrings[7] = StringDecoderC.unscramble("", (byte) 106, 69);
                        encryptedStrings[8] = StringDecoderD.unmask("", (byte) 106, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderB.decode("", (byte) 106, 67);
                        encryptedStrings[1] = DescriptorDecoder.decrypt("", (byte) 106, 68);
                        encryptedStrings[2] = StringDecoderC.reveal("", (byte) 106, 70);
                        encryptedStrings[3] = StringDecoderA2.decrypt("", (byte) 106, 68);
                        encryptedStrings[4] = StringDecoder2.unmask("", (byte) 106, 65);
                        encryptedStrings[5] = StringDecoderD.unscramble("", (byte) 106, 69);
                        encryptedStrings[6] = StringDecryptorL.decrypt("", (byte) 106, 68);
                        encryptedStrings[7] = StringDecryptorF.restore("", (byte) 106, 66);
                        encryptedStrings[8] = StringDecoderC2.unscramble("", (byte) 106, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = TableStrings.unscramble("", (byte) 106, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecryptorL.reveal("", (byte) 106, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the failure unchanged. Any throwable that is not an Error, thrown from the
            // static initializer, reaches callers as an ExceptionInInitializerError.
            throw rethrow(t);
        }
    }


    /**
     * Same unchecked generic throw as CallSiteLinkage.pass, letting checked exceptions escape
     * without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links slot 0 on first use through the bootstrap from handle0, then calls the target with
     * (index, key). invokeExact needs the exact (int, long) to String shape, which the String cast
     * and the argument types give.
     */
    private static String site0(int index, long key)
    {
        String r=null;
        int id=0;
        CallSiteLinkage c=CallSiteLinkage.cells.get(id);
        if(c==null)
        {
            try
            {
                c=CallSiteLinkage.keep(id,CallSiteLinkage.site(handle0(),MethodHandles.lookup(),"",type1()),null);
            }
            catch(LinkageError t)
            {
                c=CallSiteLinkage.keep(id,null,t);
            }
        }
        try
        {
            Object o=c.get();
            r=(String)((CallSite)o).getTarget().invokeExact(index,key);
        }
        catch(Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
        return r;
    }

    /**
     * Looks up a static method whose type, from type0, is that of the bootstrap c, and caches it
     * in slot 1. Reflective failures are turned into LinkageErrors by failure.
     */
    private static MethodHandle handle0()
    {
        int id=1;
        CallSiteLinkage c=CallSiteLinkage.cells.get(id);
        if(c==null)
        {
            try
            {
                c=CallSiteLinkage.keep(id,MethodHandles.lookup().findStatic(AbstractCommand.class,"",type0()),null);
            }
            catch(ReflectiveOperationException e)
            {
                c=CallSiteLinkage.keep(id,null,CallSiteLinkage.failure(e));
            }
            catch(LinkageError t)
            {
                c=CallSiteLinkage.keep(id,null,t);
            }
        }
        return(MethodHandle)c.get();
    }

    /**
     * Describes the bootstrap signature (Lookup, String, MethodType) returning Object, matching c.
     */
    private static MethodType type0()
    {
        MethodType mt=null;
        Class<?>[] s=new Class<?>[3];
        s[0]=MethodHandles.Lookup.class;s[1]=String.class;s[2]=MethodType.class;mt=MethodType.methodType(Object.class,s);
        return mt;
    }

    /**
     * Describes (int, long) returning String, the type of a and of every string call site.
     */
    private static MethodType type1()
    {
        MethodType mt=null;
        Class<?>[] s=new Class<?>[2];
        s[0]=int.class;s[1]=long.class;mt=MethodType.methodType(String.class,s);
        return mt;
    }

    /**
     * Same as site0 but cached in slot 2; dispatch uses it for its lock prefix.
     */
    private static String site1(int index, long key)
    {
        String r=null;
        int id=2;
        CallSiteLinkage c=CallSiteLinkage.cells.get(id);
        if(c==null)
        {
            try
            {
                c=CallSiteLinkage.keep(id,CallSiteLinkage.site(handle0(),MethodHandles.lookup(),"",type1()),null);
            }
            catch(LinkageError t)
            {
                c=CallSiteLinkage.keep(id,null,t);
            }
        }
        try
        {
            Object o=c.get();
            r=(String)((CallSite)o).getTarget().invokeExact(index,key);
        }
        catch(Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
        return r;
    }

    /**
     * Same as site0 but cached in slot 3; invoke2 uses it for its lock prefix.
     */
    private static String site2(int index, long key)
    {
        String r=null;
        int id=3;
        CallSiteLinkage c=CallSiteLinkage.cells.get(id);
        if(c==null)
        {
            try
            {
                c=CallSiteLinkage.keep(id,CallSiteLinkage.site(handle0(),MethodHandles.lookup(),"",type1()),null);
            }
            catch(LinkageError t)
            {
                c=CallSiteLinkage.keep(id,null,t);
            }
        }
        try
        {
            Object o=c.get();
            r=(String)((CallSite)o).getTarget().invokeExact(index,key);
        }
        catch(Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
        return r;
    }

    /**
     * Same pattern with slot 4; gives the message sent to the sender when filter throws.
     */
    private static String site3(int index, long key)
    {
        String r=null;
        int id=4;
        CallSiteLinkage c=CallSiteLinkage.cells.get(id);
        if(c==null)
        {
            try
            {
                c=CallSiteLinkage.keep(id,CallSiteLinkage.site(handle0(),MethodHandles.lookup(),"",type1()),null);
            }
            catch(LinkageError t)
            {
                c=CallSiteLinkage.keep(id,null,t);
            }
        }
        try
        {
            Object o=c.get();
            r=(String)((CallSite)o).getTarget().invokeExact(index,key);
        }
        catch(Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
        return r;
    }

    /**
     * Same pattern with slot 5; gives the ErrorLogger prefix for filter failures.
     */
    private static String site4(int index, long key)
    {
        String r=null;
        int id=5;
        CallSiteLinkage c=CallSiteLinkage.cells.get(id);
        if(c==null)
        {
            try
            {
                c=CallSiteLinkage.keep(id,CallSiteLinkage.site(handle0(),MethodHandles.lookup(),"",type1()),null);
            }
            catch(LinkageError t)
            {
                c=CallSiteLinkage.keep(id,null,t);
            }
        }
        try
        {
            Object o=c.get();
            r=(String)((CallSite)o).getTarget().invokeExact(index,key);
        }
        catch(Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
        return r;
    }

    /**
     * Same pattern with slot 6; gives the message sent to the sender when executeCommand throws.
     */
    private static String site5(int index, long key)
    {
        String r=null;
        int id=6;
        CallSiteLinkage c=CallSiteLinkage.cells.get(id);
        if(c==null)
        {
            try
            {
                c=CallSiteLinkage.keep(id,CallSiteLinkage.site(handle0(),MethodHandles.lookup(),"",type1()),null);
            }
            catch(LinkageError t)
            {
                c=CallSiteLinkage.keep(id,null,t);
            }
        }
        try
        {
            Object o=c.get();
            r=(String)((CallSite)o).getTarget().invokeExact(index,key);
        }
        catch(Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
        return r;
    }

    /**
     * Same pattern with slot 7; starts the ErrorLogger text for executeCommand failures.
     */
    private static String site6(int index, long key)
    {
        String r=null;
        int id=7;
        CallSiteLinkage c=CallSiteLinkage.cells.get(id);
        if(c==null)
        {
            try
            {
                c=CallSiteLinkage.keep(id,CallSiteLinkage.site(handle0(),MethodHandles.lookup(),"",type1()),null);
            }
            catch(LinkageError t)
            {
                c=CallSiteLinkage.keep(id,null,t);
            }
        }
        try
        {
            Object o=c.get();
            r=(String)((CallSite)o).getTarget().invokeExact(index,key);
        }
        catch(Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
        return r;
    }

    /**
     * Same pattern with slot 8; gives the text placed between the label and the sender prefix.
     */
    private static String site7(int index, long key)
    {
        String r=null;
        int id=8;
        CallSiteLinkage c=CallSiteLinkage.cells.get(id);
        if(c==null)
        {
            try
            {
                c=CallSiteLinkage.keep(id,CallSiteLinkage.site(handle0(),MethodHandles.lookup(),"",type1()),null);
            }
            catch(LinkageError t)
            {
                c=CallSiteLinkage.keep(id,null,t);
            }
        }
        try
        {
            Object o=c.get();
            r=(String)((CallSite)o).getTarget().invokeExact(index,key);
        }
        catch(Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
        return r;
    }

    /**
     * Same pattern with slot 9, the last of the ten cells; gives the text placed before the async
     * flag.
     */
    private static String site8(int index, long key)
    {
        String r=null;
        int id=9;
        CallSiteLinkage c=CallSiteLinkage.cells.get(id);
        if(c==null)
        {
            try
            {
                c=CallSiteLinkage.keep(id,CallSiteLinkage.site(handle0(),MethodHandles.lookup(),"",type1()),null);
            }
            catch(LinkageError t)
            {
                c=CallSiteLinkage.keep(id,null,t);
            }
        }
        try
        {
            Object o=c.get();
            r=(String)((CallSite)o).getTarget().invokeExact(index,key);
        }
        catch(Throwable t)
        {
            throw CallSiteLinkage.pass(t);
        }
        return r;
    }

}
