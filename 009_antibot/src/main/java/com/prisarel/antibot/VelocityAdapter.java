/*
 * Adapts a VelocityBootstrap to the Platform interface. Lifecycle calls forward to the delegate,
 * and the getters wrap the delegate or its ProxyServer in a new helper object on every call. flush
 * and getLimits build strings from proxy data, taking their separators and keys from helper
 * methods that link a call site once through the bootstrap d and cache it in Linkage cells. The
 * static block sizes the string tables and fills the encrypted one through initStrings, and a
 * decrypts one entry on first use and caches the plaintext.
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
public class VelocityAdapter implements Platform {

    /**
     * The only final field, so the Lombok-generated constructor takes just this delegate; every
     * Platform method reads through it.
     */
    final VelocityBootstrap delegate;
    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertext entries, filled by initStrings and read by a.
     */
    private static String[] encryptedStrings;
    private static long cipherKey;
    private static int decryptedSize;
    private static int encryptedSize;
    /**
     * Rotating zero gives zero, so this starts at 0 and isBlocked reports false while it stays so;
     * no method in this class writes it.
     */
    private static int lastBooleanState = (0 >>> 0x14 | 0 << ~0x14 + 1) & ~0;
    /**
     * Becomes the boolean passed to os_version in getLimits; zero means false.
     */
    private static int versionFlag;
    /**
     * Each Index/Seed/Mask triple feeds one helper: the index is passed as is and the seed XORed
     * with the mask forms the long key argument.
     */
    private static int addressSeparatorIndex;
    private static long addressSeparatorSeed;
    private static long addressSeparatorMask;
    private static int serversKeyIndex;
    private static long serversKeySeed;
    private static long serversKeyMask;
    private static int delimiterIndex;
    private static long delimiterSeed;
    private static long delimiterMask;
    private static int vendorSeparatorIndex = Integer.reverse(0);
    private static long vendorSeparatorSeed = Long.reverse(1899558562938156329L);
    private static long vendorSeparatorMask;
    private static int vendorSuffixIndexBits;
    private static int vendorSuffixIndexMask;
    private static long vendorSuffixSeed;

    static {
        vendorSeparatorMask = Long.reverse(2882303761517117440L);
        vendorSuffixIndexBits = Integer.reverse(Integer.MIN_VALUE);
        // Rotating -1 by any count gives -1, so this mask is all ones and the AND in getLimits
        // leaves vendorSuffixIndexBits unchanged.
        vendorSuffixIndexMask = (-1 >>> 217 | -1 << ~217 + 1) & ~0;
        vendorSuffixSeed = Long.reverse(3628940819848426793L);
        versionFlag = Integer.reverse(0);
        serversKeyIndex = 16384 >>> 205 | 16384 << ~205 + 1;
        serversKeySeed = Long.reverse(1899558562938156329L);
        serversKeyMask = Long.reverse(2882303761517117440L);
        delimiterIndex = Integer.reverse(-1073741824);
        delimiterSeed = Long.reverse(1899558562938156329L);
        delimiterMask = Long.reverse(2882303761517117440L);
        addressSeparatorIndex = Integer.reverse(536870912);
        addressSeparatorSeed = Long.reverse(1899558562938156329L);
        addressSeparatorMask = Long.reverse(2882303761517117440L);
        // Rotation by 191 uses count 31 (191 & 31): 0x80000002 >>> 31 is 1 and 0x80000002 << 1 is
        // 4, so decryptedSize is 5; Integer.reverse of 0xA0000000 also gives 5, so both tables
        // have five slots and share indices.
        decryptedSize = -2147483646 >>> 191 | -2147483646 << -191;
        encryptedSize = Integer.reverse(-1610612736);
        // Both arrays must exist before initStrings writes into encryptedStrings, so this order in
        // the static block is required.
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];
        initStrings();
    }

    /**
     * Generic rethrow: the unchecked cast to T lets a checked Throwable escape without a throws
     * clause, and the RuntimeException return type lets callers write throw sneakyThrow(t) so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Initializes a cipher in mode 2 (Cipher.DECRYPT_MODE) with a key derived from cipherKey and a
     * zero IV, then fills encryptedStrings through the decoder helpers; any failure is rethrown
     * unchanged, which aborts class initialization.
     */
    private static void initStrings() {
        try {
            cipherKey = -7732856777092810152L;
            long key = cipherKey ^ 0x72bed0accc08400aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (56 + 13),
                    (byte) (74 + 9), (byte) (36 + 11), (byte) (11 + 56), (byte) (16 + 50), (byte) (36 + 31),
                    (byte) (26 + 21), (byte) (53 + 27), (byte) (69 + 6), (byte) (37 + 30), (byte) (70 + 13), 53,
                    (byte) (20 + 60), (byte) (13 + 84), (byte) (73 + 27), (byte) (55 + 45), 105, (byte) (52 + 58),
                    (byte) (27 + 76)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (32 + 36),
                    (byte) (39 + 30), 83}, StandardCharsets.UTF_8));
            // Splits the 64-bit key big-endian: byte i is (key << 8i) >>> 56, so
            // 0x0102030405060708 yields bytes 1 through 8, which DESKeySpec takes as the key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1 only round 0 executes, which fills slots 0 to 4.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC4.unwrap("\u0585\u0553\u0584\u0566\u056a\u054a\u0578\u0543\u0578\u0563\u055c\u0555", (byte) 81, 70);
                        encryptedStrings[1] = StringDecoderF.decode("\u0156\u018e\u0188\u0191\u015a\u016e\u0195\u0160\u0193\u018f\u0163\u0169", (byte) 81, 66);
                        encryptedStrings[2] = StringDecoderB2.unwrap("\u054f\u0551\u0540\u055b\u057d\u0588\u054b\u0561\u0563\u0547\u0588\u056b\u0572\u055e\u0569\u0591\u0583\u0566\u0550\u0563\u056f\u0589\u0560\u0561", (byte) 81, 70);
                        encryptedStrings[3] = StringDecoderB2.reveal("\u016d\u0191\u0194\u018e\u0190\u0151\u0173\u015a\u018b\u0179\u018e\u0169", (byte) 81, 65);
                        encryptedStrings[4] = StringDecoderB2.unwrap("\u055a\u0560\u0557\u0543\u057f\u054b\u0566\u055d\u0560\u054b\u0564\u0555", (byte) 81, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder2.unscramble("\u04fb\u04f9\u04da\u0514\u051e\u0523\u04ff\u051e\u04fe\u04f5\u04e6\u04f0", (byte) 81, 68);
                        encryptedStrings[1] = StringDecoder2.decode("\u0174\u0163\u0189\u017e\u017e\u017d\u01a0\u0169\u015b\u016e\u0163\u0169", (byte) 81, 66);
                        encryptedStrings[2] = StringDecoder2.unmask("\u054f\u0551\u0540\u055b\u057d\u0588\u054b\u0561\u0563\u0547\u0589\u056b\u0568\u058e\u0584\u0575\u0592\u0549\u0583\u059a\u056d\u0599\u0560\u0561", (byte) 81, 69);
                        encryptedStrings[3] = StringDecoderI.unscramble("\u051a\u0510\u0514\u050e\u0525\u051d\u04f4\u04f2\u0523\u04f4\u04ea\u04f0", (byte) 81, 68);
                        encryptedStrings[4] = StringDecoderH.decode("\u017a\u0169\u016c\u017c\u0173\u015b\u018e\u015c\u017f\u018d\u019a\u0169", (byte) 81, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC4.decipher("\u0521\u04f8\u0520\u051c\u04f9\u0503\u0517\u04e5\u0526\u051a\u0504\u050c\u04f5\u0507\u0528\u04fd\u051d\u0523\u052f\u051e\u0505\u0534\u04fb\u04fc", (byte) 81, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorDecoder.reveal("\u0194\u018b\u0155\u0179\u019e\u0175\u018d\u017d\u0178\u0174\u015f\u0169", (byte) 81, 65);
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Resolved by name from the call-site bootstrap; decrypts and caches one string entry.
    private static String a(int index, long stringIdKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's long XORed with two constants, so the same stringIdKey
        // gives the same key each time.
        long key = stringIdKey ^ 0x14L ^ 0x72bed0accc08400aL;
        // Decrypts only when the slot is still empty; concurrent first calls may both decrypt and
        // both write the slot.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (35 + 33), (byte) (3 + 66), (byte) (77 + 6),
                        (byte) (41 + 6), (byte) (55 + 12), 66, (byte) (17 + 50), 47, (byte) (52 + 28), (byte) (15 + 60),
                        (byte) (38 + 29), (byte) (51 + 32), (byte) (25 + 28), (byte) (62 + 18), (byte) (94 + 3),
                        (byte) (2 + 98), (byte) (52 + 48), (byte) (65 + 40), (byte) (31 + 79), (byte) (25 + 78)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (32 + 37), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is rethrown unchecked with a
                // decoded message.
                throw new RuntimeException(StringDecoderB5.decipher("\u0445\u0452\u0451\u0414\u0454\u0450\u044b\u0454\u045f\u044e\u041b\u044e\u045c\u0463\u0459\u0453\u0461\u0467\u0423\u07b9\u07b8\u07be\u0798\u07ad\u078e\u078e\u07bc\u07b6\u07b9\u079a\u07ba\u07c2\u07b5", (byte) 15, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a wrong
            // key or corrupt entry throws BadPaddingException or IllegalBlockSizeException to the
            // caller and leaves the slot null, so a later call tries again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the string call sites; resolved by name.
    private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by the name in the byte array and the type
            // parsed from a decoded descriptor, adapts it with asType to the type requested, and
            // wraps it in a MutableCallSite, whose target type Linkage.site then checks.
            return new MutableCallSite(lookup.findStatic(VelocityAdapter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TypeDescriptorDecoder.decode("\u00f3\u0115\u0117\u00f7\u011b\u013a\u0132\u0148\u0134\u0103\u0141\u0137\u0145\u013f\u0108\u012d\u014f\u014e\u0146\u014c\u0146\u011b",
                    (byte) 38, 66), VelocityAdapter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type, with the cause attached.
            throw new RuntimeException(StringDecoderC4.unscramble("\u048a\u0497\u0496\u0459\u0499\u0495\u0490\u0499\u04a4\u0493\u0460\u0493\u04a1\u04a8\u049e\u0498\u04a6\u04ac\u0468\u07fe\u07fd\u0803\u07dd\u07f2\u07d3\u07d3\u0801\u07fb\u07fe\u07df\u07ff\u0807\u07fa\u0482",
                    (byte) 38, 68) + name
                    + MessageDecoder.decode("\u0105", (byte) 38, 66)
                    + type.toString(), e);
        }
    }

    @Override
    public boolean isBlocked(String address) {
        // Ignores address; the result depends only on the shared static field.
        return lastBooleanState != 0;
    }

    /**
     * The four lifecycle calls map by code, not by name: start runs onReload, stop runs onUpdate,
     * reset runs onStop and refresh runs onStart.
     */
    @Override
    public void start() {
        delegate.onReload();
    }

    @Override
    public void stop() {
        delegate.onUpdate();
    }

    @Override
    public void reset() {
        delegate.onStop();
    }

    @Override
    public void refresh() {
        delegate.onStart();
    }

    @Override
    public Config getConfig() {
        // Builds a fresh VelocityConfig on each call, pairing the proxy with a sender wrapped
        // around its console command source.
        ProxyServer proxyServer = this.delegate.getProxyServer();
        return new VelocityConfig(proxyServer, ProxyConsoleSender.create(proxyServer, proxyServer.getConsoleCommandSource()));
    }

    @Override
    public Queue getQueue() {
        // This and the following getters return a new object per call, so a caller that needs
        // shared state must keep the returned instance.
        return new TaskScheduler(this.delegate.getVelocityLoader());
    }

    @Override
    public Action getSession() {
        return new VelocitySession(this.delegate);
    }

    @Override
    public Cache getMetrics() {
        return new ChannelRegistrationHandler(this.delegate);
    }

    @Override
    public Action getState() {
        return new AntiBotListener(this.delegate.getProxyServer());
    }

    @Override
    public Storage getStore() {
        // Passes this adapter, not the delegate, to ConfigAdapter.
        return new ConfigAdapter(this);
    }

    @Override
    public Node[] getEntries() {
        return this.delegate.createArray();
    }

    @Override
    public os_version getLimits() {
        ProxyServer proxy = this.delegate.getProxyServer();
        ProxyVersion version = proxy.getVersion();
        // The third argument joins version, separator, vendor and suffix in that order, and
        // versionFlag supplies the final boolean.
        return new os_version(version.getName(), version.getVersion(),
                version.getVersion() + vendorSeparator(vendorSeparatorIndex, vendorSeparatorSeed ^ vendorSeparatorMask)
                        + version.getVendor() + vendorSuffix(vendorSuffixIndexBits & vendorSuffixIndexMask, vendorSuffixSeed),
                cpu_info.VELOCITY, versionFlag != 0);
    }

    @Override
    public void flush() {
        // NoSuchMethodError is swallowed, so a proxy API lacking one of these methods leaves the
        // properties untouched instead of failing flush.
        try {
            Collection<RegisteredServer> servers = this.delegate.getProxyServer().getAllServers();
            // A null or empty server collection writes nothing and keeps any earlier value under
            // the key.
            if (servers != null && !servers.isEmpty()) {
                List<String> infos = servers.stream().map(server -> {
                    ServerInfo serverInfo = server.getServerInfo();
                    // Each server becomes its name, the separator and its address, in the
                    // collection's iteration order.
                    return serverInfo.getName() + addressSeparator(addressSeparatorIndex, addressSeparatorSeed ^ addressSeparatorMask) + serverInfo.getAddress();
                }).collect(Collectors.toList());
                // The joined list replaces whatever the properties map held under the servers key.
                this.delegate.core.getContext().getProperties().put(serversKey(serversKeyIndex, serversKeySeed ^ serversKeyMask),
                        String.join(serverDelimiter(delimiterIndex, delimiterSeed ^ delimiterMask), infos));
            }
        } catch (NoSuchMethodError ignored) {
        }
    }

    /**
     * Cell 0 caches this helper's call site, linked on first use through the bootstrap with its
     * site name and the (int, long)String type. A LinkageError while linking is cached too, so
     * every later call rethrows that error without retrying.
     */
    private static String addressSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which the cast and argument
            // types supply and Linkage.site has verified; throwables from the target rethrow
            // unchanged through Linkage.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to d, shared by all five helpers; a reflective failure becomes the
     * matching LinkageError through Linkage.failure and is cached, so each helper's first link
     * rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(VelocityAdapter.class, "d", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match d's signature, (Lookup, String, MethodType) returning Object, or findStatic
     * fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type each helper site must have; passed as the third bootstrap argument, which
     * Linkage.site compares with the target type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as addressSeparator, using cell 2.
     */
    private static String serversKey(int index, long key) {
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
     * Same pattern, using cell 3 and its own site name.
     */
    private static String serverDelimiter(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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
     * Same pattern, using cell 4.
     */
    private static String vendorSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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
     * Same pattern, using cell 5.
     */
    private static String vendorSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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

    // Caches each linked call site (or its linkage failure) once per cell.
    private static final class Linkage {
        /**
         * Six slots: 0 and 2 to 5 hold one call site per helper and 1 holds the bootstrap handle;
         * each slot is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        /**
         * Non-null marks a failed link, and value is then null.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first thread to finish linking win; a racing thread
         * discards its own result and returns the stored one, so all callers see one site or one
         * error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and rejects a result that is not a
         * CallSite or whose target type differs from arguments[2]. Errors pass through, and any
         * other throwable is wrapped in BootstrapMethodError, which the helpers cache as a
         * LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup, then passes
         * its result through an identity handle for the class in arguments[2], which casts it to
         * that class or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as is;
         * otherwise the last matching check picks the subtype, with IncompatibleClassChangeError
         * as default, and the cause is set to the inner cause or, if none, to the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, letting the helpers write throw
         * Linkage.pass(thrown).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
