/*
 * Sends one or more packets to a player's connection through ReflectionBridge, skips players who
 * are offline, and wraps reflection failures in a RuntimeException whose message text is decrypted
 * on demand. siteCall builds a call site once, whose target is the static method a. That method
 * Base64-decodes and decrypts an entry of encryptedStrings with a key derived from its long
 * argument, then caches the text in decryptedStrings. The static initializer must size both arrays
 * and run initStrings before any message is requested. CallSiteCell keeps the bootstrap handle and
 * the call site in a two-slot atomic array, so only the first stored value of each is kept, even
 * when threads race.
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

class PacketSender implements PacketSender2 {
    /**
     * Gives the player whose online state is checked and who receives the packets, and the name
     * appended to the error message.
     */
    final PlayerSender connection;

    PacketSender(PlayerSender connection) {
        this.connection = connection;
    }

    // binds a call site to the string lookup method a(int, long), found by its name
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketSender.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 126, 65), PacketSender.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decodePrefix("", (byte) 126, 65) + name + ErrorMessageDecoder.decodeSeparator("", (byte) 126, 68) + type.toString(), e);
        }
    }

    /**
     * Sizes encryptedStrings and decryptedStrings; both counts are set in the static block before
     * the arrays are allocated.
     */
    private static int encryptedCount;
    private static int decryptedCount;

    /**
     * The first packet is sent before the varargs packets, which follow in order starting at index
     * loopStart. For example, sendPacket(p, q, r) sends p, then q at index 0, then r at index 1. A
     * reflective failure on any packet stops the remaining sends.
     */
    @Override
    public void sendPacket(Object packet, Object... packets) {
        if (!connection.player.isOnline()) {
            return;
        }

        try {
            ReflectionBridge.sendPacket(connection.player, packet);
            Object[] remaining = packets;
            int index = loopStart;
            int count = remaining.length;

            while (true) {
                if (index >= count) {
                    break;
                }

                Object packetToSend = remaining[index];
                ReflectionBridge.sendPacket(connection.player, packetToSend);
                index++;
            }
        } catch (ReflectiveOperationException e) {
            // siteCall can throw its own linkage or decryption error before this RuntimeException
            // is built.
            throw new RuntimeException(siteCall(siteIndex, siteSeed) + connection.getName(), e);
        }
    }

    /**
     * Every term shifts zero, so this evaluates to 0 and the loop begins at the first varargs
     * packet.
     */
    private static int loopStart = (0 >>> 142 | 0 << ~142 + 1) & ~0;

    static {
        // Integer.reverse(0) is 0, so the error message uses entry 0 of both string arrays, and
        // siteSeed is the long passed on to a as its key input.
        siteIndex = Integer.reverse(0);
        siteSeed = Long.reverse(6655757003187531874L);
        // both rotations evaluate to 1
        decryptedCount = (2048 >>> 43 | 2048 << ~43 + 1) & ~0;
        encryptedCount = 1048576 >>> 148 | 1048576 << -148;

        // The arrays must exist before initStrings writes encryptedStrings[0]. The null entries of
        // decryptedStrings are what a reads as not yet decrypted.
        decryptedStrings = new String[decryptedCount];// null string array
        encryptedStrings = new String[encryptedCount];// null string array

        initStrings();
    }

    private static int siteIndex;
    private static long siteSeed;

    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    private static void initStrings() {
        Cipher C;
        SecretKeyFactory SKF;

        try {
            cipherKey = 5047957323926977053L;
            long key = cipherKey ^ 0x9dd8e9400ebae18bL;

            C = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SKF = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Splits the long into eight bytes, most significant first: byte i is (key << i*8) >>>
            // 56, so 0x0102030405060708 gives 01, 02, …, 08 for the DES key spec.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << i * 8 >>> 56);

            C.init(Cipher.DECRYPT_MODE, SKF.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // only case 0 is ever reached
            for (int caseCount = 1, caseIndex = 0; caseIndex < caseCount; caseIndex++) {
                switch (caseIndex) {
                    case 0: {
                        encryptedStrings[0] = EncodedStrings.decode("", (byte) 113, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringUnmasker.decode("", (byte) 113, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = TextUnmasker.decode("", (byte) 113, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = MaskedStrings.decode("", (byte) 113, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow lets the original Throwable leave the initializer without being wrapped
            // here.
            throw rethrow(e);
        }
    }

    // looked up by name from bootstrap
    private static String a(int id, long session) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on session, so each session value always yields the same DES key.
        long tmpDesKey = session ^ 0x27L ^ 0x9dd8e9400ebae18bL;

        // Decryption happens only on the first request for an id, and later calls return the
        // cached text. Two threads arriving together may both decrypt and both store the same
        // result.
        if (decryptedStrings[id] == null) {
            Cipher C;
            SecretKeyFactory SKF;

            try {
                C = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                SKF = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 110, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (tmpDesKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (tmpDesKey << i * 8 >>> 56);

            C.init(Cipher.DECRYPT_MODE, SKF.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The stored entry is Base64 text. It is decoded to bytes, decrypted, and read back as
            // UTF-8.
            decryptedStrings[id] = new String(C.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[id];
    }

    private static long cipherKey;

    /**
     * The cast to T is erased, so the Throwable is thrown unchanged without a throws clause. The
     * return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        //noinspection unchecked
        throw (T) e;
    }

    private static String siteCall(int id, long session) {
        // Slot 0 caches the call site, and slot 1 caches the bootstrap handle.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError throwable) {
                // The LinkageError is cached, so every later call rethrows the same error instead
                // of retrying the bootstrap.
                cell = CallSiteCell.keep(0, null, throwable);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long)String, which site()
            // checked against decryptType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, session);
        } catch (Throwable e) {
            throw CallSiteCell.pass(e);
        }
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores the new cell only if the slot is still empty, then returns whatever the slot
         * holds, so a thread that loses a race uses the winner's cell.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * A cell holding an error rethrows it on every access instead of returning a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type). The result must be a CallSite whose target
         * type equals the third argument. Errors pass through, and any other Throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap that takes fewer than two parameters or whose first
                // parameter is not a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                // Passing the bootstrap result through an identity handle for the class in
                // arguments[2] converts it to that type or fails.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error throwable) {
                throw throwable;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reuses a LinkageError cause if there is one, and otherwise maps the reflective exception
         * to the matching LinkageError subclass.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());

            // The original cause is kept when present, and otherwise the exception itself becomes
            // the cause.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            //noinspection unchecked
            throw (T) e;
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(PacketSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // The reflective failure is turned into a LinkageError and cached, so later calls
                // throw it from cell.get().
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError throwable) {
                cell = CallSiteCell.keep(1, null, throwable);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Must match the (int, long)String signature of a, or site() throws WrongMethodTypeException.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

}
