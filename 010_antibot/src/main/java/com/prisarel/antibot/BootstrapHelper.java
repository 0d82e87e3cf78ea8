/*
 * Adapts a Velocity proxy bootstrap to the PacketHandler interface. Most methods forward to the
 * wrapped bootstrap, or wrap it in a new platform object on each call. getSettings and
 * sendServerList also build text from live proxy data joined with strings stored Base64-encoded
 * and DES-encrypted in encodedStrings. The static initializer sets the size and index fields,
 * allocates both arrays and fills encodedStrings before any decryption can run. Each
 * decryptStringN links a call site once, caches it in CallSiteLinkage.cells, and then calls its
 * target with an index and a mask; method a decrypts the string and memoizes it in decryptedCache.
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

/**
 * Lombok generates the constructor that takes the final bootstrap field, so an instance cannot
 * exist without one.
 */
@RequiredArgsConstructor
public class BootstrapHelper implements PacketHandler {

    /**
     * Each interface method reads this bootstrap; the class holds no other instance state.
     */
    private final AbstractVelocityBootstrap bootstrap;

    @Override
    public ProfileSettings[] getModules() {
        return bootstrap.getModules();
    }

    @Override
    public void startModules() {
        bootstrap.startModules();
    }

    @Override
    public MessageKey getMessageStore() {
        // Builds a new listener on every call, passing both the bootstrap and its proxy server, so
        // callers should keep the result rather than call again.
        return new LoginListener(bootstrap, bootstrap.getServer());
    }

    @Override
    public TaskScheduler getScheduler(boolean async) {
        return new VelocityScheduler(bootstrap.getSessionState());
    }

    @Override
    public void stop() {
        bootstrap.stopModules();
    }

    @Override
    public void close() {
        bootstrap.close();
    }

    @Override
    public MessageKey getCommandFilter() {
        return new CommandFilter(bootstrap);
    }

    @Override
    public void reset() {
        bootstrap.reset();
    }

    @Override
    public EncryptedStringHolder getSettings() {
        ProxyVersion proxyVersion = bootstrap.getServer().getVersion();
        // The third argument joins the proxy version and vendor with two decrypted strings; indexA
        // is 0, so indexA & maskA is 0 and decryptString0 reads slot 0. flagC is only ever set to
        // 0, so the last argument is false.
        return new EncryptedStringHolder(proxyVersion.getName(),
                proxyVersion.getVersion(),
                proxyVersion.getVersion() + decryptString0(indexA & maskA, keyA) + proxyVersion.getVendor()
                        + decryptString1(indexB, keyB ^ maskB),
                PlatformConstants.NETWORK_MSG_CIPHER_SETTINGS,
                flagC != 0);
    }

    @Override
    public PlayerRegistry getStore() {
        ProxyServer proxy = bootstrap.getServer();
        // The console source is wrapped with the same proxy instance given to VelocityPlatform, so
        // both refer to one server.
        return new VelocityPlatform(
                bootstrap, proxy, ConsoleSourceWrapper.create(proxy, proxy.getConsoleCommandSource()));
    }

    @Override
    public PacketFramer getFramer() {
        return new ChannelRegistrationHandler(bootstrap);
    }

    @Override
    public void enable() {
        // flagA and flagB both evaluate to 0 (the reverse of 0, and 0 shifted either way), so both
        // booleans passed here are false.
        ConsoleLogger.initialize(bootstrap, flagA != 0, flagB != 0);
    }

    @Override
    public boolean isEnabled(String proxyName) {
        // enabledFlag is only assigned Integer.reverse(0), which is 0, so this returns false
        // whatever proxyName is.
        return enabledFlag != 0;
    }

