/*
 * Connects the anti-bot plugin to Velocity's proxy events. When a Minecraft listener binds, it
 * tells the plugin's bound-listener handler. On the first permissions-setup event it installs the
 * plugin's channel injector, and this happens only once. If the install fails, it prints the stack
 * trace, logs three error lines and pauses the thread. The text of those lines comes from a table
 * of DES-encrypted, Base64-encoded strings that the static initializer fills, method a decrypts on
 * first use, and the first call to each log-line method links through a call site whose result
 * CallSiteLinkage keeps in a shared atomic array.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.CipherStringsD;
import com.prisarel.antibot.StringTableB;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.ChunkStringDecoder;
import com.prisarel.antibot.BlockStringDecoder;
import com.prisarel.antibot.StringDecryptor4;
import com.prisarel.antibot.VelocityRegistrar;
import com.prisarel.antibot.MessageDecoder2;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.VelocityChannelInjector;
import com.prisarel.antibot.Logger3;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ActionTextDecoder;
import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.permission.PermissionsSetupEvent;
import com.velocitypowered.api.event.proxy.ListenerBoundEvent;
import com.velocitypowered.api.network.ListenerType;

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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntibotVelocityListener implements VelocityRegistrar {
    /**
     * Gives access to the owning plugin and to the platform info used in the failure log.
     */
    final AntibotVelocity velocity;
    /**
     * Guards onPermissionsSetup so the injector install runs at most once, even if the event fires
     * again or on several threads.
     */
    private final AtomicBoolean setupStarted;
    /**
     * Base64 ciphertexts indexed by string slot, filled once by loadEncryptedStrings.
     */
    private static String[] encryptedStrings;
    /**
     * Per-slot cache of plaintexts, so each slot is decrypted at most once; a null entry means not
     * yet decrypted.
     */
    private static String[] decryptedStrings;

    static {
        // Both sizes come to 4: 16777216 >>> 246 shifts by 22 to give 4, while << -246 shifts by
        // 10 and overflows to 0, and Integer.reverse moves bit 29 to bit 2. This gives slots 0 to
        // 3.
        decryptedStrings = new String[16777216 >>> 246 | 16777216 << -246];
        encryptedStrings = new String[Integer.reverse(536870912)];
        // Must run after both arrays exist, because it writes into encryptedStrings.
        loadEncryptedStrings();
    }

    // Looked up by name from the call-site bootstrap; keep the name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is mixed with fixed constants so each call site controls which DES key
        // is derived.
        long mixedKey = seed ^ 37L ^ 0x8a037896b5eb31b5L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorStrings.decode("", (byte)56, 67));
            }
            // Splits the 64-bit key into 8 bytes, most significant first: byte 0 takes bits
            // 63..56, and byte i shifts left by 8*i before taking the top 8 bits.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(mixedKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte)(int)(mixedKey << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is all zeros. A key that does not match
            // the ciphertext shows up here as BadPaddingException and propagates to the caller.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Stores the result before returning, so later calls with the same index skip key
            // setup and decryption, whatever seed they pass.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Subscribe
    public void onListenerBound(ListenerBoundEvent event) {
        // Other listener types, such as query listeners, are ignored, so the handler reacts only
        // to game-connection binds.
        if (event.getListenerType() == ListenerType.MINECRAFT) {
            ((AntiBotPlugin)this.velocity.getPlugin()).getBoundListenerHandler().handleListenerBound();
        }
    }

    /**
     * Builds a DES cipher the same way as a, from a fixed key, then fills the ciphertext slots
     * from the string-table classes.
     */
    private static void loadEncryptedStrings() {
        try {
            long encryptedKey = -3571076193819408000L;
            long key = encryptedKey ^ 0x8a037896b5eb31b5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte)(int)(key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop body runs once, with i = 0, and fills slots 0 through 3.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte)53, 68);
                        encryptedStrings[1] = StringTableB.decode("", (byte)53, 70);
                        encryptedStrings[2] = ChunkStringDecoder.decode("", (byte)53, 67);
                        encryptedStrings[3] = StringDecryptor4.decode("", (byte)53, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = CipherStringsD.decode("", (byte)53, 66);
                        encryptedStrings[1] = StringDecoder14.decode("", (byte)53, 70);
                        encryptedStrings[2] = MessageDecoder.decode("", (byte)53, 68);
                        encryptedStrings[3] = BlockStringDecoder.decode("", (byte)53, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = MessageDecoder2.decode("", (byte)53, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecryptorD.decode("", (byte)53, 66);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped, so a checked crypto exception escapes the
            // static initializer as is.
            throw AntibotVelocityListener.rethrowUnchecked(throwable);
        }
    }

    // Bootstrap for the string call sites: binds each one to the static method named "a".
    private static Object createStringSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up the static decryptor, then asType adapts it to the type the call site asks
            // for; a mismatch there is wrapped below.
            return new MutableCallSite(lookup.findStatic(AntibotVelocityListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ActionTextDecoder.decode("", (byte)31, 68),
                            AntibotVelocityListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type so a failed link can be traced to
            // its call site.
            throw new RuntimeException(StringDecoderA.decode("", (byte)31, 65) + name + StringDecoderC.decode("", (byte)31, 65)
                    + type.toString(), e);
        }
    }

    public AntibotVelocityListener(AntibotVelocity velocity) {
        this.velocity = velocity;
        this.setupStarted = new AtomicBoolean();
    }

    @Subscribe(order=PostOrder.LAST)
    public void onPermissionsSetup(PermissionsSetupEvent event) {
        // The expression is 1 != 0, which is true: 16384 >>> 14 gives 1, and << -14 shifts by 18
        // and overflows to 0. Only the first caller sees false from getAndSet and goes on.
        if (this.setupStarted.getAndSet((16384 >>> 14 | 16384 << -14) != 0)) {
            return;
        }
        AntiBotPlugin plugin = (AntiBotPlugin)this.velocity.getPlugin();
        VelocityChannelInjector injector = (VelocityChannelInjector)plugin.getChannelInjector();
        try {
            // A failure here is not fatal: the handler reports it and returns normally.
            injector.install();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger3.error(firstLogLine((0 >>> 252 | 0 << -252) & ~0, Long.reverse(113242563598552691L) ^ Long.reverse(-6629298651489370112L)));
            Logger3.error(secondLogLine(Integer.reverse(Integer.MIN_VALUE), Long.reverse(-6516056087890817421L)));
            // The platform info sits between two decrypted fragments so the log names the running
            // proxy.
            Logger3.error(thirdLogLinePrefix(Integer.reverse(1073741824) & Integer.reverse(-1), Long.reverse(-6516056087890817421L)) + this.velocity.getPlatformInfo() + thirdLogLineSuffix(Integer.reverse(-1073741824), Long.reverse(-6516056087890817421L)));
            try {
                long sleepMs = Long.reverse(1827335548805578752L);
                // Blocks the event thread for a fixed delay, which keeps the error lines visible
                // before startup continues.
                Thread.sleep(sleepMs);
            } catch (InterruptedException sleepEx) {
                // Wraps the interrupt in an unchecked exception instead of ignoring it.
                throw new RuntimeException(sleepEx);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String firstLogLine(int index, long seed) {
        // Cell 0 holds the linked site for this method. After the first call each call reuses it,
        // or rethrows the stored linkage error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // A thread that loses the race to store a result gets the winner's stored result
                // from keep, so all threads share one site.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, which is why the cast and the
            // primitive argument types must stay as written.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap method handle that every call-site cell shares.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(AntibotVelocityListener.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Turns a reflective lookup failure into the matching LinkageError, so it is
                // cached and rethrown in the same way as other linkage errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the standard bootstrap signature: lookup, name and requested type in, call site out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) String shape of a; CallSiteLinkage.site checks the linked target against it.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String secondLogLine(int index, long seed) {
        // Cell 2 holds the site for the second log line. Linking and caching work as in
        // firstLogLine.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String thirdLogLinePrefix(int index, long seed) {
        // Cell 3 holds the site for the prefix of the third log line.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String thirdLogLineSuffix(int index, long seed) {
        // Cell 4 holds the site for the suffix of the third log line.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Five cells: 0, 2, 3 and 4 hold call sites and 1 holds the bootstrap handle. A null cell
         * means not yet attempted.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        /**
         * Exactly one of value and error is meaningful; get checks error first.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first result stored in a cell is kept, so a later success cannot replace a
            // cached error or the reverse.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // Throws the same error object on every call, so a failed link stays failed for
                // the life of the class.
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments must be lookup, name and MethodType in that order; index 2 is compared with
         * the target type.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested type, because
                // invokeExact on it would fail later anyway.
                if (!((CallSite)result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error caught) {
                throw caught;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Requires at least two parameters and a Lookup first, the minimum shape of a
                // bootstrap method.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap result through an identity handle for the class in
                // arguments[2], which casts it to that type.
                return MethodHandles.identity((Class<?>)((Class)arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error caught) {
                throw caught;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is, so it is not wrapped
            // twice.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any reflective failure not matched
            // below; the later checks pick a more specific subtype.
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
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
