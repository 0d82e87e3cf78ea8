/*
 * Adapts a Velocity console source to StringHandler. write renders legacy section-coded text with
 * hex colors as components, accepts checks a permission, and handle dispatches a command
 * asynchronously after stripping one leading prefix character. getName holds no literal: it goes
 * through a lazily linked MutableCallSite whose bootstrap c binds the private method a, and a
 * decrypts a Base64 entry of encryptedStrings with a DES key derived from a long and caches the
 * plaintext. The static initializer sizes both string arrays and fills encryptedStrings before the
 * serializer is built, and all linkage state sits in CallSiteLinkage's two shared atomic slots.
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

public class VelocityConsoleSender implements StringHandler {
    final ProxyServer proxy;
    static final LegacyComponentSerializer serializer;
    static int prefixIndex;
    /**
     * Base64 ciphertexts indexed by the int argument of a; decryptedCache holds the plaintext for
     * the same index once it has been decrypted.
     */
    static String[] encryptedStrings;
    static String[] decryptedCache;
    static int seedIndex;
    /**
     * Passed with seedIndex to a from getName; a mixes it with fixed constants to form the
     * decryption key, so a different value yields a different key.
     */
    static long seedKey;
    /**
     * Minimum command length before handle looks at the prefix character, which keeps
     * charAt(prefixIndex) in range.
     */
    static int prefixLength = Integer.reverse(1073741824);
    static int encryptedCount;
    static long cipherKey;
    final ConsoleCommandSource source;
    static int prefixOffset;
    static int cacheSize;
    static int prefixChar;

    static {
        VelocityConsoleSender.prefixIndex = Integer.reverse(0);
        VelocityConsoleSender.prefixChar = Integer.reverse(-201326592);
        VelocityConsoleSender.prefixOffset = 4 >>> 226 | 4 << -226;
        VelocityConsoleSender.seedIndex = Integer.reverse(0);
        VelocityConsoleSender.seedKey = Long.reverse(4481306930521035480L);
        VelocityConsoleSender.cacheSize = Integer.reverse(Integer.MIN_VALUE);
        VelocityConsoleSender.encryptedCount = (33554432 >>> 249 | 33554432 << -249) & ~0;
        // Both arrays must exist before initEncryptedStrings writes into encryptedStrings, so
        // these allocations come first.
        VelocityConsoleSender.decryptedCache = new String[VelocityConsoleSender.cacheSize];
        VelocityConsoleSender.encryptedStrings = new String[VelocityConsoleSender.encryptedCount];
        initEncryptedStrings();
        serializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    }

    // Decrypts and caches the string at the given index; bound by name from the bootstrap method c.
    private static String a(int idx, long seedKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Key material is seedKey XORed with two constants; only the matching seedKey reproduces
        // the key the entry was encrypted with, otherwise doFinal fails.
        long relativeOffset = seedKey ^ 0x35L ^ 0xac89945497a7c9e2L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string directly.
        if (VelocityConsoleSender.decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (22 + 46), (byte) (68 + 1), 83,
                        (byte) (10 + 37), (byte) (50 + 17), (byte) (42 + 24), (byte) (8 + 59), (byte) (22 + 25),
                        (byte) (29 + 51), (byte) (67 + 8), (byte) (36 + 31), (byte) (71 + 12), (byte) (18 + 35),
                        (byte) (54 + 26), (byte) (28 + 69), (byte) (28 + 72), 100, (byte) (32 + 73), (byte) (65 + 45),
                        (byte) (83 + 20)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (49 + 19), (byte) (23 + 46), 83},
                        StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException whose message is built by StringDecoderTwo.
                throw new RuntimeException(StringDecoderTwo.decode("\u0168\u0175\u0174\u0137\u0177\u0173\u016e\u0177\u0182\u0171\u013e\u0171\u017f\u0186\u017c\u0176" +
                        "\u0184\u018a\u0146\u04d2\u04c2\u04c2\u04bb\u04c4\u04d6\u04e7\u04dc\u04d5", (byte) 67, 65));
            }
            byte[] decryptKey = new byte[8];
            // Splits the 64-bit value big-endian into eight bytes: byte j is the value shifted
            // left by j*8 bits with its top eight bits kept, so 0x0102030405060708 gives 01, 02,
            // through 08.
            decryptKey[0] = (byte)(relativeOffset >>> 56);
            for (int j = 1; j < 8; ++j) {
                decryptKey[j] = (byte)(relativeOffset << j * 8 >>> 56);
            }
            // The same fixed IV is used on every call, so each entry decrypts the same way every
            // time.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(decryptKey)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, then read as UTF-8 before it is cached.
            VelocityConsoleSender.decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(VelocityConsoleSender.encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return VelocityConsoleSender.decryptedCache[idx];
    }

    private static void initEncryptedStrings() {
        try {
            // Uses the same 64-bit-to-bytes key layout as a, starting from cipherKey instead of
            // seedKey.
            cipherKey = 1966890858539322441L;
            long relativeOffset = VelocityConsoleSender.cipherKey ^ 0xac89945497a7c9e2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (7 + 61), 69, (byte) (12 + 71),
                    (byte) (6 + 41), (byte) (22 + 45), (byte) (14 + 52), (byte) (23 + 44), (byte) (26 + 21),
                    (byte) (70 + 10), (byte) (11 + 64), (byte) (24 + 43), (byte) (7 + 76), (byte) (44 + 9),
                    (byte) (45 + 35), (byte) (63 + 34), (byte) (18 + 82), (byte) (93 + 7), (byte) (48 + 57),
                    (byte) (89 + 21), (byte) (95 + 8)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (18 + 51), 83},
                    StandardCharsets.UTF_8));
            byte[] decodeKey = new byte[8];
            decodeKey[0] = (byte) (relativeOffset >>> 56);
            for (int index = 1; index < 8; ++index) {
                decodeKey[index] = (byte) (relativeOffset << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory
                    .generateSecret(new DESKeySpec(decodeKey)), new IvParameterSpec(new byte[8]));
            // With j set to 1 the loop body runs for i = 0, which selects case 0 and stores the
            // decoded text in slot 0.
            int j = 1;
            for (int i = 0; i < j; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderF3.decode("\u0546\u0545\u0541\u052d\u0541\u0534\u052f\u0553\u052e\u0526\u0545\u0520", (byte) 97, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringCipherF.decode("\u01a9\u018e\u01b4\u01b5\u0178\u01b4\u0190\u018c\u018a\u018e\u017d\u0181\u0185\u01b5\u01a0\u01a3\u0188\u0186\u01a1\u019f\u01c4\u0197\u0194\u0195", (byte) 97, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderJ2.decode("\u0195\u0189\u01b3\u0194\u019b\u01bc\u019a\u0179\u017e\u01c1\u01af\u01a4\u0199\u0181\u01b7\u01b1\u01a0\u01c6\u01c4\u01c5\u018d\u01cd\u0194\u0195", (byte) 97, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderJ2.decode("\u016c\u0186\u0192\u01b6\u019e\u01b8\u0177\u01be\u0191\u019f\u0198\u0189", (byte) 97, 66);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original throwable unchanged through an erased generic cast, so
            // checked exceptions leave the static initializer without being wrapped here.
            throw rethrow(thrown);
        }
    }@Override
    public boolean accepts(String s) {
        // The given string is treated as a permission node on the console source.
        return this.source.hasPermission(s);
    }

    public static VelocityConsoleSender create(ProxyServer proxy, ConsoleCommandSource source) {
        return new VelocityConsoleSender(proxy, source);
    }

    VelocityConsoleSender(ProxyServer proxy, ConsoleCommandSource source) {
        this.proxy = proxy;
        this.source = source;
    }

    @Override
    public void write(String s) {
        // The serializer reads section-sign codes and hex colors, so legacy-formatted strings
        // render with their colors instead of as raw codes.
        source.sendMessage(VelocityConsoleSender.serializer.deserialize(s));
    }@Override
    public String getName() {
        // Resolves the name through the linked call site: on the first call a decrypts slot
        // seedIndex, and later calls return the cached text.
        return linkedName(seedIndex, seedKey);
    }

    @Override
    public void handle(String command) {
        // Drops a leading prefix character before dispatching the command
        if (command.length() >= VelocityConsoleSender.prefixLength && command.charAt(VelocityConsoleSender.prefixIndex) == VelocityConsoleSender.prefixChar) {
            // The length check above guards charAt; substring then removes everything before
            // prefixOffset.
            command = command.substring(VelocityConsoleSender.prefixOffset);
        }
        // The returned future is not awaited, so handle returns before the command has finished
        // running.
        this.proxy.getCommandManager().executeImmediatelyAsync(this.source, command);
    }

    // Bootstrap method, looked up by name, that binds a call site to a(int, long).
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(VelocityConsoleSender.class, 
                    new String(new byte[]{'a'}, 
                            StandardCharsets.UTF_8), 
                    MethodType.fromMethodDescriptorString(
                            StringDecoder12.decode("\u04fb\u051d\u051f\u04ff\u0523\u0542\u053a\u0550\u053c\u050b\u0549\u053f\u054d\u0547\u0510\u0535\u0557\u0556\u054e\u0554\u054e\u0523", 
                                    (byte) 23, 70), 
                            VelocityConsoleSender.class.getClassLoader()))
                    .asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(StringDecoderA2.decode("\u0110\u011d\u011c\u00df\u011f\u011b\u0116\u011f" +
                    "\u012a\u0119\u00e6\u0119\u0127\u012e\u0124\u011e\u012c\u0132\u00ee\u047a\u046a\u046a" +
                    "\u0463\u046c\u047e\u048f\u0484\u047d\u0103", (byte) 23, 65) + name +
                    StringDecoder1.decode("\u00e7", (byte) 23, 65) +
                    type.toString(), e);
        }
    }@Override
    public <T> T getSource() {
        // The cast is unchecked; the caller chooses T, and a wrong choice fails with
        // ClassCastException at the caller's assignment.
        return (T) this.source;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 caches the linked call site. The first caller links it, and a LinkageError is cached
     * too, so later calls rethrow that same error instead of retrying. invokeExact needs the exact
     * (int, long)String type, which site checks against nameType.
     */
    private static String linkedName(int idx, long seedKey) {
        Object site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(VelocityConsoleSender.linkedHandle(), MethodHandles.lookup(), "\u3e80", VelocityConsoleSender.nameType()), null);
            }
            catch (LinkageError error) {
                site = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)((CallSiteLinkage)site).get()).getTarget().invokeExact(idx, seedKey);
        }
        catch (Throwable error) {
            // Any throwable from the target, checked or not, propagates unchanged through pass.
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Slot 1 caches a handle to bootstrap c. A ReflectiveOperationException is converted by
     * failure into a LinkageError so it can be cached like a direct linkage error.
     */
    private static MethodHandle linkedHandle() {
        Object holder = CallSiteLinkage.cells.get(1);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(VelocityConsoleSender.class, "c", VelocityConsoleSender.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                holder = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                holder = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)((CallSiteLinkage)holder).get();
    }

    /**
     * Matches c's signature (Lookup, String, MethodType) returning Object, as findStatic requires
     * an exact match.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Matches a's signature (int, long) returning String, and becomes args[2] when the call site
     * is linked.
     */
    private static MethodType nameType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Holds either a linked value or the LinkageError raised while producing it; cells index 0 is
     * the call site and index 1 the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray(2);
        }

        CallSiteLinkage(Object obj, LinkageError error) {
            this.value = obj;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object obj, LinkageError error) {
            // compareAndSet installs only into an empty slot, and reading the slot back means a
            // thread that lost a race gets the first stored entry, not its own.
            CallSiteLinkage.cells.compareAndSet(slot, null, new CallSiteLinkage(obj, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is rethrown on every get, so a failed linkage keeps failing the
            // same way.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap, then requires a CallSite whose target type equals args[2]. Errors
         * pass through as they are, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the error type
         * follows the exception: IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError. For example, a
         * cause-less NoSuchMethodException becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError linkage;
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
