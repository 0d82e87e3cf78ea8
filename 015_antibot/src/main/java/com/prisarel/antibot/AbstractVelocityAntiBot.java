/*
 * Bridges a Velocity proxy to the anti-bot loader. The constructor wires a VelocityLoader to an
 * AntiBotLoader, a VelocityAntiBotPlugin and a logger adapter. The lifecycle methods load, enable
 * and disable forward to that loader while tracking an enabled flag, and refresh, reset and flush
 * reach the loaded module only once the loader reports it is loaded. getOption reports backend
 * server addresses and the proxy's bound port, using strings decrypted on first use, cached per
 * index, and reached through MutableCallSite objects built by a method-handle bootstrap. Each link
 * result, good or failed, is stored once in a shared atomic array, and later calls reuse it.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class AbstractVelocityAntiBot
implements LoaderBootstrap,
PluginBridge,
Forwarder {
    private static int intMaskI;
    /**
     * Package-private, so other classes in this package can reach the loader directly as well as
     * through getHandle.
     */
    final AntiBotLoader loader;
    private static long cipherKey;
    /**
     * Decrypted strings by index, filled by a() on first request for each index; its length is
     * cacheSize.
     */
    private static String[] decryptedCache;
    /**
     * Written by load, reload and disable from the static flag values, and read by isEnabled.
     */
    private boolean enabled;
    private static int unresolvedCode;
    private static int cacheSize;
    private static int nullHostCode;
    private static long longMaskM;
    private static int externalCode;
    /**
     * Base64 ciphertexts set in the static block; each index matches the same index in
     * decryptedCache.
     */
    private static String[] encryptedTable;
    private static long longKeyK;
    private static long longKeyP;
    private final VelocityAntiBotPlugin antiBotPlugin;
    private static long longMaskN;
    private static int enableFlag;
    private static int unknownHostCode;
    private static int internalCode;
    private static int disableFlag;
    private static int encryptedTableSize;
    private final VelocityLoader velocityLoader;
    private final AntiBotLogger logger;
    private static int intMaskO;
    private static int loadFlag;
    private static int intMaskJ;
    private static int intMaskL;

    /**
     * VelocityAntiBotPlugin and AntiBotLoader receive this before the logger field is assigned, so
     * anything they call on this while being built sees a null logger.
     */
    public AbstractVelocityAntiBot(VelocityLoader velocityLoader, String hostName, PayloadLoader payloadLoader) {
        this.velocityLoader = velocityLoader;
        this.antiBotPlugin = new VelocityAntiBotPlugin(this);
        this.loader = new AntiBotLoader(hostName, velocityLoader.getVersion(), payloadLoader, this);
        this.logger = new LoggerAdapter(velocityLoader.getLogger());
    }

    /**
     * Supplied by each concrete subclass.
     */
    protected abstract PluginDataFile[] getDataFiles();

    @Override
    public AntiBotLoader getHandle() {
        return this.loader;
    }

    @Override
    public AntiBotLogger getScheduler() {
        return this.logger;
    }

    @Override
    public String getVersion() {
        return this.loader.hostName;
    }

    @Override
    public String getName() {
        return this.velocityLoader.getVersion();
    }

    public void load() {
        // loadFlag is 2^17 rotated right by 49 mod 32 = 17, which is 1, so load marks the bridge
        // enabled before the loader initializes.
        this.enabled = loadFlag != 0;
        this.loader.initialize();
    }

    public void enable() {
        // Only runs the loader's check; the enabled flag is set in load, not here.
        this.loader.runCheck();
    }

    @Override
    public void reload() {
        // enableFlag is 0 rotated, and 0 rotated by any distance stays 0, so this stores false.
        this.enabled = enableFlag != 0;
    }

    protected void refresh() {
        // Without this guard getLoadedModule would be called before any module exists; the same
        // guard appears in reset, flush and cleanup.
        if (this.loader.isLoaded()) {
            this.loader.getLoadedModule().refresh();
        }
    }

    public void disable() {
        // The loader is shut down first; disableFlag is Integer.reverse(0), which is 0, so enabled
        // then becomes false.
        this.loader.shutdown();
        this.enabled = disableFlag != 0;
    }

    protected void reset() {
        if (this.loader.isLoaded()) {
            this.loader.getLoadedModule().reset();
        }
    }

    protected void flush() {
        if (this.loader.isLoaded()) {
            this.loader.getLoadedModule().flush();
        }
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    protected void cleanup() {
        if (this.loader.isLoaded()) {
            this.loader.getLoadedModule().getDataFiles();
        }
    }

    @Override
    public Object getPlugin() {
        // Returns the VelocityLoader, not this bridge.
        return this.getVelocityLoader();
    }

    @Override
    public File getDataFolder() {
        return this.velocityLoader.getDataDirectory();
    }

    public VelocityChannelBridge getChannelBridge() {
        // Throws ClassCastException if the loader's module info is not a VelocityChannelBridge.
        return (VelocityChannelBridge)this.loader.getModuleInfo();
    }

    @Override
    public ChannelBridge getCommands() {
        return this.getChannelBridge();
    }

    @Override
    public BotCheckEngine getListeners() {
        return this.antiBotPlugin;
    }

    @Override
    public TaskScheduler setActive(boolean sync) {
        // Forwards to selectTaskScheduler, where the sync argument chooses which handle the loader
        // returns.
        return this.selectTaskScheduler(sync);
    }

    public VelocityLoader getVelocityLoader() {
        return this.velocityLoader;
    }

    public VelocityTaskScheduler selectTaskScheduler(boolean sync) {
        // The cast fails with ClassCastException if the selected handle is not a
        // VelocityTaskScheduler.
        return (VelocityTaskScheduler)this.loader.selectHandle(sync);
    }

    @Override
    public String toString() {
        return this.loader.toString();
    }

    public ProxyServer getProxyServer() {
        return this.velocityLoader.getServer();
    }

    @Override
    public Object getOption(int option) {
        switch (option) {
            case 0: {
                String string;
                int n;
                InetSocketAddress inetSocketAddress;
                Collection allServers = this.getProxyServer().getAllServers();
                // A null or empty server collection breaks out of the switch and returns null, not
                // an empty string.
                if (allServers == null || allServers.isEmpty()) break;
                StringBuilder stringBuilder = new StringBuilder();
                for (RegisteredServer serverInfo : (Collection<RegisteredServer>) allServers) {
                    inetSocketAddress = serverInfo.getServerInfo().getAddress();
                    if (!inetSocketAddress.isUnresolved()) {
                        String string2;
                        InetAddress address = inetSocketAddress.getAddress();
                        // internalCode is Integer.reverse(Integer.MIN_VALUE), which is 1, and
                        // externalCode is 0. Only loopback or wildcard addresses, or ones matching
                        // a CidrAddressMatcher range, get a nonzero code.
                        int n2 = address.isLoopbackAddress() || address.isAnyLocalAddress() || CidrAddressMatcher.ANY_ADDRESS.matches(address) || CidrAddressMatcher.LOOPBACK_ADDRESS.matches(address) || CidrAddressMatcher.LOCAL_ADDRESS.matches(address) ? internalCode : externalCode;
                        n = n2;
                        string = string2 = address.getHostAddress();
                    } else {
                        // An unresolved address starts with unresolvedCode, which is 0, and is
                        // resolved here. A null host gives nullHostCode (2^26 rotated right by 154
                        // mod 32 = 26, which is 1, and & ~0 keeps it), and a failed lookup gives
                        // unknownHostCode, also 1.
                        n = unresolvedCode;
                        string = inetSocketAddress.getHostName();
                        if (string == null) {
                            n = nullHostCode;
                        } else {
                            try {
                                // InetAddress.getByName may query DNS, so this can block the
                                // calling thread once for each unresolved server.
                                string = InetAddress.getByName((String)string).getHostAddress();
                            }
                            catch (UnknownHostException unknownHostException) {
                                n = unknownHostCode;
                            }
                        }
                    }
                    // The separator from decryptFirst goes only between entries, never before the
                    // first.
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(AbstractVelocityAntiBot.decryptFirst(intMaskI & intMaskJ, longKeyK));
                    }
                    if (n != 0) {
                        stringBuilder.append(AbstractVelocityAntiBot.decryptSecond(intMaskL, longMaskM ^ longMaskN));
                    } else {
                        stringBuilder.append((String)string);
                    }
                    // The string from decryptThird always sits between the address part and the
                    // port.
                    stringBuilder.append(AbstractVelocityAntiBot.decryptThird(intMaskO, longKeyP));
                    stringBuilder.append(inetSocketAddress.getPort());
                }
                return stringBuilder.toString();
            }
            case 1: {
                return this.getProxyServer().getBoundAddress().getPort();
            }
        }
        return null;
    }

    static {
        // Computes the constants with Integer.reverse, Long.reverse and rotations. The form x >>>
        // k | x << ~k + 1 shifts left by -k, which is a rotation right by k mod 32. The block then
        // sizes both tables and fills encryptedTable.
        disableFlag = Integer.reverse(0);
        enableFlag = 0 >>> 225 | 0 << ~225 + 1;
        loadFlag = 131072 >>> 49 | 131072 << ~49 + 1;
        internalCode = Integer.reverse(Integer.MIN_VALUE);
        externalCode = Integer.reverse(0);
        unresolvedCode = Integer.reverse(0);
        nullHostCode = (67108864 >>> 154 | 67108864 << ~154 + 1) & ~0;
        unknownHostCode = Integer.reverse(Integer.MIN_VALUE);
        intMaskI = Integer.reverse(0);
        intMaskJ = Integer.reverse(-1);
        longKeyK = Long.reverse(5811608688573854411L);
        intMaskL = Integer.reverse(Integer.MIN_VALUE);
        longMaskM = Long.reverse(-6870527862101462325L);
        longMaskN = Long.reverse(-1152921504606846976L);
        intMaskO = Integer.reverse(1073741824);
        longKeyP = Long.reverse(5811608688573854411L);
        // Integer.reverse of 0xC0000000 is 3, and 3·2^16 rotated right by 48 mod 32 = 16 is also
        // 3, so indexes 0 to 2 are valid in both tables.
        cacheSize = Integer.reverse(-1073741824);
        encryptedTableSize = 196608 >>> 48 | 196608 << ~48 + 1;
        decryptedCache = new String[cacheSize];
        encryptedTable = new String[encryptedTableSize];
        cipherKey = -3220882948578384635L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(50 + 18), (byte)(16 + 53), (byte)(41 + 42), (byte)(24 + 23), (byte)(22 + 45), (byte)(49 + 17), (byte)(23 + 44), (byte)(13 + 34), (byte)(19 + 61), (byte)(3 + 72), (byte)(54 + 13), (byte)(78 + 5), (byte)(7 + 46), (byte)(7 + 73), 97, (byte)(21 + 79), 100, (byte)(27 + 78), (byte)(25 + 85), (byte)(86 + 17)}, StandardCharsets.UTF_8));
            SecretKeyFactory instance = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            // The same XOR constant appears in a(), where the key is derived from each call's
            // second argument.
            long cry = cipherKey ^ 0x98BBAD462B633D28L;
            byte[] cryKey = new byte[8];
            // Byte 0 is the top 8 bits; each later byte i is the long shifted left by i·8 with
            // only the top 8 bits kept, so the array holds the long's big-endian bytes for the
            // DESKeySpec.
            cryKey[0] = (byte)(cry >>> 56);
            for (int i = 1; i < 8; ++i) {
                cryKey[i] = (byte)(cry << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, instance.generateSecret(new DESKeySpec(cryKey)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs once with index 0, which fills all three slots of
            // encryptedTable.
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0: {
                        encryptedTable[0] = StringDecoderL.decodeA("\u018a\u0198\u018e\u0194\u016b\u015b\u017c\u0187\u0199\u016a\u018e\u0165", (byte)79, 65);
                        encryptedTable[1] = StringDecoderC.decodeB("\u0171\u0194\u0156\u0162\u017b\u0175\u0164\u0189\u0186\u016a\u0170\u0165", (byte)79, 66);
                        encryptedTable[2] = StringDecoderH.decodeE("\u0557\u0571\u0544\u0567\u0572\u055e\u0543\u0587\u057a\u0578\u058c\u0553", (byte)79, 69);
                        break;
                    }
                    case 1: {
                        encryptedTable[0] = StringDecoderD.decodeA("\u015e\u014f\u0173\u0158\u018d\u0183\u019b\u0192\u0194\u0190\u019a\u0165", (byte)79, 65);
                        encryptedTable[1] = StringDecoderB.decodeD("\u04cd\u04d9\u051c\u04ef\u04fa\u050a\u0501\u04f7\u0511\u04ed\u051a\u04fa\u0523\u0501\u0522\u0522\u04f7\u04e8\u0509\u04e6\u0508\u051e\u04f5\u04f6", (byte)79, 68);
                        encryptedTable[2] = StringDecoder4.decodeD("\u04e7\u04f8\u04fd\u0511\u04da\u04f2\u0518\u04d8\u0514\u050c\u050f\u04ea", (byte)79, 68);
                        break;
                    }
                    case 2: {
                        encryptedTable[0] = StringDecoderI.decodeA("\u0176\u0186\u0187\u016f\u017a\u018e\u015b\u0189\u017b\u016a\u019a\u017d\u016c\u015d\u0178\u017d\u0158\u0163\u01a0\u019b\u0186\u0168\u016a\u0195\u0187\u016e\u01b1\u01a2\u01b2\u01a9\u0180\u0195", (byte)79, 65);
                        break;
                    }
                    case 4: {
                        encryptedTable[0] = StringDecoderB.decodeB("\u0188\u0166\u016e\u0174\u015a\u016b\u016b\u0191\u015d\u015f\u017a\u017a\u0160\u0193\u0180\u019c\u019f\u017f\u0179\u0199\u0175\u0183\u0170\u0171", (byte)79, 66);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Any failure, checked crypto exceptions included, is rethrown unchanged, so class
            // initialization fails with it.
            throw AbstractVelocityAntiBot.rethrow(throwable);
        }
    }

    // Name is looked up through findStatic in the call-site bootstrap.
    private static String a(int index, long index2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is index2 XOR 15 XOR the constant also used in the static block. It is split
        // into 8 big-endian bytes for a DESKeySpec, and the Base64 text at encryptedTable[index]
        // is decrypted and returned as UTF-8.
        long l = index2;
        long r = 15L;
        long key = l ^ r ^ 0x98BBAD462B633D28L;
        // The key is used only on the first call for an index; later calls return the cached
        // string whatever key they pass.
        if (decryptedCache[index] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[]{(byte)(5 + 63), (byte)(15 + 54), (byte)(19 + 64), (byte)(20 + 27), (byte)(57 + 10), (byte)(14 + 52), (byte)(42 + 25), 47, (byte)(61 + 19), 75, (byte)(49 + 18), (byte)(80 + 3), (byte)(5 + 48), (byte)(47 + 33), (byte)(77 + 20), (byte)(89 + 11), (byte)(27 + 73), (byte)(92 + 13), (byte)(105 + 5), (byte)(62 + 41)}, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(55 + 13), (byte)(16 + 53), 83}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(ArrayStringHelper.decodeA("\u0154\u0161\u0160\u0123\u0163\u015f\u015a\u0163\u016e\u015d\u012a\u015d\u016b\u0172\u0168\u0162\u0170\u0176\u0132\u0497\u04bd\u04c8\u049b\u049b\u04bd\u04cf\u04ce\u049f\u04c9\u04d5\u04d3", (byte)57, 65));
            }
            byte[] secretKey = new byte[8];
            secretKey[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                secretKey[i] = (byte)(key << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(secretKey)), new IvParameterSpec(new byte[8]));
            // If decryption throws, the declared exception reaches the caller and the cache slot
            // stays null, so the next call for that index tries again.
            AbstractVelocityAntiBot.decryptedCache[index] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return AbstractVelocityAntiBot.decryptedCache[index];
    }

    // Call-site bootstrap; its name is looked up through findStatic.
    private static Object d(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        // Finds a static method of this class by a name and descriptor built from the strings
        // below and wraps it in a MutableCallSite. Any lookup failure becomes a RuntimeException
        // whose message carries the requested name and type.
        try {
            Class<AbstractVelocityAntiBot> c = AbstractVelocityAntiBot.class;
            String string2 = new String(new byte[]{97}, StandardCharsets.UTF_8);
            String string3 = StringDecoderEight.decodeF("\u0529\u054b\u054d\u052d\u0551\u0570\u0568\u057e\u056a\u0539\u0577\u056d\u057b\u0575\u053e\u0563\u0585\u0584\u057c\u0582\u057c\u0551", (byte)69, 70);
            MethodType methodType2 = MethodType.fromMethodDescriptorString(string3, AbstractVelocityAntiBot.class.getClassLoader());
            MethodHandle methodHandle = lookup.findStatic(c, string2, methodType2);
            // asType adapts the found handle to exactly the requested type, which createSite
            // checks and invokeExact relies on.
            MethodHandle methodHandle2 = methodHandle.asType(methodType);
            return new MutableCallSite(methodHandle2);
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoderD.decodeC("\u04e7\u04f4\u04f3\u04b6\u04f6\u04f2\u04ed\u04f6\u0501\u04f0\u04bd\u04f0\u04fe\u0505\u04fb\u04f5\u0503\u0509\u04c5\u082a\u0850\u085b\u082e\u082e\u0850\u0862\u0861\u0832\u085c\u0868\u0866\u04dd", (byte)69, 67) + string + StringCipherH.decodeB("\u0143", (byte)69, 66) + methodType.toString(), exception);
        }
    }

    /**
     * findStatic must match this exactly: d takes Lookup, String and MethodType and returns
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches either the handle to d or the error from finding it, so the lookup runs at
        // most once per successful store.
        LinkCell result = LinkCell.cells.get(1);
        if (result == null) {
            try {
                MethodHandles.Lookup consulting = MethodHandles.lookup();
                String name = "d";
                MethodType type = AbstractVelocityAntiBot.bootstrapType();
                result = LinkCell.keep(1, consulting.findStatic(AbstractVelocityAntiBot.class, name, type), null);
            }
            catch (ReflectiveOperationException intermediate) {
                // Reflective exceptions are turned into LinkageErrors so they can be stored in the
                // cell and rethrown on every later call.
                result = LinkCell.keep(1, null, LinkCell.failure(intermediate));
            }
            catch (LinkageError intermediate) {
                result = LinkCell.keep(1, null, intermediate);
            }
        }
        // get rethrows a stored error, so a failed lookup fails each caller the same way.
        return (MethodHandle)result.get();
    }

    /**
     * int and long in, String out; this matches a() and the invokeExact calls in the three
     * helpers.
     */
    private static MethodType callSiteType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String decryptFirst(int n, long l) {
        // Slot 0 holds this helper's call site. On first use the bootstrap runs with a fresh
        // lookup, a one-character name and callSiteType. A LinkageError is stored instead, so
        // later calls rethrow it.
        LinkCell result = LinkCell.cells.get(0);
        if (result == null) {
            try {
                result = LinkCell.keep(0, LinkCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            }
            catch (LinkageError intermediate) {
                result = LinkCell.keep(0, null, intermediate);
            }
        }
        try {
            // invokeExact needs the static argument types int and long and the String cast to
            // match the target type exactly, otherwise it throws WrongMethodTypeException.
            return (String)((CallSite)result.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // pass rethrows the target's throwable unchanged instead of wrapping it.
            throw LinkCell.pass(throwable);
        }
    }

    private static String decryptSecond(int n, long l) {
        // Works as decryptFirst does, with slot 2 and its own call-site name.
        LinkCell result = LinkCell.cells.get(2);
        if (result == null) {
            try {
                result = LinkCell.keep(2, LinkCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            }
            catch (LinkageError intermediate) {
                result = LinkCell.keep(2, null, intermediate);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    private static String decryptThird(int n, long l) {
        // Works as decryptFirst does, with slot 3 and its own call-site name.
        LinkCell result = LinkCell.cells.get(3);
        if (result == null) {
            try {
                result = LinkCell.keep(3, LinkCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            }
            catch (LinkageError intermediate) {
                result = LinkCell.keep(3, null, intermediate);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw LinkCell.pass(throwable);
        }
    }

    @SuppressWarnings(value={"unchecked"})
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Holds one linked value or the LinkageError from linking it. Slots 0, 2 and 3 hold the
     * helpers' call sites and slot 1 the bootstrap handle.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkCell(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static LinkCell keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet lets only the first writer store a cell; a thread that loses the race
            // returns the winner's cell, so every caller shares one result per slot.
            cells.compareAndSet(n, null, new LinkCell(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object createSite(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // The bootstrap's result must be a CallSite whose target type equals
                // objectArray[2], the requested type. Errors pass through as they are, and other
                // throwables become BootstrapMethodError.
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error throwable) {
                throw throwable;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object createConstant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Needs a handle with Lookup as its first of at least two parameters;
                // objectArray[2] must be a Class, and identity on it casts the bootstrap's result
                // to that class.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class clazz = (Class)objectArray[2];
                return MethodHandles.identity((Class<?>)clazz).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error throwable) {
                throw throwable;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching
            // reflective exception, and IncompatibleClassChangeError for anything else.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The original cause is chained when there is one; otherwise the reflective exception
            // itself is chained.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings(value={"unchecked"})
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
