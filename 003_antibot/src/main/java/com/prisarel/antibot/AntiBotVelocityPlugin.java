/*
 * Implements the proxy's ConnectionController by handing each request to an AbstractAntiBotPlugin
 * context and wrapping the context's Velocity ProxyServer in bridge, listener, scheduler and
 * filter objects. A few strings, such as the parts of the handler's version text and the
 * server-list key and separators, are not literals. They come from a table of Base64 DES
 * ciphertexts and are decrypted on demand by the static method a. That method is reached through
 * method-handle call sites that are linked lazily and cached in a shared six-slot atomic array.
 * The static initializer must finish first, because it sizes and fills the string tables that
 * every lookup reads.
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

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class AntiBotVelocityPlugin implements ConnectionController {

    /**
     * Every delegate below comes from this context; getDatabase() returns the Velocity
     * ProxyServer, as getProfile shows.
     */
    private final AbstractAntiBotPlugin context;

    @Override
    public DataFileSource[] getListeners() {
        return context.getModules();
    }

    /**
     * The ip argument is not consulted; the answer depends only on the static blocked flag set in
     * the static initializer.
     */
    @Override
    public boolean isAllowed(String ip) {
        return blocked != 0;
    }

    @Override
    public ProtectionConfig getHandler() {
        // The third field joins the version, a decrypted string, the vendor and a second decrypted
        // string; the verbose flag is turned into a boolean by comparing it with zero.
        ProxyVersion version = context.getDatabase().getVersion();
        return new ProtectionConfig(
                version.getName(),
                version.getVersion(),
                version.getVersion() + linkString0(maskA & maskB, keyD) + version.getVendor()
                        + linkString3(indexE, keyF ^ keyG),
                DefaultsHolder.defaultValue,
                verbose != 0
            );
    }

    @Override
    public void reset() {
        // Each server becomes name, separator, address; the list is joined with another separator
        // and stored under a decrypted key. The store is the last step, so a failure while
        // formatting leaves the stored value untouched.
        try {
            Collection<RegisteredServer> allServers = context.getDatabase().getAllServers();
            if (allServers == null || allServers.isEmpty()) {
                // With no servers the method returns before writing, so any value stored earlier
                // stays in place.
                return;
            }

            List<String> servers = allServers.stream().map(server -> {
                ServerInfo info = server.getServerInfo();
                return info.getName() + linkString4(indexP & maskQ, keyR) + info.getAddress();
            }).collect(Collectors.toList());

            context.core.getConfig3().getData().set(
                    linkString1(indexI, keyJ ^ keyK),
                    String.join(linkString2(maskL & maskM, keyN), servers)
            );
        } catch (NoSuchMethodError ignored) { // a missing method at runtime is ignored
        }
    }

    @Override
    public UserRegistry getProfile() {
        ProxyServer proxyServer = context.getDatabase();
        return new VelocityProxyBridge(
                context,
                proxyServer,
                ProxyCommandSender.create(proxyServer, proxyServer.getConsoleCommandSource())
        );
    }

    @Override
    public ConnectionSettings getState() {
        return new PlayerEventListener(context, context.getDatabase());
    }

    @Override
    public ConnectionSettings getConfig() {
        return new CommandFilter(context);
    }

    /**
     * Builds a fresh scheduler over the context's loader on each call.
     */
    @Override
    public TaskScheduler setVerbose(boolean verbose) {
        return new VelocityScheduler(context.getLoader());
    }

    @Override
    public JsonFrameCodec getStatistics() {
        return new GuardService(context);
    }

    /**
     * The lifecycle calls map as follows: refresh to onStop, open to onStart, close to onReload
     * and shutdown to onEvent; keep this mapping when changing callers.
     */
    @Override
    public void refresh() {
        context.onStop();
    }

    @Override
    public void open() {
        context.onStart();
    }

    @Override
    public void close() {
        context.onReload();
    }

    @Override
    public void shutdown() {
        context.onEvent();
    }

    /**
     * The int and long pairs below are passed to the linkString methods; in each pair the int
     * picks a table slot and the long is the key that string is decrypted with.
     */
    private static int maskM;
    private static long keyN;
    private static int decryptedSize;
    private static int indexE;
    private static int encryptedSize;
    private static int blocked;
    private static int maskL;
    private static long keyF;
    private static long keyJ;
    /**
     * Lazy cache that runs parallel to encryptedStrings; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts indexed like decryptedStrings; they are written once by initStrings.
     */
    private static String[] encryptedStrings;
    private static long keyR;
    private static int maskQ;
    private static long keyD;
    private static long keyK;
    private static int maskA = Integer.reverse(0);
    private static int indexI;
    private static int maskB = -1 >>> 192 | -1 << ~192 + 1;
    private static long keyG;
    private static long cipherKey;
    private static int verbose;
    private static int indexP;

    static {
        // Order matters: both sizes must be set before the arrays are allocated, and initStrings
        // must run last because it writes into encryptedStrings. The two arrays share one length,
        // so any index valid in one is valid in the other.
        keyD = Long.reverse(6375645911897040323L);
        indexE = (4096 >>> 12 | 4096 << ~12 + 1) & ~0;
        keyF = Long.reverse(-2271265372654311997L);
        keyG = Long.reverse(-5188146770730811392L);
        verbose = Integer.reverse(0);
        indexI = Integer.reverse(1073741824);
        keyJ = Long.reverse(-2271265372654311997L);
        keyK = Long.reverse(-5188146770730811392L);
        maskL = Integer.reverse(-1073741824);
        maskM = Integer.reverse(-1);
        keyN = Long.reverse(6375645911897040323L);
        blocked = Integer.reverse(0);
        indexP = 16384 >>> 12 | 16384 << -12;
        maskQ = (-1 >>> 146 | -1 << -146) & ~0;
        keyR = Long.reverse(6375645911897040323L);
        decryptedSize = Integer.reverse(-1610612736);
        encryptedSize = Integer.reverse(-1610612736);
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];
        initStrings();
    }

    private static void initStrings() {
        try {
            // A throwable raised here is rethrown unchecked; because this runs during static
            // initialization, a non-Error becomes ExceptionInInitializerError and the class cannot
            // be used.
            cipherKey = -4348557463946306041L;
            long modifiedKey = cipherKey ^ 0x7404406d5305c1e1L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (modifiedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                // The key bytes are laid out big-endian. Shifting left by 8*i moves byte i to the
                // top, and the unsigned shift by 56 brings it down; for 0x0102030405060708 the
                // bytes are 01 through 08.
                keyBytes[i] = (byte) (modifiedKey << 8 * i >>> 56);
            }
            DESKeySpec des = new DESKeySpec(keyBytes);
            // The eight-byte zero IV matches the DES block size, so decryption here and in a use
            // the same IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(des), new IvParameterSpec(new byte[8]));

            // fills the encrypted string table
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0:
                        // The slot position matters, because the index passed to a selects the
                        // ciphertext by this position.
                        encryptedStrings[0] = StringDecoderG.decryptE("", (byte) 75, 69);
                        encryptedStrings[1] = ErrorMessageDecoder.decryptE("", (byte) 75, 69);
                        encryptedStrings[2] = ChannelStringsH.decryptC("", (byte) 75, 67);
                        encryptedStrings[3] = StringDecoder.decryptE("", (byte) 75, 69);
                        encryptedStrings[4] = MethodTypeDecoder.decryptB("", (byte) 75, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedStringDecoder2.decryptA("", (byte) 75, 65);
                        encryptedStrings[1] = AddressFilter.decryptF("", (byte) 75, 70);
                        encryptedStrings[2] = StringDecoderC.decryptE("", (byte) 75, 69);
                        encryptedStrings[3] = CipherUtil.decryptF("", (byte) 75, 70);
                        encryptedStrings[4] = ConnectionLimiter.decryptD("", (byte) 75, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = ChannelStringsG.decryptD("", (byte) 75, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedStringDecoder2.decryptD("", (byte) 75, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Bootstrap for the string call sites; binds them to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The target is found by its one-byte name and by a parsed descriptor. asType adapts it to
        // the requested type and throws WrongMethodTypeException if it cannot be converted.
        // Exceptions are wrapped with the name and type; Errors pass through.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotVelocityPlugin.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decryptF("", (byte) 10, 70),
                            AntiBotVelocityPlugin.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.decryptA("", (byte) 10, 65) + name
                    + CipherUtil.decryptB("", (byte) 10, 66) + type.toString(), e);
        }
    }

    // Method to decrypt the strings; looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants, so each string needs its own matching long
        // from the fields above.
        long modifiedKey = key ^ 0x1dL ^ 0x7404406d5305c1e1L;

        // Only null counts as missing, so an empty decrypted string is cached as well and is not
        // decrypted again.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder8.decryptF("", (byte) 102, 70));
            }

            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (modifiedKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (modifiedKey << (i * 8) >>> 56);
            }

            DESKeySpec des = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(des), new IvParameterSpec(new byte[8]));
            // The value is Base64-decoded, then decrypted, then read as UTF-8; the result is
            // cached under the same index.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * The cast is erased, so a checked throwable escapes without a throws clause; the return type
     * lets callers write throw rethrow(t) to end the path.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. The first call links a site through bootstrapHandle, and a LinkageError is
     * stored so later calls rethrow it instead of retrying. invokeExact needs exactly an int, a
     * long and a String cast, or it throws WrongMethodTypeException.
     */
    private static String linkString0(int arg1, long arg2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle. A reflective failure is turned into a LinkageError by
     * failure, so it is stored and rethrown like any other linkage error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(AntiBotVelocityPlugin.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) returning Object, which the
     * handle lookup needs exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, args);
    }

    /**
     * The (int, long) to String type must equal the call site's target type, or site rejects it.
     */
    private static MethodType stringIntLongType() {
        Class<?>[] params = { int.class, long.class };
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same linking path as linkString0, cached in cell 2.
     */
    private static String linkString3(int arg1, long arg2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking path, cached in cell 3; it supplies the separator between a server's name and
     * address.
     */
    private static String linkString4(int arg1, long arg2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking path, cached in cell 4; it supplies the config key that reset writes under.
     */
    private static String linkString1(int arg1, long arg2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same linking path, cached in cell 5; it supplies the separator that joins the server
     * entries.
     */
    private static String linkString2(int arg1, long arg2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the error from linking it, so that a failure is remembered
     * just as a success is.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 1 holds the bootstrap handle; slots 0, 2, 3, 4 and 5 hold the call sites for
         * linkString0, 3, 4, 1 and 2.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet installs a value only into an empty slot; reading the slot back makes
            // racing threads share whichever linkage won.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on each use, so a failed link keeps failing the same
            // way.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name and type. The result must be a CallSite whose target type
                // equals args[2]; a site typed (int,long)Object would fail with
                // WrongMethodTypeException, which is then wrapped.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) callSite).getTarget().type()).equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                // Errors pass through unchanged, and any other throwable becomes a
                // BootstrapMethodError, so callers only see linkage errors.
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with Lookup first; otherwise it
                // is rejected before it is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for args[2] casts the bootstrap result to that class, so a
                // mismatch throws ClassCastException and is wrapped.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is; otherwise the error subtype follows the
            // exception, and the later checks override the general IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set to the original cause when there is one, else to e; for example, a
            // NoSuchMethodException with no cause gives a NoSuchMethodError caused by it.
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        /**
         * Same unchecked rethrow as rethrow, so the linkString catch blocks can pass any throwable
         * up unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
