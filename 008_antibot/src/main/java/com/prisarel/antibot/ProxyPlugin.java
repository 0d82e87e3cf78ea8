/*
 * Adapts a Velocity proxy bootstrap to the GuardService interface: most interface methods forward
 * to the wrapped AntiBotVelocityBootstrap, or wrap it or its ProxyServer in a new helper object. A
 * few literal strings are kept as Base64 ciphertext in encryptedStrings, filled by initStrings
 * during class initialization, and decrypted on demand by a(int, long) into the decryptedStrings
 * cache. Callers reach a through decryptA to decryptE. Each of these links a MutableCallSite once
 * through the bootstrap d, caches it or its linkage error in a shared ErrorCell slot, then invokes
 * it. Checked exceptions on this path are rethrown unchecked through pass.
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

public class ProxyPlugin implements GuardService {

    /**
     * Apart from enabledFlag, decryptedCount and cipherSeedF1, each int field here is the index
     * argument of one decryptX call, and each seed and mask pair is XORed to form that call's long
     * argument; enabledFlag is read only by isBlocked.
     */
    static int enabledFlag = Integer.reverse(0);
    static int zeroOffset = (0 >>> 5 | 0 << ~5 + 1) & ~0;
    static long cipherSeedA = Long.reverse(-2895723454557517781L);
    static long cipherMaskA = Long.reverse(-6341068275337658368L);
    static int slotOffset = 4194304 >>> 54 | 4194304 << ~54 + 1;
    static long cipherSeedB = Long.reverse(-2895723454557517781L);
    static long cipherMaskB = Long.reverse(-6341068275337658368L);
    static int flagBit30 = Integer.reverse(1073741824);
    static long cipherSeedC = Long.reverse(-2895723454557517781L);
    static long cipherMaskC = Long.reverse(-6341068275337658368L);
    static int flagBitNegative30 = Integer.reverse(-1073741824);
    static long cipherSeedD = Long.reverse(-2895723454557517781L);
    static long cipherMaskD = Long.reverse(-6341068275337658368L);
    static int flagBit29 = Integer.reverse(536870912);
    static long cipherSeedE = Long.reverse(-2895723454557517781L);
    static long cipherMaskE = Long.reverse(-6341068275337658368L);
    /**
     * decryptedCount sizes the decrypted cache and cipherSeedF1 the ciphertext table; both are
     * indexed by the same entry number, so each must be larger than any index passed to a, and the
     * ciphertext table needs at least five slots because initStrings writes indices 0 to 4.
     */
    static int decryptedCount = (655360 >>> 177 | 655360 << -177) & ~0;
    static int cipherSeedF1 = (-1610612736 >>> 29 | -1610612736 << ~29 + 1) & ~0;
    /**
     * Assigned in initStrings, which XORs it with a fixed constant to form its own key seed.
     */
    static long desSeed;
    /**
     * Filled lazily by a; a null slot means that entry has not been decrypted yet.
     */
    static String[] decryptedStrings;
    /**
     * Base64 ciphertext per entry, written by initStrings and read by a.
     */
    static String[] encryptedStrings;

    /**
     * Every delegating method below goes through this bootstrap.
     */
    final AntiBotVelocityBootstrap proxy;

    static {
        // Both tables must exist before initStrings runs, because it writes into encryptedStrings
        // directly.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[cipherSeedF1];
        initStrings();
    }

    public ProxyPlugin(AntiBotVelocityBootstrap proxy) {
        this.proxy = proxy;
    }

    // Looked up by name from the call site bootstrap d(...)
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's seed with two fixed constants to form the key material; it only
        // matters when this index has not been decrypted yet, since later calls for the same index
        // return the cached text whatever seed they pass.
        seed ^= 0x15L ^ 0xfd0ec77fa67ac119L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Cipher and key factory names are assembled from byte values at run time; any
                // lookup failure becomes an unchecked RuntimeException with a decoded message.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (65 + 3), (byte) (53 + 16), (byte) (13 + 70),
                        (byte) (15 + 32), (byte) (3 + 64), 66, (byte) (9 + 58), (byte) (42 + 5), (byte) (13 + 67),
                        (byte) (69 + 6), (byte) (37 + 30), (byte) (7 + 76), (byte) (5 + 48), (byte) (71 + 9),
                        (byte) (27 + 70), (byte) (5 + 95), (byte) (67 + 33), (byte) (4 + 101), 110, (byte) (65 + 38)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (52 + 16), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoderF.decode(
                        "\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c"
                                + "\u0576\u0584\u058a\u0546\u08dc\u08c2\u08e1\u08d4\u08ce\u08dc\u08be\u08e2\u08c9\u08e3"
                                + "\u08e1", (byte) 73, 70));
            }
            // Splits the 64-bit seed into eight key bytes, most significant first: byte i is the
            // seed shifted left by 8*i, then right by 56, so 0x0102030405060708 gives bytes 01,
            // 02, up to 08.
            byte[] seedBytes = new byte[8];
            seedBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                seedBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // The key comes from DESKeySpec over those eight bytes and the IV is eight zero bytes,
            // so a given seed always yields the same key and IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(seedBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, and caches the UTF-8 text at the
            // same index for later calls.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    static void initStrings() {
        try {
            // Builds a key from the fixed desSeed using the same byte split as a.
            desSeed = -3165842675177223189L;
            long seed = desSeed ^ 0xfd0ec77fa67ac119L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (60 + 8), (byte) (54 + 15),
                    (byte) (17 + 66), (byte) (33 + 14), (byte) (8 + 59), (byte) (27 + 39), (byte) (7 + 60),
                    (byte) (36 + 11), (byte) (39 + 41), (byte) (8 + 67), 67, (byte) (22 + 61), (byte) (5 + 48), 80,
                    (byte) (49 + 48), (byte) (71 + 29), (byte) (28 + 72), (byte) (28 + 77), (byte) (42 + 68),
                    (byte) (5 + 98)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (9 + 59), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] seedBytes = new byte[8];
            seedBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                seedBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(seedBytes)), new IvParameterSpec(new byte[8]));
            // With count set to 1 the body runs once, with i equal to 0, so the ciphertext entries
            // come from case 0.
            for (int i = 0, count = 1; i < count; i++) {
                switch (i) {
                    case 0:
                        // Each decoder call turns an encoded literal and two small parameters into
                        // the text stored for one slot, which a later Base64-decodes.
                        encryptedStrings[0] = FirstEntryDecoder.decode(
                                "\u01b4\u01e0\u01e7\u01a5\u01c4\u01cc\u01bc\u01e7\u01ea\u01f0\u01c6\u01bb",
                                (byte) 122, 66);
                        encryptedStrings[1] = SecondEntryDecoder.decode(
                                "\u059a\u0581\u05a6\u05a8\u0572\u0582\u0580\u0594\u057f\u05b1\u0589\u057e",
                                (byte) 122, 69);
                        encryptedStrings[2] = ThirdEntryDecoder.decode(
                                "\u0592\u0578\u059e\u058d\u058e\u0594\u0597\u055e\u0573\u0577"
                                        + "\u057f\u057e\u0597\u0593\u0561\u0576\u0594\u0569\u058b"
                                        + "\u057e\u05a8\u05af\u0576\u0577",
                                (byte) 122, 67);
                        encryptedStrings[3] = FourthEntryDecoder.decode(
                                "\u01eb\u01ca\u01ec\u01c8\u01c8\u01a8\u01c8\u01bc\u01e0\u01ef\u01e0\u01bb",
                                (byte) 122, 66);
                        encryptedStrings[4] = FifthEntryDecoder.decode(
                                "\u0561\u0590\u056f\u0588\u05a1\u057c\u059e\u0594\u056d\u0595\u05b3\u057e",
                                (byte) 122, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateFirstEntryDecoder.decode(
                                "\u01c0\u01e2\u01a8\u01bb\u01b0\u01f1\u01bf\u01bb\u01dc\u01af"
                                        + "\u01d2\u01bb",
                                (byte) 122, 65);
                        encryptedStrings[1] = AlternateEntryDecoder.decode(
                                "\u01d5\u01de\u01ca\u01a7\u01b8\u01bc\u01ec\u01de\u01aa\u01e6"
                                        + "\u01f4\u01bb",
                                (byte) 122, 65);
                        encryptedStrings[2] = AlternateEntryDecoder.decodeLong(
                                "\u0592\u0578\u059e\u058d\u058e\u0594\u0597\u055e\u0573\u0577"
                                        + "\u057e\u058f\u0599\u0581\u0583\u0585\u059e\u059a\u056a"
                                        + "\u056c\u05b0\u0589\u0576\u0577",
                                (byte) 122, 67);
                        encryptedStrings[3] = AlternateFourthEntryDecoder.decode(
                                "\u0582\u0584\u05a9\u0592\u058c\u0574\u0588\u0583\u0586\u0595"
                                        + "\u05ab\u057e",
                                (byte) 122, 70);
                        encryptedStrings[4] = SharedTextDecoder.decodeEntry(
                                "\u0595\u056d\u0576\u055f\u0559\u059e\u058b\u057c\u0564\u0583"
                                        + "\u056e\u056b",
                                (byte) 122, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = WideEntryDecoder.decode(
                                "\u055c\u0590\u0554\u05a0\u0558\u055f\u059b\u058e\u055e\u0564"
                                        + "\u05a0\u0591\u0584\u0592\u0568\u0582\u057b\u0586\u059e"
                                        + "\u057c\u056a\u05af\u0576\u0577",
                                (byte) 122, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareEntryDecoder.decode(
                                "\u01b9\u01b6\u01bc\u01ad\u01eb\u01e7\u01ba\u01e2\u01e8\u01b4"
                                        + "\u01c7\u01b6\u01cd\u01f6\u01d5\u01ee\u01f3\u01f4\u01e6"
                                        + "\u0200\u01ca\u01c9\u01c6\u01c7",
                                (byte) 122, 65);
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrown unchanged through pass; because this runs during class initialization, a
            // non-Error throwable surfaces as ExceptionInInitializerError and the class cannot be
            // used afterwards.
            throw pass(t);
        }
    }

    @Override
    public void release() {
        // Release is forwarded straight to the bootstrap.
        proxy.release();
    }

    @Override
    public PathProvider[] getEntries() {
        return proxy.createServerArray();
    }

    @Override
    public MessageSink4 getConfig() {
        // Each call creates a new DisconnectListener instance.
        return new DisconnectListener();
    }

    @Override
    public NameResolver getLimiter() {
        // Builds a new VelocityPlatform on every call from the current ProxyServer and a console
        // sender created from its console command source.
        ProxyServer velocity = proxy.getServer();
        return new VelocityPlatform(velocity,
                VelocityConsoleSender.create(velocity, velocity.getConsoleCommandSource()));
    }

    @Override
    public PacketCodec getCache() {
        return new ChannelRegistrarBridge(proxy);
    }

    @Override
    public ProjectInfo getMonitor() {
        // The first two ProjectInfo arguments are the raw name and version; the third joins
        // version, a decrypted piece, vendor and another decrypted piece, in that order.
        ProxyVersion version = proxy.getServer().getVersion();
        return new ProjectInfo(
                version.getName(), version.getVersion(), version.getVersion() + decryptA(zeroOffset, cipherSeedA ^ cipherMaskA) + version.getVendor() + decryptB(slotOffset, cipherSeedB ^ cipherMaskB), PluginType.VELOCITY);
    }

    @Override
    public void reportServers() {
        // A NoSuchMethodError from the platform calls is swallowed, so on an API mismatch nothing
        // is stored.
        try {
            Collection<RegisteredServer> allServers = proxy.getServer().getAllServers();
            // Only a non-null, non-empty collection is written; otherwise the stored setting is
            // left as it was.
            if (allServers != null && !allServers.isEmpty()) {
                List<String> servers = allServers.stream()
                        .map(ProxyPlugin::describeServer)
                        .collect(Collectors.toList());
                // Each server becomes name, separator, address via describeServer; the list is
                // joined with a second decrypted separator and stored under a decrypted settings
                // key, so two servers give entry1, separator, entry2.
                proxy.delegate.getStorage().getSettings().set(decryptC(flagBit30, cipherSeedC ^ cipherMaskC), String.join(decryptD(flagBitNegative30, cipherSeedD ^ cipherMaskD), servers));
            }
        } catch (NoSuchMethodError ignored) {
        }
    }

    @Override
    public void reset() {
        // Reset maps to the bootstrap's onResume rather than to a method of the same name.
        proxy.onResume();
    }

    @Override
    public void refresh() {
        proxy.refresh();
    }

    @Override
    public void prepare() {
        proxy.prepare();
    }

    @Override
    public TaskScheduler5 getRegistry() {
        // Each call wraps the bootstrap's loader in a new VelocityScheduler.
        return new VelocityScheduler(proxy.getLoader());
    }

    @Override
    public ServerBridge getDataFolder() {
        // Passes this plugin, not the bootstrap, to ConfigAccessor3.
        return new ConfigAccessor3(this);
    }

    @Override
    public MessageSink4 createCommandFilter() {
        return new CommandFilter2(proxy);
    }

    @Override
    public boolean isBlocked(String username) {
        // The username is ignored; the answer depends only on the static enabledFlag.
        return enabledFlag != 0;
    }

    // Bootstrap for the string call sites; binds them to the decryption method a(int, long)
    static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The target is found with a descriptor decoded at run time and adapted to the requested
        // type with asType, and call then checks that type matches exactly. A lookup failure
        // becomes a RuntimeException whose message includes the requested name and type, with the
        // original as cause.
        try {
            return new MutableCallSite(
                    lookup.findStatic(ProxyPlugin.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decode(
                                    "\u0115\u0137\u0139\u0119\u013d\u015c\u0154\u016a\u0156"
                                            + "\u0125\u0163\u0159\u0167\u0161\u012a\u014f\u0171"
                                            + "\u0170\u0168\u016e\u0168\u013d",
                                    (byte) 55, 66),
                                    ProxyPlugin.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.decode(
                    "\u0150\u015d\u015c\u011f\u015f\u015b\u0156\u015f\u016a\u0159\u0126"
                            + "\u0159\u0167\u016e\u0164\u015e\u016c\u0172\u012e\u04c4\u04aa"
                            + "\u04c9\u04bc\u04b6\u04c4\u04a6\u04ca\u04b1\u04cb\u04c9\u0145",
                    (byte) 55, 66) + name + SharedTextDecoder.decodeMessagePart("\u052d", (byte) 55, 70) + type.toString(), e);
        }
    }

    private static String decryptA(int index, long seed) {
        // Slot 0 caches the linked call site or the linkage error. On first use, d is run through
        // call with this class's lookup, a one-character name and the (int, long)String type.
        // decryptB to decryptE follow the same pattern with slots 2 to 5.
        ErrorCell<CallSite> cell = (ErrorCell<CallSite>) ErrorCell.cells.get(0);
        if (cell == null) {
            try {
                cell = cons(0,
                        (CallSite) call(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptMethod()));
            } catch (LinkageError e) {
                cell = cons(0, e);
            }
        }
        try {
            // invokeExact needs the int and long argument types and the String cast to match the
            // call site type exactly, or it throws WrongMethodTypeException; any throwable is
            // rethrown through pass.
            return (String) cell.get().getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw pass(t);
        }
    }

    /**
     * Lets checked throwables escape without a throws clause: _pass is instantiated with T as
     * RuntimeException so the compiler accepts it, while the erased cast throws the original
     * throwable unchanged. The return type exists only so callers can write throw pass(t); it
     * never returns normally.
     */
    private static RuntimeException pass(Throwable t) {
        return ProxyPlugin.<RuntimeException>_pass(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException _pass(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to d with the type from bootstrapMethod; reflective failures are
        // converted to LinkageErrors and cached, so later calls rethrow the same error.
        ErrorCell<MethodHandle> cell = (ErrorCell<MethodHandle>) ErrorCell.cells.get(1);
        if (cell == null) {
            try {
                cell = cons(1, MethodHandles.lookup()
                        .findStatic(ProxyPlugin.class, "d", bootstrapMethod()));
            } catch (ReflectiveOperationException e) {
                cell = cons(1, linkageError(e));
            } catch (LinkageError e) {
                cell = cons(1, e);
            }
        }
        return cell.get();
    }

    /**
     * Stores a successful value with no error.
     */
    private static <T> ErrorCell<T> cons(final int index, T value) {
        return cons(index, value, null);
    }

    /**
     * Stores a failure with no value.
     */
    private static <T> ErrorCell<T> cons(final int index, LinkageError error) {
        return cons(index, null, error);
    }

    /**
     * First writer wins: compareAndSet installs newCell only if the slot is still empty, and the
     * cell read back afterwards is returned, so threads racing on one slot all end up with the
     * same cell while extra cells are dropped.
     */
    private static <T> ErrorCell<T> cons(final int index, T value, LinkageError error) {
        ErrorCell<T> newCell = new ErrorCell<>(value, error);
        @SuppressWarnings("unchecked") ErrorCell<T> rval = (ErrorCell<T>) ErrorCell.cells.get(index);
        if (rval == null) {
            ErrorCell.cells.compareAndSet(index, null, newCell);
            rval = (ErrorCell<T>) ErrorCell.cells.get(index);
        }
        return rval;
    }

    /**
     * Maps a reflective exception to a LinkageError subtype. A LinkageError cause is returned as
     * is; IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
     * Error counterparts, and anything else maps to IncompatibleClassChangeError. The cause
     * becomes the original cause, or the exception itself when it has none.
     */
    private static LinkageError linkageError(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
        }
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
        }
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
    }

    /**
     * Runs a bootstrap method the way invokedynamic linkage would: the result must be a CallSite
     * whose target type equals args[2], the requested MethodType. Errors pass through unchanged,
     * and any other throwable, including the ClassCastException and WrongMethodTypeException
     * thrown here, is wrapped in BootstrapMethodError.
     */
    private static Object call(MethodHandle bootstrap, Object... args) {
        try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite))
                throw new ClassCastException();
            if (!((CallSite) result).getTarget().type().equals(args[2]))
                throw new WrongMethodTypeException();
            return result;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    /**
     * The (int, long)String type shared by every decryptX call site and by a.
     */
    private static MethodType decryptMethod() {
        Class<?>[] arr = new Class<?>[2];
        arr[0] = int.class;
        arr[1] = long.class;

        return MethodType.methodType(String.class, arr);
    }

    private static String decryptB(int index, long seed) {
        ErrorCell<CallSite> cell = (ErrorCell<CallSite>) ErrorCell.cells.get(2);
        if (cell == null) {
            try {
                cell = cons(2,
                        (CallSite) call(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptMethod()));
            } catch (LinkageError e) {
                cell = cons(2, e);
            }
        }
        try {
            return (String) cell.get().getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static String decryptC(int index, long seed) {
        ErrorCell<CallSite> cell = (ErrorCell<CallSite>) ErrorCell.cells.get(3);
        if (cell == null) {
            try {
                cell = cons(3,
                        (CallSite) call(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptMethod()));
            } catch (LinkageError e) {
                cell = cons(3, e);
            }
        }
        try {
            return (String) cell.get().getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static String decryptD(int index, long seed) {
        ErrorCell<CallSite> cell = (ErrorCell<CallSite>) ErrorCell.cells.get(4);
        if (cell == null) {
            try {
                cell = cons(4,
                        (CallSite) call(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptMethod()));
            } catch (LinkageError e) {
                cell = cons(4, e);
            }
        }
        try {
            return (String) cell.get().getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw pass(t);
        }
    }

    private static String decryptE(int index, long seed) {
        ErrorCell<CallSite> cell = (ErrorCell<CallSite>) ErrorCell.cells.get(5);
        if (cell == null) {
            try {
                cell = cons(5,
                        (CallSite) call(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptMethod()));
            } catch (LinkageError e) {
                cell = cons(5, e);
            }
        }
        try {
            return (String) cell.get().getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw pass(t);
        }
    }

    /**
     * Type of the bootstrap d: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapMethod() {
        Class<?>[] arr = new Class<?>[3];
        arr[0] = MethodHandles.Lookup.class;
        arr[1] = String.class;
        arr[2] = MethodType.class;

        return MethodType.methodType(Object.class, arr);
    }

    static String describeServer(RegisteredServer server) {
        // Formats one server as its name, a separator decrypted by decryptE, then the string form
        // of its address.
        ServerInfo info = server.getServerInfo();
        return info.getName() + decryptE(flagBit29, cipherSeedE ^ cipherMaskE) + info.getAddress();
    }

    /**
     * Immutable result of one link attempt; cons stores either a value or the LinkageError that
     * stopped it.
     */
    private static final class ErrorCell<T> {

        // One cell per string call site plus one for the bootstrap handle
        static final AtomicReferenceArray<ErrorCell<?>> cells = new AtomicReferenceArray<>(6);

        private final T value;
        private final LinkageError error;

        ErrorCell(T value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        public T get() {
            if (error != null)
                throw error;
            return value;
        }
    }
}
