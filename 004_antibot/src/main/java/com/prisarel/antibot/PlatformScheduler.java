package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Bukkit;

public class PlatformScheduler implements TaskScheduler2 {

    private final BukkitLoader loader;
    private final boolean bukkitPresent;
    private final ListenerRegistry context = new ListenerRegistry();

    @Override
    public ListenerRegistry getExecutor() {
        return context;
    }

    @Override
    public GuardedSession runTask(boolean async, Runnable runnable) {
        return bukkitPresent ? new ReflectiveTaskRunner(context, async, runnable).runNow(loader) : new PluginTask(context, async, runnable).runNow(loader);
    }

    @Override
    public GuardedSession runTaskLater(boolean async, Runnable runnable, long delay, TimeUnit timeUnit) {
        return bukkitPresent ? new ReflectiveTaskRunner(context, async, runnable).scheduleLater(loader, delay, timeUnit) : new PluginTask(context, async, runnable).scheduleLater(loader, delay, timeUnit);
    }

    @Override
    public GuardedSession runTaskTimer(boolean async, Runnable runnable, long delay, long period, TimeUnit timeUnit) {
        return bukkitPresent ? new ReflectiveTaskRunner(context, async, runnable).scheduleRepeating(loader, delay, period, timeUnit) : new PluginTask(context, async, runnable).scheduleRepeating(loader, delay, period, timeUnit);
    }

    @Override
    public GuardedSession runTask(boolean async, Consumer<GuardedSession> consumer) {
        return bukkitPresent ? new ReflectiveTaskRunner(context, async, consumer).runNow(loader) : new PluginTask(context, async, consumer).runNow(loader);
    }

    @Override
    public GuardedSession runTaskLater(boolean async, Consumer<GuardedSession> consumer, long delay, TimeUnit timeUnit) {
        return bukkitPresent ? new ReflectiveTaskRunner(context, async, consumer).scheduleLater(loader, delay, timeUnit) : new PluginTask(context, async, consumer).scheduleLater(loader, delay, timeUnit);
    }

    @Override
    public GuardedSession runTaskTimer(boolean async, Consumer<GuardedSession> consumer, long delay, long period, TimeUnit timeUnit) {
        return bukkitPresent ? new ReflectiveTaskRunner(context, async, consumer).scheduleRepeating(loader, delay, period, timeUnit) : new PluginTask(context, async, consumer).scheduleRepeating(loader, delay, period, timeUnit);
    }

    @Override
    public void shutdown() {
        if (bukkitPresent) {
            ReflectiveTaskRunner.cancelTasks(loader);
        } else {
            PluginTask.cancelTasks2(loader);
        }
    }

    @Generated
    public PlatformScheduler(BukkitLoader loader) {
        // picks the scheduler implementation depending on whether the looked-up Bukkit method exists
        this.bukkitPresent = MethodLookup.findMethod(Bukkit.class, siteCall(classMask & allBitsMask, siteKey), new Class[noArgCount]) != null ? (bukkitFlag & 1) != 0 : (fallbackFlag & 1) != 0;
        this.loader = loader;
    }

