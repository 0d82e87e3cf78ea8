/*
 * Holds a fixed record of one session (nickname, IP, host, protection mode and verified flag) and
 * builds its toString text from label strings kept encrypted in a static table. Class
 * initialisation runs setUp, which fills encString with six Base64 entries. Each label method
 * lazily links a MutableCallSite through bootstrap, and the call site's target decrypts one entry
 * in a and caches the plaintext in decrypted. The nested Linkage class keeps the first result or
 * LinkageError per cell in an AtomicReferenceArray, so every later call reuses it instead of
 * linking again.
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

public class BotSession {
    private final String nickname, ip, host;
    private final ProtectionMode kind;
    private final boolean verified;

    /**
     * Arguments are stored without checks, so a null nickname, ip, host or kind is printed as
     * "null" by toString.
     */
    public BotSession(String nickname, String ip, String host, ProtectionMode kind, boolean verified) {
        this.nickname = nickname;
        this.ip = ip;
        this.host = host;
        this.kind = kind;
        this.verified = verified;
    }

    public String getNickname() {
        return nickname;
    }

    public String getIp() {
        return ip;
    }

    public String getHost() {
        return host;
    }

    public ProtectionMode getKind() {
        return kind;
    }

    public boolean isVerified() {
        return verified;
    }

    // Index and key arguments passed to the label call sites used by toString.
    private static int nicknameLabelIndex = Integer.reverse(0);
    /**
     * Integer.reverse(-1) is still -1, so masking nicknameLabelIndex with it leaves index 0
     * unchanged.
     */
    private static int nicknameLabelMask = Integer.reverse(-1);
    private static long nicknameLabelKey = Long.reverse(2037435282372136L);
    /**
     * The shifts use only the low five bits of their counts: 92 gives a right shift of 28 and -92
     * a left shift of 4, so 2^28 becomes 1 | 0 = 1, the ip label's slot.
     */
    private static int ipLabelIndex = 268435456 >>> 92 | 268435456 << ~92 + 1;
    private static long ipLabelKey = Long.reverse(-1439114445476186584L);
    private static long ipLabelKeyMask = Long.reverse(-1441151880758558720L);
    /**
     * 129 gives a right shift of 1 and -129 a left shift of 31, so 4 becomes 2 | 0 = 2, the host
     * label's slot.
     */
    private static int hostLabelIndex = 4 >>> 129 | 4 << ~129 + 1;
    /**
     * Rotating -1 by any amount yields -1, so this mask leaves hostLabelIndex unchanged.
     */
    private static int hostLabelMask = -1 >>> 23 | -1 << -23;
    private static long hostLabelKey = Long.reverse(2037435282372136L);
    /**
     * 3145728 is 3·2^20; a right shift of 20 gives 3 and the left shift of 12 overflows to 0, so
     * the kind label uses slot 3.
     */
    private static int kindLabelIndex = (3145728 >>> 116 | 3145728 << -116) & ~0;
    private static long kindLabelKey = Long.reverse(2037435282372136L);
    /**
     * 2^27 shifted right by 25 is 4 and the left shift of 7 overflows to 0, so the verified label
     * uses slot 4.
     */
    private static int verifiedLabelIndex = (134217728 >>> 89 | 134217728 << ~89 + 1) & ~0;
    private static long verifiedLabelKey = Long.reverse(2037435282372136L);
    /**
     * 655360 is 5·2^17; a right shift of 17 gives 5 and the left shift of 15 overflows to 0, so
     * the closing label uses slot 5.
     */
    private static int closingLabelIndex = (655360 >>> 209 | 655360 << -209) & ~0;
    private static int closingLabelMask = (-1 >>> 202 | -1 << -202) & ~0;
    private static long closingLabelKey = Long.reverse(2037435282372136L);

    /**
     * 1572864 is 3·2^19; the right shift of 18 gives 6 and the other half overflows to 0, giving
     * six cache slots.
     */
    private static int decryptedCount = (1572864 >>> 114 | 1572864 << ~114 + 1) & ~0;
    /**
     * 1610612736 has bits 29 and 30 set; reversing moves them to bits 2 and 1, giving 6, matching
     * the six indices 0 to 5 used by toString.
     */
    private static int encryptedCount = Integer.reverse(1610612736);
    private static String[] decrypted = new String[decryptedCount];
    private static String[] encString = new String[encryptedCount];
    private static long decryption;

    static {
        setUp();
    }

    // Looked up by name from the bootstrap method.
    private static String a(final int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long argument, XORed with two constants, becomes the 64-bit value whose eight bytes
        // form the key for this index.
        final long tmpValue = key ^ 0x37L ^ 0x20eb6528cdbd2af7L;
        // Once a slot holds plaintext, later calls with that index return it and ignore the key
        // argument; slots are filled without locking, so two threads may decrypt the same entry
        // and both store it.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory key_factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                key_factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder.reveal("", (byte) 54, 70));
            }
            byte[] data = new byte[8];
            // Bytes are taken from most to least significant: for tmpValue 0x0102030405060708,
            // data becomes 01, 02, through 08, since each left shift by 8·i brings byte i to the
            // top before the unsigned shift by 56.
            data[0] = (byte)(tmpValue >>> 56);
            for (int i = 1; i < 8; i++) {
                data[i] = (byte)(tmpValue << 8 * i >>> 56);
            }
            // The IV is eight zero bytes, so decryption depends only on the derived key and the
            // stored Base64 text.
            cipher.init(Cipher.DECRYPT_MODE, key_factory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
            // The Base64 text in encString[index] is decoded, decrypted and read as UTF-8; a wrong
            // key surfaces as BadPaddingException declared by this method.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encString[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    // Fills the table of encrypted strings.
    private static void setUp() {
        try {
            decryption = 1471624272425050167L;
            // Key bytes here come from the same XOR constant and byte order as in a, with
            // decryption as the input.
            final long tmpValue = decryption ^ 0x20eb6528cdbd2af7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory key_factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] data = new byte[8];
            data[0] = (byte)(tmpValue >>> 56);
            for (int i = 1; i < 8; i++) {
                data[i] = (byte)(tmpValue << 8 * i >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, key_factory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
            // ttl is 1, so the loop body runs once with i equal to 0 and the case 0 branch fills
            // slots 0 through 5.
            for (int i = 0, ttl = 1; i < ttl; i++) {
                switch (i) {
                    case 0:
                        encString[0] = StringDecoder.decode("", (byte) 77, 65);
                        encString[1] = StringCipher.reveal("", (byte) 77, 70);
                        encString[2] = StringVault.unscramble("", (byte) 77, 68);
                        encString[3] = StringStore.reveal("", (byte) 77, 70);
                        encString[4] = StringPool.decrypt("", (byte) 77, 67);
                        encString[5] = TextPool.reveal("", (byte) 77, 70);
                        break;
                    case 1:
                        encString[0] = TextStore.decrypt("", (byte) 77, 67);
                        encString[1] = StringTable.reveal("", (byte) 77, 70);
                        encString[2] = TextTable.unscramble("", (byte) 77, 68);
                        encString[3] = TextCipher.decode("", (byte) 77, 65);
                        encString[4] = StringKeyring.decode("", (byte) 77, 65);
                        encString[5] = TextKeyring.decipher("", (byte) 77, 66);
                        break;
                    case 2:
                        encString[0] = StringScrambler.decipher("", (byte) 77, 66);
                        break;
                    case 4:
                        encString[0] = TextDecoder.unscramble("", (byte) 77, 68);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, including checked ones, leave the static initializer
            // unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public String toString() {
        // Each label call passes its slot index, masked with -1 where a mask applies, and a key;
        // the ip label's key is ipLabelKey XOR ipLabelKeyMask, computed on each call.
        return nicknameLabel(nicknameLabelIndex & nicknameLabelMask, nicknameLabelKey) + getNickname() + ipLabel(ipLabelIndex, ipLabelKey ^ ipLabelKeyMask) + getIp() + hostLabel(hostLabelIndex & hostLabelMask, hostLabelKey) + getHost() + kindLabel(kindLabelIndex, kindLabelKey) + getKind() + verifiedLabel(verifiedLabelIndex, verifiedLabelKey) + isVerified() + closingLabel(closingLabelIndex & closingLabelMask, closingLabelKey);
    }

    /**
     * Called through Linkage.site with the lookup, an empty name and labelType, and must return a
     * CallSite whose target type equals that type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found static method is adapted with asType to the requested (int, long) to
            // String type before being wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(BotSession.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextDecoder.decode("", (byte) 104, 65), BotSession.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or type failure is reported with the requested name and type appended to
            // the message and the original exception as cause.
            throw new RuntimeException(TextCipher.decrypt("", (byte) 104, 67) + name + TextVault.unmask("", (byte) 104, 69) + type.toString(), e);
        }
    }

    /**
     * The type parameter is erased, so the cast does not check and the throwable is thrown as is;
     * the RuntimeException return type only lets callers write throw, and the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String nicknameLabel(int index, long key) {
        // Cell 0 belongs to this label; a stored LinkageError is rethrown by get on every call
        // rather than linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which
            // Linkage.site checks before the site is stored.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 is shared by all six label methods, so the bootstrap handle is looked up at most
        // once unless the first attempt fails, in which case that failure is replayed.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(BotSession.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become LinkageErrors so they can be kept in a cell and
                // thrown later without a checked exception.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of bootstrap: lookup, name and type in, Object out.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType labelType() {
        // The same type is passed to bootstrap and checked against the linked target, so both must
        // change together with a's signature.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String ipLabel(int index, long key) {
        // Uses cell 2; the other labels use cells 3 to 6 in the order they appear in toString.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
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

    private static String hostLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String kindLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String verifiedLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String closingLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and bootstrap handle, cached once per cell.
    private static final class Linkage {
        /**
         * Seven cells: 0 and 2 to 6 for the six label call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, and the re-read returns whatever
            // won, so racing threads all use the first stored result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cell that recorded a failure throws the same error object on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the requested MethodType, which the check below compares with
                // the produced target's type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target of another type is rejected here so that invokeExact in the label
                // methods cannot fail later with a type mismatch.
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
                // A bootstrap must take at least two parameters and begin with a Lookup, otherwise
                // it is rejected before being called.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] casts the bootstrap's result
                // to that class, failing with a ClassCastException if it does not fit.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already inside the reflective exception is returned unchanged rather
            // than wrapped.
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
            // The error's cause is the reflective exception's own cause when present, otherwise
            // the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Works like rethrow: the erased cast lets checked throwables leave callers that declare
         * none.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
