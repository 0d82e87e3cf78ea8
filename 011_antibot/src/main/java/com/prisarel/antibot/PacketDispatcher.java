/*
 * Sends packets to a wrapped Bukkit player through ClassResolver, skipping offline players and
 * wrapping reflective failures in a RuntimeException whose message is built at run time. Message
 * text is kept encrypted: the static initializer sizes the arrays and fills the encrypted slot, a
 * decrypts and caches a slot on demand, and decryptSite reaches it through a call site built by
 * bootstrap. Linkage keeps, in a two-slot atomic array, the bootstrap handle and the built call
 * site, or the error from making them, and every later call reuses the first stored result.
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

class PacketDispatcher implements PacketSender {

    /**
     * Its player field is the Bukkit player that is checked and sent to, and getName supplies the
     * suffix of the error message.
     */
    final BukkitPlayer player;

    /**
     * Decrypted text, one slot per encrypted entry; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long keySeed;
    private static int keyBase;
    private static int encryptedCount;
    private static int decryptedCount;
    private static int startIndex = Integer.reverse(0);
    private static String[] encryptedStrings;
    private static long siteSeed;

    static {
        // Integer.reverse(0) is 0, so the call site's target receives index 0 from decryptSite.
        keyBase = Integer.reverse(0);
        siteSeed = Long.reverse(-3674527896032373844L);
        // Shift distances on an int are masked to 5 bits: 64 >>> 6 is 1 and 64 << 26 overflows to
        // 0, so decryptedCount is 1.
        decryptedCount = (64 >>> 38 | 64 << -38) & ~0;
        // Reversing the bits of Integer.MIN_VALUE gives 1, so both arrays have one slot, which
        // matches the single index 0 used below.
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays exist, because it writes into encryptedStrings.
        initStrings();
    }

    // Looked up by name from the call site bootstrap below
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two constants, while initStrings derives its key from keySeed
        // with only the second constant.
        long key = seed ^ 0x43L ^ 0xb631132683724ff4L;
        // Decryption happens once per index; later calls return the cached string without touching
        // the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageTextX.unscramble("",
                        (byte) 18, 70));
            }
            // Key bytes are the seed's bytes, most significant first
            byte[] keyBytes = new byte[8];
            // Example: key 0x0102030405060708 gives bytes 01 through 08, and for i = 3, shifting
            // left by 24 and then unsigned right by 56 isolates 0x04.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                keyBytes[i1] = (byte) (int) (key << i1 * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded to bytes before decryption, and the
            // plaintext is read as UTF-8; a bad padding or block size throws the declared checked
            // exceptions.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Sets keySeed and fills encryptedStrings; any failure, checked or not, leaves the static
     * initializer through rethrow, so loading the class fails.
     */
    private static void initStrings() {
        try {
            keySeed = 3875450743690264816L;
            long seed = keySeed ^ 0xb631132683724ff4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs only for i = 0, which fills slot 0.
            final int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderD2.decode("",
                                (byte) 99, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = LiteralDecoderNine.decipher("",
                                (byte) 99, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderC.unscramble("",
                                (byte) 99, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = MessageTextK.decode("",
                                (byte) 99, 67);
                        break;
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public void sendPacket(Object packet, Object... extras) {
        // An offline player gets no packet and no exception.
        if (!player.player.isOnline()) {
            return;
        }

        try {
            // The main packet goes first, then the extras in argument order; with no extras only
            // the main packet is sent.
            ClassResolver.sendPacket(player.player, packet);

            for (Object extra : extras) {
                ClassResolver.sendPacket(player.player, extra);
            }
        } catch (ReflectiveOperationException e) {
            // A failure partway through leaves earlier packets already sent; on its first call
            // decryptSite builds and caches the call site that produces the message prefix.
            throw new RuntimeException(decryptSite(keyBase, siteSeed) + player.getName(), e);
        }
    }

    /**
     * Finds a static method of this class by name and descriptor, adapts it with asType to the
     * requested type and wraps it in a MutableCallSite; any lookup failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketDispatcher.class, new String(new byte[]{
                    (byte) 97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD2.unscramble("",
                    (byte) 117, 70), PacketDispatcher.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB4.decipher("",
                    (byte) 117, 68)
                    + name + StringDecoderG.decipher("",
                    (byte) 117, 68)
                    + type.toString(), e);
        }
    }

    PacketDispatcher(BukkitPlayer player) {
        this.player = player;
    }

    /**
     * Throws t unchanged: the unchecked cast lets checked throwables pass without a throws clause,
     * and the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptSite(int p0, long p1) {
        // Cell 0 holds the call site, and cell 1 holds the bootstrap handle it is built from.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored as well, so every later call rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which site checked against
            // decryptType when the call site was made.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle decryptHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PacketDispatcher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup errors become the matching LinkageError, so they can be cached
                // like other failures.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's signature, (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * One cached outcome: the callers here set either a value or the LinkageError from producing
     * it, never both.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<Linkage>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps the first result stored; a thread that loses the race
            // gets the winner's entry back from the get that follows.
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
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the requested MethodType, so a call site whose target has any
                // other type is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap taking at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // Passing the result through identity of the class in arguments[2] converts it to
                // that type; a failed conversion ends up as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            // Later checks override the default IncompatibleClassChangeError; for example,
            // NoSuchMethodException becomes NoSuchMethodError.
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The new error's cause is e's own cause when there is one, otherwise e itself.
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }

        /**
         * The same unchecked rethrow as the outer helper, used for anything invokeExact throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
