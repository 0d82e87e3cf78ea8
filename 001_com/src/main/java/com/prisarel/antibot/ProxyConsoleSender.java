/*
 * Wraps a Velocity proxy and its console command source so plugin code can run commands, print
 * lines and check permissions as the console. Commands run through the proxy's command manager
 * without waiting, after a leading prefix character is cut when present. Output text is parsed
 * from legacy section-sign codes with hex colors into Adventure components. The label comes from a
 * string table filled once during class initialization and decrypted on demand, reached through a
 * call site that is built lazily by a bootstrap method and cached in CallSiteLinkage.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Each instance is bound to one proxy and one console source; the constructor is private, so
 * instances come only from create.
 */
public class ProxyConsoleSender implements AntiBotConfig {

    private final ProxyServer proxy;
    private final ConsoleCommandSource source;
    /**
     * Minimum command length for the prefix check in executeCommand; with firstIndex, prefixChar
     * and prefixLength it decides whether leading characters are cut.
     */
    private static int minLength = Integer.reverse(1073741824);
    private static long keyPartA;
    /**
     * Decrypted strings, indexed like encodedStrings; a null slot means that entry has not been
     * decoded yet.
     */
    private static String[] cache;
    private static int cacheSize;
    private static long desKey;
    private static int siteIndex;
    private static int encodedSize;
    private static int prefixChar;
    private static long keyPartB;
    /**
     * Base64 ciphertexts stored by initStrings and decoded on demand by a.
     */
    private static String[] encodedStrings;
    private static int prefixLength;
    /**
     * Built only after initStrings, so a failure there stops class initialization before the
     * serializer exists.
     */
    private static final LegacyComponentSerializer serializer;
    private static int firstIndex = Integer.reverse(0);

    static {
        prefixChar = (3008 >>> 230 | 3008 << -230) & ~0;
        prefixLength = Integer.reverse(Integer.MIN_VALUE);
        siteIndex = 0 >>> 61 | 0 << ~61 + 1;
        keyPartA = Long.reverse(42685243039364201L);
        keyPartB = Long.reverse(-3026418949592973312L);
        cacheSize = (33554432 >>> 217 | 33554432 << ~217 + 1) & ~0;
        encodedSize = Integer.reverse(Integer.MIN_VALUE);
        // Both arrays must exist before initStrings runs, because it writes into encodedStrings.
        cache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initStrings();
        serializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    }

    @Override
    public boolean hasPermission(String p) {
        return source.hasPermission(p);
    }

    /**
     * Returns the string at index, decrypting it only while its cache slot is still null, so later
     * calls reuse the cached value. The key argument is XORed with two constants before its bytes
     * become the DES key.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x6BL;
        key ^= 0x122CC5D595B50E35L;
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new RuntimeException(EncodedTextO.D("", (byte) 35, 68));
            }
            // key to byte array
            byte[] arr = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first; for example
            // 0x0102030405060708 gives the bytes 1, 2, 3 up to 8 in that order.
            arr[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                arr[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(arr)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and keeps the UTF-8 text in the cache
            // slot.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    /**
     * Has the (Lookup, name, type) bootstrap shape: it links a MutableCallSite to a static method
     * of this class, adapted to the requested type, and turns any lookup failure into a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String invoke, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxyConsoleSender.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.E("", (byte) 11, 69), ProxyConsoleSender.class.getClassLoader())).asType(methodType));

        } catch (Exception linkageError) {
            throw new RuntimeException(EncodedTextN.E("", (byte) 11, 69) + invoke + MessageBundleEight.B("", (byte) 11, 66) + methodType.toString(), linkageError);
        }
    }

    @Override
    public <T> T getHandle() {
        // Unchecked cast; callers must ask for ConsoleCommandSource or a supertype of it.
        return (T) source;
    }

    private ProxyConsoleSender(ProxyServer proxy, ConsoleCommandSource source) {
        this.proxy = proxy;
        this.source = source;
    }

    @Override
    public void executeCommand(String command) {
        // The prefix is cut only when the command is long enough and its first character matches
        // prefixChar; any other command passes through unchanged.
        if (command.length() >= minLength && command.charAt(firstIndex) == prefixChar) {
            command = command.substring(prefixLength);
        }
        // Runs as the console without waiting; the returned future is not kept, so failures are
        // not seen here.
        proxy.getCommandManager().executeImmediatelyAsync(source, command);
    }

    public static ProxyConsoleSender create(ProxyServer proxy, ConsoleCommandSource source) {
        return new ProxyConsoleSender(proxy, source);
    }

    @Override
    public void writeLine(String str) {
        // Each string is parsed for section-sign color and format codes, including hex colors,
        // before it is sent.
        source.sendMessage(serializer.deserialize(str));
    }

    /**
     * Called once from the static initializer; it prepares a DES cipher from desKey and fills
     * encodedStrings, and any failure is rethrown unchecked so class initialization fails.
     */
    private static void initStrings() {
        try {
            desKey = -7625507618481116928L;
            long key = desKey ^ 0x122CC5D595B50E35L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With size 1 the loop body runs once, for index 0 only.
            int size = 1;
            for (int index = 0; index < size; ++index) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = EncodedTextA.D("", (byte) 119, 68);
                        break;
                    case 1:
                        encodedStrings[0] = CipherMessages.B("", (byte) 119, 66);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedTextJ.A("", (byte) 119, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderAlpha.F("", (byte) 119, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets the checked crypto exceptions escape without being declared or wrapped.
            throw rethrow(t);
        }
    }

    @Override
    public String getLabel() {
        // Decodes the entry at siteIndex with the XOR of both key parts, going through the linked
        // call site rather than calling a directly.
        return labelSite(siteIndex, keyPartA ^ keyPartB);
    }

    /**
     * Throws the given throwable unchanged; the unchecked generic cast lets checked exceptions
     * leave a method that declares none, and the RuntimeException return type lets callers write
     * throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 holds the call site; the first caller builds it and compareAndSet keeps one result,
     * so concurrent first calls share the same site. A linkage failure is stored as well and
     * rethrown on every later call.
     */
    private static String labelSite(int idx, long key) {
        ProxyConsoleSender.CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError initFailure) {
                linked = CallSiteLinkage.keep(0, null, initFailure);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String type, which site already checked
            // at link time.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap MethodHandle the same way; reflective lookup failures become
     * matching LinkageErrors through failure, and get throws the stored error instead of returning
     * a handle.
     */
    private static MethodHandle bootstrapHandle() {
        ProxyConsoleSender.CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProxyConsoleSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature: Lookup, String and MethodType in, Object out.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType labelType() {
        // Type the call site target must have, the same as labelSite: int and long in, String out.
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, in one of two shared
     * slots.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 0 is the label call site and slot 1 the bootstrap handle; each slot is set once and
         * never cleared.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // Only the first store into a slot wins; later callers get the stored entry, not their
            // own, so a racing success and failure resolve to whichever landed first.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // Replays the stored linkage error on each access, so a failed link keeps failing the
            // same way.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and accepts the result only if it is a
         * CallSite whose target type equals args[2]. Errors pass through and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: its own LinkageError cause if it has one,
         * else IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, else
         * IncompatibleClassChangeError. For example a NoSuchMethodException without a cause
         * becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used to let call site target failures
         * escape labelSite unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}
