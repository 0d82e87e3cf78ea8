package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ProxyServer;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

/**
 * Holds no per-connection state. The two instance fields are fixed at construction. Everything
 * else is static, shared by all instances and set up by the static initializer, with
 * decryptedStrings filled further on demand.
 */
public class InjectorFactory implements PacketInjector {

    /**
     * The maskN fields are the int and long arguments passed to the stringSite methods, and the
     * sizes and indexes of the reflection argument arrays. All but mask43 get their values in the
     * static initializer, which runs before inject() can read them.
     */
    private static long mask1;
    private static int mask2;
    private static long mask3;
    /**
     * Resolved last in the static initializer through stringSite1, after the string table exists.
     * It is final, so it is assigned exactly once.
     */
    private static final String strO;
    private static int mask4;
    /**
     * Cache indexed like encryptedStrings. A null slot means a(int, long) has not yet produced
     * that entry; a filled slot is returned as is on later calls, whatever long is passed.
     */
    private static String[] decryptedStrings;
    private static int mask5;
    private static long mask6;
    private static int mask7;
    private static int mask8;
    /**
     * Object whose field inject() reads to reach the initial handler. It is only read, never
     * replaced.
     */
    private final ProxyServer proxy;
    private static int mask9;
    private static int mask10;
    private static int mask11;
    private static int mask12;
    private static int mask13;
    private static int mask14;
    private static int mask15;
    private static int mask16;
    private static int mask17;
    private static int mask18;
    private static long mask19;
    private static long mask20;
    private static long mask21;
    private static long mask22;
    private static int mask23;
    private static int mask24;
    private static long mask25;
    private static int mask26;
    private static int mask27;
    private static long mask28;
    private static long mask29;
    private static int mask30;
    private static int mask31;
    private static long mask32;
    /**
     * Base64 text per index, filled by initEncryptedStrings. a(int, long) decodes and decrypts
     * entry n the first time that index is asked for.
     */
    private static String[] encryptedStrings;
    private static int mask33;
    private static int mask34;
    private static long mask35;
    private static long mask36;
    private static long mask37;
    private static long mask38;
    private static long mask39;
    private static long mask40;
    private static int mask41;
    private static int mask42;
    private static long mask43;
    private static long mask44;
    private static long mask45;
    private static int mask46;
    private static long mask47;
    private static long mask48;
    private static int mask49;
    private static long mask50;
    private static long mask51;
    private static long mask52;
    private static int mask53;
    private static long mask54;
    private static int mask55;
    private static int mask56;
    private static long mask57;
    private static int mask58;
    private static int mask59;
    private static int mask60;
    private static int mask61;
    private static int mask62;
    private static long mask63;
    private static int mask64;
    /**
     * Resolved through stringSite0 in the static initializer, just before strO. Both reads need
     * the arrays and the table set up above them.
     */
    private static final String strL;
    private static long mask65;
    private static long mask66;
    private static long mask67;
    /**
     * Plugin instance that supplies the listener, bootstrap, settings holder, task manager and
     * captcha manager that each ChannelChecks is built with.
     */
    private final AntiBotPlugin handlerFactory;
    /**
     * Int argument for stringSite2 when inject() looks up its first class. It is set by rotating
     * zero, so it holds 0.
     */
    private static int targetClassKey;

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initEncryptedStrings() {
        try {
            // mask43 is written here rather than in the static initializer. The long below is
            // taken from it, XORed with the same constant that a(int, long) also uses.
            mask43 = -4300207013799200049L;
            long l = mask43 ^ 0xe9bd91a8bccd25a0L;
            SecretKeyFactory secretKeyFactory;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the long into eight bytes, most significant first: byte i is (l << 8*i) >>>
            // 56, so 0x0102030405060708L gives 01, 02, up to 08.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            int n = 1;
            while (n < 8) {
                byArray[n] = (byte)(l << n * 8 >>> 56);
                ++n;
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(
                    new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // With n set to 1 the loop body runs once, for n2 = 0, so the case 0 assignments fill
            // entries 0 to 18, one per slot of the 19-entry table.
            n = 1;
            int n2 = 0;
            while (n2 < n) {
                switch (n2) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderC3.D("", (byte)31, 68);
                        encryptedStrings[1] = StringDecoderH.F("", (byte)31, 70);
                        encryptedStrings[2] = StringDecryptorE2.D("", (byte)31, 68);
                        encryptedStrings[3] = StringDecoder7.F("", (byte)31, 70);
                        encryptedStrings[4] = StringDecoderB2.A("", (byte)31, 65);
                        encryptedStrings[5] = StringDecoderC2.A("", (byte)31, 65);
                        encryptedStrings[6] = StringDecoderC4.E("", (byte)31, 69);
                        encryptedStrings[7] = StringDecoderF.E("", (byte)31, 69);
                        encryptedStrings[8] = StringDecoder7.E("", (byte)31, 69);
                        encryptedStrings[9] = StringDecoderE3.B("", (byte)31, 66);
                        encryptedStrings[10] = StringDecoderC2.B("", (byte)31, 66);
                        encryptedStrings[11] = StringDecoderH2.D("", (byte)31, 68);
                        encryptedStrings[12] = StringDecoderK.D("", (byte)31, 68);
                        encryptedStrings[13] = StringDecoderF2.F("", (byte)31, 70);
                        encryptedStrings[14] = StringDecoder104.C("", (byte)31, 67);
                        encryptedStrings[15] = StringDecoderH.F("", (byte)31, 70);
                        encryptedStrings[16] = DescriptorTextDecoder.D("", (byte)31, 68);
                        encryptedStrings[17] = StringDecoderC5.F("", (byte)31, 70);
                        encryptedStrings[18] = DescriptorDecoder2.B("", (byte)31, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderH.F("", (byte)31, 70);
                        encryptedStrings[1] = StringDecoderF2.F("", (byte)31, 70);
                        encryptedStrings[2] = StringDecoderC2.D("", (byte)31, 68);
                        encryptedStrings[3] = StringDecoderK.F("", (byte)31, 70);
                        encryptedStrings[4] = StringDecryptorF.E("", (byte)31, 69);
                        encryptedStrings[5] = StringDecryptorF.D("", (byte)31, 68);
                        encryptedStrings[6] = CaptchaStringDecoder.B("", (byte)31, 66);
                        encryptedStrings[7] = StringDecoderF2.C("", (byte)31, 67);
                        encryptedStrings[8] = StringDecoderB2.D("", (byte)31, 68);
                        encryptedStrings[9] = StringDecoderB2.B("", (byte)31, 66);
                        encryptedStrings[10] = CaptchaStringDecoder.A("", (byte)31, 65);
                        encryptedStrings[11] = StringDecoderB2.E("", (byte)31, 69);
                        encryptedStrings[12] = StringDecoderF2.C("", (byte)31, 67);
                        encryptedStrings[13] = StringDecoder104.D("", (byte)31, 68);
                        encryptedStrings[14] = StringDecoderE3.A("", (byte)31, 65);
                        encryptedStrings[15] = StringDecoderB2.E("", (byte)31, 69);
                        encryptedStrings[16] = StringDecoder2.D("", (byte)31, 68);
                        encryptedStrings[17] = StringDecoderK.E("", (byte)31, 69);
                        encryptedStrings[18] = StringDecoderC4.E("", (byte)31, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderD.F("", (byte)31, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = DescriptorDecoder2.C("", (byte)31, 67);
                        break;
                    }
                }
                ++n2;
            }
        }
        catch (Throwable throwable) {
            // Any failure is rethrown unchanged, checked or not. Since this runs from the static
            // initializer, the JVM reports it as ExceptionInInitializerError, and later uses of
            // the class get NoClassDefFoundError.
            throw InjectorFactory.sneakyThrow(throwable);
        }
    }

    @Override
    public void eject() {
    }

    // Replaces the connection's channel initializer with a ChannelChecks wrapping the original one.
    @Override
    public void inject() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Array sizes taken from Integer.reverse(0) or from a rotated zero are 0 (mask18, mask46,
        // mask49, mask30, mask31). So those lookups and calls pass no extra names, parameter types
        // or arguments.
        Class<?> initialHandler = ReflectionHelper2.findClass(InjectorFactory.stringSite2(targetClassKey, mask45 ^ mask19), new String[mask18]);
        // Nothing has been changed yet here, nor at any of the checks before the setter call. A
        // failure at any of them leaves the proxy as it was.
        if (initialHandler == null) {
            throw new IllegalArgumentException(InjectorFactory.stringSite3(mask60 & mask34, mask65));
        }
        // mask11 is Integer.reverse(Integer.MIN_VALUE), which is 1, and mask8 rotates zero to 0.
        // So exactly one candidate name goes to findFieldByNames.
        String[] fieldNames = new String[mask11];
        fieldNames[mask8] = InjectorFactory.stringSite4(mask2, mask21 ^ mask40);
        Field field = ReflectionHelper.findFieldByNames(initialHandler, fieldNames);
        if (field == null) {
            throw new IllegalArgumentException(InjectorFactory.stringSite5(mask26, InjectorFactory.mask35) + initialHandler + InjectorFactory.stringSite6(mask56, mask50));
        }
        // Reads the field on the proxy instance itself. Field.get throws IllegalArgumentException
        // if the proxy is not an instance of the field's declaring class.
        Object initialHandlerObj = field.get(this.proxy);
        // The getter is searched on the runtime class of the value just read, not on the field's
        // declared type.
        Method minecraftConnectionGetter = ReflectionHelper.findMethod(initialHandlerObj.getClass(), InjectorFactory.stringSite7(mask4, InjectorFactory.mask6 ^ InjectorFactory.mask32), new Class[mask46]);
        if (minecraftConnectionGetter == null) {
            throw new IllegalArgumentException(InjectorFactory.stringSite8(mask62, mask52 ^ mask20) + initialHandlerObj.getClass() + InjectorFactory.stringSite9(mask59, mask3 ^ mask37));
        }
        // The result must be non-null, since its class is used next to find both the getter and
        // the setter.
        Object minecraftConnection = ReflectionHelper.invokeSafely(minecraftConnectionGetter, initialHandlerObj, new Object[mask30]);
        if (minecraftConnection == null) {
            throw new IllegalArgumentException(InjectorFactory.stringSite10(mask55, mask1 ^ mask48));
        }
        // Class.getMethod finds only public methods, inherited ones included. If none matches, it
        // throws NoSuchMethodException, which inject() declares.
        Method channelInitializerGetter = minecraftConnection.getClass().getMethod(InjectorFactory.stringSite11(mask9, mask47 ^ mask54), new Class[mask49]);
        // The cast throws ClassCastException if the getter returns something else. The original is
        // read before the setter runs, so it can be handed to the replacement.
        ChannelInitializer<?> originalInitializer = (ChannelInitializer<?>) ReflectionHelper.invokeSafely(channelInitializerGetter, minecraftConnection, new Object[mask31]);
        if (originalInitializer == null) {
            throw new IllegalArgumentException(InjectorFactory.stringSite12(mask14 & mask42, mask39));
        }
        Logger2.e(InjectorFactory.stringSite13(mask23, mask66 ^ mask29), new Object[mask12]);
        // mask24 is 1 and mask7 is 0, so the setter is looked up with exactly one
        // ChannelInitializer parameter. getMethod matches parameter types exactly.
        Class<?>[] setterParameters = new Class[mask24];
        setterParameters[mask7] = ChannelInitializer.class;
        Method channelInitializerSetter = minecraftConnection.getClass().getMethod(InjectorFactory.stringSite14(mask33 & mask5, mask57), setterParameters);
        // mask15 rotates 8388608 (2 to the 23rd) right by 119 mod 32 = 23 bits, giving 1, and
        // mask27 is 0. So the setter receives one argument: the new ChannelChecks.
        Object[] newInitializerArgs = new Object[mask15];
        newInitializerArgs[mask27] = new ChannelChecks(originalInitializer, InjectorFactory.stringSite15(mask10, mask67), InjectorFactory.stringSite16(mask16, mask51 ^ mask38), this.handlerFactory.getListener(), this.handlerFactory.bootstrap(), this.handlerFactory.getSettingsHolder(), this.handlerFactory.getTaskManager2(), this.handlerFactory.getCaptchaManager());
        // The only step that changes proxy state. If the setter itself throws, Method.invoke wraps
        // the exception in InvocationTargetException.
        channelInitializerSetter.invoke(minecraftConnection, newInitializerArgs);
    }

    @Override
    public void onChannelOpen(Channel channel, ChannelInitContext context) {
        // Netty's addAfter places the handler directly after the one named by the first string. It
        // throws NoSuchElementException if that name is absent, or IllegalArgumentException if the
        // second name is already in the pipeline. A new TrafficCounterHandler is built per channel
        // from its context.
        channel.pipeline().addAfter(InjectorFactory.stringSite17(mask61, mask36), InjectorFactory.stringSite18(mask17, mask28 ^ mask25), new TrafficCounterHandler(context));
    }

    /**
     * Only stores references. No reflection happens until inject() is called.
     */
    public InjectorFactory(AntiBotPlugin handlerFactory, ProxyServer proxy) {
        this.handlerFactory = handlerFactory;
        this.proxy = proxy;
    }

    // Decrypts and caches the string at the given index; bootstrapCallSite looks this method up by name.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key long is l ^ 0x57 ^ 0xe9bd91a8bccd25a0L, so the caller's long, not n, selects the
        // key. The same n with a different long would decrypt differently, unless the slot is
        // already cached.
        long l2 = l ^ 0x57L;
        long l3 = l2 ^ 0xe9bd91a8bccd25a0L;
        // Only a null slot is decrypted. There is no lock, so two threads can both decrypt the
        // same index, and each stores its result.
        if (decryptedStrings[n] == null) {
            SecretKeyFactory secretKeyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException. Key and padding errors from init and doFinal leave through the
                // declared checked exceptions instead.
                throw new RuntimeException(StringDecoderA.C("", (byte)61, 67));
            }
            // Same most-significant-first byte split as in initEncryptedStrings. DESKeySpec reads
            // the first eight bytes of the array.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l3 << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted with doFinal and read as UTF-8. An
            // out-of-range n fails earlier, with ArrayIndexOutOfBoundsException at the cache
            // check.
            decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    /**
     * Signature matches bootstrapType: it takes a lookup, a name and the requested type. It
     * returns a MutableCallSite over a static method of this class, adapted with asType to the
     * requested type so that callers can use invokeExact on its target.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(InjectorFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC2.E("", (byte)10, 69), InjectorFactory.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // The message joins the requested name and type between two copies of the same string
            // from StringDecoder104.E. The lookup failure is kept as the cause.
            throw new RuntimeException(StringDecoder104.E("", (byte)10, 69) + string + StringDecoder104.E("", (byte)10, 69) + methodType.toString(), exception);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, leaves the method
     * unchanged. The RuntimeException return type only lets callers write throw sneakyThrow(t);
     * the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell 0. The first call links a call site through bootstrapHandle with this class's
     * lookup and the (int, long) String type. It stores either the site or the LinkageError, so a
     * failed link rethrows the same error on every later call instead of retrying. Its result sets
     * strL.
     */
    private static String stringSite0(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape. The cast to String and the
            // primitive arguments supply it, and site() has already checked the target against it.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // Anything the target throws, checked or not, propagates unchanged.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 1, shared by every stringSite link. The handle is resolved once with
     * bootstrapType. A ReflectiveOperationException is converted by failure() into a LinkageError,
     * so that get() can rethrow it later.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InjectorFactory.class, "", InjectorFactory.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Lookup, name and requested type in, Object out. This is the shape the handle must have for
     * site() to invoke it with those three arguments.
     */
    private static MethodType bootstrapType() {
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * The (int, long) to String type that every string call site must have. site() compares the
     * linked target's type against it.
     */
    private static MethodType stringSiteType() {
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same linking as stringSite0, on cell 2. Its result sets strO.
     */
    private static String stringSite1(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 3. Supplies the class name that inject() resolves first.
     */
    private static String stringSite2(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 4. Supplies the message used when that class is not found.
     */
    private static String stringSite3(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 5. Supplies the single candidate field name.
     */
    private static String stringSite4(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 6. Supplies the text placed before the class in the missing-field message.
     */
    private static String stringSite5(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 7. Supplies the text placed after the class in that same message.
     */
    private static String stringSite6(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 8. Supplies the name of the getter looked up on the field's value.
     */
    private static String stringSite7(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 9. Supplies the text before the class in the missing-getter message.
     */
    private static String stringSite8(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 10. Supplies the text after the class in that message.
     */
    private static String stringSite9(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(10);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 11. Supplies the message used when the getter returns null.
     */
    private static String stringSite10(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(11);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 12. Supplies the name of the initializer getter on the connection object.
     */
    private static String stringSite11(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(12);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 13. Supplies the message used when that getter returns null.
     */
    private static String stringSite12(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(13);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 14. Supplies the string passed to Logger2.e.
     */
    private static String stringSite13(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(14);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 15. Supplies the name of the initializer setter.
     */
    private static String stringSite14(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(15);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 16. Supplies the first string given to ChannelChecks.
     */
    private static String stringSite15(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(16);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 17. Supplies the second string given to ChannelChecks.
     */
    private static String stringSite16(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(17);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(17, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 18. Supplies the name of the handler that onChannelOpen inserts after.
     */
    private static String stringSite17(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(18);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 19, the last of the 20 cells. Supplies the name under which TrafficCounterHandler is
     * added.
     */
    private static String stringSite18(int n, long l) {
        CallSiteLinkage<?> callSiteLinkage = CallSiteLinkage.cells.get(19);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(InjectorFactory.bootstrapHandle(), MethodHandles.lookup(), "", InjectorFactory.stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    static {
        // Expressions of the form x >>> k | x << -k (or << ~k + 1, since ~k + 1 equals -k) rotate
        // x right by k mod 32. Rotating 0 gives 0, so targetClassKey, mask8, mask30 and mask31 are
        // 0. The trailing & 0xFFFFFFFF has all bits set and changes nothing.
        targetClassKey = (0 >>> 221 | 0 << -221) & 0xFFFFFFFF;
        // Every XOR pair used as a stringSite long, such as mask45 ^ mask19 or mask1 ^ mask48,
        // combines reversals of the same two constants, so all of them produce one value. The
        // unpaired longs (mask65, mask35, mask50 and the rest) are all reversals of one third
        // constant.
        mask45 = Long.reverse(-909907975045821917L);
        mask19 = Long.reverse(-1585267068834414592L);
        mask18 = Integer.reverse(0);
        mask60 = 536870912 >>> 125 | 536870912 << ~125 + 1;
        // Integer.reverse(-1) is -1, with all bits set. So n & mask34 leaves n unchanged, as do &
        // mask42, & mask13 and & mask5, the last being a rotation of -1.
        mask34 = Integer.reverse(-1);
        mask65 = Long.reverse(1828280598395439651L);
        // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, giving 1. mask11 and mask24
        // size the one-slot name and parameter arrays in inject().
        mask11 = Integer.reverse(Integer.MIN_VALUE);
        mask8 = 0 >>> 200 | 0 << -200;
        mask2 = Integer.reverse(1073741824);
        mask21 = Long.reverse(-909907975045821917L);
        mask40 = Long.reverse(-1585267068834414592L);
        mask26 = Integer.reverse(-1073741824);
        mask35 = Long.reverse(1828280598395439651L);
        mask56 = Integer.reverse(536870912);
        mask50 = Long.reverse(1828280598395439651L);
        mask4 = Integer.reverse(-1610612736);
        mask6 = Long.reverse(-909907975045821917L);
        mask32 = Long.reverse(-1585267068834414592L);
        mask46 = Integer.reverse(0);
        mask62 = (-2147483647 >>> 222 | -2147483647 << -222) & 0xFFFFFFFF;
        mask52 = Long.reverse(-909907975045821917L);
        mask20 = Long.reverse(-1585267068834414592L);
        mask59 = Integer.reverse(-536870912);
        mask3 = Long.reverse(-909907975045821917L);
        mask37 = Long.reverse(-1585267068834414592L);
        mask30 = 0 >>> 90 | 0 << ~90 + 1;
        mask55 = 8388608 >>> 180 | 8388608 << ~180 + 1;
        mask1 = Long.reverse(-909907975045821917L);
        mask48 = Long.reverse(-1585267068834414592L);
        mask9 = -1879048192 >>> 60 | -1879048192 << ~60 + 1;
        mask47 = Long.reverse(-909907975045821917L);
        mask54 = Long.reverse(-1585267068834414592L);
        mask49 = Integer.reverse(0);
        mask31 = (0 >>> 116 | 0 << -116) & 0xFFFFFFFF;
        mask14 = Integer.reverse(1342177280);
        mask42 = Integer.reverse(-1);
        mask39 = Long.reverse(1828280598395439651L);
        mask23 = Integer.reverse(-805306368);
        mask66 = Long.reverse(-909907975045821917L);
        mask29 = Long.reverse(-1585267068834414592L);
        mask12 = Integer.reverse(0);
        mask33 = Integer.reverse(805306368);
        mask5 = (-1 >>> 55 | -1 << -55) & 0xFFFFFFFF;
        mask57 = Long.reverse(1828280598395439651L);
        mask24 = Integer.reverse(Integer.MIN_VALUE);
        mask7 = Integer.reverse(0);
        // 8388608 is 2 to the 23rd, and 119 mod 32 is 23, so the right shift gives 1. The left
        // shift by 9 pushes the bit past bit 31, so the result stays 1.
        mask15 = (8388608 >>> 119 | 8388608 << ~119 + 1) & 0xFFFFFFFF;
        mask27 = Integer.reverse(0);
        mask10 = 109051904 >>> 87 | 109051904 << ~87 + 1;
        mask67 = Long.reverse(1828280598395439651L);
        mask16 = Integer.reverse(1879048192);
        mask51 = Long.reverse(-909907975045821917L);
        mask38 = Long.reverse(-1585267068834414592L);
        mask61 = Integer.reverse(-268435456);
        mask36 = Long.reverse(1828280598395439651L);
        mask17 = (33554432 >>> 21 | 33554432 << -21) & 0xFFFFFFFF;
        mask28 = Long.reverse(-909907975045821917L);
        mask25 = Long.reverse(-1585267068834414592L);
        // Integer.reverse(-939524096) is 19: 0xC8000000 has bits 31, 30 and 27 set, which reverse
        // to bits 0, 1 and 4. mask41 and mask64 use the same expression, so both string arrays
        // have 19 slots and share indexes.
        mask41 = Integer.reverse(-939524096);
        mask64 = Integer.reverse(-939524096);
        mask53 = Integer.reverse(-2013265920);
        mask44 = Long.reverse(-909907975045821917L);
        mask22 = Long.reverse(-1585267068834414592L);
        mask58 = Integer.reverse(1207959552);
        mask13 = Integer.reverse(-1);
        mask63 = Long.reverse(1828280598395439651L);
        // Both arrays must exist before initEncryptedStrings fills one of them and before a(int,
        // long) reads both.
        decryptedStrings = new String[mask41];
        encryptedStrings = new String[mask64];
        InjectorFactory.initEncryptedStrings();
        // These two calls come last because they go through the call sites into the string table
        // built just above.
        strL = InjectorFactory.stringSite0(mask53, mask44 ^ mask22);
        strO = InjectorFactory.stringSite1(mask58 & mask13, mask63);
    }

    // Lazily links and caches the call sites and bootstrap handle used by the stringSite methods.
    private static final class CallSiteLinkage<T> {
        /**
         * One slot per linked value: 0 and 2 to 19 for the stringSite call sites, and 1 for the
         * bootstrap handle, which is why the array has 20 cells.
         */
        private static final AtomicReferenceArray<CallSiteLinkage<?>> cells;
        /**
         * When non-null, get() throws this instead of returning value, so a failed link is
         * remembered rather than retried.
         */
        private final LinkageError error;
        private final T value;

        static {
            cells = new AtomicReferenceArray(20);
        }

        private CallSiteLinkage(T value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        /**
         * compareAndSet installs the new cell only if the slot is still empty, then reads the slot
         * back. When two threads link the same slot at once, both end up with whichever cell won,
         * and the other cell is discarded.
         */
        private static <T> CallSiteLinkage<T> keep(int n, T t, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinkage<T>(t, linkageError));
            return (CallSiteLinkage)cells.get(n);
        }

        private T get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type) and requires a CallSite whose
         * target type equals objectArray[2], the requested type. Errors pass through unchanged.
         * Anything else, including the ClassCastException and WrongMethodTypeException thrown
         * inside the try, is wrapped in BootstrapMethodError, a LinkageError that the stringSite
         * callers catch and cache.
         */
        private static CallSite site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                CallSite callSite;
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(callSite = (CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        private static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class clazz = (Class)objectArray[2];
                return MethodHandles.identity(clazz).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the error type follows the exception
         * type, defaulting to IncompatibleClassChangeError, and its cause is the original cause
         * or, if there is none, the exception itself. For example, a NoSuchMethodException with no
         * cause becomes a NoSuchMethodError whose cause is that exception.
         */
        private static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? (Throwable)reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Rethrows its argument unchanged without declaring it, like sneakyThrow in the outer
         * class. The return type lets callers write throw pass(t).
         */
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
