/*
 * Runs one-time setup for the anti-bot plugin on a Velocity proxy. The first
 * PermissionsSetupEvent, handled after other subscribers, asks the plugin's platform hook to
 * inject itself. If that fails, it logs three messages and pauses the thread. Each time a
 * Minecraft listener binds, the firewall is reset. The message text is stored as Base64 DES
 * ciphertext, filled in by the static initializer and decrypted once per index into a cache.
 * Callers reach the decryption through lazily linked call sites, which are kept in a shared atomic
 * array of Linkage cells so that each slot is linked at most once.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.StringDecoder9;
import com.prisarel.antibot.CipherMessages;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoder102;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder104;
import com.prisarel.antibot.ProxyListener;
import com.prisarel.antibot.StringDecoder01;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.InjectorFactory;
import com.prisarel.antibot.StringDecoder21;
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

public class BootstrapListener implements ProxyListener {

    /**
     * Owning proxy-side object; both handlers reach the plugin, its platform hook and its firewall
     * through getPlugin().
     */
    final AntibotVelocity velocity;
    /**
     * Starts false and is flipped on the first permissions event, so injection is attempted only
     * once even if several events arrive on different threads.
     */
    private final AtomicBoolean permissionsHandled;

    /**
     * PostOrder.LAST makes this run after the other subscribers to the same event have seen it.
     */
    @Subscribe(order = PostOrder.LAST)
    public void onPermissionsSetup(PermissionsSetupEvent event) {
        // getAndSet stores the flag and returns the previous value, so only the first caller gets
        // past this check and later events return at once.
        if (permissionsHandled.getAndSet(handledFlag != 0)) return;

        // The plugin's platform hook is cast to InjectorFactory; if the hook has another type,
        // this throws ClassCastException outside the try block below.
        InjectorFactory injector = (InjectorFactory) ((AntiBotPlugin) this.velocity.getPlugin()).getPlatformHook();
        try {
            // Any exception here is caught and reported rather than thrown, so the permissions
            // event still completes.
            injector.inject();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Each message is decrypted through its own linked call site, from an index and key
            // stored in the static fields below.
            Logger2.log(decryptLink0(pluginIndex, keyLongD), new Object[keyLongE]);
            Logger2.log(decryptLink1(keyIntF, keyLongG ^ keyLongH), new Object[keyIntI]);
            // The proxy's name is placed between two decrypted fragments to make the third log
            // line.
            Logger2.log(decryptLink2(nameIndexJ & keyLongK, keyLongL) + velocity.getName() + decryptLink3(levelM, keyLongN), new Object[keyLongO]);
            try {
                // Blocks the event thread for a duration taken from a static field, so the failure
                // output stays visible before startup continues.
                Thread.sleep(keyLongP);
            } catch (InterruptedException interruptedException) {
                // Interruption is turned into an unchecked exception because event handlers cannot
                // declare checked exceptions.
                throw new RuntimeException(interruptedException);
            }
        }
    }

    public BootstrapListener(AntibotVelocity velocity) {
        this.velocity = velocity;
        this.permissionsHandled = new AtomicBoolean();
    }

    @Subscribe
    public void onListenerBound(ListenerBoundEvent event) {
        // Only MINECRAFT listeners trigger a reset; binds of other listener types leave firewall
        // state unchanged.
        if (event.getListenerType() == ListenerType.MINECRAFT)
            ((AntiBotPlugin) this.velocity.getPlugin()).getFirewall().reset();
    }
    /**
     * Indices and key parts passed to the decryptLink calls and used to size arrays; all are set
     * once in the static block.
     */
    private static long keyLongD;
    private static int keyLongE;
    private static int keyIntF;
    private static long keyLongG;
    private static long keyLongH;
    private static int keyIntI;
    private static int nameIndexJ;
    private static int keyLongK;
    private static long keyLongL;
    private static int levelM;
    private static long keyLongN;
    private static int keyLongO;
    private static long keyLongP;
    private static int keyLongQ;
    private static int intKeyR;
    private static long desSeed;
    private static int pluginIndex;
    /**
     * The handler compares this against zero to choose the value it stores into
     * permissionsHandled.
     */
    private static int handledFlag = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Decrypted strings, indexed like encryptedStrings; a null entry means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertexts filled by initStrings and read by the decryption method.
     */
    private static String[] encryptedStrings;

    static {
        // Static initializers run in textual order, so every value here is assigned before the
        // arrays are sized and initStrings runs.
        pluginIndex = 0 >>> 34 | 0 << -34;
        keyLongD = Long.reverse(741746506788608714L);
        keyLongE = 0 >>> 225 | 0 << ~225 + 1;
        keyIntF = Integer.reverse(Integer.MIN_VALUE);
        keyLongG = Long.reverse(-8193395153914455350L);
        keyLongH = Long.reverse(-8935141660703064064L);
        keyIntI = Integer.reverse(0);
        nameIndexJ = (8388608 >>> 118 | 8388608 << -118) & ~0;
        keyLongK = (-1 >>> 102 | -1 << ~102 + 1) & ~0;
        keyLongL = Long.reverse(741746506788608714L);
        levelM = Integer.reverse(-1073741824);
        keyLongN = Long.reverse(741746506788608714L);
        keyLongO = Integer.reverse(0);
        keyLongP = Long.reverse(1827335548805578752L);
        keyLongQ = Integer.reverse(536870912);
        intKeyR = (33554432 >>> 151 | 33554432 << ~151 + 1) & ~0;
        // Both arrays must be created before initStrings writes indices 0 to 3 and before any
        // index is decrypted; an index out of range would fail class initialization.
        decryptedCache = new String[keyLongQ];
        encryptedStrings = new String[intKeyR];
        initStrings();
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int index, long dynamicKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The effective DES key is the caller's key XORed with two fixed constants, so the same
        // index decrypts correctly only with the matching dynamic key.
        long realKey = dynamicKey ^ 0x21L ^ 0x1c79d7668fdfe46bL;
        // The ciphertext is decrypted only on the first request for an index; later calls return
        // the cached string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder102.decode("", (byte) 4, 66));
            }
            // Splits the 64-bit key into 8 bytes, most significant first; for a value of
            // 0x0102030405060708 the bytes are 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (realKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes, and the unsigned shift right by 56
                // then leaves byte i alone.
                keyBytes[i] = (byte) (int) (realKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to bytes, decrypted, and read as UTF-8 before being
            // cached.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initStrings() {
        try {
            // Fixed seed for the key derived here; the cipher is built the same way as in the
            // per-index decryption.
            desSeed = 6006008982260208241L;
            long realKey = desSeed ^ 0x1c79d7668fdfe46bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (realKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (realKey << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int size = 1;

            for (int i = 0; i < size; i++) {
                switch (i) {
                    case 0:
                        // Stores the Base64 ciphertexts for indices 0 to 3, which the decryption
                        // method later reads by index.
                        encryptedStrings[0] = StringDecoder12.decode("", (byte) 108, 70);
                        encryptedStrings[1] = StringDecoder8.decode("", (byte) 108, 66);
                        encryptedStrings[2] = StringDecoder01.decode("", (byte) 108, 67);
                        encryptedStrings[3] = StringDecoder104.decode("", (byte) 108, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder14.decode("", (byte) 108, 70);
                        encryptedStrings[1] = StringDecoder104.decodeText("", (byte) 108, 66);
                        encryptedStrings[2] = CipherMessages.decode("", (byte) 108, 65);
                        encryptedStrings[3] = StringDecoder104.decode("", (byte) 108, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder9.decode("", (byte) 108, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder21.decode("", (byte) 108, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure here, checked or not, propagates unchanged and surfaces as a class
            // initialization error.
            throw rethrow(thrown);
        }
    }

    // Links a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves a static method of this class and adapts its handle to the type requested
            // by the call site.
            Class<?> clc = BootstrapListener.class;
            MethodHandle target = lookup.findStatic(clc,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(StringDecoder3.decode("", (byte) 10, 70),
                    BootstrapListener.class.getClassLoader())
            );
            // A MutableCallSite keeps the adapted target, which must match the requested type
            // exactly for the later invokeExact calls.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // The error message includes the requested name and type and keeps the original
            // exception as its cause.
            throw new RuntimeException(StringDecoder1.decode("", (byte) 10, 69) + name + StringDecoder12.decodeText("", (byte) 10, 66) + type.toString(), e);
        }
    }

    /**
     * Because the generic cast is erased, any throwable, including a checked one, is thrown
     * without being declared; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the result of one linking attempt, either a value or a LinkageError, so a later call
     * on the same slot repeats the same outcome.
     */
    private static final class Linkage {
        /**
         * Slot 1 holds the bootstrap handle, and slots 0, 2, 3 and 4 hold the call sites for
         * decryptLink0 to decryptLink3.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result; a thread that loses the race gets the
            // winner's cell back, so all callers agree.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored failure is thrown again on each call rather than retrying the link.
            if (error != null) throw error;
            return value;
        }

        static Object callSite(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, the name and the requested MethodType, in that order.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                CallSite site = (CallSite) callSite;
                MethodHandle target = site.getTarget();
                // args[2] is the requested MethodType; a target of any other type is rejected
                // before it can be cached.
                if (!target.type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                // A bootstrap method needs a Lookup as its first parameter and at least one more
                // parameter.
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                // The identity handle for the class in args[2] casts the value to that type or
                // throws.
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is, so it is not wrapped twice.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // The default is IncompatibleClassChangeError; the checks below replace it with a more
            // specific error for access, method and field failures.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws any throwable without declaring it, in the same way as rethrow above.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle is looked up once and kept in slot 1; a lookup failure is kept too and thrown
        // again on each later call.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Looks for a static method of this class whose type is given by bootstrapType.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(BootstrapListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        // This (int, long) to String type must match the invokeExact calls in the decryptLink
        // methods, or Linkage.callSite rejects the site.
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * On its first call, links slot 0 through the bootstrap handle and then invokes the site's
     * target with the index and key; any failure is kept in the slot and thrown again later.
     */
    private static String decryptLink0(int a, long b) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.callSite(BootstrapListener.bootstrapHandle(), MethodHandles.lookup(), "", BootstrapListener.decryptType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the argument and return types to match the target exactly, which
            // is why the result is cast to String here.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same steps as decryptLink0, but it uses slot 2.
     */
    private static String decryptLink1(int a, long b) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.callSite(BootstrapListener.bootstrapHandle(), MethodHandles.lookup(), "", BootstrapListener.decryptType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same steps as decryptLink0, but it uses slot 3.
     */
    private static String decryptLink2(int a, long b) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.callSite(BootstrapListener.bootstrapHandle(), MethodHandles.lookup(), "", BootstrapListener.decryptType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same steps as decryptLink0, but it uses slot 4, the last of the five cells.
     */
    private static String decryptLink3(int a, long b) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.callSite(BootstrapListener.bootstrapHandle(), MethodHandles.lookup(), "", BootstrapListener.decryptType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            // Failures from the target, including checked decryption exceptions, reach the caller
            // unchanged.
            throw Linkage.pass(throwable);
        }
    }

}