    private static String a(int idx, long arg2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l2 = arg2 ^ (long)120 ^ 0x51AC7187E4194A1FL;
        if (decodedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)((int)(27 + 41)), (byte)((int)(40 + 29)), (byte)((int)(9 + 74)), (byte)((int)(39 + 8)), (byte)((int)(38 + 29)), (byte)((int)(13 + 53)), (byte)((int)(28 + 39)), (byte)((int)(40 + 7)), (byte)((int)(40 + 40)), (byte)((int)(40 + 35)), (byte)((int)(46 + 21)), (byte)((int)(37 + 46)), (byte)((int)(36 + 17)), (byte)((int)(42 + 38)), (byte)((int)(55 + 42)), (byte)((int)(41 + 59)), (byte)((int)(85 + 15)), (byte)((int)(8 + 97)), (byte)((int)(38 + 72)), (byte)((int)(86 + 17))}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(DescriptorTexts.decode("\u00e6\u00f3\u00f2\u00b5\u00f5\u00f1\u00ec\u00f5\u0100\u00ef\u00bc\u00ef\u00fd\u0104\u00fa\u00f4\u0102\u0108\u00c4\u044a\u0440\u045f\u0462\u0452\u0457\u044f\u044f\u045d\u0463\u045e\u0454", (byte)2, 66));
            }
            byte[] arrby = new byte[8];
            arrby[0] = (byte) (l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                arrby[i] = (byte) ((l2 << i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            decodedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decodedStrings[idx];
    }

    private static void initStrings() {
        try {
            cipherKey = 246810414252440856L;
            long l2 = cipherKey ^ 0x51AC7187E4194A1FL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)((int)(24 + 44)), (byte)((int)(10 + 59)), (byte)((int)(15 + 68)), (byte)((int)(30 + 17)), (byte)((int)(18 + 49)), (byte)((int)(46 + 20)), (byte) 67, (byte)((int)(24 + 23)), (byte)((int)(60 + 20)), (byte)((int)(47 + 28)), (byte)((int)(51 + 16)), (byte)((int)(56 + 27)), (byte)((int)(7 + 46)), (byte)((int)(31 + 49)), (byte)((int)(96 + 1)), (byte)((int)(66 + 34)), (byte)((int)(98 + 2)), (byte)((int)(50 + 55)), (byte)((int)(96 + 14)), (byte)((int)(24 + 79))}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)((int)(51 + 17)), 69, 83}, StandardCharsets.UTF_8));
            byte[] arrby = new byte[8];
            arrby[0] = (byte) (l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                arrby[i] = (byte) ((l2 << i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(arrby)), new IvParameterSpec(new byte[8]));
            for (int idx = 0; idx < 1; ++idx) {
                switch (idx) {
                    case 0: {
                        encodedStrings[0] = EncodedStrings01.decode("\u010c\u00fe\u00dd\u00f7\u0121\u011d\u00f6\u0120\u010f\u00f7\u00df\u0114\u00e7\u00db\u0124\u0117\u012c\u0103\u011d\u0105\u011e\u012d\u00ea\u0123\u0120\u00ef\u0131\u0106\u0129\u0135\u0130\u0134\u00f3\u0130\u013c\u010c\u0111\u0129\u0120\u013f\u00fb\u0135\u0105\u010b", (byte) 18, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderC.decode("\u0537\u0529\u0508\u0522\u054c\u0548\u0521\u054b\u053a\u0522\u050a\u053f\u0512\u0506\u054f\u0542\u0557\u052e\u0548\u0530\u0549\u0558\u0515\u054e\u054b\u051a\u055c\u0531\u0554\u0560\u055b\u055f\u0536\u0526\u0526\u0552\u053e\u051e\u0544\u0565\u0538\u0544\u052c\u0536", (byte) 18, 70);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = CaptchaTexts.decode("\u0515\u053a\u04ff\u053d\u0533\u052a\u0528\u0527\u0521\u0539\u051e\u0529\u054d\u0542\u054a\u0545\u0537\u0552\u053a\u0547\u0518\u0559\u052a\u051b\u055c\u051d\u0542\u0514\u055e\u0550\u053c\u0532", (byte) 18, 70);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ByteStringReader.decode("\u0516\u0538\u0506\u053b\u0514\u050a\u0519\u050e\u052e\u0530\u052b\u052b\u0544\u0552\u054a\u0526\u0531\u052a\u054a\u0523\u0537\u0534\u0521\u0522", (byte) 18, 70);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PlatformScheduler.class, new String(new byte[]{(byte) (58 + 39)}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConfigStringD.decode("\u0159\u017b\u017d\u015d\u0181\u01a0\u0198\u01ae\u019a\u0169\u01a7\u019d\u01ab\u01a5\u016e\u0193\u01b5\u01b4\u01ac\u01b2\u01ac\u0181", (byte) 89, 66), PlatformScheduler.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            throw new RuntimeException(CipherStringDecryptor.decode("\u0194\u01a1\u01a0\u0163\u01a3\u019f\u019a\u01a3\u01ae\u019d\u016a\u019d\u01ab\u01b2\u01a8\u01a2\u01b0\u01b6\u0172\u04f8\u04ee\u050d\u0510\u0500\u0505\u04fd\u04fd\u050b\u0511\u050c\u0502\u018a", (byte) 89, 65) + name + DescriptorDecoder.decode("\u016b", (byte) 89, 65) + type.toString(), exception);
        }
    }

    private static final class CallSiteLinker {

        final static AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                CallSite callSite = (CallSite) made;
                if (!callSite.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static int classMask = (0 >>> 189 | 0 << ~189 + 1) & ~0; // string index passed through the call site
    private static long siteKey; // key used by the dynamic call site
    private static int bukkitFlag; // controls the platform toggle
    private static int noArgCount; // amount of parameter types for the looked-up Bukkit method
    private static int fallbackFlag; // counterpart for bukkitFlag

    private static String[] encodedStrings; // holds all the encoded strings
    private static String[] decodedStrings; // holds all the decoded strings
    private static int encodedCacheSize; // max amount of encoded strings
    private static int decodedCacheSize; // max amount of decoded strings
    private static long cipherKey; // used for string decryption
    private static int allBitsMask = (-1 >>> 180 | -1 << ~180 + 1) & ~0; // holds all bits set

    static {
        siteKey = Long.reverse(485340073749591744L);
        noArgCount = (0 >>> 186 | 0 << ~186 + 1) & ~0;
        bukkitFlag = Integer.reverse(Integer.MIN_VALUE);
        fallbackFlag = (0 >>> 13 | 0 << -13) & ~0;
        decodedCacheSize = 268435456 >>> 92 | 268435456 << -92;
        encodedCacheSize = Integer.reverse(Integer.MIN_VALUE);
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        PlatformScheduler.initStrings();
    }

    private static MethodType lookupType() {
        Class<?>[] arrclass = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrclass);
    }

    private static MethodType intLongType() {
        Class<?>[] arrclass = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    private static MethodHandle handleLookup() {
        CallSiteLinker finalLinkerValue;
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                finalLinkerValue = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PlatformScheduler.class, "c", PlatformScheduler.lookupType()), null);
            }
            catch (ReflectiveOperationException exception) {
                finalLinkerValue = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exception));
            }
            catch (LinkageError e) {
                finalLinkerValue = CallSiteLinker.keep(1, null, e);
            }
        } else {
            finalLinkerValue = callSiteLinker;
        }
        return (MethodHandle)finalLinkerValue.get();
    }

    private static String siteCall(int index, long key) {
        CallSiteLinker fallbackLinker;
        CallSiteLinker linkerInstance = CallSiteLinker.cells.get(0);
        if (linkerInstance == null) {
            try {
                fallbackLinker = CallSiteLinker.keep(0, CallSiteLinker.site(PlatformScheduler.handleLookup(), MethodHandles.lookup(), "\u3e80", PlatformScheduler.intLongType()), null);
            }
            catch (LinkageError e) {
                fallbackLinker = CallSiteLinker.keep(0, null, e);
            }
        } else {
            fallbackLinker = linkerInstance;
        }
        try {
            CallSite callSite = (CallSite) fallbackLinker.get();
            return (String) callSite.getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
