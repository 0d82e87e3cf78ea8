/*
 * Velocity event listener: when the proxy binds its Minecraft listener it starts the core's
 * connection monitor, and on the first permissions-setup event it runs the core's setup task once.
 * If that task throws, the listener logs three messages built from encrypted string constants,
 * then pauses the thread for delayMillis. The message text comes from decryptSite0 to
 * decryptSite3. Each one lazily links a call site through a bootstrap handle, caches the link or
 * its failure in Linkage.cells, and invokes it. bootstrapCallSite links such sites to a(), which
 * decrypts Base64 entries of encryptedStrings and caches them in strings. The static initializer
 * must allocate both arrays before initEncryptedStrings fills the encrypted table.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.VelocityListener;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderP;
import com.prisarel.antibot.KeyStringDecoder;
import com.prisarel.antibot.KeyStrings;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.SetupTask;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.StringDecoderG;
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

/**
 * All state is static except setupDone and plugin. The static state feeds the string-decryption
 * path, and setupDone is the per-instance guard.
 */
public class AntibotBootstrapListener implements VelocityListener {
    /**
     * Cache of decrypted strings, indexed like encryptedStrings; an entry stays null until a()
     * first decrypts it.
     */
    private static String[] strings;
    private static int countA;
    private static long xorB;
    private static long delayMillis;
    private static int countB;
    private static long keyBits;
    /**
     * Flips to true on the first permissions-setup event, so the setup task runs once per listener
     * instance.
     */
    private final AtomicBoolean setupDone;
    private static long seedC;
    private static int maskA;
    private static int shiftA;
    private static long seedB;
    final AntibotVelocity plugin;
    private static long seedA;
    private static long xorC;
    private static int encryptedSize;
    private static int shiftB;
    private static String[] encryptedStrings;
    private static int maskB;
    private static int maskC;
    private static long xorA;
    /**
     * Value turned into the boolean passed to getAndSet; being 1, the guard always stores true.
     */
    private static int setupFlag = 1;
    private static int maskD;
    private static int cacheSize;
    private static int zeroCount;

    public AntibotBootstrapListener(AntibotVelocity plugin) {
        this.plugin = plugin;
        this.setupDone = new AtomicBoolean();
    }

    @Subscribe
    public void onListenerBound(ListenerBoundEvent event) {
        // Only the Minecraft-type listener starts the monitor, and other listener types are
        // ignored; each such bind event calls start() again.
        if (event.getListenerType() == ListenerType.MINECRAFT) {
            ((com.prisarel.antibot.AntibotCore) plugin.getCore()).getConnectionMonitor().start();
        }
    }

