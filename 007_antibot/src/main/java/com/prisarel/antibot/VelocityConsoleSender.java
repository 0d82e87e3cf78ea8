/*
 * Presents the Velocity proxy console as a BotCheckHandler. Commands go to the proxy's command
 * manager with one leading slash removed, messages are parsed from legacy section-sign text, and
 * permission checks pass straight to the console source. The name is decrypted at first use: the
 * static initializer loads a Base64 DES ciphertext into encryptedStrings, and getName calls
 * decryptSite. decryptSite links once through bootstrap method c to a(int, long), which decrypts
 * and caches the plaintext. Linkage keeps the bootstrap handle, the call site, or the error raised
 * while linking them, in two atomic cells so that later calls reuse them.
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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class VelocityConsoleSender implements BotCheckHandler {

    /**
     * Reads section-sign formatting codes with hex colors enabled, so sendMessage accepts the same
     * colored text the console would print.
     */
    private static final LegacyComponentSerializer legacySerializer;
    /**
     * A lone "/" has length 1 and is passed on unchanged, so stripping can never leave an empty
     * command; "/stop" becomes "stop".
     */
    private static final int prefixMinLength
        = 2;
    private static final int prefixIndex
        = 0;
    private static final int prefixCutIndex
        = 1;
    /**
     * 47 is the ASCII code of '/'.
     */
    private static final int prefixChar 
        = 47;

    private final ProxyServer proxy;
    private final ConsoleCommandSource sender;

    /**
     * Set inside loadEncryptedStrings and XORed with the 64-bit mask there to form the DES key.
     */
    private static long loaderKey;

    private static String[] encryptedStrings;
    private static String[] decryptedStrings;

    /**
     * nameKey XOR nameKeyMask is the key argument that getName passes to a.
     */
    private static long nameKey;
    private static long nameKeyMask;

    private static int nameIndex;

    static {
        // Both arrays must exist before loadEncryptedStrings stores into slot 0, and they hold one
        // entry each, which nameIndex 0 selects. The serializer is built last because nothing
        // before it depends on it.
        nameIndex = 0;
        nameKey = Long.reverse(7678383241663643026L);
        nameKeyMask = Long.reverse(4035225266123964416L);
        decryptedStrings = new String[1];
        encryptedStrings = new String[1];
        loadEncryptedStrings();
        legacySerializer = LegacyComponentSerializer.legacySection().toBuilder().hexColors().build();
    }

    // Looked up by its name "a" from the bootstrap method c, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with 0x1c and with the same 64-bit mask used in
        // loadEncryptedStrings; the eight bytes of the result become the DES key.
        long transformedKey = key ^ 0x1cL ^ 0xec89f91f79aaa6e7L;
        // Decrypts only on the first request for an index; later calls return the stored
        // plaintext.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                factory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
                // A missing DES provider becomes an unchecked exception, whose message is decoded
                // from its text table.
                throw new RuntimeException(ErrorTextDecoder.decode("\u04d2\u04df\u04de\u04a1\u04e1\u04dd\u04d8\u04e1\u04ec\u04db\u04a8\u04db\u04e9\u04f0\u04e6\u04e0\u04ee\u04f4\u04b0\u0834\u083e\u0849\u0847\u0819\u084c\u084e\u083c\u0840\u084b\u0835\u0830\u082e\u0837\u0854",
                        (byte) 62, 67));
            }

            // The key is split big-endian, byte 0 holding the top 8 bits. Shifting left by i*8 and
            // then unsigned right by 56 isolates the i-th byte, so 0x0102030405060708 gives 01,
            // 02, ..., 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (transformedKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (transformedKey << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(
                    new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext and decrypts it with a zero IV, which also
            // strips the PKCS5 padding. The bytes are read as UTF-8 and kept for later calls.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public <T> T getSender() {

        // The cast is unchecked: a caller that asks for a type other than ConsoleCommandSource
        // gets a ClassCastException where it uses the result.
        return (T) sender;
    }

    @Override
    public String getName() {
        // Goes through the linked call site on every call; the cache in a keeps repeat calls from
        // decrypting again.
        return decryptSite(nameIndex, nameKey ^ nameKeyMask);
    }

    /**
     * The only way to build an instance, because the Lombok constructor is private.
     */
    public static VelocityConsoleSender create(ProxyServer proxy, ConsoleCommandSource consoleSender) {
        return new VelocityConsoleSender(proxy, consoleSender);
    }

    private static void loadEncryptedStrings() {
        try {
            loaderKey = 5313742910348915030L;
            long key = loaderKey ^ 0xec89f91f79aaa6e7L;

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(
                    new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int idx = 0; idx < count; idx++) {
                switch (idx) {
                    case 0: {
                        // Slot 0 receives the Base64 ciphertext decoded from CipherTextSource,
                        // which a later decrypts.
                        encryptedStrings[0] = CipherTextSource.decode("\u0571\u0589\u0556\u059a\u058a\u0578\u0558\u058a\u05a1\u0560\u05a1\u0568",
                                (byte) 121, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = SpareCipherTextSource.decode("\u0591\u059b\u0553\u056b\u0566\u058c\u0598\u0597\u057a\u0558\u059b\u059e\u059f\u0585\u0592\u0598\u0587\u05a4\u057f\u057b\u056d\u0576\u0573\u0574",
                                (byte) 121, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = SpareCipherTextSource.decode("\u056e\u0573\u0554\u0569\u0585\u0575\u059b\u055d\u057a\u059f\u057b\u0568",
                                (byte) 121, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ExtraCipherTextSource.decode("\u0571\u0565\u0565\u0552\u055b\u058e\u0595\u059d\u055a\u0560\u0591\u0568",
                                (byte) 121, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any throwable unchanged, checked ones included. The JVM then reports a
            // non-Error from class initialization as ExceptionInInitializerError, so the class
            // cannot be used.
            throw rethrow(thrown);
        }
    }

    // Caches a linked call site or bootstrap handle, or the error raised while linking it.
    private static final class Linkage {
    /**
     * Cell 0 holds the linked call site and cell 1 holds the bootstrap method handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet only fills an empty cell, so the first writer wins. Returning the stored value
     * makes every racing thread use the same Linkage.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell,
                null,
                new Linkage(value, error));
        return cells.get(cell);
    }

    /**
     * A cached error is rethrown on each call, so a failed link fails the same way every time
     * instead of being retried.
     */
    Object get() {
        if (error != null) {
            throw error;
        }

        return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type). It requires a CallSite whose target type
     * equals args[2], the requested type. Errors pass through unchanged and anything else is
     * wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) {
                throw new ClassCastException();
            }

            if (!((CallSite) made).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }

            return made;
        }
        catch (Error ex) {
            throw ex;
        }
        catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
        try {
            if ((bootstrap.type().parameterCount() < 2)
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }

            // The bootstrap needs at least two parameters with Lookup first. Its result goes
            // through identity for the class in args[2], which casts or unboxes it, and a mismatch
            // ends up as BootstrapMethodError.
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        }
        catch (Error ex) {
            throw ex;
        }
        catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the exception is mapped by type, with
     * IncompatibleClassChangeError as the default. For example, NoSuchMethodException becomes
     * NoSuchMethodError with the same message, and its cause is the original cause or the
     * exception itself.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
        if (ex.getCause() instanceof LinkageError) {
            return (LinkageError) ex.getCause();
        }

        LinkageError mapped = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) {
            mapped = new IllegalAccessError(ex.getMessage());
        }

        if (ex instanceof NoSuchMethodException) {
            mapped = new NoSuchMethodError(ex.getMessage());
        }

        if (ex instanceof NoSuchFieldException) {
            mapped = new NoSuchFieldError(ex.getMessage());
        }

        mapped.initCause((ex.getCause() == null) ? ex :
                 ex.getCause());
        return mapped;
    }

        /**
         * The unchecked generic cast lets a checked throwable escape without a throws clause. The
         * RuntimeException return type lets callers write "throw pass(t)" so the compiler sees the
         * path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
        }

    // Bootstrap method, looked up by its name "c"; binds the call site to a(int, long).
    private static final Object c(MethodHandles.Lookup obj, String str, MethodType
        mt) {
        try {
            MethodHandles.Lookup lookup = obj;

            String s = com.prisarel.antibot.EncodedStringTable2.decode("\u03e9\u040b\u040d\u03ed\u0411\u0430\u0428\u043e\u042a\u03f9\u0437\u042d\u043b\u0435\u03fe\u0423\u0445\u0444\u043c\u0442\u043c\u0411", (byte) 4, 68);
            Class<?> cls = VelocityConsoleSender.class;


            // The method descriptor comes from the text table. asType adapts the found handle to
            // the requested type mt and fails when the two are incompatible, which is reported
            // through the catch below.
            return new MutableCallSite(lookup.findStatic(cls, "a", MethodType.fromMethodDescriptorString(s, VelocityConsoleSender.class.getClassLoader())).asType(mt));
        } catch (Exception E) {
            // The message joins decoded text with the call-site name and type so that a linking
            // failure names what was requested.
            throw new RuntimeException((com.prisarel.antibot.ChannelIdentifierFactory.decode("\u00ea\u00f7\u00f6\u00b9\u00f9\u00f5\u00f0\u00f9\u0104\u00f3\u00c0\u00f3\u0101\u0108\u00fe\u00f8\u0106\u010c\u00c8\u044c\u0456\u0461\u045f\u0431\u0464\u0466\u0454\u0458\u0463\u044d\u0448\u0446\u044f\u046c\u00e3", (byte) 4, 65) + str) + com.prisarel.antibot.ChannelIdentifierFactory.decodeAlternate("\u04fa", (byte) 4, 70) + mt.toString(), E);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {

        // Same unchecked-throw approach as Linkage.pass.
        throw (T) throwable;
    }

    private static MethodType bootstrapType() {
        // Must match c's signature exactly; otherwise findStatic throws NoSuchMethodException,
        // which is cached as NoSuchMethodError.
        return MethodType.methodType(Object.class,
        new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    private static MethodHandle bootstrapHandle() {
        // Looked up once; after that every caller gets the cached handle or the cached error.
        Linkage cache = Linkage.cells.get(1);

        if (cache == null) {
            try {
                cache = Linkage.keep(1, MethodHandles.lookup().findStatic(VelocityConsoleSender.class, "c",
                bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                cache = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError ex) {
                cache = Linkage.keep(1, null, ex);
            }
        }

        return (MethodHandle) cache.get();
    }

    private static MethodType decryptType() {
        // Linkage.site compares the target against this (int, long)String type, and invokeExact
        // below only works with exactly this type.
        return MethodType.methodType(String.class,

        new Class<?>[] {

                int.class,

                long.class
        });
    }

    // Links once through the bootstrap method c, then calls a(int, long) through the call site.
    private static String decryptSite(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(0);

        if (linked == null) {
            try {
                // c uses the name only in its error message.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80",
                        decryptType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // The (String) cast and the int and long arguments make the call's symbolic type (int,
            // long)String, which invokeExact requires.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable thrown) {
            // Rethrows the throwable unchanged, including the checked crypto exceptions from a.
            throw Linkage.pass(thrown);
        }
    }

    @Override
    public void dispatchCommand(String command) {

        if(command.length() >= prefixMinLength &&
                command.charAt(prefixIndex) == prefixChar) {

            command = command.substring(prefixCutIndex);
        }

        // The command runs on the proxy's async path, and this method returns without waiting for
        // it.
        proxy.getCommandManager().executeImmediatelyAsync(sender, command);
    }

    @Override
    public void sendMessage(String message) {

        // The text is parsed again on every call, so section-sign codes and hex colors become
        // component styling.
        sender.sendMessage(legacySerializer.deserialize(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // Defers entirely to the console source's own permission check.
        return sender.hasPermission(permission);
    }
}
