/*
 * Sends action-bar text to a player through the Spigot chat API. The constructor checks by
 * reflection that the running server exposes the methods it needs, so creating an instance fails
 * early where they are missing. The method names it checks are produced at run time: each name
 * site lazily links a MutableCallSite through the bootstrap method c, caches it in Linkage and
 * invokes its target with an index and a key. The static initializer sizes the string tables and
 * fills encodedStrings before any lookup can run. Method a decrypts an entry on first use and
 * caches the result.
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

public class SpigotActionBarSender implements MessageSender {

    public SpigotActionBarSender() throws NoSuchMethodException {
        // Fails with NoSuchMethodException when the server API lacks the required methods
        Player.class.getMethod(firstNameSite(firstNameIndex, firstNameKeyHigh ^ firstNameKeyLow), new Class[noArgCount]);
        // The second check is on Player.Spigot, not on Player.
        Class<Player.Spigot> spigotClass = Player.Spigot.class;
        // Both the index and the XOR of the two static longs are set before any instance exists,
        // by the field initializers and the static block.
        String methodName = secondNameSite(SpigotActionBarSender.secondNameIndex, SpigotActionBarSender.secondNameKeyHigh ^ secondNameKeyLow2);
        // paramCount is 2 (Integer.reverse of bit 30 gives bit 0 plus bit 1 shifted, i.e. 2), so
        // the lookup expects exactly two parameters.
        Class<?>[] parameterTypes = new Class[paramCount];
        parameterTypes[chatTypeParamIndex] = ChatMessageType.class;
        // Only the class of the new array matters: an empty BaseComponent array yields
        // BaseComponent[].class for the lookup.
        parameterTypes[componentArrayParamIndex] = Array.newInstance(BaseComponent.class, componentArrayLength).getClass();
        spigotClass.getMethod(methodName, parameterTypes);
    }

    private static long firstNameKeyLow;
    private static int firstNameIndex = 0 >>> 0 | 0 << ~0 + 1;
    private static int chatTypeParamIndex;
    private static long bootstrap;
    private static long firstNameKeyHigh = Long.reverse(-8483841240392261656L);
    /**
     * Decrypted results, filled lazily by a; a null slot means that index has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings;
    private static long secondNameKeyHigh;
    private static int paramCount;
    private static int componentArrayLength;
    private static int componentArrayParamIndex;
    private static long secondNameKeyLow2;
    private static int noArgCount;
    private static int encodedCacheSize;
    /**
     * Base64 ciphertext per index, written by initStringTables during class initialization.
     */
    private static String[] encodedStrings;
    private static int secondNameIndex;
    private static int decryptedCacheSize;

    /**
     * Bootstrap method for the name call sites. It finds a static method of this class by a name
     * built from a byte array and a decoded descriptor, then adapts it with asType to the
     * requested call-site type.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(SpigotActionBarSender.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.decode("\u00b5\u00d7\u00d9\u00b9\u00dd\u00fc\u00f4\u010a\u00f6\u00c5\u0103\u00f9\u0107\u0101\u00ca\u00ef\u0111\u0110\u0108\u010e\u0108\u00dd", (byte)7, 65), SpigotActionBarSender.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Any lookup or adaptation failure is wrapped with the requested name and type so the
            // failing site can be identified.
            throw new RuntimeException(StringDecoderG.decode("\u00f0\u00fd\u00fc\u00bf\u00ff\u00fb\u00f6\u00ff\u010a\u00f9\u00c6\u00f9\u0107\u010e\u0104\u00fe\u010c\u0112\u00ce\u0440\u045c\u043d\u0462\u0469\u0463\u0466\u044d\u0450\u0470\u00e4", (byte)7, 66) + name + CommandTextDecoder.decode("\u04fd", (byte)7, 70) + type.toString(), exception);
        }
    }

    /**
     * Returns the string for slot n, decrypting only on the first request. Later calls with the
     * same n return the cached value and ignore l.
     */
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key material is l mixed by XOR with fixed constants, so the same l always gives the
        // same key.
        long l2 = 5L ^ (0x4EF66CA6FED9FF94L ^ l);
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(13 + 55), (byte)(37 + 32), (byte)(44 + 39), (byte)(30 + 17), (byte)(57 + 10), (byte)(17 + 49), (byte)67, (byte)(31 + 16), (byte)(36 + 44), (byte)(35 + 40), (byte)(30 + 37), (byte)83, (byte)(2 + 51), (byte)(31 + 49), (byte)(64 + 33), (byte)(21 + 79), (byte)(42 + 58), (byte)(12 + 93), (byte)(102 + 8), (byte)(35 + 68)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(45 + 23), (byte)69, (byte)(32 + 51)}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception, so callers see it at runtime.
                throw new RuntimeException(Base64StringDecoder.decode("\u04b4\u04c1\u04c0\u0483\u04c3\u04bf\u04ba\u04c3\u04ce\u04bd\u048a\u04bd\u04cb\u04d2\u04c8\u04c2\u04d0\u04d6\u0492\u0804\u0820\u0801\u0826\u082d\u0827\u082a\u0811\u0814\u0834", (byte)52, 67));
            }
            byte[] byArray = new byte[8];
            // The eight key bytes are the long in big-endian order: byte 0 is the top byte, and
            // byte i is (l2 << 8i) >>> 56. For example, 0x0102030405060708 gives 01, 02 … 08.
            byArray[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l2 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so decryption depends
            // only on the key and the ciphertext.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Assumes encodedStrings[n] holds valid Base64; bad input makes the Base64 decoder
            // throw before the cipher runs.
            SpigotActionBarSender.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(SpigotActionBarSender.encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return SpigotActionBarSender.decryptedStrings[n];
    }

    @Override
    public void send(Player player, String message) {
        // fromLegacyText parses legacy colour codes in the message into components, and ACTION_BAR
        // shows them above the hotbar instead of in chat.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    /**
     * Must run after encodedStrings is allocated, because it writes to slots 0 and 1 of that
     * array.
     */
    private static void initStringTables() {
        try {
            bootstrap = 1727194138222969425L;
            // Derives a key from bootstrap the same way a does. The cipher is set up in decrypt
            // mode before the table is filled.
            long l = bootstrap ^ 0x4EF66CA6FED9FF94L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)68, (byte)(9 + 60), (byte)(6 + 77), (byte)(17 + 30), (byte)(21 + 46), (byte)(50 + 16), (byte)(7 + 60), (byte)(45 + 2), (byte)(77 + 3), (byte)(36 + 39), (byte)(37 + 30), (byte)(3 + 80), (byte)53, (byte)(17 + 63), (byte)(69 + 28), (byte)(86 + 14), (byte)(82 + 18), (byte)(45 + 60), (byte)(40 + 70), (byte)(57 + 46)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)68, (byte)(41 + 28), (byte)83}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            int n = 1;
            int n2 = 0;
            // The switch runs once for each n2 from 0 up to, but not including, n.
            while (n2 < n) {
                switch (n2) {
                    case 0: {
                        SpigotActionBarSender.encodedStrings[0] = StringDecoderB2.decode("\u00d9\u00ec\u00ff\u0110\u010c\u00e9\u010f\u010f\u0107\u00fe\u00cd\u00db", (byte)10, 65);
                        SpigotActionBarSender.encodedStrings[1] = HexStringDecoder.decode("\u0446\u0424\u0404\u0421\u042a\u042c\u0443\u0423\u0429\u0448\u0422\u0454\u0434\u0412\u0422\u0455\u0434\u0418\u0459\u0411\u0412\u044f\u0426\u0427", (byte)10, 68);
                        break;
                    }
                    case 1: {
                        SpigotActionBarSender.encodedStrings[0] = StringDecoderB.decode("\u00eb\u00e1\u00e8\u00c6\u00cd\u00f1\u010b\u0110\u00fd\u00e9\u00d6\u00ed\u0100\u010b\u0119\u00e5\u00f5\u0116\u011a\u00e9\u0119\u00e9\u00e6\u00e7", (byte)10, 65);
                        SpigotActionBarSender.encodedStrings[1] = StringDecoderF.decodeCipherText("\u0446\u0424\u0404\u0421\u042a\u042c\u0443\u0423\u0429\u0448\u0424\u0451\u0435\u042e\u041a\u0458\u043d\u0413\u0414\u0453\u044d\u0429\u0426\u0427", (byte)10, 68);
                        break;
                    }
                    case 4: {
                        SpigotActionBarSender.encodedStrings[0] = CommandTextDecoder.decode("\u0517\u0533\u053d\u0542\u053b\u0543\u051b\u0540\u051a\u053c\u053c\u0526\u0519\u0546\u0540\u0548\u0544\u053c\u0552\u0553\u053d\u0542\u0519\u051a", (byte)10, 70);
                        break;
                    }
                    case 2: {
                        SpigotActionBarSender.encodedStrings[0] = StringDecoderE.decode("\u0444\u0425\u0418\u043c\u042f\u0410\u040e\u0442\u0430\u044f\u041f\u042d\u0412\u0432\u042d\u0437\u043c\u041a\u0454\u0430\u041f\u0429\u0426\u0427", (byte)10, 67);
                    }
                }
                ++n2;
            }
        } catch (Throwable throwable) {
            // rethrow lets checked exceptions escape unchanged. During class initialization the
            // JVM wraps them in ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    static {
        // Statement order matters here: the sizes must be set before the arrays that use them are
        // created. initStringTables must come last because it writes into encodedStrings.
        SpigotActionBarSender.paramCount = Integer.reverse(1073741824);
        SpigotActionBarSender.secondNameKeyLow2 = Long.reverse(-6917529027641081856L);
        SpigotActionBarSender.chatTypeParamIndex = (0 >>> 179 | 0 << -179) & ~0;
        SpigotActionBarSender.secondNameIndex = Integer.reverse(Integer.MIN_VALUE);
        // Rotating 2048 right by 106 uses a shift count of 106 mod 32 = 10, so the result is 2048
        // >>> 10 = 2, and the left part overflows to 0.
        SpigotActionBarSender.encodedCacheSize = (2048 >>> 106 | 2048 << -106) & ~0;
        SpigotActionBarSender.secondNameKeyHigh = Long.reverse(-8483841240392261656L);
        SpigotActionBarSender.componentArrayParamIndex = Integer.reverse(Integer.MIN_VALUE);
        SpigotActionBarSender.firstNameKeyLow = Long.reverse(-6917529027641081856L);
        SpigotActionBarSender.noArgCount = (0 >>> 173 | 0 << ~173 + 1) & ~0;
        SpigotActionBarSender.componentArrayLength = Integer.reverse(0);
        SpigotActionBarSender.decryptedCacheSize = Integer.reverse(1073741824);
        SpigotActionBarSender.decryptedStrings = new String[SpigotActionBarSender.decryptedCacheSize];
        SpigotActionBarSender.encodedStrings = new String[SpigotActionBarSender.encodedCacheSize];
        SpigotActionBarSender.initStringTables();
    }

    /**
     * Generic trick for throwing a checked exception without declaring it. The return type only
     * lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * On the first call this links cell 0. If linking fails with a LinkageError, the error is
     * cached, and every later call throws that same error instead of retrying.
     */
    private static String firstNameSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match (int, long)String exactly. The cast and
            // the argument types here must stay in step with siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to c, which both name sites share as their bootstrap method.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(SpigotActionBarSender.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError so it can
                // be cached like other linkage errors.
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as firstNameSite, but it uses cell 2 and its own site name, so the two sites
     * link independently.
     */
    private static String secondNameSite(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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

    // Caches the lazily linked call sites and handles, or the error that linking produced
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

        /**
         * compareAndSet only stores the result if the cell is still empty. Re-reading the cell
         * makes racing threads share whichever Linkage was stored first.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown on every access, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are the lookup, the name and the MethodType. The call site is accepted only if
         * its target type equals that MethodType in arguments[2].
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

        /**
         * Invokes a bootstrap whose first parameter is a Lookup and adapts its result with an
         * identity handle on the class given in arguments[2].
         */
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

        /**
         * A LinkageError already present as the cause is returned directly. Otherwise the later
         * checks override the default, so the most specific matching error wins.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The cause chain keeps the original exception, or its own cause when it has one.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used for throwables from invoking the linked targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
