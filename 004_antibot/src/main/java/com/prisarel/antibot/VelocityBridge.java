/*
 * Connects the anti-bot core to a Velocity proxy by implementing ServerBridge. Most methods either
 * build a Velocity-backed helper from the wrapped bootstrap or forward lifecycle calls to it. Text
 * used in the runtime context and in the server log is kept encoded. The static initializer fills
 * a five-entry table, and each linkedStringN call reaches a(int, long) through a lazily linked
 * call site that decrypts and caches one entry. Call sites and the bootstrap handle live in
 * CallSiteCache cells, so each site links once and a linking failure is rethrown on every later
 * call.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VelocityBridge implements ServerBridge {
    /**
     * The int and long statics below are set once during class initialization. They are passed in
     * pairs to the linkedStringN methods: the int as a table index and the long as key input for
     * a(int, long).
     */
    private static int keyMaskB;
    private static long cipherKeyA;
    /**
     * Int shift counts are taken mod 32, so 0 >>> 34 | 0 << -34 is 0, and versionSeed selects
     * entry 0.
     */
    private static int versionSeed = 0 >>> 34 | 0 << -34;
    private static long cipherKeyB;
    private static int decodedCount;
    private static int nameSeed;
    private static int addressSeed;
    private static int keyMaskC;
    private static int enabledFlag;
    private static int debugFlag;
    private static long versionSaltA;
    private static long nameSaltA;
    private static int encodedCount;
    /**
     * Filled by initStrings and read by a(int, long); decodedStrings at the same index caches the
     * plain result.
     */
    private static String[] encodedStrings;
    private static int addressMask;
    private static long nameSaltB;
    private static long addressSalt;
    private static long keySalt;
    private static int versionFlag;
    private static long versionSaltB;
    private static String[] decodedStrings;

    static {
        // Order matters here: decodedCount and encodedCount must be set before the arrays are
        // sized, and the arrays must exist before initStrings writes into them. Traced int values:
        // versionFlag = reverse(MIN_VALUE) = 1, keyMaskC = reverse(0xC0000000) = 3, keyMaskB and
        // addressMask = -1, debugFlag and enabledFlag = 0, decodedCount = reverse(0xA0000000) = 5.
        cipherKeyA = Long.reverse(-4480105189816570171L);
        versionFlag = Integer.reverse(Integer.MIN_VALUE);
        versionSaltA = Long.reverse(-7218293763257831739L);
        versionSaltB = Long.reverse(6485183463413514240L);
        debugFlag = Integer.reverse(0);
        // A shift by 224 is a shift by 0 (224 mod 32), so nameSeed = 2 | 2 = 2.
        nameSeed = 2 >>> 224 | 2 << -224;
        nameSaltA = Long.reverse(-7218293763257831739L);
        nameSaltB = Long.reverse(6485183463413514240L);
        keyMaskC = Integer.reverse(-1073741824);
        keyMaskB = Integer.reverse(-1);
        keySalt = Long.reverse(-4480105189816570171L);
        enabledFlag = Integer.reverse(0);
        // 38 mod 32 = 6 and -38 mod 32 = 26, so 256 >>> 6 = 4 and 256 << 26 overflows to 0, giving
        // addressSeed = 4.
        addressSeed = 256 >>> 38 | 256 << ~38 + 1;
        addressMask = Integer.reverse(-1);
        addressSalt = Long.reverse(-4480105189816570171L);
        decodedCount = Integer.reverse(-1610612736);
        // Same rotate pattern: 40 >>> 3 = 5 and 40 << 29 drops every set bit, so encodedCount = 5.
        // That matches the five indexes 0 to 4 used by the linkedStringN calls.
        encodedCount = 40 >>> 227 | 40 << ~227 + 1;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * This is the only final instance field, so the Lombok-generated constructor takes just this
     * bootstrap. Every factory and lifecycle method reaches the proxy, loader or core through it.
     */
    final VelocityAntiBotBootstrap delegate;

    /**
     * Each factory method returns a new object per call; the bridge caches none of them.
     */
    @Override
    public TaskScheduler createScheduler() {
        return new VelocityTaskScheduler(delegate.getLoader());
    }

    @Override
    public PlayerLookup createPlayerLookup() {
        ProxyServer server = delegate.getProxy();
        return new VelocityServerAdapter(server, VelocityConsoleSender.create(server, server.getConsoleCommandSource()));
    }

    @Override
    public EventRegistrar createCommandFilter() {
        return new CommandFilter(delegate);
    }

    @Override
    public ListenerRegistrar createListenerRegistrar() {
        return new ChannelMessageRegistrar(delegate);
    }

    @Override
    public EventRegistrar createDisconnectListener() {
        return new DisconnectListener(delegate.getProxy());
    }

    @Override
    public RuntimeContext getRuntimeContext() {
        ProxyVersion buildInfo = delegate.getProxy().getVersion();
        // The third field is built as version + decoded entry 0 + vendor + decoded entry 1, using
        // versionSeed = 0 and versionFlag = 1. The last argument is false because debugFlag is 0.
        return new RuntimeContext(buildInfo.getName(), buildInfo.getVersion(), buildInfo.getVersion()
                + linkedString0(versionSeed, cipherKeyA) + buildInfo.getVendor()
                + linkedString1(versionFlag, versionSaltA ^ versionSaltB),
                CheckMode.PROXY, debugFlag != 0);
    }

    @Override
    public SettingsReader createSettingsReader() {
        return new DataStoreAdapter(this);
    }

    @Override
    public FallbackMessageResources[] getFallbackMessageResources() {
        return delegate.createSlots();
    }

    @Override
    public void tick() {
        delegate.tick();
    }

    @Override
    public boolean isEnabled(String name) {
        // The result depends only on enabledFlag, which is 0, so it is false for every name.
        return enabledFlag != 0;
    }

    /**
     * Reload, tick, start and shutdown each forward one-to-one to the bootstrap's core methods.
     */
    @Override
    public void reload() {
        delegate.reloadCore();
    }

    @Override
    public void logServers() {
        // A NoSuchMethodError raised anywhere in this block is swallowed. The log entry is then
        // not written and the caller continues.
        try {
            Collection<RegisteredServer> registeredServers = delegate.getProxy().getAllServers();
            // A null or empty server collection writes nothing to the log.
            if (registeredServers != null && !registeredServers.isEmpty()) {
                List<String> servers = registeredServers.stream().map(registeredServer -> {
                    ServerInfo si = registeredServer.getServerInfo();
                    // Each entry becomes name + decoded entry 4 + address, where 4 = addressSeed &
                    // addressMask = 4 & -1.
                    return si.getName() + linkedString2(addressSeed & addressMask, addressSalt)
                            + si.getAddress();
                }).collect(Collectors.toList());
                // Stores the joined list under decoded entry 2 (nameSeed = 2) as key. Decoded
                // entry 3 (keyMaskC & keyMaskB = 3 & -1 = 3) is placed between entries.
                delegate.core.getLogger().getEventHandler().put(linkedString3(nameSeed, nameSaltA ^ nameSaltB),
                        String.join(linkedString4(keyMaskC & keyMaskB, keySalt), servers));
            }
        } catch (NoSuchMethodError ignored) {
        }
    }

    @Override
    public void shutdown() {
        delegate.shutdownCore();
    }

    @Override
    public void start() {
        delegate.startCore();
    }

    // Fills the encoded string table read by a(int, long).
    private static void initStrings() {
        // Any failure in this block, including checked exceptions from cipher setup, propagates
        // unchanged through rethrow, so the class fails to initialize.
        try {
            byte[] b = new byte[8];
            cipherKeyB = -6667973833273717799L;
            long temp0 = cipherKeyB;
            long temp1 = temp0 ^ (long)0x48763abe90082611L;
            Cipher c = Cipher.getInstance(new String(new byte[]{(byte)68,(byte)69,(byte)83,(byte)47,(byte)67,(byte)66,(byte)67,(byte)47,(byte)80,(byte)75,(byte)67,(byte)83,(byte)53,(byte)80,(byte)97,(byte)100,(byte)100,(byte)105,(byte)110,(byte)103}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68,(byte)69,(byte)83}, StandardCharsets.UTF_8));
            b[0] = (byte)(temp1 >>> 56);
            // b[i] = (temp1 << 8i) >>> 56 keeps byte i counted from the most significant end, so
            // 0x0102030405060708 yields {1, 2, ..., 8}.
            for (int i = 1; i < 8; ++i) {
                b[i] = (byte)(temp1 << i * 8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            // With count = 1 the loop runs once with i = 0, so case 0 supplies all five entries.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        // Each entry comes from a helper's decode(text, 7, n). a(int, long) later
                        // reads the stored value as Base64 and decrypts it.
                        encodedStrings[0] = BootstrapTextsA.decode("\u0516\u0528\u0526\u0539\u0539\u04F7\u04FE\u0538\u0534\u0522\u0512\u050B", (byte)7, 69);
                        encodedStrings[1] = ErrorMessageDecoder.decode("\u00DE\u00FA\u0100\u00D7\u00C7\u0108\u00DA\u010C\u00D6\u00CB\u00FE\u00D5", (byte)7, 66);
                        encodedStrings[2] = EncodedStrings03.decode("\u04FA\u0516\u0528\u051B\u0540\u0533\u0511\u0535\u0516\u0537\u0542\u0517\u0540\u0516\u0513\u0517\u0507\u051E\u053F\u053E\u054C\u0529\u0516\u0517", (byte)7, 70);
                        encodedStrings[3] = DescriptorTexts.decode("\u0442\u0416\u041D\u0406\u041C\u0407\u0434\u0446\u0429\u0448\u040C\u0412", (byte)7, 68);
                        encodedStrings[4] = StringDecoderQ.decode("\u03FA\u042C\u03FE\u041D\u0441\u0407\u0401\u041B\u0448\u0438\u0447\u0412", (byte)7, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringTableA.decode("\u00F3\u0107\u00C2\u00F3\u00DB\u00D4\u00C3\u00FF\u00C6\u00FD\u00E4\u00D5", (byte)7, 65);
                        encodedStrings[1] = StringDecoderD2.decode("\u00D8\u0100\u00E0\u00DB\u00C9\u00DB\u00D6\u0107\u0103\u00FF\u0102\u00D5", (byte)7, 66);
                        encodedStrings[2] = StringDecoderE.decode("\u0401\u041D\u042F\u0422\u0447\u043A\u0418\u043C\u041D\u043E\u0447\u0437\u042D\u0428\u041C\u0443\u043F\u0451\u041D\u044E\u0414\u0446\u041D\u041E", (byte)7, 67);
                        encodedStrings[3] = StringCipher.decode("\u00C0\u0104\u00F0\u00F1\u00F5\u00EA\u00D7\u00C3\u0107\u00FE\u00EC\u00D5", (byte)7, 66);
                        encodedStrings[4] = CipherStringDecoderC.decode("\u0538\u053C\u053A\u04F8\u0509\u0510\u0531\u04F5\u053A\u053D\u051A\u050B", (byte)7, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ErrorMessageDecoder.decrypt("\u0430\u0417\u0443\u0401\u0446\u0424\u043E\u0406\u0449\u0408\u044B\u0412", (byte)7, 67);
                        break;
                    }
                     case 4: {
                        encodedStrings[0] = StringDecoder9.decode("\u0410\u040D\u0430\u0443\u0404\u0411\u0400\u0426\u0429\u042A\u041A\u044F\u0426\u0448\u0448\u0408\u0445\u044D\u0456\u0443\u0429\u0456\u041D\u041E", (byte)7, 68);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Decrypts and caches the string at the given index; found by name from d.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key input is seed XOR 0x5a XOR a fixed constant; each linkedStringN caller supplies
        // its own long.
        long temp = seed ^ (long)0x5a ^ (long)0x48763abe90082611L;
        // Only a null slot triggers decryption, and later calls return the cached String. An index
        // outside 0 to 4 throws ArrayIndexOutOfBoundsException here, before any cipher work.
        if (decodedStrings[index] == null) {
            int count;
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{(byte)(0x36 + 0xe), (byte)(0x26 + 0x1f), (byte)(0x1e + 0x35), (byte)(0x26 + 0x9), (byte)(0x5 + 0x3e), (byte)(0x27 + 0x1b), (byte)(0xd + 0x36), (byte)(0x22 + 0xd), (byte)(0x0 + 0x50), (byte)(0x5 + 0x46), (byte)(0x26 + 0x1d), (byte)(0x0 + 0x53), (byte)(0x31 + 0x4), (byte)(0x22 + 0x2e), (byte)(0xf + 0x52), (byte)(0x2d + 0x37), (byte)(0x3f + 0x25), (byte)(0x29 + 0x40), (byte)(0x1b + 0x53), (byte)(0x5a + 0xd)}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(0x44), (byte)(0x43 + 0x2), (byte)(0x0 + 0x53)}, StandardCharsets.UTF_8));
            } catch (Exception ilaps) {
                throw new RuntimeException(DescriptorText.decode("\u049F\u04AC\u04AB\u046E\u04AE\u04AA\u04A5\u04AE\u04B9\u04A8\u0475\u04A8\u04B6\u04BD\u04B3\u04AD\u04BB\u04C1\u047D\u0813\u0812\u0818\u07F2\u0807\u07E8\u07E8\u0816\u0810\u0813\u07F4\u0814\u081C\u080F", (byte)45, 67));
            }
            byte[] salt = new byte[8];
            salt[0] = (byte)(temp >>> 56);
            // Same byte extraction as in initStrings: the top byte of temp goes first and the
            // lowest byte goes last, giving the eight-byte DES key.
            for (count = 1; count < 8; ++count) {
                salt[count] = (byte)(temp << count * 8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(salt)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it, and reads the result as UTF-8.
            decodedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return (String)decodedStrings[index];
    }

    // Bootstrap that links each call site to a(int, long).
    private static Object d(MethodHandles.Lookup caller, String name, MethodType type) {
        // Finds a static method of this class by a one-byte name and a decoded descriptor. It then
        // adapts that method with asType to the type the call site requested; a type that cannot
        // be adapted fails inside the try.
        byte[] salt = new byte[1];
        salt[0] = 97;
        try {
            return new MutableCallSite(caller.findStatic(VelocityBridge.class, new String(salt, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString((MethodDescriptorText.decode("\u044C\u046E\u0470\u0450\u0474\u0493\u048B\u04A1\u048D\u045C\u049A\u0490\u049E\u0498\u0461\u0486\u04A8\u04A7\u049F\u04A5\u049F\u0474", (byte)37, 67)), VelocityBridge.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The name argument is used only in this error message, together with the requested
            // type.
            throw new RuntimeException(StringDecoderC.decode("\u012C\u0139\u0138\u00FB\u013B\u0137\u0132\u013B\u0146\u0135\u0102\u0135\u0143\u014A\u0140\u013A\u0148\u014E\u010A\u04A0\u049F\u04A5\u047F\u0494\u0475\u0475\u04A3\u049D\u04A0\u0481\u04A1\u04A9\u049C\u0124", (byte)37, 65) + name + StringDecoderI2.decode("\u045E", (byte)37, 68) + type.toString(), e);
        }
    }

    /**
     * Throws any Throwable without declaring it. The cast to T is unchecked and erased, so the
     * original object leaves as-is, whether checked or not. The RuntimeException return type lets
     * callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Cell 0 holds this method's call site. The first call links it through the handle to d,
     * passing a name that d uses only for errors, and decryptType. invokeExact then needs the
     * target type to be exactly (int, long) -> String, which site checks. A LinkageError during
     * linking is cached, so every later call rethrows it instead of retrying.
     */
    private static String linkedString0(int i, long i2) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "\u3E80", decryptType()), null);
            } catch (LinkageError le) {
                linked = CallSiteCache.keep(0, null, le);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(i, i2);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Cell 1 caches the handle to d, which all five linkedStringN sites share. A
     * ReflectiveOperationException is converted to a LinkageError by failure before it is cached.
     */
    private static MethodHandle linkedHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(VelocityBridge.class, "d", bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(roe));
            } catch (LinkageError le) {
                linked = CallSiteCache.keep(1, null, le);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Describes (Lookup, String, MethodType) -> Object, the shape of d and of the arguments site
     * passes to it.
     */
    private static MethodType bootstrapType() {
        Class[] arr = new Class[3];
        arr[0] = MethodHandles.Lookup.class;
        arr[1] = String.class;
        arr[2] = MethodType.class;
        return MethodType.methodType(Object.class, arr);
    }

    /**
     * Describes (int, long) -> String, both the type requested from d and the exact type
     * invokeExact uses.
     */
    private static MethodType decryptType() {
        Class[] arr = new Class[2];
        arr[0] = int.class;
        arr[1] = long.class;
        return MethodType.methodType(String.class, arr);
    }

    /**
     * Same pattern as linkedString0, using cell 2.
     */
    private static String linkedString1(int i, long i2) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "\u3E83", decryptType()), null);
            } catch (LinkageError le) {
                linked = CallSiteCache.keep(2, null, le);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(i, i2);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern as linkedString0, using cell 3.
     */
    private static String linkedString2(int i, long i2) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "\u3E80", decryptType()), null);
            } catch (LinkageError le) {
                linked = CallSiteCache.keep(3, null, le);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(i, i2);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern as linkedString0, using cell 4.
     */
    private static String linkedString3(int i, long i2) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "\u3E80", decryptType()), null);
            } catch (LinkageError le) {
                linked = CallSiteCache.keep(4, null, le);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(i, i2);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same pattern as linkedString0, using cell 5.
     */
    private static String linkedString4(int i, long i2) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(linkedHandle(), MethodHandles.lookup(), "\u3E83", decryptType()), null);
            } catch (LinkageError le) {
                linked = CallSiteCache.keep(5, null, le);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(i, i2);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    // Lazily linked call sites and handles, one cell each.
    private static final class CallSiteCache {
        /**
         * Six cells: 0 and 2 through 5 for the linkedStringN call sites, and 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of value and error is meaningful: get returns value only when error is null.
         */
        CallSiteCache(Object o, LinkageError le) {
            this.value = o;
            this.error = le;
        }

        static CallSiteCache keep(int i, Object o, LinkageError le) {
            // compareAndSet lets only the first writer install a cell. A losing thread drops its
            // own result and returns the winner's, so all threads share one call site or one
            // failure per index.
            cells.compareAndSet(i, null, new CallSiteCache(o, le));
            return CallSiteCache.cells.get(i);
        }

        Object get() {
            // A cached failure is rethrown on each access, as the same error object every time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle handle, Object ... parameters) {
            try {
                // parameters is (lookup, name, type) and is forwarded to d unchanged.
                Object callSite = handle.invokeWithArguments(parameters);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested type, so the
                // mismatch surfaces during linking rather than at invokeExact.
                if (!((CallSite)callSite).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object ... parameters) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)parameters[2]).invoke(handle.invokeWithArguments(parameters));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers a LinkageError already present as the cause. Otherwise it maps by exception
         * type, with later checks overriding the IncompatibleClassChangeError default; for
         * example, NoSuchMethodException becomes NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError)roe.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                le = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(roe.getMessage());
            }
            // The new error's cause is the original's cause when there is one, and otherwise the
            // original exception itself.
            le.initCause(roe.getCause() == null ? roe : roe.getCause());
            return le;
        }

        /**
         * Same unchecked throw as rethrow. It lets Throwables from invokeExact leave the
         * linkedStringN methods without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

}
