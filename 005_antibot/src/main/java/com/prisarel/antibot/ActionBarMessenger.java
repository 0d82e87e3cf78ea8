/*
 * Sends chat text to a player's action bar through the Spigot API. Before any message is sent, the
 * constructor checks by reflection that the needed Player and Spigot methods exist. The names of
 * those methods are stored as Base64 DES ciphertext. The constructor gets them from
 * playerMethodName and spigotMethodName, which lazily link a MutableCallSite through bootstrap
 * method c to the decrypting method a. CallSiteLinker keeps each linked handle, or the
 * LinkageError from linking, in one of three shared atomic slots, and later calls reuse the first
 * stored result. The static initializer must run first, because it sizes the arrays and fills in
 * the ciphertexts that a reads.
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
import java.util.Objects;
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

public class ActionBarMessenger implements MessageSender2 {
    /**
     * Base64 ciphertexts, indexed by the int passed to a and filled by initEncryptedValues.
     */
    private static String[] encryptedValues;
    /**
     * Integer.reverse(0) is 0 and keyMaskInverse is Integer.reverse(-1), which is -1, so keyMask &
     * keyMaskInverse in the constructor gives index 0.
     */
    private static int keyMask = Integer.reverse(0);
    private static int firstIndex;
    /**
     * Plaintexts produced by a, at the same indexes as encryptedValues; a null slot means that
     * entry has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static long cipherKey;
    private static int paramCount;
    private static int arrayDimension;
    private static int nameIndex;
    private static int keyMaskInverse = Integer.reverse(-1);
    private static long nameKey;
    private static int cacheCapacity;
    private static int noArgs;
    private static int secondIndex;
    /**
     * Seed passed with index 0, which a folds into the DES key; it has the same value as nameKey.
     */
    private static long methodKey = Long.reverse(-7889725832232837497L);
    private static int encryptedCount;

    static {
        // Integer.reverse moves bit 31 to bit 0 and bit 30 to bit 1, so nameIndex and secondIndex
        // become 1, paramCount and cacheCapacity become 2, and the fields reversed from 0 stay 0.
        noArgs = Integer.reverse(0);
        nameIndex = Integer.reverse(Integer.MIN_VALUE);
        nameKey = Long.reverse(-7889725832232837497L);
        paramCount = Integer.reverse(1073741824);
        firstIndex = Integer.reverse(0);
        secondIndex = Integer.reverse(Integer.MIN_VALUE);
        // Both shifts move zero bits, so arrayDimension is 0.
        arrayDimension = 0 >>> 233 | 0 << ~233 + 1;
        cacheCapacity = Integer.reverse(1073741824);
        // Java masks int shift distances to five bits. So 4 >>> 65 shifts by 1, giving 2, and 4 <<
        // -65 shifts by 31, pushing the bit out to 0, which makes encryptedCount 2.
        encryptedCount = (4 >>> 65 | 4 << ~65 + 1) & ~0;
        // Both arrays get two slots, matching indexes 0 and 1 used by the constructor.
        decryptedCache = new String[cacheCapacity];
        encryptedValues = new String[encryptedCount];
        // Must come after the allocations above, since it writes into encryptedValues.
        initEncryptedValues();
    }

    // Bootstrap method, looked up by name; links call sites to the string decryption method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Wraps method a in a MutableCallSite. asType adapts the handle to the caller's requested
        // type, here (int,long)String, which CallSiteLinker.site then checks.
        try {
            return new MutableCallSite(lookup.findStatic(ActionBarMessenger.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderSix.E("\u04fe\u0520\u0522\u0502\u0526\u0545\u053d\u0553\u053f\u050e\u054c\u0542\u0550\u054a\u0513\u0538\u055a\u0559\u0551\u0557\u0551\u0526", (byte)26, 69), ActionBarMessenger.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException carrying the requested
            // name and type. CallSiteLinker.site then wraps it in a BootstrapMethodError.
            throw new RuntimeException(DescriptorDecoder.A("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u047b\u0485\u0485\u048c\u045e\u0492\u046f\u0482\u0486\u0487\u0486\u0465\u0483\u0473\u048a\u010f", (byte)26, 65) + name + DecoderOne.E("\u0510", (byte)26, 69) + type.toString(), ex);
        }
    }

    public ActionBarMessenger() throws NoSuchMethodException {
        // getMethod throws NoSuchMethodException when Player has no public zero-argument method
        // with the decrypted name, so construction fails here instead of send failing later.
        Objects.requireNonNull(Player.class.getMethod(playerMethodName(keyMask & keyMaskInverse, methodKey), new Class[noArgs]));
        Class spigot = Player.Spigot.class;
        String spigotName = spigotMethodName(nameIndex, nameKey);
        // paramCount is 2, firstIndex is 0 and secondIndex is 1, giving the lookup signature
        // (ChatMessageType, BaseComponent[]).
        Class[] paramTypes = new Class[paramCount];
        paramTypes[firstIndex] = ChatMessageType.class;
        // A zero-length BaseComponent array is built only to obtain the BaseComponent[] class for
        // the lookup.
        paramTypes[secondIndex] = Array.newInstance(BaseComponent.class, arrayDimension).getClass();
        Objects.requireNonNull(spigot.getMethod(spigotName, paramTypes));
    }

    @Override
    public void send(Player player, String s) {
        // fromLegacyText turns the string's section-sign formatting codes into components, which
        // the ACTION_BAR channel shows above the hotbar.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(s));
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two constants, and all eight bytes of the resulting long become
        // the DES key.
        long key = seed ^ 0x5dl ^ 0xde06d79ed9eb606al;
        // Only the first call for an index decrypts; later calls return the stored plaintext.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(37 + 31), (byte)(39 + 30), (byte)(19 + 64), (byte)(6 + 41), (byte)(23 + 44), (byte)(63 + 3), (byte)(3 + 64), (byte)(23 + 24), (byte)(64 + 16), (byte)(28 + 47), (byte)(57 + 10), (byte)(79 + 4), (byte)(36 + 17), (byte)(37 + 43), 97, (byte)(69 + 31), 100, (byte)(26 + 79), (byte)(67 + 43), (byte)(28 + 75)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(62 + 6), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderSix.A("\u0122\u012f\u012e\u00f1\u0131\u012d\u0128\u0131\u013c\u012b\u00f8\u012b\u0139\u0140\u0136\u0130\u013e\u0144\u0100\u0487\u0491\u0491\u0498\u046a\u049e\u047b\u048e\u0492\u0493\u0492\u0471\u048f\u047f\u0496", (byte)32, 65));
            }
            // Writes the key big-endian: byte idx is the long shifted left idx*8 bits and then
            // right 56, so 0x0102030405060708L yields bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to bytes, decrypted and read as UTF-8. A wrong key or bad
            // padding throws BadPaddingException, which propagates out of a and through the call
            // site.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedValues[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initEncryptedValues() {
        try {
            // The key below is derived from cipherKey the same way a derives its key from the
            // seed, except without the 0x5d term.
            cipherKey = -2199004168381251308L;
            long key = cipherKey ^ 0xde06d79ed9eb606al;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(14 + 54), (byte)(19 + 50), (byte)(52 + 31), 47, (byte)(27 + 40), (byte)(15 + 51), (byte)(22 + 45), (byte)(10 + 37), (byte)(72 + 8), (byte)(8 + 67), (byte)(18 + 49), (byte)(11 + 72), (byte)(18 + 35), (byte)(58 + 22), (byte)(69 + 28), (byte)(83 + 17), (byte)(92 + 8), (byte)(66 + 39), (byte)(10 + 100), (byte)(97 + 6)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(43 + 26), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // count is 1, so the loop runs for n = 0, and case 0 fills slots 0 and 1.
            for (int n = 0; n < count; ++n) {
                switch (n) {
                    case 0: {
                        encryptedValues[0] = StringDecoderTwo.D("\u053b\u0556\u0551\u053c\u0551\u0542\u0587\u0577\u0569\u0562\u0542\u0550", (byte)113, 68);
                        encryptedValues[1] = DecoderSeven.E("\u05a6\u0578\u0587\u0582\u0585\u0588\u05a7\u0595\u059d\u0580\u0598\u056b\u05ac\u057b\u0573\u0583\u05b7\u05b4\u0594\u059a\u0588\u05b9\u0580\u0581", (byte)113, 69);
                        break;
                    }
                    case 1: {
                        encryptedValues[0] = StringDecryptor3.B("\u01a7\u01cb\u0195\u01c7\u01dd\u01d0\u01d2\u01bf\u01ae\u01be\u01b8\u01c6\u0198\u01d0\u01c9\u01a9\u01c4\u01c3\u01a9\u01d6\u01ec\u01dd\u01b4\u01b5", (byte)113, 66);
                        encryptedValues[1] = StringDecoderNine.C("\u0581\u0553\u0562\u055d\u0560\u0563\u0582\u0570\u0578\u055b\u0574\u0587\u0565\u0577\u0568\u055a\u0591\u058d\u056e\u054d\u0596\u056e\u055b\u055c", (byte)113, 67);
                        break;
                    }
                    case 2: {
                        encryptedValues[0] = MessageDecoder6.C("\u0537\u0551\u055a\u0563\u0565\u057e\u055f\u0544\u0587\u056a\u0548\u055f\u0560\u0544\u0584\u0568\u055a\u0563\u0561\u056a\u054b\u0568\u0576\u0596\u058b\u056c\u0575\u0567\u0578\u055e\u056e\u0570", (byte)113, 67);
                        break;
                    }
                    case 4: {
                        encryptedValues[0] = StringDecryptor2.D("\u0552\u0559\u0560\u0540\u0555\u056e\u056f\u057c\u0578\u0546\u0563\u0550", (byte)113, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the failure unchanged; a non-Error failure reaches the class loader as
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * Because T is erased, the cast is unchecked and the original throwable is thrown as it is, so
     * checked exceptions escape without a throws clause. The RuntimeException return type only
     * lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 holds this method's call site. Once it is stored, every later call reuses it or
     * rethrows its stored LinkageError.
     */
    private static String playerMethodName(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // The name argument reaches c only for its error message; the site's target is a,
                // with type (int,long)String.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int,long)String shape, which the int and long
            // arguments and the String cast supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Throwables from a, including checked cipher exceptions, pass through without
            // wrapping.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to c, which both name lookups share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ActionBarMessenger.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is mapped to the matching LinkageError so that the slot can
                // store it.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringCallType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like playerMethodName but uses slot 2, and the constructor calls it with index 1.
     */
    private static String spigotMethodName(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Immutable holder for either a linked value or the LinkageError that linking raised.
     */
    private static final class CallSiteLinker {
        /**
         * Three slots: 0 for the player name call site, 1 for the handle to c, and 2 for the
         * Spigot name call site.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet against null lets the first stored holder win. A racing thread that
            // also linked gets back that first holder, not its own.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored failure is thrown again on every access instead of being retried.
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, matching c's parameters.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. The target must match it exactly,
                // because callers use invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors such as LinkageError keep their type, while any other throwable is
                // wrapped in BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
            // A cause that is already a LinkageError is returned directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError, then narrows to the access, missing-method
            // or missing-field error. The original exception, or its cause, is kept as the cause.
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
         * Uses the same unchecked-throw cast as rethrow and serves the call-site accessors.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
