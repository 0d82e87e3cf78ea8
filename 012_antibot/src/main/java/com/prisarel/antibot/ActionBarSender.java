/*
 * Sends chat text to a player as an action bar message through the Spigot API, and checks at
 * construction that the needed Player and Player.Spigot methods exist. Those method names come
 * from an encrypted string table: the static initializer fills the Base64 table, and each name is
 * decrypted on demand through a call site. That call site is linked once by a bootstrap method and
 * dispatches to a, which decrypts and caches the entry. CallSiteLinkage holds each link outcome,
 * either a value or an error, in one of three shared slots, so later calls reuse it.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

public class ActionBarSender implements PlayerMessenger {

    /**
     * The getMethod results are discarded, so these lookups exist only to throw
     * NoSuchMethodException here. A server lacking either method therefore fails when the object
     * is built, not later in send.
     */
    public ActionBarSender() throws NoSuchMethodException {
        Player.class.getMethod(linkedDecrypt(playerNameSiteIndex, playerNameKeyA ^ playerNameKeyB), new Class[noArgCount]);
        Class<?> spigotClass = Player.Spigot.class;
        String methodName = linkedDecryptSpigot(spigotNameIndex, spigotNameKey);
        // The two slots are addressed by chatTypeParamIndex and componentParamIndex. They must
        // differ and stay below paramTypeCount, or a slot is left null or the store goes out of
        // bounds.
        Class<?>[] parameterTypes = new Class[paramTypeCount];
        parameterTypes[chatTypeParamIndex] = ChatMessageType.class;
        // Only the class of the created array matters here, the BaseComponent[] type, so its
        // length has no effect on the lookup.
        parameterTypes[componentParamIndex] = Array.newInstance(BaseComponent.class, componentArrayLength).getClass();
        spigotClass.getMethod(methodName, parameterTypes);
    }

    @Override
    public void send(Player player, String message) {
        // fromLegacyText splits legacy colour-coded text into components, and ACTION_BAR routes
        // them to the action bar rather than the chat window.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    /**
     * Plaintext cache indexed like encodedStrings; a null entry means a has not decrypted that
     * index yet.
     */
    private static final String[] decodedStrings;

    /**
     * Base64 ciphertext filled by loadEncodedStrings and read only by a.
     */
    private static final String[] encodedStrings;

    private static final int encodedCount;

    private static final int decodedCount;

    private static long cipherKey;

    static {
        // Java masks int shift distances to five bits, so each expression is a rotate of its
        // constant. The arrays must exist before loadEncodedStrings writes into them. Static
        // initializers run in textual order, so the fields declared below this block still hold
        // their defaults while it runs.
        decodedCount = (4 >>> 161) | (4 << -161);
        encodedCount = (131072 >>> 16) | (131072 << (~16 + 1));
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        ActionBarSender.loadEncodedStrings();
    }

    private static int playerNameSiteIndex = ((0 >>> 63) | (0 << -63)) & ~0;

    /**
     * The constructor XORs this value with playerNameKeyB to form the key argument for
     * linkedDecrypt, and Long.reverse flips the bit order of the literal.
     */
    private static final long playerNameKeyA = Long.reverse(1478056100579077482L);

    private static final long playerNameKeyB = Long.reverse(5908722711110090752L);

    private static final int noArgCount = ((0 >>> 124) | (0 << (~124 + 1)));

    /**
     * Index and key passed to linkedDecryptSpigot for the Player.Spigot method name.
     */
    private static int spigotNameIndex = Integer.reverse(0x80000000);

    private static long spigotNameKey = Long.reverse(5080935802475474282L);

    /**
     * Never assigned, so it keeps the default 0.
     */
    private static int chatTypeParamIndex;

    private static int componentParamIndex = Integer.reverse(0x80000000);

    private static int paramTypeCount = ((0x80000000 >>> 94) | (0x80000000 << (~94 + 1)));

    private static int componentArrayLength = ((0 >>> 97) | (0 << -97));

    /**
     * Decrypts the encoded string at the given index and caches the result.
     *
     * @param index string index
     * @param key   key material
     * @return decrypted string
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The same 64-bit mask is XORed onto cipherKey in loadEncodedStrings, so both paths derive
        // key bytes the same way.
        key ^= ((long) 74) ^ 0xE20C323A69C23C17L;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // Decryption happens only on a cache miss, so each index is decrypted at most once per
        // successful store.
        if (decodedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain either the cipher or the key factory becomes an unchecked
                // exception, losing the original cause.
                throw new RuntimeException(StringCipherB3.decode("", (byte) 2, 67));
            }
            // The bytes are taken big-endian: shifting left by i*8 and then right by 56 isolates
            // byte i. For example, 0x0102030405060708 yields 01, 02, 03, 04, 05, 06, 07, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte) (long) ((key) >>> 56));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = ((byte) (long) ((key << (i * 8)) >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the all-zero IV is eight bytes, matching the DES
            // key spec's 64-bit block.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Holds the first link outcome for one slot: slot 0 for linkedDecrypt, slot 1 for the
     * bootstrap handle, and slot 2 for linkedDecryptSpigot.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored outcome, so a thread that loses a race
            // discards its own result and returns the winner's.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Errors pass through unchanged and other throwables become BootstrapMethodError. A
         * non-CallSite result, or a target type unequal to args[2] (the requested MethodType), is
         * rejected.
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
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first. The result is
         * then passed through an identity handle of type args[2], which converts it to that type
         * or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the matching subclass, and the cause is set
         * to the underlying cause if present, else to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        /**
         * The unchecked cast lets any throwable escape without a throws clause, and the
         * RuntimeException return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Sets the cipher key and fills the encoded string table.
     */
    private static void loadEncodedStrings() {
        SecretKeyFactory keyFactory;
        try {
            cipherKey = 6248384403860930856L;
            long keyBits = cipherKey ^ 0xE20C323A69C23C17L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte) (long) ((keyBits) >>> 56));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = ((byte) (long) ((keyBits << (i * 8)) >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));// 2=decrypt
            // With a bound of 1 the loop executes case 0 alone, which fills both table slots.
            for (int step = 0; step < 1; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = ChatTextDecoder.decode("", (byte) 54, 67);
                        encodedStrings[1] = StringDecryptorD.decode("", (byte) 54, 66);
                        break;
                    case 1:
                        encodedStrings[0] = MenuTextDecoder.decode("", (byte) 54, 69);
                        encodedStrings[1] = StringDecryptorD.decode("", (byte) 54, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderG.decode("", (byte) 54, 66);
                        break;
                    case 3:
                        break;
                    case 4:
                        encodedStrings[0] = ButtonTextDecoder.decode("", (byte) 54, 67);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows unchanged without declaring it. Since this runs from the static block, a
            // non-Error escaping here surfaces as ExceptionInInitializerError when the class
            // initializes.
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links call site 0 on first use and invokes it.
     *
     * @param index string index
     * @param key   key material
     * @return decrypted string
     */
    private static String linkedDecrypt(int index, long key) {
        // On a miss, the call site is linked through the bootstrap with a lookup, a name and
        // decryptType, and either the site or the LinkageError is cached. invokeExact needs the
        // (int, long)String type, which site already verified against the target.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches the bootstrap MethodHandle in slot 1. A reflective failure is converted by failure,
     * so every later caller sees the same LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked;
        if ((linked = CallSiteLinkage.cells.get(1)) == null) {
            try {
                final MethodHandle handle = MethodHandles.lookup().findStatic(ActionBarSender.class, "", bootstrapType());
                linked = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the same shape as bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long)String, the argument and return types of a and of both linkedDecrypt methods.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same flow as linkedDecrypt but on slot 2, so the two name lookups link independently.
     */
    private static String linkedDecryptSpigot(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds the static method named by the one-byte string, which is a, with a descriptor decoded
     * at run time. asType adapts it to the requested type before wrapping it in a MutableCallSite,
     * and any failure is rethrown with the name and type in the message.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            final CallSite callSite = new MutableCallSite(lookup.findStatic(ActionBarSender.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConstantDecoder.decode("", (byte) 94, 67), ActionBarSender.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 94, 68) + name + DecryptErrorHelper.decode("", (byte) 94, 65) + type.toString(), e);
        }
    }
}
