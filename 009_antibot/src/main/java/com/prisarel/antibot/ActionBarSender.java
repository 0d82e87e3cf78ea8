/*
 * Sends a message to a player's action bar through the Spigot chat API. The constructor checks by
 * reflection that the Spigot methods it relies on exist, and fails if they are missing. The method
 * names it looks up are held in encrypted form in the static strings array, which loadStrings
 * fills while the class initializes. a() decrypts one entry on first request and caches the
 * result. Those names are reached through lazily linked call sites: the bootstrap c binds each
 * site to a(), and LinkageCell stores each linkage result, or its error, in a fixed slot so that
 * later calls reuse it.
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
        implements ActionBarSender2 {

    /**
     * Reversing the bits of zero gives zero, so this first index is 0.
     */
    private static int firstIndex = Integer.reverse(0);
    private static String[] strings;
    private static int componentsSlot;
    private static int keyE;
    private static int stringsLength;
    private static long keyD;
    private static int cacheLength;
    private static int keyJ;
    private static String[] stringCache;
    private static long keyH;
    private static int keyI;
    private static int keyB = (-1 >>> 250 | -1 << -250) & ~0;
    private static long keyC;
    private static int emptyLength;
    private static long keyG;
    private static int keyF;

    static {
        keyD = Long.reverse(-373839803689504273L);
        keyE = Integer.reverse(0);
        // Reversing Integer.MIN_VALUE moves its single top bit to bit 0, giving 1, so the second
        // lookup uses string slot 1.
        keyF = Integer.reverse(Integer.MIN_VALUE);
        keyG = Long.reverse(-7291368831330586129L);
        keyH = Long.reverse(6917529027641081856L);
        // Reversing 2^30 moves bit 30 to bit 1, giving 2, the length of the parameter array built
        // in the constructor.
        keyI = Integer.reverse(1073741824);
        keyJ = Integer.reverse(0);
        // Both shift counts reduce to 0 mod 32 (160 and -160), so this is 1 | 1 = 1. It is the
        // parameter slot that holds the component array type.
        componentsSlot = 1 >>> 160 | 1 << ~160 + 1;
        emptyLength = Integer.reverse(0);
        // 8 >>> 66 shifts by 2 and gives 2. ~66 + 1 is -66, which reduces to 30, and 8 << 30
        // overflows to 0. The cache therefore has 2 entries, one for each encrypted string.
        cacheLength = 8 >>> 66 | 8 << ~66 + 1;
        stringsLength = Integer.reverse(1073741824);
        // Both arrays must be allocated before loadStrings runs, because it writes straight into
        // strings and a() indexes stringCache.
        stringCache = new String[cacheLength];
        strings = new String[stringsLength];
        loadStrings();
    }

    // Bootstrap looked up by name; links call sites to a(int, long)
    private static Object c(MethodHandles.Lookup $lookup, String $name, MethodType $type) {
        try {
            return new MutableCallSite($lookup.findStatic(ActionBarSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("\u016b\u018d\u018f\u016f\u0193\u01b2\u01aa\u01c0\u01ac\u017b\u01b9\u01af\u01bd\u01b7\u0180\u01a5\u01c7\u01c6\u01be\u01c4\u01be\u0193",
                    (byte) 98, 65), ActionBarSender.class.getClassLoader()))
                    .asType($type));
        }
        catch (Exception e) {
            throw new RuntimeException(BootstrapErrors.decode("\u01a6\u01b3\u01b2\u0175\u01b5\u01b1\u01ac\u01b5\u01c0\u01af\u017c\u01af\u01bd\u01c4\u01ba\u01b4\u01c2\u01c8\u0184\u050b\u0515\u0515\u051c\u04ee\u0522\u04ff\u0512\u0516\u0517\u0516\u04f5\u0513\u0503\u051a\u019f",
                    (byte) 98, 66) + $name + MessageParts.decode("\u0515", (byte) 98, 67)
                    + $type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller's key is folded with fixed constants, so the decryption key depends on the
        // long passed in and not only on the index.
        long derived = key ^ 6L ^ 0xb36ca3b6f33842d1L;
        // Decryption and cipher setup happen only while the slot is empty. Later calls return the
        // cached plaintext.
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), (byte) (15 + 54),
                        (byte) (73 + 10), (byte) (16 + 31), (byte) (59 + 8), (byte) (58 + 8), (byte) (64 + 3),
                        (byte) (10 + 37), (byte) (61 + 19), (byte) (4 + 71), 67, (byte) (38 + 45), (byte) (16 + 37), 80,
                        (byte) (61 + 36), (byte) (30 + 70), (byte) (93 + 7), (byte) (94 + 11), (byte) (78 + 32),
                        (byte) (59 + 44)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (18 + 65)},
                        StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // A missing cipher or key factory has no recovery here, so it becomes an unchecked
                // exception.
                throw new RuntimeException(CipherErrors.decode("\u050b\u0518\u0517\u04da\u051a\u0516\u0511\u051a\u0525\u0514\u04e1\u0514\u0522\u0529\u051f\u0519\u0527\u052d\u04e9\u0870\u087a\u087a\u0881\u0853\u0887\u0864\u0877\u087b\u087c\u087b\u085a\u0878\u0868\u087f",
                        (byte) 81, 67));
            }
            // The 64-bit key is split big-endian into eight bytes. For byte i, the left shift by
            // 8*i pushes off the higher bytes, and the unsigned right shift by 56 leaves only byte
            // i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derived >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derived << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64; its decoded bytes are decrypted and read as UTF-8.
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    @Override
    public void send(Player player, String message) {
        // Legacy formatting codes in the text are turned into components before they are sent to
        // the action-bar position.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    public ActionBarSender() throws NoSuchMethodException {
        // Throws NoSuchMethodException when the needed Spigot methods are missing
        Player.class.getMethod($callsite_decryptString(firstIndex & keyB, keyD), new Class<?>[keyE]);
        // Player.Spigot holds the sendMessage overloads that send() depends on.
        Class<?> spigotClass = Player.Spigot.class;
        // This uses the second call site with index 1 and a key made by XOR of two static longs.
        // The result is the name of the method to look up on Player.Spigot.
        String methodName = $callsite_decryptSpigotString(keyF, keyG ^ keyH);
        Class<?>[] parameterTypes = new Class<?>[keyI];
        parameterTypes[keyJ] = ChatMessageType.class;
        // A zero-length array is made only to get the BaseComponent[] class object for the
        // parameter list.
        parameterTypes[componentsSlot] = Array.newInstance(BaseComponent.class, emptyLength).getClass();
        // Throws NoSuchMethodException if no method with this name takes (ChatMessageType,
        // BaseComponent[]).
        spigotClass.getMethod(methodName, parameterTypes);
    }

    private static void loadStrings() {
        try {
            // The fixed key is stored in keyC and combined with the same constant that a() uses
            // for its keys.
            keyC = -608280310825880743L;
            long key = keyC ^ 0xb36ca3b6f33842d1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (29 + 39), 69, (byte) (19 + 64),
                    (byte) (44 + 3), 67, (byte) (10 + 56), (byte) (45 + 22), (byte) (25 + 22), (byte) (23 + 57),
                    (byte) (60 + 15), (byte) (60 + 7), (byte) (77 + 6), (byte) (2 + 51), (byte) (61 + 19),
                    (byte) (62 + 35), (byte) (99 + 1), (byte) (87 + 13), (byte) (26 + 79), (byte) (49 + 61),
                    (byte) (25 + 78)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (27 + 41), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1, only i = 0 runs, and case 0 fills both string slots.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        // The helper's output is still Base64 ciphertext. It is decrypted only
                        // when a() is first asked for that slot.
                        strings[0] = DebugMessages.decode("\u0555\u055a\u0554\u0574\u057a\u0550\u057b\u059b\u058e\u0598\u0583\u0568",
                                (byte) 121, 67);
                        strings[1] = Cipher20.decode("\u0596\u0590\u0577\u0596\u0553\u055d\u056a\u059b\u058c\u0590\u0570\u055b\u056f\u0572\u0570\u059a\u0579\u0594\u0568\u05a2\u056b\u0586\u0573\u0574",
                                (byte) 121, 67);
                        break;
                    case 1:
                        strings[0] = Cipher6.decode("\u057a\u0551\u056f\u0554\u057d\u0569\u057e\u0573\u0574\u0575\u0559\u056e\u056d\u0565\u0559\u0591\u057c\u057c\u0598\u0567\u0577\u059c\u0573\u0574",
                                (byte) 121, 67);
                        strings[1] = EncodedStrings.decode("\u01e7\u01e1\u01c8\u01e7\u01a4\u01ae\u01bb\u01ec\u01dd\u01e1\u01c3\u01e0\u01f6\u01e9\u01c1\u01b3\u01f3\u01f6\u01ef\u01f6\u01c8\u01fd\u01c4\u01c5",
                                (byte) 121, 65);
                        break;
                    case 2:
                        strings[0] = PackedStrings.decode("\u056f\u0557\u0593\u057d\u0591\u059f\u0595\u055e\u059b\u05a0\u059f\u0580\u058e\u0571\u0580\u0597\u05a1\u0596\u0586\u0596\u0564\u0581\u0587\u0599\u0582\u0591\u0573\u056f\u058e\u0581\u05ae\u058e",
                                (byte) 121, 68);
                        break;
                    case 4:
                        strings[0] = SealedStrings.decode("\u0552\u057b\u0551\u0596\u058f\u058b\u057e\u0592\u0561\u0596\u0598\u0561\u0561\u0591\u0570\u059f\u0569\u0594\u0583\u058b\u057e\u0576\u0573\u0574",
                                (byte) 121, 67);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            // Any failure, including a checked exception, propagates unchanged and makes class
            // initialization fail.
            throw rethrow(throwable);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, and the cast is erased at runtime, so
     * checked throwables pass through undeclared. Returning RuntimeException lets callers write
     * throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Call site 0 uses LinkageCell slot 0.
     */
    private static String $callsite_decryptString(int index, long key) {
        LinkageCell $linkageCell = LinkageCell.cells.get(0);
        // The call site is linked only once. A LinkageError is stored as well, so every later call
        // rethrows the same error.
        if ($linkageCell == null) {
            try {
                $linkageCell = LinkageCell.keep(0, LinkageCell.site($callsite_bootstrap(), MethodHandles.lookup(), "\u3e80", $callsite_decryptString_$type()), null);
            }
            catch (LinkageError $error) {
                $linkageCell = LinkageCell.keep(0, null, $error);
            }
        }
        try {
            // invokeExact needs the (int, long) to String type exactly. LinkageCell.site has
            // already checked that the target has this type.
            return (String) ((CallSite) $linkageCell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable $throwable) {
            throw LinkageCell.pass($throwable);
        }
    }

    private static MethodHandle $callsite_bootstrap() {
        // Slot 1 holds the method handle for the bootstrap method c, shared by both call sites.
        LinkageCell $linkageCell = LinkageCell.cells.get(1);
        if ($linkageCell == null) {
            try {
                $linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ActionBarSender.class, "c", $callsite_bootstrap_$type()), null);
            }
            catch (ReflectiveOperationException $error) {
                // A reflective failure is converted to the matching LinkageError before it is
                // stored.
                $linkageCell = LinkageCell.keep(1, null, LinkageCell.failure($error));
            }
            catch (LinkageError $error) {
                $linkageCell = LinkageCell.keep(1, null, $error);
            }
        }
        // get() throws the stored error if linking failed.
        return (MethodHandle) $linkageCell.get();
    }

    private static MethodType $callsite_bootstrap_$type() {
        Class<?>[] $parameterTypes = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, $parameterTypes);
    }

    private static MethodType $callsite_decryptString_$type() {
        Class<?>[] $parameterTypes = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, $parameterTypes);
    }

    /**
     * This is the same pattern as the first call site but uses its own slot 2, so the two sites
     * link separately.
     */
    private static String $callsite_decryptSpigotString(int index, long key) {
        LinkageCell $linkageCell = LinkageCell.cells.get(2);
        if ($linkageCell == null) {
            try {
                $linkageCell = LinkageCell.keep(2, LinkageCell.site($callsite_bootstrap(), MethodHandles.lookup(), "\u3e83", $callsite_decryptString_$type()), null);
            }
            catch (LinkageError $error) {
                $linkageCell = LinkageCell.keep(2, null, $error);
            }
        }
        try {
            return (String) ((CallSite) $linkageCell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable $throwable) {
            throw LinkageCell.pass($throwable);
        }
    }

    private static final class LinkageCell {
        /**
         * Three slots: 0 and 2 for the two call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        LinkageCell(Object $value, LinkageError $error) {
            value = $value;
            error = $error;
        }

        static LinkageCell keep(int $index, Object $value, LinkageError $error) {
            // compareAndSet lets only the first cell stored in a slot win. A thread that loses the
            // race gets back the winner's cell, so all callers share one outcome.
            cells.compareAndSet($index, null, new LinkageCell($value, $error));
            return cells.get($index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle $bootstrap, Object... $args) {
            try {
                // The arguments are lookup, name and type, so $args[2] is the MethodType the call
                // site must match.
                Object $result = $bootstrap.invokeWithArguments($args);
                if (!($result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)$result).getTarget().type().equals($args[2])) {
                    throw new WrongMethodTypeException();
                }
                return $result;
            }
            catch (Error $error) {
                throw $error;
            }
            catch (Throwable $cause) {
                throw new BootstrapMethodError($cause);
            }
        }

        static Object constant(MethodHandle $bootstrap, Object... $args) {
            try {
                // The bootstrap must take at least two parameters, and the first must be Lookup.
                if ($bootstrap.type().parameterCount() < 2 || $bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the class in $args[2] makes invoke cast
                // it to that type.
                return MethodHandles.identity((Class<?>)$args[2]).invoke($bootstrap.invokeWithArguments($args));
            }
            catch (Error $error) {
                throw $error;
            }
            catch (Throwable $cause) {
                throw new BootstrapMethodError($cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException $cause) {
            // A LinkageError that is already the cause is returned as it is.
            if ($cause.getCause() instanceof LinkageError) {
                return (LinkageError)$cause.getCause();
            }
            // IncompatibleClassChangeError is the fallback. The checks below replace it with the
            // error that matches a more specific exception type.
            LinkageError $error = new IncompatibleClassChangeError($cause.getMessage());
            if ($cause instanceof IllegalAccessException) {
                $error = new IllegalAccessError($cause.getMessage());
            }
            if ($cause instanceof NoSuchMethodException) {
                $error = new NoSuchMethodError($cause.getMessage());
            }
            if ($cause instanceof NoSuchFieldException) {
                $error = new NoSuchFieldError($cause.getMessage());
            }
            // The cause is the underlying cause when one exists, and otherwise the reflective
            // exception itself.
            $error.initCause($cause.getCause() == null ? $cause : $cause.getCause());
            return $error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable $throwable) throws T {
            throw (T)$throwable;
        }
    }
}