    /**
     * PostOrder.LAST makes this handler run after other subscribers of the same event.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onPermissionsSetup(PermissionsSetupEvent event) {
        // getAndSet returns the old value: false on the first event, so setup proceeds, and true
        // afterwards, so later events return at once.
        if (setupDone.getAndSet(setupFlag != 0)) return;
        // The registry object is cast to SetupTask outside the try block, so a different runtime
        // type throws ClassCastException before the catch can log anything.
        SetupTask setupTask = (SetupTask) ((com.prisarel.antibot.AntibotCore) plugin.getCore()).getListenerRegistry();
        try {
            setupTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
            // With the static values, maskA & maskB is 0 & -1 = 0 and countA is 0, so this logs
            // string 0 with an empty argument array.
            Logger2.log(decryptSite0(maskA & maskB, seedA), new Object[countA]);
            // shiftA is 1, so this logs string 1; zeroCount also yields an empty argument array.
            Logger2.log(decryptSite1(shiftA, xorA ^ xorB), new Object[zeroCount]);
            // shiftB is 2 and maskC & maskD is 3 & -1 = 3, so the plugin version sits between
            // strings 2 and 3.
            Logger2.log(decryptSite2(shiftB, seedB ^ xorC) + plugin.getVersion() + decryptSite3(maskC & maskD, seedC), new Object[countB]);
            try {
                // delayMillis is 15000, so a failed setup holds the thread delivering this event
                // for 15 seconds.
                Thread.sleep(delayMillis);
            } catch (InterruptedException ie) {
                // An interrupt during the pause is rethrown unchecked, with the
                // InterruptedException as cause.
                throw new RuntimeException(ie);
            }
        }
    }

    // Bootstrap for the string call sites: links them to the static decrypt method "a".
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Resolves a static method of this class named by the single byte 97, with the decoded
            // descriptor; this class's loader resolves the types named in that descriptor.
            MethodHandle decByLookupM = caller.findStatic(AntibotBootstrapListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA2.decodeD("", (byte)105, 68), AntibotBootstrapListener.class.getClassLoader()));
            // asType adapts the handle to the requested type; if the type cannot be adapted, the
            // call throws and lands in the catch below.
            return new MutableCallSite(decByLookupM.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the site name and type, with the original as cause.
            throw new RuntimeException(StringDecoder4.decodeC("", (byte)105, 67) + name + StringDecoderP.decodeF("", (byte)105, 70) + type.toString(), e);
        }
    }

    /**
     * Called only from the static initializer; it writes into encryptedStrings, so that array must
     * already be allocated.
     */
    private static void initEncryptedStrings() {
        try {
            keyBits = -4747079503983271227L;
            // The stored key bits are XORed with the same constant that a() uses, giving 64 bits
            // of DES key material.
            long decryptedKey = keyBits ^ 0x99359882a6276fc5L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] encodedKey = new byte[8];
            // The long is split big-endian: byte 0 is bits 63..56, and for byte i the left shift
            // by 8*i brings that byte to the top before >>> 56 keeps it; for 0x0102030405060708
            // this yields 01, 02, … 08.
            encodedKey[0] = (byte) (decryptedKey >>> 56L);
            for (int i = 1; i < 8; i++) {
                encodedKey[i] = (byte) (decryptedKey << i*8 >>> 56L);
            }
            DESKeySpec spec = new DESKeySpec(encodedKey);
            // The IV array is 8 bytes long, the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));

            int count = 1;
            // count is 1, so the body runs once with i = 0, and case 0 fills all four slots of the
            // size-4 table.
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = DescriptorStrings.decodeA("", (byte) 45, 65);
                        encryptedStrings[1] = StringDecoderB2.decodeE("", (byte) 45, 69);
                        encryptedStrings[2] = KeyStrings.decodeF("", (byte) 45, 70);
                        encryptedStrings[3] = StringDecoderB2.decodeA("", (byte) 45, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC.decodeF("", (byte) 45, 70);
                        encryptedStrings[1] = StringTableG.decodeF("", (byte) 45, 70);
                        encryptedStrings[2] = StringDecoderB.decodeC("", (byte) 45, 67);
                        encryptedStrings[3] = StringDecoderC.decodeD("", (byte) 45, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderG.decodeE("", (byte) 45, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = KeyStringDecoder.decodeB("", (byte) 45, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // sneakyThrow rethrows any Throwable unwrapped; leaving the static initializer, a
            // non-Error becomes ExceptionInInitializerError and the class fails to initialize.
            throw sneakyThrow(t);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the call-site bootstrap.
    private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed;
        // The caller's seed is XORed with 0x2f and the shared constant; nothing else enters the
        // key, so the same seed always gives the same key.
        long decryptedKey = key ^ 0x2fL ^ 0x99359882a6276fc5L;

        // Decryption happens only when an index is first requested, and later calls return the
        // cached string; idx must lie in 0..3 or the array access throws.
        if (strings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A Cipher or factory lookup failure becomes a RuntimeException with a decoded
                // message, and the original exception is not attached.
                throw new RuntimeException(StringDecoderB.decodeF("", (byte) 45, 70));
            }
            byte[] encodedKey = new byte[8];
            encodedKey[0] = (byte) (decryptedKey >>> 56L);
            for (int i = 1; i < 8; i++) {
                encodedKey[i] = (byte) (decryptedKey << i*8 >>> 56L);
            }
            DESKeySpec spec = new DESKeySpec(encodedKey);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted in one doFinal call, read as UTF-8 and
            // stored, so the next call for this index skips all of this.
            strings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return strings[idx];
    }

    /**
     * The cast to the type variable is erased, so checked throwables escape undeclared; the
     * RuntimeException return type lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Shifting 0 by any amount gives 0, so maskA is 0, and countA and countB below reduce to 0
        // the same way.
        maskA = (0 >>> 23 >>> (128 + 16)) | (0 << 23 << ~(128 + 16));
        maskB = -1;
        // seedA and seedC share one literal, seedB equals xorA, and xorB equals xorC, so the
        // second and third messages pass the same long.
        seedA = Long.reverse(6288240288901068925L);
        countA = (0 >>> (((- ~106100) >> 3) - 13232) >>> (6 * 9)) | (0 << (((- ~106100) >> 3) - 13232) << ~(6 * 9));
        shiftA = 1;
        xorA = Long.reverse(-6682126637925959555L);
        xorB = Long.reverse(-864691128455135232L);
        zeroCount = 0;
        shiftB = 2;
        seedB = Long.reverse(-6682126637925959555L);
        xorC = Long.reverse(-864691128455135232L);
        maskC = 3;
        maskD = -1;
        seedC = Long.reverse(6288240288901068925L);
        countB = (0 >>> (851 / 28 >>> ((2048 << 1) * 17 >>> 25))) | (0 << (851 / 28 >>> ((2048 << 1) * 17 >>> 25)) << ~(161 * 204 >>> 15));
        delayMillis = 15000L;
        // cacheSize equals encryptedSize, so every index with an encrypted entry also has a cache
        // slot.
        cacheSize = 4;
        encryptedSize = 4;
        strings = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        // Must come last: it writes into encryptedStrings, which is allocated on the line above.
        initEncryptedStrings();
    }

    /**
     * Holds the outcome of one lazy link, either a value or the LinkageError raised while
     * producing it. A failure is rethrown on each later use and never retried.
     */
    private static final class Linkage {
        /**
         * Slots 0, 2, 3 and 4 hold the call sites of decryptSite0 to decryptSite3; slot 1 holds
         * the bootstrap method handle.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(
                int slot, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so when threads race the first stored result
            // wins and every caller returns that stored one.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(
                MethodHandle boot, Object... args) {
            try {
                Object next = boot.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type in args[2], so the later invokeExact calls cannot hit a type mismatch.
                if (!(next instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) next)
                        .getTarget()
                        .type()
                        .equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return next;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(
                MethodHandle boot, Object... args) {
            try {
                MethodType shape = boot.type();
                // The bootstrap must take a Lookup first plus at least one more parameter. args[2]
                // is taken as the expected Class, and an identity handle casts the result to it.
                if (shape.parameterCount() < 2
                        || shape.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle seed = MethodHandles.identity(
                        (Class<?>) args[2]
                );
                return seed.invoke(boot.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(
                ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned as is; otherwise the reflective
            // exception maps to the matching error, defaulting to IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError out =
                    new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                out = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, else the reflective
            // exception itself.
            out.initCause(
                    error.getCause() == null ? error : error.getCause()
            );
            return out;
        }

        static <T extends Throwable>
        RuntimeException pass(Throwable error) throws T {
            // Same erased rethrow as sneakyThrow; it lets invokeExact's Throwable reach
            // decryptSite callers unchanged.
            throw (T) error;
        }
    }

    private static String decryptSite0(int a0, long a1) {
        // Linked on first use and cached in slot 0. A LinkageError during linking is cached too,
        // so link.get() rethrows it on this call and every later one.
        Linkage link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(
                        0,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()
                        ),
                        null
                );
            } catch (LinkageError e) {
                link = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact shape (int,long)String; the String cast and the int and
            // long parameters give that shape, which site() already checked against the target.
            return (String) (
                    (CallSite) link.get()
            ).getTarget()
             .invokeExact(a0, a1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle is found once and cached in slot 1; a reflective failure is converted by
        // Linkage.failure and cached, so each site linked afterwards fails with that same error.
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                AntibotBootstrapListener.class,
                                "",
                                bootstrapType()
                        ),
                        null
                );
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(
                        1, null, Linkage.failure(e)
                );
            } catch (LinkageError e) {
                link = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] shape =
                new Class<?>[]
                        {
                                MethodHandles.Lookup.class,
                                String.class,
                                MethodType.class
                        };

        // Lookup, String and MethodType returning Object: the arguments Linkage.site passes and
        // the signature of bootstrapCallSite.
        return MethodType.methodType(
                Object.class,
                shape
        );
    }

    private static MethodType stringSiteType() {
        Class<?>[] shape =
                new Class<?>[]
                        {
                                int.class,
                                long.class
                        };

        // int and long returning String, the shape of a() and of each decryptSite call.
        return MethodType.methodType(
                String.class,
                shape
        );
    }

    private static String decryptSite1(int a0, long a1) {
        // Same lazy link-and-invoke as decryptSite0, cached in slot 2; the failure path calls it
        // with index 1.
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(
                        2,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()
                        ),
                        null
                );
            } catch (LinkageError e) {
                link = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) (
                    (CallSite) link.get()
            ).getTarget()
             .invokeExact(a0, a1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptSite2(int a0, long a1) {
        // Same as decryptSite0 but cached in slot 3; the failure path calls it with index 2.
        Linkage link = Linkage.cells.get(3);
        if (link == null) {
            try {
                link = Linkage.keep(
                        3,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()
                        ),
                        null
                );
            } catch (LinkageError e) {
                link = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) (
                    (CallSite) link.get()
            ).getTarget()
             .invokeExact(a0, a1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String decryptSite3(int a0, long a1) {
        // Same as decryptSite0 but cached in slot 4; the failure path calls it with index 3, for
        // the text after the version.
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(
                        4,
                        Linkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringSiteType()
                        ),
                        null
                );
            } catch (LinkageError e) {
                link = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) (
                    (CallSite) link.get()
            ).getTarget()
             .invokeExact(a0, a1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }
}