    @Override
    public void sendServerList() {
        try {
            Collection<RegisteredServer> collection = bootstrap.getServer().getAllServers();
            // An empty or null server collection writes nothing, so the stored config value is
            // left as it was.
            if (collection != null && !collection.isEmpty()) {
                List<String> serverList = collection.stream()
                        .map(registeredServer -> {
                            ServerInfo serverInfo = registeredServer.getServerInfo();
                            // Each server becomes its name, a decrypted separator from slot 4, and
                            // its socket address; indexE is the reverse of 2^29, which is 4.
                            return serverInfo.getName()
                                    + decryptString2(indexE, keyE ^ maskE)
                                    + serverInfo.getAddress();
                        }).collect(Collectors.toList());
                // The set call comes last, so a NoSuchMethodError thrown anywhere above it leaves
                // the config untouched; the join separator comes from indexD & maskD, which is 3 &
                // 0xC0000000 = 0.
                bootstrap.core.getDelegate()
                        .getConfigManager()
                        .set(decryptString3(indexC, keyC ^ maskC),
                                String.join(decryptString4(indexD & maskD, keyD), serverList));
            }
        } catch (NoSuchMethodError ignored) {
        }
    }

    private static int cacheSize;
    private static int encodedSize;
    private static int flagA = Integer.reverse(0);
    private static int indexB;
    private static long cipherSeed;
    private static int flagB = (0) >>> (200) | (0) << -(200);
    private static long maskC;
    /**
     * Holds the Base64 ciphertext that a decrypts; initStrings must fill it before any
     * decryptString call.
     */
    private static String[] encodedStrings;
    private static int flagC;
    /**
     * Memo of decrypted text by index; a null entry means the string has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static int indexE;
    private static long maskE;
    private static int enabledFlag;
    private static long keyD;
    private static long maskB;
    private static int maskD;
    private static int indexA = Integer.reverse((0));
    private static long keyE;
    private static int maskA = (~(-(-1) >>> (176) | -1 << -(176) & 0));
    private static long keyB;
    private static long keyA;
    private static long keyC;
    private static int indexC;
    private static int indexD;

    static {
        keyA = Long.reverse(5525256064339082594L);
        // Reversing Integer.MIN_VALUE moves its only set bit from position 31 to position 0, so
        // indexB is 1.
        indexB = Integer.reverse(Integer.MIN_VALUE);
        keyB = Long.reverse(-8598032367094792862L);
        maskB = Long.reverse(-4323455642275676160L);
        flagC = (0 >>> (181) | ((0) << ~(181) + 1) & ~0);
        // Shift counts on an int use only their low five bits: 118 mod 32 is 22, so 2^23 >>> 22
        // gives 2, while the left shift by 10 pushes the bit past position 31. indexC is therefore
        // 2.
        indexC = (8388608 >>> (118) | ((8388608)) << -(118));
        keyC = Long.reverse(-8598032367094792862L);
        maskC = Long.reverse(-4323455642275676160L);
        // Here the right shift by 20 turns 3·2^20 into 3, and the left shift by 12 overflows to 0,
        // so indexD is 3.
        indexD = (3145728 >>> (20) | ((3145728)) << -(20)) & ~0;
        // 194 mod 32 is 2, so -1 >>> 2 is 0x3FFFFFFF; the masked term is 0, and the complement
        // gives 0xC0000000.
        maskD = (~(-(-1) >>> (194) | -1 << -(194) & 0));
        keyD = Long.reverse(5525256064339082594L);
        enabledFlag = Integer.reverse((0));
        indexE = Integer.reverse((536870912));
        keyE = Long.reverse(-8598032367094792862L);
        maskE = Long.reverse(-4323455642275676160L);
        // 199 mod 32 is 7, so 640 >>> 7 is 5, and the left shift by 25 overflows to 0; cacheSize
        // is 5. encodedSize works out to 5 the same way, matching the five slots initStrings
        // fills.
        cacheSize = (640 >>> (199) | ((640) << ~(199) + 1));
        encodedSize = (671088640 >>> (155) | ((671088640) << -(155)));
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        // This must run after both arrays are allocated, because initStrings writes straight into
        // encodedStrings.
        initStrings();
    }

    // Decrypts and caches the string at the given index; the call site bootstrap looks this method up by name.
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is the mask XORed with two fixed constants, so each caller's mask selects
        // the key used for its slot.
        long s = mask ^ 0x23L ^ 0x578ef7404de2a2b7L;
        // A cached hit returns before any cipher work, so each slot is decrypted at most once per
        // non-racing caller.
        if (decryptedCache[index] != null) {
            return decryptedCache[index];
        }
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 108, 65));
        }

        // The 64-bit key is split big-endian into eight bytes: byte 0 is bits 63..56, byte i is
        // taken by shifting left 8·i and then right 56.
        byte[] decodedKey = new byte[8];
        decodedKey[0] = (byte) (s >>> 56);
        for (int i = 1; i < 8; ++i) {
            decodedKey[i] = (byte) (s << i * 8 >>> 56);
        }

        // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, which is DES's block size.
        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
        // Base64-decodes the stored slot, decrypts it, reads the result as UTF-8, and stores it
        // before returning so later calls hit the cache.
        decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        return decryptedCache[index];
    }

    private static void initStrings() {
        cipherSeed = (5097793353553392913L);

        try {
            long key = cipherSeed ^ 0x578ef7404de2a2b7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                decodedKey[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            // With stages set to 1, the loop runs once with i = 0.
            int stages = 1;
            for (int i = 0; i < stages; ++i) {
                switch (i) {
                    case 0:
                        // Case 0 fills slots 0 through 4, one for each of the five encodedSize
                        // entries.
                        encodedStrings[0] = StringDecoder04.decode("", (byte) 81, 69);
                        encodedStrings[1] = ArrayDecoder.decode("", (byte) 81, 65);
                        encodedStrings[2] = CaptchaLogStringDecoder.decode("", (byte) 81, 65);
                        encodedStrings[3] = DetailMessageDecoder.decode("", (byte) 81, 68);
                        encodedStrings[4] = DetailMessageDecoder.decode("", (byte) 81, 68);
                        break;
                    case 2:
                        encodedStrings[0] = ByteStringDecoder.decryptString("", (byte) 81, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder01.decode("", (byte) 81, 68);
                        encodedStrings[1] = StringDecoder1.decode("", (byte) 81, 66);
                        encodedStrings[2] = ArrayDecoder.decodeTertiary("", (byte) 81, 70);
                        encodedStrings[3] = StringDecoder10.decode("", (byte) 81, 67);
                        encodedStrings[4] = StringDecoder07.decode("", (byte) 81, 67);
                        break;
                    case 4:
                        encodedStrings[0] = ArrayDecoder.decodeSecondary("", (byte) 81, 68);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable t) {
            // Any failure, including checked crypto exceptions, escapes unchanged through rethrow
            // and fails class initialization.
            throw rethrow(t);
        }
    }

    // Bootstrap for the encrypted string call sites: links each one to the decryption method.
    private static Object linkDecryptSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle found here is adapted with asType to the type the call site asked for, so
            // the site's target matches that type exactly.
            return new MutableCallSite(lookup.findStatic(BootstrapHelper.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 68, 68),
                            BootstrapHelper.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The error message includes the requested name and type, so a failed link shows which
            // call site broke.
            throw new RuntimeException(LinkFailureDecoder.decode("", (byte) 68, 66) + name
                    + LinkTypeDecoder.decode("", (byte) 68, 68) + type.toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked Throwable is thrown without
     * being declared; the caller's throw statement tells the compiler the path ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    private static String decryptString0(int index, long mask) {
        // Cell 0 caches this site; cell 1 is kept for the bootstrap handle, and the other decrypt
        // methods use cells 2 to 5.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of linking again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the String cast and the (int, long) arguments to match the site
            // type from decryptType exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolved once and shared by all five decrypt methods; a ReflectiveOperationException is
        // turned into the matching LinkageError and cached.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(BootstrapHelper.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This shape (Lookup, String, MethodType) returning Object matches linkDecryptSite's
        // signature.
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptString1(int index, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString2(int index, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString3(int index, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptString4(int index, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, mask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Caches each linked call site or the linkage error raised while linking it.
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(6);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win; a thread that loses the race returns
            // the winner's entry, so all callers see one linkage per cell.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // Rethrows the cached linkage error on every access, so the failure repeats the
                // same way each time.
                throw error;
            }
            return value;
        }

        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, since args are lookup, name and type; a
                // site whose target has another type is rejected.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, and the first must be a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the class in args[2] casts it to that
                // type, failing on a mismatch.
                return MethodHandles.identity(((Class<?>) args[2])).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // When the reflective exception already wraps a LinkageError, that error is returned
            // as it is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // The result defaults to IncompatibleClassChangeError; for example, a
            // NoSuchMethodException becomes a NoSuchMethodError with the same message.
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is set to the wrapped cause if there is one, otherwise to the reflective
            // exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
