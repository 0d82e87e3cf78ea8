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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class SessionTracker {
    private static final LongBinaryOperator sumOperator;
    private static String[] decodedStrings;
    private static int hitSeedMask;
    private static String[] encodedStrings;
    private final AtomicLong hitCount = new AtomicLong();
    private static long missSeedB;
    private static int missSeedMask;
    private static int missSeedA;
    private static long cipherKey;
    private static int hitSeedA = Integer.reverse(0);
    private static long hitSeedB;
    private String missSummary;
    private final AtomicLong missCount = new AtomicLong();
    private static int stringCacheSize;
    private String hitSummary;
    private static int encodedCount;

    static {
        hitSeedMask = (-1 >>> 207 | -1 << ~207 + 1) & ~0;
        hitSeedB = Long.reverse(-4953266684793975251L);
        missSeedA = 2 >>> 1 | 2 << -1;
        missSeedMask = -1 >>> 214 | -1 << -214;
        missSeedB = Long.reverse(-4953266684793975251L);
        stringCacheSize = 134217728 >>> 90 | 134217728 << -90;
        encodedCount = Integer.reverse(1073741824);
        decodedStrings = new String[stringCacheSize];
        encodedStrings = new String[encodedCount];
        initDecoders();
        sumOperator = Long::sum;
    }

    private static void initDecoders() {
        try {
            long l = -5444806965942402314L;
            cipherKey = l;
            long l2 = l ^ 0x80c2c42342a2e878L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {(byte)(56 + 12),(byte)(52 + 17),(byte)(50 + 33),(byte)(19 + 28),(byte)(31 + 36),(byte)(52 + 14),(byte)(28 + 39),(byte)(6 + 41),(byte)(57 + 23),(byte)(5 + 70),(byte)(60 + 7),(byte)(71 + 12),(byte)(12 + 41),(byte)(24 + 56),(byte)(47 + 50),(byte)(56 + 44),(byte)(43 + 57),(byte)(85 + 20),(byte)(70 + 40),(byte)(91 + 12)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {(byte)(18 + 50),(byte)(61 + 8),(byte)(46 + 37)}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56 & 0xFFL);
            for (int n = 1; n < 8; ++n) {
                byArray[n] = (byte)(l2 << n * 8 >>> 56 & 0xFFL);
            }
            DESKeySpec dESKeySpec = new DESKeySpec(byArray);
            cipher.init(2, secretKeyFactory.generateSecret(dESKeySpec), new IvParameterSpec(new byte[8]));
            int n = 1;
            for (int index = 0; index < n; ++index) {
                switch (index) {
                    case 0 -> {
                        encodedStrings[0] = MenuTextDecoder.decode("\u051d\u0566\u053b\u0567\u053c\u056c\u0568\u0540\u0558\u052e\u052f\u0535", (byte)49, 70);
                        encodedStrings[1] = DecryptErrorHelper.decode("\u0111\u015a\u012f\u015b\u0130\u0160\u015c\u0134\u014c\u0122\u0123\u0129", (byte)49, 66);
                    }
                    case 1 -> {
                        encodedStrings[0] = ErrorTextDecoder.decode("\u014e\u011b\u013c\u0126\u014c\u0147\u0141\u012e\u013e\u0156\u011f\u0129", (byte)49, 65);
                        encodedStrings[1] = StringCipherB3.decode("\u049d\u0498\u04b3\u047a\u04a6\u04a7\u04bb\u049a\u0497\u04a8\u0497\u0490", (byte)49, 68);
                    }
                    case 2 -> encodedStrings[0] = StringCipherA.decode("\u0473\u04a2\u048b\u04b7\u04b7\u047f\u0480\u04c0\u049b\u04be\u04c6\u0499\u04c4\u0488\u04c6\u049d\u04af\u04c8\u04ca\u04d5\u04a6\u049e\u049b\u049c", (byte)49, 67);
                    case 4 -> encodedStrings[0] = DescriptorDecoder.decode("\u048a\u04af\u0491\u04c4\u047c\u04a0\u04a5\u049f\u04a7\u047c\u049a\u04a4\u048b\u049d\u0486\u04a5\u04c5\u049a\u049f\u04c8\u04c5\u049e\u049b\u049c", (byte)49, 68);
                }
            }
        }
        catch (Throwable throwable) {
            throw SessionTracker.rethrow(throwable);
        }
    }

    // Looked up by name from the bootstrap method c; decrypts and caches one string.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l2 = l ^ 0x2BL ^ 0x80c2c42342a2e878L;
        if (decodedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {(byte)(12 + 56),(byte)(16 + 53),(byte)(52 + 31),(byte)(27 + 20),(byte)(58 + 9),(byte)(51 + 15),(byte)(37 + 30),(byte)(44 + 3),(byte)(4 + 76),(byte)(41 + 34),(byte)(34 + 33),(byte)(30 + 53),(byte)(19 + 34),(byte)(5 + 75),(byte)(49 + 48),(byte)(35 + 65),(byte)(57 + 43),(byte)(46 + 59),(byte)(44 + 66),(byte)(13 + 90)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {(byte)(18 + 50),(byte)(11 + 58),(byte)(14 + 69)}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringCipherA2.decode("\u04b7\u04c4\u04c3\u0486\u04c6\u04c2\u04bd\u04c6\u04d1\u04c0\u048d\u04c0\u04ce\u04d5\u04cb\u04c5\u04d3\u04d9\u0495\u0818\u081c\u0821\u082e\u0833\u0812\u0823\u080e\u0812", (byte)53, 67));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56 & 0xFFL);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l2 << i * 8 >>> 56 & 0xFFL);
            }
            DESKeySpec dESKeySpec = new DESKeySpec(byArray);
            cipher.init(2, secretKeyFactory.generateSecret(dESKeySpec), new IvParameterSpec(new byte[8]));
            decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    public void summarize() {
        this.hitSummary = MessageFormatter.formatBytes(this.hitCount.getAndSet(0L)) + SessionTracker.decryptHitSite(hitSeedA & hitSeedMask, hitSeedB);
        this.missSummary = MessageFormatter.formatBytes(this.missCount.getAndSet(0L)) + SessionTracker.decryptMissSite(missSeedA & missSeedMask, missSeedB);
    }

    public void addMisses(long l) {
        if (l != 0L) {
            this.missCount.getAndAccumulate(l, sumOperator);
        }
    }

    public void addHits(long l) {
        if (l != 0L) {
            this.hitCount.accumulateAndGet(l, sumOperator);
        }
    }

    // Bootstrap method for the string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            MethodHandle methodHandle = lookup.findStatic(SessionTracker.class, new String(new byte[] {(byte)(72 + 25)}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherB.decode("\u04af\u04d1\u04d3\u04b3\u04d7\u04f6\u04ee\u0504\u04f0\u04bf\u04fd\u04f3\u0501\u04fb\u04c4\u04e9\u050b\u050a\u0502\u0508\u0502\u04d7", (byte)70, 68), SessionTracker.class.getClassLoader()));
            MutableCallSite mutableCallSite = new MutableCallSite(methodHandle.asType(methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException(ErrorTextDecoder.decodeMessage("\u0565\u0572\u0571\u0534\u0574\u0570\u056b\u0574\u057f\u056e\u053b\u056e\u057c\u0583\u0579\u0573\u0581\u0587\u0543\u08c6\u08ca\u08cf\u08dc\u08e1\u08c0\u08d1\u08bc\u08c0\u0558", (byte)70, 69) + string + ErrorMessageDecoder2.decode("\u0145", (byte)70, 65) + methodType.toString(), exception);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptHitSite(int index, long key) {
        int callSiteIndex = 0;
        String methodName = "\u3e80";
        MethodType methodType = decryptType();
        CallSiteLinker linker = CallSiteLinker.linked(callSiteIndex);
        if (linker == null) {
            Object newCallSite;
            try {
                newCallSite = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), methodName, methodType);
                linker = CallSiteLinker.keep(callSiteIndex, newCallSite, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(callSiteIndex, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.linked(1);
        if (linker == null) {
            try {
                MethodHandle bootstrap = MethodHandles.lookup()
                        .findStatic(SessionTracker.class, "c", bootstrapType());
                linker = CallSiteLinker.keep(1, bootstrap, null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    @Generated
    public SessionTracker() {
    }

    @Generated
    public AtomicLong getHitCount() {
        return this.hitCount;
    }

    @Generated
    public AtomicLong getMissCount() {
        return this.missCount;
    }

    @Generated
    public String getHitSummary() {
        return this.hitSummary;
    }

    @Generated
    public String getMissSummary() {
        return this.missSummary;
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String decryptMissSite(int index, long key) {
        int callSiteIndex = 2;
        String methodName = "\u3e83";
        MethodType methodType = decryptType();
        CallSiteLinker linker = CallSiteLinker.linked(callSiteIndex);
        if (linker == null) {
            Object newCallSite;
            try {
                newCallSite = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), methodName, methodType);
                linker = CallSiteLinker.keep(callSiteIndex, newCallSite, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(callSiteIndex, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static final class CallSiteLinker {

        // Bootstraps a call site and checks its target type.
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite callSite))
                    throw new ClassCastException();
                if (!callSite.getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        // Bootstraps a constant value.
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static CallSiteLinker linked(int index) {
            return cells.get(index);
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    }
}
