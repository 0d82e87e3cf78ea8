/*
 * Shows and clears titles on Bukkit players, filling an empty title or subtitle with a stored
 * default text. That text, and the Player method names checked by the constructor, are held as
 * Base64 DES ciphertext in encodedStrings, which the static initializer fills. The method a
 * decrypts an entry on first request and caches it in decodedCache. Each siteDecrypt method links
 * a call site once, keeps the outcome in an IndyLinkage cell, and invokes the site's target with
 * an (int, long) pair. Construction fails with NoSuchMethodException when Player lacks a checked
 * method.
 */
package com.prisarel.antibot;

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

import org.bukkit.entity.Player;

public class TitleSender implements ServiceRegistry {

    /**
     * These values are computed from shift and reverse expressions when the class loads. They
     * supply the indices and seeds handed to the decrypt calls and the sizes of the two arrays
     * below.
     */
    private static int zeroMask = (0 >>> 153) | (0 << -153);
    private static long saltLong = Long.reverse(-8014702544060126607L);
    private static int oneMask = (-1 >>> 53) | (-1 << ~53 + 1);
    private static int paramCount = (1073741825 >>> 254) | (1073741825 << -254);
    private static int zeroIndex = (0 >>> 64 | 0 << -64) & ~0;
    private static int stringIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int intIndex = Integer.reverse(1073741824);
    private static int intIndexB = (49152 >>> 206) | (49152 << -206);
    private static int sendArity = (4194304 >>> 52) | (4194304 << ~52 + 1);
    private static int methodIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long keyBits = Long.reverse(-8014702544060126607L);
    private static int emptyLength = Integer.reverse(0);
    private static int maskB = Integer.reverse(1073741824);
    private static int xorMask = (-1 >>> 248 | -1 << ~248 + 1) & ~0;
    private static long saltA = Long.reverse(-8014702544060126607L);
    private static int indexA = (3 >>> 96 | 3 << -96) & ~0;
    private static long keyTail = Long.reverse(5820355511222037105L);
    private static long lengthSalt = Long.reverse(-4611686018427387904L);
    private static int cacheSize = Integer.reverse(536870912);
    private static int encodedCount = (1 >>> 158 | 1 << ~158 + 1) & ~0;
    /**
     * Any index passed to a must be valid in both arrays, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] decodedCache = new String[cacheSize];
    private static String[] encodedStrings = new String[encodedCount];
    private static long seedLong;

    @Override
    public void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // When both lines are empty the title is cleared rather than shown blank. A null argument
        // throws NullPointerException here.
        if (title.isEmpty() && subtitle.isEmpty()) {
            resetTitle(player);
        } else {
            // If only one line is empty, it is replaced by a decrypted default, so the player
            // still gets both lines.
            if (title.isEmpty()) {
                title = siteDecrypt0(maskB & xorMask, saltA);
            }

            if (subtitle.isEmpty()) {
                subtitle = siteDecrypt1(indexA, keyTail ^ lengthSalt);
            }

            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    private static void initStrings() {
        try {
            seedLong = -8190351038332509430L;
            long key = seedLong ^ 0xbe45a1b2a2a08b3aL;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[] {}, StandardCharsets.UTF_8));
            // The long is split big-endian into eight key bytes. For example, 0x0102030405060708
            // gives bytes 01 through 08, because each shift moves the wanted byte to the top
            // before >>> 56 brings it down.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fixed eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With state at 1 the loop runs once, for i = 0, so case 0 supplies the four entries
            // of encodedStrings.
            for (int state = 1, i = 0; i < state; ++i) {
                switch (i) {
                default:
                    break;
                case 0:
                    encodedStrings[0] = StringDecoder08.B("", (byte) 6, 66);
                    encodedStrings[1] = StringDecoderTwo.E("", (byte) 6, 69);
                    encodedStrings[2] = DescriptorStringDecoder.D("", (byte) 6, 68);
                    encodedStrings[3] = StringDecoderTwo.A("", (byte) 6, 65);
                    break;
                case 2:
                    encodedStrings[0] = StringDecoderTwo.C("", (byte) 6, 67);
                    break;
                case 1:
                    encodedStrings[0] = MessageCatalogP.B("", (byte) 6, 66);
                    encodedStrings[1] = MessageCatalogO.B("", (byte) 6, 66);
                    encodedStrings[2] = DescriptorStringDecoder.D("", (byte) 6, 68);
                    encodedStrings[3] = MessageCatalogU.E("", (byte) 6, 69);
                    break;
                case 4:
                    encodedStrings[0] = MessageCatalogT.F("", (byte) 6, 70);
                    break;
                }
            }

        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped. Failing inside the static initializer
            // leaves the class unusable.
            throw sneakyThrow(thrown);
        }
    }

    // Looked up by name from the call-site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed with fixed constants, so each siteDecrypt call's long
        // argument selects the key.
        long key = seed ^ 3L ^ 0xbe45a1b2a2a08b3aL;
        // Decryption runs only on the first request for an index. This check is not synchronized,
        // so two threads may both decrypt the same slot and store equal strings.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ExceptionMessages.F("", (byte) 57, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A slot of encodedStrings that is still null makes the Base64 decode throw.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    public TitleSender() throws NoSuchMethodException {
        // Throws NoSuchMethodException when the Player API lacks the required methods.
        String methodName = siteDecrypt2(zeroMask & oneMask, saltLong);
        // The parameter array gets two String and three int types, at slots given by the static
        // index fields.
        Class[] parameterTypes = new Class[paramCount];
        parameterTypes[zeroIndex] = String.class;
        parameterTypes[stringIndex] = String.class;
        parameterTypes[intIndex] = int.class;
        parameterTypes[intIndexB] = int.class;
        parameterTypes[sendArity] = int.class;
        // The returned Method objects are discarded, because only whether getMethod succeeds
        // matters.
        Player.class.getMethod(methodName, parameterTypes);
        Player.class.getMethod(siteDecrypt3(methodIndex, keyBits), new Class[emptyLength]);
    }

    @Override
    public void resetTitle(Player player) {
        player.resetTitle();
    }

    /**
     * Wraps a static method of this class, found by name with a type parsed from a descriptor in
     * this class's loader, in a MutableCallSite. asType adapts it to the type requested by the
     * caller.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TitleSender.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageCatalogM.D("", (byte) 34, 68),
                            TitleSender.class.getClassLoader())).asType(type));
        } catch (Exception thrown) {
            // Any lookup failure becomes a RuntimeException whose message carries the requested
            // name and type, with the original exception as cause.
            throw new RuntimeException(MessageCatalogS.A("", (byte) 34, 65) + name + MessageCatalogS.D("", (byte) 34, 68) + type.toString(), thrown);
        }
    }

    static {
        // Fills encodedStrings before any decrypt call can run.
        initStrings();
    }

    /**
     * Stores the result of one linkage attempt, whether a value or the LinkageError it raised, so
     * that each cell is resolved only once.
     */
    private static final class IndyLinkage {
        /**
         * Cell 0 belongs to siteDecrypt0, cell 1 to bootstrapHandle, and cells 2 to 4 to
         * siteDecrypt1 through siteDecrypt3.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first writer's entry is stored. Every racing thread then reads the same
            // entry back, so all of them agree on one result.
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on every later call, so a failed link is never retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // The ClassCastException and WrongMethodTypeException thrown here are
                // RuntimeExceptions, so the second catch turns them into BootstrapMethodError, a
                // LinkageError that callers cache.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap handle must take a Lookup first and at least two parameters.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of the type in arguments[2]
                // converts it to that type, and an incompatible result throws.
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception, and an already present LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast is erased, so the throwable leaves unchanged without a throws clause. The
         * RuntimeException return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Same erased-cast rethrow as IndyLinkage.pass, used by initStrings.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String siteDecrypt0(int p0, long p1) {
        IndyLinkage linked = IndyLinkage.cells.get(0);
        // The first call links cell 0 through the handle from bootstrapHandle, and later calls
        // reuse the stored site.
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which site checked
            // against decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Looks up a static handle whose signature is bootstrapType, and caches it in cell 1, or
     * caches the lookup failure.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(TitleSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object is the shape of the bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the (int, long) to String signature of a and of the siteDecrypt methods.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as siteDecrypt0, using cell 2.
     */
    private static String siteDecrypt1(int p0, long p1) {
        IndyLinkage linked = IndyLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 3. The constructor uses this one for the first Player method name.
     */
    private static String siteDecrypt2(int p0, long p1) {
        IndyLinkage linked = IndyLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 4. The constructor uses this one for the second checked method
     * name.
     */
    private static String siteDecrypt3(int p0, long p1) {
        IndyLinkage linked = IndyLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }
}
