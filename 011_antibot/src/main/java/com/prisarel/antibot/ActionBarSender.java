/*
 * Sends text to a player's action bar through the Spigot API. Its constructor first checks that
 * the required Player and Player.Spigot methods exist, and throws NoSuchMethodException if they do
 * not. The method names it checks are stored encrypted. The static initializer fills
 * encryptedStrings. invokeDecrypt and invokeNameLookup then reach the decryptor a(int, long)
 * through call sites built by bootstrap and cached in Linkage cells. a decodes the Base64 text,
 * decrypts it with a key derived from its long argument, and caches the plain string per index in
 * decryptedStrings.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public class ActionBarSender implements MessageSender {

    /**
     * Index into encryptedStrings that the constructor decrypts to get the Player method name.
     */
    private static int stringIndex = 0x0;
    /**
     * Length of the parameter array for the Player lookup, so the method looked up takes no
     * arguments.
     */
    private static int noArgCount = 0x0;
    /**
     * Index into encryptedStrings for the Player.Spigot method name.
     */
    private static int methodNameIndex = 0x1;
    /**
     * Size of the Spigot signature: slot chatTypeIndex holds ChatMessageType and slot
     * componentArrayIndex holds BaseComponent[].
     */
    private static int signatureLength = 0x2;
    private static int chatTypeIndex = 0x0;
    private static int componentArrayIndex = 0x1;
    /**
     * A zero-length array is built only so that getClass() yields the BaseComponent[] type.
     */
    private static int componentArrayLength = 0x0;
    /**
     * Assigned in initEncryptedStrings and mixed into the key derived there.
     */
    private static long cipherSeed;
    private static int decryptedCacheSize = 0x2;
    private static int encryptedStringCount = 0x2;
    /**
     * Lazily filled by a, one slot per encrypted string, so each string is decrypted at most once
     * once its slot is set.
     */
    private static String[] decryptedStrings = new String[decryptedCacheSize];
    private static String[] encryptedStrings = new String[encryptedStringCount];
    /**
     * keyPartA ^ keyMask is the key passed for index 0, and nameKey is the key for index 1.
     * Long.reverse runs once, during class initialization.
     */
    private static long keyPartA = Long.reverse(-1579791277884795832L);
    private static long keyMask = Long.reverse(-5476377146882523136L);
    private static long nameKey = Long.reverse(6778889630514844744L);
    static {
        // Must run before any call to a, because a reads encryptedStrings by index.
        initEncryptedStrings();
    }

    // Bootstrap for the dynamic call sites; links them to the string decryptor a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String callSiteName, MethodType callSiteType) {
        try {
            // The target is a static method handle adapted with asType to the call-site type. An
            // (int,long)String site can then call it with invokeExact.
            return new MutableCallSite(
                MethodHandles.Lookup.class.cast(lookup).findStatic(
                    ActionBarSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                        MessageTextX.unmask("", (byte) 97, 65),
                        ActionBarSender.class.getClassLoader()
                    )
                ).asType(
                    MethodType.class.cast(callSiteType)
                )
            );
        } catch (Exception ex) {
            // Any lookup or type-conversion failure is reported with the call-site name and type
            // appended, and the original exception is kept as the cause.
            throw new RuntimeException(LiteralDecoderFive.decrypt("", (byte) 97, 67) + callSiteName + LabelDecoder.unwrap("", (byte) 97, 70) + MethodType.class.cast(callSiteType).toString(), ex);
        }
    }

    private static void initEncryptedStrings() {
        try {
            cipherSeed = 1308672239254554711L;
            long stringKey = cipherSeed ^ 0x2ac3ef5d5a93978bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0x0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0x0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[0x8];
            for (int i = 0x0; i < keyBytes.length; i++) {
                // Each step takes one byte in big-endian order: shifting left by 8*i moves byte i
                // to the top, and >>> 56 keeps only that byte. For a key of 0x0102030405060708,
                // keyBytes becomes 01, 02, …, 08.
                keyBytes[i] = (byte) (stringKey << i * 0x8 >>> 0x38);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[0x8]);
            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte all-zero IV.
            cipher.init(0x2, secretKey, ivSpec);
            int groupCount = 1;
            // Stores the Base64 ciphertexts that a decodes and decrypts later, one per index of
            // encryptedStrings.
            for (int group = 0x0; group < groupCount; group++) {
                switch (group) {
                    case 0x0:
                        encryptedStrings[0x0] = StringDecoderG.decode("", (byte) 0x18, 0x42);
                        encryptedStrings[0x1] = LabelDecoder.unscramble("", (byte) 0x18, 0x44);
                        break;
                    case 0x1:
                        encryptedStrings[0x0] = StringDecoderA.decrypt("", (byte) 0x18, 0x43);
                        encryptedStrings[0x1] = MessageTextL.decode("", (byte) 0x18, 0x42);
                        break;
                    case 0x2:
                        encryptedStrings[0x0] = ErrorDecoder2.unscramble("", (byte) 0x18, 0x44);
                        break;
                    case 0x4:
                        encryptedStrings[0x0] = MessageTextG.decode("", (byte) 0x18, 0x42);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes the original throwable on unchanged instead of wrapping it. A checked
            // exception escaping here still fails class initialization.
            throw rethrow(thrown);
        }
    }

    public ActionBarSender() throws NoSuchMethodException {
        // Decrypts the first method name and looks it up as a public no-argument method on Player.
        // The result is discarded: only the presence check matters, and a missing method aborts
        // construction.
        Player.class.getMethod(invokeDecrypt(stringIndex, keyPartA ^ keyMask), new Class<?>[noArgCount]);
        Class<?> spigotClass = Player.Spigot.class;
        String methodName = invokeNameLookup(methodNameIndex, nameKey);
        Class<?>[] parameterTypes = new Class<?>[signatureLength];
        parameterTypes[chatTypeIndex] = ChatMessageType.class;
        parameterTypes[componentArrayIndex] = Array.newInstance(
            BaseComponent.class,
            componentArrayLength
        ).getClass();
        // Confirms that Player.Spigot has a method taking (ChatMessageType, BaseComponent[]),
        // which is the overload send relies on.
        spigotClass.getMethod(methodName, parameterTypes);
    }

    @Override
    public void send(Player player, String message) {
        // fromLegacyText turns section-sign colour codes into components, and ACTION_BAR routes
        // them to the action bar instead of chat.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    // Looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants, so the same key value must be passed for a
        // given index on every call.
        long stringKey = key ^ 0x2dL ^ 0x2ac3ef5d5a93978bL;
        // Only the first call per index does the cryptographic work. Later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0x0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0x0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception
                // with a decoded message. A wrong key surfaces instead as BadPaddingException from
                // doFinal.
                throw new RuntimeException(MessageTextG.decrypt("", (byte) 0x65, 0x43));
            }
            byte[] keyBytes = new byte[0x8];
            for (int i = 0x0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (stringKey << i * 0x8 >>> 0x38);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            byte[] IvBytes = new byte[0x8];
            IvParameterSpec ivParams = new IvParameterSpec(IvBytes);
            cipher.init(2, secretKey, ivParams);
            byte[] decodedBytes = Base64.getDecoder().decode(encryptedStrings[index]);
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            decryptedStrings[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Relies on generic type erasure: the cast to T is unchecked, so any Throwable, checked or
     * not, is thrown as is while the caller sees a RuntimeException return type.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds the call site for this lookup. On the first call it is linked through the
     * bootstrap handle. A LinkageError is stored too, so every later call rethrows the same error
     * instead of relinking.
     */
    private static String invokeDecrypt(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String type, which site has already checked
            // against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method. A reflective failure is first converted
     * into the matching LinkageError by failure, so that it can be stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ActionBarSender.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like invokeDecrypt but uses cell 2, so this call site is linked and cached separately
     * from the one in cell 0.
     */
    private static String invokeNameLookup(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    // Caches linked call sites and method handles (or their linkage errors) by cell index.
    private static final class Linkage {
        /**
         * Cells 0 and 2 hold call sites and cell 1 holds the bootstrap handle. An empty cell means
         * "not linked yet".
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a cell. A thread that loses a race
            // uses the winner's entry, because the method returns the cell's content rather than
            // its own object.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed linkage is remembered, so each access throws the same stored error.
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
                // The arguments are (lookup, name, type), so arguments[2] is the requested
                // MethodType. A site whose target type differs is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors, including the checks above, pass through unchanged. Any other throwable
                // is wrapped in BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. The identity
                // handle of arguments[2] then casts the produced value to that class.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to the matching error, and any
            // other kind becomes IncompatibleClassChangeError.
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
            // The cause is set to the underlying cause when there is one, and otherwise to the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
