/*
 * Sends a text message to a player's action bar and, when it is built, checks that the server API
 * has the methods that sending needs. The names of those methods come from a decryption step: the
 * static block fills the encrypted table, and each name helper links a call site on first use
 * through bootstrapHandle and c. That call site runs a, which decrypts one table entry and caches
 * it. Linkage keeps each linked site or linking error in a shared cell, so linking runs once and
 * later calls reuse the result.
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

public class ActionBarSender
        implements MessageSender {
    private static long playerNameKey;
    private static int parameterCount;
    private static long playerNameMask;
    private static int spigotNameIndex;
    private static int cacheSize;
    private static int noParameters;
    private static int typeSlot;
    private static int encryptedCount;
    private static int indexMask;
    private static int emptyLength;
    private static int playerNameIndex = Integer.reverse(0);
    /**
     * Cache of plain strings, filled lazily by a at the same index as the matching entry in
     * encrypted.
     */
    private static String[] decrypted;
    private static long spigotNameKey;
    private static String[] encrypted;
    /**
     * Set inside loadStrings and mixed with a fixed constant to form the key for the string table.
     */
    private static long seed;
    private static int componentSlot;

    static {
        playerNameKey = Long.reverse(-2517504832105590394L);
        playerNameMask = Long.reverse(4179340454199820288L);
        noParameters = Integer.reverse(0);
        spigotNameIndex = (2097152 >>> 53 | 2097152 << ~53 + 1) & ~0;
        indexMask = -1 >>> 212 | -1 << -212;
        spigotNameKey = Long.reverse(-1796928891726311034L);
        parameterCount = Integer.reverse(1073741824);
        typeSlot = Integer.reverse(0);
        componentSlot = Integer.reverse(Integer.MIN_VALUE);
        emptyLength = 0 >>> 96 | 0 << -96;
        cacheSize = Integer.reverse(1073741824);
        encryptedCount = (67108864 >>> 25 | 67108864 << -25) & ~0;
        // Both arrays must exist before loadStrings runs, because it writes into encrypted and a
        // later reads from and writes into decrypted.
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedCount];
        loadStrings();
    }

    // Decrypts and caches the encrypted string at the given index; looked up by name from c(...)
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key part is mixed with two constants, so the same index decrypts correctly
        // only with the key part its caller supplies.
        long key = keyPart ^ 0x5cL ^ 0x597d3fe365954690L;
        // Only the first call for an index decrypts. Later calls return the cached string and
        // ignore keyPart.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (22 + 46), (byte) (50 + 19),
                        (byte) (12 + 71), (byte) (9 + 38), 67, (byte) (2 + 64), (byte) (58 + 9), (byte) (46 + 1),
                        (byte) (35 + 45), (byte) (11 + 64), (byte) (5 + 62), (byte) (13 + 70), (byte) (20 + 33),
                        (byte) (41 + 39), (byte) (28 + 69), (byte) (23 + 77), (byte) (13 + 87), (byte) (71 + 34), 110,
                        (byte) (88 + 15)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (64 + 4), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A missing cipher or key factory is rethrown unchecked, so callers handle no
                // checked lookup exception.
                throw new RuntimeException(LanguageUtils.decode("\u0566\u0573\u0572\u0535\u0575\u0571\u056c\u0575\u0580\u056f\u053c\u056f\u057d\u0584\u057a\u0574\u0582\u0588\u0544\u08cb\u08d5\u08d5\u08dc\u08ae\u08e2\u08bf\u08d2\u08d6\u08d7\u08d6\u08b5\u08d3\u08c3\u08da",
                        (byte) 71, 69));
            }
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: byte i is bits 63-8i down to 56-8i. For example, a
            // key of 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, and the result is read as
            // UTF-8 after Base64 decoding.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * fromLegacyText turns legacy colour-coded text into components. ACTION_BAR shows them above
     * the hotbar instead of in chat.
     */
    @Override
    public void send(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    /**
     * Each getMethod call throws NoSuchMethodException when the server API lacks the method, so
     * construction fails at once rather than at the first send. The returned Method objects are
     * discarded, since only their existence matters.
     */
    public ActionBarSender() throws NoSuchMethodException {
        // An empty parameter array asks for the no-argument overload of the looked-up Player
        // method.
        Player.class.getMethod(playerMethodName(playerNameIndex, playerNameKey ^ playerNameMask), new Class[noParameters]);
        Class<?> spigotClass = Player.Spigot.class;
        String methodName = spigotMethodName(spigotNameIndex & indexMask, spigotNameKey);
        Class<?>[] parameterTypes = new Class[parameterCount];
        parameterTypes[typeSlot] = ChatMessageType.class;
        // Array.newInstance is used only to get the BaseComponent[] class object. The length of
        // the throwaway array does not change that class.
        parameterTypes[componentSlot] = Array.newInstance(BaseComponent.class, emptyLength).getClass();
        spigotClass.getMethod(methodName, parameterTypes);
    }

    // Bootstrap method for the string call sites; looked up by name from bootstrapHandle()
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ActionBarSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TypeStrings.decode("\u04f4\u0516\u0518\u04f8\u051c\u053b\u0533\u0549\u0535\u0504\u0542\u0538\u0546\u0540\u0509\u052e\u0550\u054f\u0547\u054d\u0547\u051c",
                    (byte) 16, 69), ActionBarSender.class.getClassLoader()))
                    .asType(type));
        } catch (Exception exception) {
            // The error message includes the call-site name and type, so a failed link shows which
            // site it came from.
            throw new RuntimeException(ErrorStrings.decode("\u0448\u0455\u0454\u0417\u0457\u0453\u044e\u0457\u0462\u0451\u041e\u0451\u045f\u0466\u045c\u0456\u0464\u046a\u0426\u07ad\u07b7\u07b7\u07be\u0790\u07c4\u07a1\u07b4\u07b8\u07b9\u07b8\u0797\u07b5\u07a5\u07bc\u0441",
                    (byte) 16, 67) + name
                    + StringTable.decodeText("\u041f", (byte) 16, 67)
                    + type.toString(), exception);
        }
    }

    /**
     * Runs once from the static block. It builds the table key from seed and writes the Base64
     * ciphertexts that a decrypts later.
     */
    private static void loadStrings() {
        try {
            seed = 7028465703101401275L;
            long key = seed ^ 0x597d3fe365954690L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (53 + 15), (byte) (68 + 1),
                    (byte) (36 + 47), (byte) (3 + 44), (byte) (55 + 12), (byte) (21 + 45), (byte) (15 + 52),
                    (byte) (4 + 43), (byte) (11 + 69), (byte) (41 + 34), 67, (byte) (15 + 68), (byte) (32 + 21),
                    (byte) (45 + 35), 97, (byte) (24 + 76), (byte) (55 + 45), (byte) (34 + 71), (byte) (21 + 89),
                    (byte) (37 + 66)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (33 + 36), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Uses the same big-endian key-to-bytes step as in a.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each case of the switch fills one or more slots of encrypted, selected by step.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encrypted[0] = StringTable.decode("\u01db\u01a4\u01e2\u01e4\u01aa\u01e1\u01ee\u01c3\u01df\u01e2\u01ad\u01b7",
                                (byte) 120, 65);
                        encrypted[1] = LanguageUtils.decodeText("\u0550\u0566\u056d\u0575\u058b\u0575\u0593\u0589\u059a\u0576\u0552\u058d\u057f\u05a4\u05a3\u0563\u05a0\u059d\u05a6\u0586\u0586\u05a9\u0570\u0571",
                                (byte) 120, 67);
                        break;
                    case 1:
                        encrypted[0] = KeyStrings.decode("\u01a7\u01e9\u01be\u01ab\u01c1\u01b5\u01c7\u01db\u01ac\u01b9\u01f2\u01bd\u01c9\u01c1\u01e5\u01f1\u01b1\u01b4\u01eb\u01c6\u01c4\u01c5\u01c2\u01c3",
                                (byte) 120, 65);
                        encrypted[1] = CipherStrings.decode("\u0567\u057d\u0584\u058c\u05a2\u058c\u05aa\u05a0\u05b1\u058d\u0577\u05b4\u05b8\u0572\u05b6\u05b9\u058e\u05b7\u057e\u0599\u0596\u05b0\u0587\u0588",
                                (byte) 120, 70);
                        break;
                    case 2:
                        encrypted[0] = PayloadStrings.decode("\u0564\u0584\u0573\u0578\u0570\u056f\u058d\u0599\u058d\u0574\u059d\u0560\u056c\u0560\u059a\u059f\u0575\u0575\u0576\u05a3\u0573\u0586\u0565\u05a5\u0585\u05a7\u05b1\u0569\u059d\u056b\u05ab\u056b",
                                (byte) 120, 68);
                        break;
                    case 4:
                        encrypted[0] = LanguageUtils.decodeText("\u055e\u0564\u0595\u0591\u0584\u058b\u0574\u056f\u056c\u0587\u0573\u0596\u0554\u057e\u0596\u0580\u0572\u05a4\u059d\u0596\u0580\u05a9\u0570\u0571",
                                (byte) 120, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static block unwrapped here. The JVM then
            // reports a non-Error as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds the call site for this name. It is linked on the first call, and a LinkageError
     * is stored so every later call rethrows that same error.
     */
    private static String playerMethodName(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) -> String to match the site's type
            // exactly, which is why the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Throws whatever the target threw, including checked exceptions from a, without
            // wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c. A reflective lookup failure is converted into the matching
     * LinkageError before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ActionBarSender.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of c: a Lookup, a String name and a MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site type used by both name helpers, (int, long) -> String, which is the same shape
     * as a.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like playerMethodName, but uses cell 2 and a different call-site name, so each helper
     * links and caches its own site.
     */
    private static String spigotMethodName(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

    // Lazily linked call sites and handles, each kept once per cell
    private static final class Linkage {
        /**
         * Three cells: 0 and 2 hold the name call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win when threads race. Reading the cell
            // back makes every racer use the stored entry, even if its own attempt lost.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored linking error is rethrown on every access, so a failed link is never
            // retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type in that order. Index 2 is the expected
         * MethodType compared below.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is IncompatibleClassChangeError. The checks below replace it with the
            // error matching the exception type, and the cause is set to the original cause when
            // there is one, or else the exception itself.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
