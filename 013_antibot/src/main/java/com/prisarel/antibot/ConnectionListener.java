/*
 * ConnectionListener adapts a ProxyContext to the AntiBotModule interface on a Velocity proxy. Its
 * lifecycle methods forward to the context's start, stop and reload hooks, and its getters wrap
 * the proxy server, the loader or the context in small API objects. A few text pieces (version
 * parts, a storage key and a separator) come from the linkedString methods. Each of these lazily
 * links a call site through bootstrap to a static (int, long) to String lookup, which DES-decrypts
 * one Base64 entry of encryptedStrings and caches it in decryptedStrings. The static initializer
 * must size both arrays and run initStrings before any lookup happens.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.util.ProxyVersion;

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
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionListener
implements AntiBotModule {
    /**
     * Shared by every accessor below; each getter builds a new wrapper around it per call, with
     * nothing cached here.
     */
    final ProxyContext context;

    @Override
    public PluginInfo getCache() {
        return new PluginInfoImpl(this.context);
    }

    @Override
    public void close() {
        // close() delegates to the context's onStop hook.
        this.context.onStop();
    }

    @Override
    public ServiceApi getStats() {
        return new ServerListApi(this.context.getProxyServer());
    }

    @Override
    public void reset() {
        // reset() triggers the context's onPlatformStart, while start() below triggers
        // onPlatformStop; keep these pairings in mind when changing either side.
        this.context.onPlatformStart();
    }

    public ConnectionListener(ProxyContext context) {
        this.context = context;
    }

    @Override
    public VersionData getSettings() {
        ProxyVersion version = this.context.getProxyServer().getVersion();
        // The third argument joins the version, a looked-up separator (slot 0), the vendor and a
        // looked-up suffix (slot 1); enabledFlag evaluates to 0, so the last argument is false.
        return new VersionData(version.getName(), version.getVersion(), version.getVersion() + linkedString0(keyIndex, keyLong) + version.getVendor() + linkedString1(seedC, seedD ^ seedE), VersionFormat.PROXY, enabledFlag != 0);
    }

    @Override
    public void flush() {
        try {
            Collection<RegisteredServer> servers = this.context.getProxyServer().getAllServers();
            // With no servers, or a null collection, nothing is written and the stored value stays
            // as it was.
            if (servers != null && !servers.isEmpty()) {
                List<String> formatted = servers.stream().map(server -> {
                    ServerInfo info = server.getServerInfo();
                    // Each server becomes its name, a looked-up separator (slot 4, since maskM &
                    // maskN is 4 & -1 = 4), then its address.
                    return info.getName() + linkedString2(maskM & maskN, seedO) + info.getAddress();
                }).collect(Collectors.toList());
                // The storage key comes from slot 2 (countG) and the joiner from slot 3 (indexI &
                // maskJ); the whole list is written as one string.
                this.context.core.getSettings().getStorage().set(linkedString3(countG, seedH), String.join(linkedString4(indexI & maskJ, seedK), formatted));
            }
        }
        catch (NoSuchMethodError noSuchMethodError) {
            // ignored when the proxy API lacks these methods
        }
    }

    @Override
    public PlayerEntry[] getEntries() {
        return this.context.newModuleArray();
    }

    @Override
    public SchedulerApi getConfig() {
        return new SchedulerImpl(this.context.getLoader());
    }

    @Override
    public ConfigApi getHandler() {
        // Passes this module itself rather than the context, so ConfigImpl can reach every
        // accessor here.
        return new ConfigImpl(this);
    }

    @Override
    public void start() {
        this.context.onPlatformStop();
    }

    @Override
    public ConsoleApi getListener() {
        ProxyServer server = this.context.getProxyServer();
        // The console wrapper gets both the server and a source built from its console command
        // source.
        return new ConsoleImpl(server, ConsoleSourceHelper.create(server, server.getConsoleCommandSource()));
    }

    @Override
    public ServiceApi getState() {
        return new LoggerImpl(this.context);
    }

    @Override
    public void stop() {
        // stop() maps to the context's onReload hook, not to a stop hook.
        this.context.onReload();
    }

    @Override
    public boolean contains2(String text) {
        // The text argument is ignored; disabledFlag evaluates to 0, so this returns false.
        return disabledFlag != 0;
    }

    /**
     * Cache filled lazily by index; a null entry means that slot has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int maskM;
    private static long seedD;
    private static int seedC;
    /**
     * Integer.reverse(0) is 0, so the version separator uses slot 0.
     */
    private static int keyIndex = Integer.reverse(0);
    private static int disabledFlag;
    private static int enabledFlag;
    private static long seedE;
    private static long keyLong = Long.reverse(-8714231288697240243L);
    private static long seedK;
    private static int maskJ;
    /**
     * Base64 ciphertexts filled once by initStrings; index i pairs with decryptedStrings[i].
     */
    private static String[] encryptedStrings;
    private static long cipherSeed;
    private static int maskN;
    private static int indexI;
    private static int decryptedSize;
    private static int encryptedSize;
    private static long seedH;
    private static long seedO;
    private static int countG;

    static {
        // Each int field is a rotate of a constant, with shift distances taken mod 32: 8 >>> 163
        // is 8 >>> 3 = 1, and 8 << -163 is 8 << 29, which overflows to 0, so seedC = 1.
        seedC = 8 >>> 163 | 8 << -163;
        seedD = Long.reverse(3391444509674653005L);
        seedE = Long.reverse(-6341068275337658368L);
        enabledFlag = (0 >>> 115 | 0 << -115) & ~0;
        // 2^29 >>> 28 gives 2, and 2^29 << 4 overflows to 0, so countG = 2.
        countG = 536870912 >>> 124 | 536870912 << ~124 + 1;
        seedH = Long.reverse(-8714231288697240243L);
        // Reversing the bits of 0xC0000000 gives 3; with maskJ = -1 below, indexI & maskJ stays 3.
        indexI = Integer.reverse(-1073741824);
        maskJ = (-1 >>> 75 | -1 << -75) & ~0;
        seedK = Long.reverse(-8714231288697240243L);
        disabledFlag = (0 >>> 2 | 0 << ~2 + 1) & ~0;
        // 2^27 >>> 25 gives 4, and 2^27 << 7 overflows to 0, so maskM = 4; maskN is -1, so their
        // AND is 4.
        maskM = (134217728 >>> 153 | 134217728 << -153) & ~0;
        maskN = (-1 >>> 79 | -1 << ~79 + 1) & ~0;
        seedO = Long.reverse(-8714231288697240243L);
        // 40 >>> 3 gives 5, and 40 << 29 overflows to 0; encryptedSize also works out to 5, so
        // both arrays hold slots 0 to 4, matching the five indexes used above.
        decryptedSize = (40 >>> 35 | 40 << -35) & ~0;
        encryptedSize = Integer.reverse(-1610612736);
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];
        // Runs last because it writes into encryptedStrings, which is allocated on the line
        // before.
        initStrings();
    }

    // Links a call site to the string decryptor method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by the name built from the byte array and by a
            // descriptor from DescriptorText, adapts it to the requested call-site type with
            // asType, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ConnectionListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decrypt("",
                    (byte) 36, 68), ConnectionListener.class.getClassLoader()))
                    .asType(type));
        }
        catch (Exception exception) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the site name and type.
            throw new RuntimeException(LinkFailureText.unscramble("",
                    (byte) 36, 70) + name + LinkSeparatorText.decrypt("", (byte) 36, 68)
                    + type.toString(), exception);
        }
    }

    private static void initStrings() {
        try {
            cipherSeed = -5574654416563533580L;
            // The DES key material is this 64-bit XOR of the seed with a fixed constant.
            long mask = cipherSeed ^ 0x394ca5dd6cddf37aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are laid out most significant first: byte i is the value shifted left by
            // i*8 and then right by 56, which leaves bits 63-8i down to 56-8i.
            keyBytes[0] = (byte)(mask >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte)(mask << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivParameterSpec);
            int numEncrypted = 1;
            for (int switchKey = 0; switchKey < numEncrypted; ++switchKey) {
                switch (switchKey) {
                    case 0: {
                        // Slots 0 to 4 receive Base64 ciphertexts; each is only decrypted later,
                        // on first request, by the per-index lookup.
                        encryptedStrings[0] = EncodedChunk.decode("", (byte) 9, 67);
                        encryptedStrings[1] = EncodedBlock.decode("", (byte) 9, 67);
                        encryptedStrings[2] = EncodedPiece.unpack("", (byte) 9, 66);
                        encryptedStrings[3] = EncodedSegment.unscramble("", (byte) 9, 70);
                        encryptedStrings[4] = EncodedFragment.decrypt("", (byte) 9, 68);
                        continue;
                    }
                    case 1: {
                        encryptedStrings[0] = EncodedPart.decode("", (byte) 9, 67);
                        encryptedStrings[1] = EncodedSlice.unscramble("", (byte) 9, 70);
                        encryptedStrings[2] = EncodedRun.unmask("", (byte) 9, 69);
                        encryptedStrings[3] = EncodedSpan.unmask("", (byte) 9, 69);
                        encryptedStrings[4] = EncodedRecord.decode("", (byte) 9, 67);
                        continue;
                    }
                    case 2: {
                        encryptedStrings[0] = EncodedBlock.unwrap("", (byte) 9, 65);
                        continue;
                    }
                    case 4: {
                        encryptedStrings[0] = EncodedUnit.unmask("", (byte) 9, 69);
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // Passes the original Throwable on without wrapping, so class initialization fails
            // with the real cause.
            throw ConnectionListener.rethrow(thrown);
        }
    }

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller's long is folded with 0x15 and the same constant used in initStrings to form
        // the DES key.
        long realKey = key ^ 0x15L ^ 0x394ca5dd6cddf37aL;
        // Decryption happens once per index; later calls return the cached text whatever key they
        // pass, and an index of 5 or more throws ArrayIndexOutOfBoundsException.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Failure to obtain the cipher or the key factory surfaces as an unchecked
                // exception.
                throw new RuntimeException(CipherFailureText.unscramble("", (byte) 14, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(realKey >>> 56);
            for (int l = 1; l < keyBytes.length; ++l) {
                keyBytes[l] = (byte)(realKey << l * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivParameterSpec);
            // The slot's Base64 text is decoded, decrypted and read as UTF-8; a wrong key
            // typically surfaces as BadPaddingException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so a checked Throwable escapes unchecked; the RuntimeException
        // return type lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    private static String linkedString0(int index, long key) {
        // Cell 0 of the shared table belongs to this call site only.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linking calls the bootstrap handle with a lookup, a name and the (int, long) to
                // String type; keep stores the result so that racing first callers share a single
                // link.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                // A link failure is cached too, so every later call rethrows the same error from
                // get() instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires exactly (int, long) to String, which site() already checked
            // against the target's type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method that every linkedString method uses.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ConnectionListener.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site type, which must equal the lookup method's (int, long) to String signature.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int index, long key) {
        // Same pattern as linkedString0, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString2(int index, long key) {
        // Same pattern, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString3(int index, long key) {
        // Same pattern, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString4(int index, long key) {
        // Same pattern, using cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites and bootstrap handles, or the error met while linking them.
    private static final class Linkage {
        /**
         * Six cells: 0 and 2 to 5 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer's entry is stored; the read-back returns that winner, so
            // losing threads drop their own result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // Rethrows the cached error on every call, not just the first.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType passed by the caller; a CallSite whose target has
                // a different type is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; identity on
                // arguments[2] as a class then checks the returned value against that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused as is; otherwise the checks below run in order, so
            // the last matching exception type decides the error class.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original exception's own cause when present, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
