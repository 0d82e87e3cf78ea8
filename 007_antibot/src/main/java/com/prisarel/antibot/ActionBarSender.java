/*
 * Sends a line of text to a player's action bar through the Spigot chat API. The constructor first
 * checks by reflection that the needed Player and Player.Spigot methods exist, so a missing method
 * shows up as NoSuchMethodException when the object is built. The method names for those checks
 * come from a static table of Base64 DES ciphertexts: the static block sizes the arrays and fills
 * the table, and a(int, long) decrypts and caches one entry per index on first use. decryptSite
 * and decryptSiteTwo reach their target through a call site that bootstrap builds, and Linkage
 * keeps each link, or its failure, in a shared cell.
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

public class ActionBarSender implements DataStore {

    private static int encodedCapacity, seedL, slot;
    private static long seedA;
    private static String[] decodedStrings;
    private static long seedB;
    private static String[] encodedStrings;
    private static int paramCount;
    private static int decodedCapacity;
    private static int secondIndex;
    private static int mask;
    /**
     * Both shifts of 0 give 0, and & ~0 keeps it, so zeroMask is 0.
     */
    private static int zeroMask = (0 >>> 206 | 0 << -206) & ~0;
    private static long lookupKey;
    private static int firstIndex;
    private static int noArgs;
    private static long cipherKey;
    static {
        // Reversing -1 gives -1 again, so mask keeps every bit and zeroMask & mask in the
        // constructor is 0.
        mask = Integer.reverse(-1);
        lookupKey = Long.reverse(-4346621432121834093L);
        // Evaluates to 0, so the first getMethod lookup asks for a method with no parameters.
        noArgs = (0 >>> 64 | 0 << ~64 + 1) & ~0;
        // Reversing MIN_VALUE (bit 31) gives 1.
        slot = Integer.reverse(Integer.MIN_VALUE);
        seedA = Long.reverse(8911975870856906131L);
        seedB = Long.reverse(-5188146770730811392L);
        // 65536 >>> 15 is 2, and 65536 << -15 shifts by 17 and overflows to 0, so paramCount is 2,
        // one per sendMessage parameter.
        paramCount = (65536 >>> 15 | 65536 << ~15 + 1) & ~0;
        firstIndex = (0 >>> 123 | 0 << -123) & ~0;
        secondIndex = Integer.reverse(Integer.MIN_VALUE);
        // 0, used as a zero-length array whose only purpose is to yield the BaseComponent[] class.
        seedL = Integer.reverse(0);
        // Bit 30 reversed lands on bit 1, so both tables hold 2 entries.
        decodedCapacity = Integer.reverse(1073741824);
        encodedCapacity = Integer.reverse(1073741824);
        decodedStrings = new String[decodedCapacity];
        encodedStrings = new String[encodedCapacity];
        // Must run after the arrays above exist, because initTable writes into encodedStrings.
        initTable();
    }

    // Links call sites to the string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {

                // asType adapts the found static method to the call-site type; any lookup or
                // adaptation failure becomes a RuntimeException naming the site and its type.
                try { return new MutableCallSite(lookup.findStatic(ActionBarSender.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapDescriptor.restore("", (byte) 41, 70), ActionBarSender.class.getClassLoader())).asType(type)); } catch (Exception ex) { throw new RuntimeException(LinkErrorPrefix.reveal("", (byte) 41, 69) + name + LinkErrorSeparator.reveal("", (byte) 41, 69) + type.toString(), ex); }
    }

    public ActionBarSender() throws NoSuchMethodException {
        // The returned Method is discarded: the call only confirms the method exists and throws
        // NoSuchMethodException otherwise.
        Player.class.getMethod(decryptSite(zeroMask & mask, lookupKey), new Class[noArgs]);
        Class spigotClass = Player.Spigot.class;
        String methodName = decryptSiteTwo(slot, seedA ^ seedB);
        Class[] paramTypes = new Class[paramCount];
        paramTypes[firstIndex] = ChatMessageType.class;
        // A zero-length array's class is BaseComponent[], matching the varargs parameter of
        // sendMessage.
        paramTypes[secondIndex] = Array.newInstance(BaseComponent.class, seedL).getClass();
        spigotClass.getMethod(methodName, paramTypes);
    }

    private static void initTable()  {

        try {
            cipherKey = -3917319426976926242L;
            // The DES key is this XOR result, split into eight bytes below.
            long key = cipherKey ^ 0x6da988be193735d6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Big-endian split: byte 0 is the top eight bits, and for each later idx, shifting
            // left by idx*8 and then unsigned right by 56 isolates byte idx; a key of
            // 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Fills both slots of encodedStrings, matching its capacity of 2; a()
                        // later decrypts these by index.
                        encodedStrings[0] = PrimaryTableEntries.unmask("", (byte) 102, 67);
                        encodedStrings[1] = SecondaryTableEntries.unpack("", (byte) 102, 66);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateTableEntries.decode("", (byte) 102, 65);
                        encodedStrings[1] = FallbackTableEntries.unmask("", (byte) 102, 67);
                        break;
                    case 2:
                        encodedStrings[0] = ReserveTableEntries.decode("", (byte) 102, 65);
                        break;
                    case 4:
                        encodedStrings[0] = PrimaryTableEntries.unscramble("", (byte) 102, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // Lets any throwable leave the static block without being declared; the JVM reports a
            // non-Error thrown there as ExceptionInInitializerError.
            throw rethrow(ex);
        }
    }

    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed picks the DES key, so each index must be paired with its own seed for
        // the bytes to decrypt correctly.
        long key = seed ^ 0x1dL ^ 0x6da988be193735d6L;
        // Decrypts each index once and serves later calls from decodedStrings; an index outside
        // 0..1 throws ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorMessage.reveal("", (byte) 58, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to ciphertext, decrypted, and read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public void send(Player player, String message) {
        // fromLegacyText turns section-sign color codes into components, and ACTION_BAR places
        // them above the hotbar instead of in chat.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(message));
    }

    /**
     * T is erased, so the cast is unchecked and the compiler lets a checked throwable escape; the
     * RuntimeException return type only lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    private static String decryptSite(int key, long seed) {
        // Cell 0 holds this method's own call site, so bootstrap runs at most once for it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A link failure is stored too, so each later call rethrows the same error instead
                // of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which the String cast and the
            // argument types fix and which Linkage.site has already checked against siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by both decryptSite methods.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ActionBarSender.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Maps the reflective exception to the matching LinkageError before caching it.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSiteTwo(int higherKey, long lowerKey) {
        // Cell 2 gives this method its own call site, built and cached the same way as cell 0.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(higherKey, lowerKey);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches a linked call site or handle per cell, including a failure to link it.
    private static final class Linkage {
        /**
         * One cell each for the two call sites (0 and 2) and the bootstrap handle (1).
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, so threads racing here all end up
            // returning whichever Linkage was stored first.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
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
                // arguments[2] is the requested MethodType; a target of any other type fails as
                // WrongMethodTypeException, which the catch below wraps in BootstrapMethodError.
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
                // Requires at least two parameters with a Lookup first, then casts the bootstrap
                // result to the class in arguments[2] through an identity handle, so a wrong type
                // fails as BootstrapMethodError.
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
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, with IncompatibleClassChangeError for any other kind.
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
            // Keeps the deepest available cause: the original cause if there is one, or the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used so a call-site failure keeps its original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
