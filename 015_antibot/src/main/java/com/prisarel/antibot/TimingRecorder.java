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
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class TimingRecorder {
    private static final String[] DECODED_STRINGS;
    private static final String[] ENCODED_STRINGS;
    private final SeedKey[] entries;
    private long baseTime;
    @Generated
    public SeedKey[] getEntries() {
        return this.entries;
    }

    private final SessionSettings options;
    private int nextIndex;
    private Long startTime;
    public void measure(String methodWithObject, Runnable run) {
        try {
            this.start();
            run.run();
        } finally {
            this.stop(methodWithObject);
        }
    }

    public TimingRecorder(int size) {
        this(size, System.nanoTime());
    }

    public TimingRecorder(int size, long baseTime) {
        this(size, baseTime, SessionSettings.prototype);
    }

    public TimingRecorder(int size, long baseTime, SessionSettings options) {
        this.baseTime = baseTime;
        this.entries = new SeedKey[size];
        this.options = options;
    }

    public void reset() {
        this.baseTime = System.nanoTime();
        this.nextIndex = 0;
        this.startTime = null;
    }

    public void start() {
        if (this.startTime != null) {
            throw new IllegalArgumentException(linkSite8(flagBase & flagC, keyD));
        } else {
            this.startTime = System.nanoTime();
        }
    }

    public void lap(String methodWithObject) {
        this.stop(methodWithObject);
        this.startTime = System.nanoTime();
    }

    public void stop(String methodWithObject) {
        if (this.startTime == null) {
            throw new IllegalArgumentException(linkSite9(messageKey, keyF ^ keyG));
        } else {
            int index = this.nextIndex;
            this.nextIndex = index + growthStep;
            this.entries[index] = new SeedKey(methodWithObject, this.startTime, System.nanoTime());
            this.startTime = null;
        }
    }

    public <T> T measureCall(String methodWithObject, Callable<T> callable) {
        T result;
        try {
            this.start();
            try {
                result = callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            this.stop(methodWithObject);
        }

        return result;
    }

    @Override
    public String toString() {
        if (this.entries.length == 0) {
            return linkSite0((8 >>> 162 | 8 << ~162 + 1), (Long.reverse(526691699298437282L) ^ Long.reverse(4467570830351532032L)));
        } else {
            StringBuilder sb = new StringBuilder();
            Stopwatch stopwatch = Stopwatch.startAt(this.baseTime);
            for (int i = loopStart; i < this.entries.length; ++i) {
                SeedKey entry = this.entries[i];
                if (entry == null) {
                    break;
                }
                if (sb.length() > 0) {
                    sb.append(linkSite1((Integer.reverse(-1073741824) & Integer.reverse(-1)), Long.reverse(4129571401194834082L)));
                }
                sb.append(this.options.host.replace(linkSite6(offsetP, keyWordQ ^ keyWordR), Integer.toString(i)).replace(linkSite5(maskS & maskT, keyU), entry.token).replace(linkSite4(maskV, keyWordW ^ keyX), stopwatch.formatAt(this.options.unit, entry.firstSeed, this.options.duration)).replace(linkSite3(offsetY & maskZ, keyAa), stopwatch.formatAt(this.options.unit, entry.secondSeed, this.options.duration)).replace(linkSite2(bitFlagAb, keyAc ^ keyWordAd), Stopwatch.startAt(entry.firstSeed).formatAt(this.options.unit, entry.secondSeed, this.options.duration)));
            }
            if (this.options.name != null) {
                sb.append(linkSite7(maskAe, keyWordAf ^ keyWordAg));
                String format = this.options.name;
                Object[] args = new Object[(Integer.reverse(Integer.MIN_VALUE))];
                args[(Integer.reverse(0))] = stopwatch.formatElapsed(this.options.unit, this.options.duration);
                format = String.format(format, args);
                sb.append(format);
            }
            return sb.toString();
        }
    }

    // Decrypts the encoded string at the given index once and caches it; looked up by name from createCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 124L ^ 0x15614a256e4d0c78L;
        if (null == DECODED_STRINGS[index]) {
            byte[] keyBytes = new byte[8];
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ErrorMessages.decodeF("", (byte) 65, 70));
            }
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            DECODED_STRINGS[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCODED_STRINGS[index])), StandardCharsets.UTF_8);
        }
        return DECODED_STRINGS[index];
    }

    private static void initStrings() {
        try {
            cipherKeyBits = 4976806732844298976L;
            final long secretKey = cipherKeyBits ^ 0x15614a256e4d0c78L;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (secretKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (secretKey << i * 8 >>> 56);
            }
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        ENCODED_STRINGS[0] = ParameterStrings.decodeD("", (byte) 10, 68);
                        ENCODED_STRINGS[1] = StringDecoder16.decodeA("", (byte) 10, 65);
                        ENCODED_STRINGS[2] = StringDecoder2.decodeB("", (byte) 10, 66);
                        ENCODED_STRINGS[3] = ExceptionMessages.decodeA("", (byte) 10, 65);
                        ENCODED_STRINGS[4] = StringDecoder19.decodeB("", (byte) 10, 66);
                        ENCODED_STRINGS[5] = StringDecoder11.decodeC("", (byte) 10, 67);
                        ENCODED_STRINGS[6] = StringDecoder19.decodeF("", (byte) 10, 70);
                        ENCODED_STRINGS[7] = ErrorMessages.decodeC("", (byte) 10, 67);
                        ENCODED_STRINGS[8] = MethodDescriptorParser.decodeD("", (byte) 10, 68);
                        ENCODED_STRINGS[9] = StringDecoder22.decodeB("", (byte) 10, 66);
                        continue;
                    case 1:
                        ENCODED_STRINGS[0] = StringDecoder23.decodeE("", (byte) 10, 69);
                        ENCODED_STRINGS[1] = StringDecoder1.decodeC("", (byte) 10, 67);
                        ENCODED_STRINGS[2] = MethodDescriptorParser.decodeC("", (byte) 10, 67);
                        ENCODED_STRINGS[3] = DescriptorStrings.decodeE("", (byte) 10, 69);
                        ENCODED_STRINGS[4] = StringDecoder11.decodeF("", (byte) 10, 70);
                        ENCODED_STRINGS[5] = StringDecoder4.decodeD("", (byte) 10, 68);
                        ENCODED_STRINGS[6] = StringDecoder11.decodeC("", (byte) 10, 67);
                        ENCODED_STRINGS[7] = StringDecoder4.decodeC("", (byte) 10, 67);
                        ENCODED_STRINGS[8] = CipherStringHelper.decodeB("", (byte) 10, 66);
                        ENCODED_STRINGS[9] = StringDecryptorB.decodeE("", (byte) 10, 69);
                        continue;
                    case 2:
                        ENCODED_STRINGS[0] = StringTable.decodeF("", (byte) 10, 70);
                        continue;
                    case 4:
                        ENCODED_STRINGS[0] = StringDecoder16.decodeE("", (byte) 10, 69);
                        continue;
                    default:
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Bootstrap for the string call sites: binds them to the static string decoder.
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        Object result;
        try {
            MutableCallSite site = new MutableCallSite(
                    lookup.findStatic(
                            TimingRecorder.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    ExceptionMessageDecoder1.decodeC("", (byte) 43, 67),
                                    TimingRecorder.class.getClassLoader()
                            )).asType(type));
            result = site;
        } catch (Exception e) {
            throw new RuntimeException(
                    ErrorMessages.decodeE("", (byte) 43, 69)
                            + name
                            + DescriptorStrings.decodeD("", (byte) 43, 68)
                            + type.toString(),
                    e);
        }
        return result;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String linkSite0(int arg0, long arg1)
    {
        Linkage link = (Linkage) Linkage.cells.get(0);
	if (link == null) {
	    try {
		link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	    } catch (LinkageError e) {
		link = Linkage.keep(0, null, e);
	    }
	}
	try {
            CallSite callSite = (CallSite) link.get();
            MethodHandle target = callSite.getTarget();
            String result = (String) target.invokeExact(arg0, arg1);
	    return result;
	} catch (Throwable t) {
	    throw Linkage.pass(t);
	}
    }

    private static MethodHandle bootstrapHandle()
    {
        Linkage link = (Linkage) Linkage.cells.get(1);
	if (link == null) {
	    try {
		link = Linkage.keep(1, MethodHandles.lookup().findStatic(TimingRecorder.class, "", bootstrapType()), null);
	    } catch (ReflectiveOperationException e) {
		link = Linkage.keep(1, null, Linkage.failure(e));
	    } catch (LinkageError e) {
		link = Linkage.keep(1, null, e);
	    }
	}
	return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType()
    {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType siteType()
    {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String linkSite1(int arg0, long arg1)
    {
        Linkage link = (Linkage) Linkage.cells.get(2);
	if (link == null) {
	    try {
		link = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	    } catch (LinkageError e) {
		link = Linkage.keep(2, null, e);
	    }
	}
	try {
            CallSite callSite = (CallSite) link.get();
            MethodHandle target = callSite.getTarget();
            String result = (String) target.invokeExact(arg0, arg1);
	    return result;
	} catch (Throwable t) {
	    throw Linkage.pass(t);
	}
    }

    private static String linkSite2(int arg0, long arg1)
    {
        Linkage link = (Linkage) Linkage.cells.get(3);
	if (link == null) {
	    try {
		link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	    } catch (LinkageError e) {
		link = Linkage.keep(3, null, e);
	    }
	}
	try {
            CallSite callSite = (CallSite) link.get();
            MethodHandle target = callSite.getTarget();
            String result = (String) target.invokeExact(arg0, arg1);
	    return result;
	} catch (Throwable t) {
	    throw Linkage.pass(t);
	}
    }

    private static String linkSite3(int arg0, long arg1)
    {
        Linkage link = (Linkage) Linkage.cells.get(4);
	if (link == null) {
	    try {
		link = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	    } catch (LinkageError e) {
		link = Linkage.keep(4, null, e);
	    }
	}
	try {
            CallSite callSite = (CallSite) link.get();
            MethodHandle target = callSite.getTarget();
            String result = (String) target.invokeExact(arg0, arg1);
	    return result;
	} catch (Throwable t) {
	    throw Linkage.pass(t);
	}
    }

    private static String linkSite4(int arg0, long arg1)
    {
        Linkage link = (Linkage) Linkage.cells.get(5);
	if (link == null) {
	    try {
		link = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	    } catch (LinkageError e) {
		link = Linkage.keep(5, null, e);
	    }
	}
	try {
            CallSite callSite = (CallSite) link.get();
            MethodHandle target = callSite.getTarget();
            String result = (String) target.invokeExact(arg0, arg1);
	    return result;
	} catch (Throwable t) {
	    throw Linkage.pass(t);
	}
    }

    private static String linkSite5(int arg0, long arg1)
    {
        Linkage link = (Linkage) Linkage.cells.get(6);
	if (link == null) {
	    try {
		link = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	    } catch (LinkageError e) {
		link = Linkage.keep(6, null, e);
	    }
	}
	try {
            CallSite callSite = (CallSite) link.get();
            MethodHandle target = callSite.getTarget();
            String result = (String) target.invokeExact(arg0, arg1);
	    return result;
	} catch (Throwable t) {
	    throw Linkage.pass(t);
	}
    }

    private static String linkSite6(int arg0, long arg1)
    {
        Linkage link = (Linkage) Linkage.cells.get(7);
	if (link == null) {
	    try {
		link = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	    } catch (LinkageError e) {
		link = Linkage.keep(7, null, e);
	    }
	}
	try {
            CallSite callSite = (CallSite) link.get();
            MethodHandle target = callSite.getTarget();
            String result = (String) target.invokeExact(arg0, arg1);
	    return result;
	} catch (Throwable t) {
	    throw Linkage.pass(t);
	}
    }

    private static String linkSite7(int arg0, long arg1)
    {
        Linkage link = (Linkage) Linkage.cells.get(8);
	if (link == null) {
	    try {
		link = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	    } catch (LinkageError e) {
		link = Linkage.keep(8, null, e);
	    }
	}
	try {
            CallSite callSite = (CallSite) link.get();
            MethodHandle target = callSite.getTarget();
            String result = (String) target.invokeExact(arg0, arg1);
	    return result;
	} catch (Throwable t) {
	    throw Linkage.pass(t);
	}
    }

    private static String linkSite8(int arg0, long arg1)
    {
        Linkage link = (Linkage) Linkage.cells.get(9);
	if (link == null) {
	    try {
		link = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	    } catch (LinkageError e) {
		link = Linkage.keep(9, null, e);
	    }
	}
	try {
            CallSite callSite = (CallSite) link.get();
            MethodHandle target = callSite.getTarget();
            String result = (String) target.invokeExact(arg0, arg1);
	    return result;
	} catch (Throwable t) {
	    throw Linkage.pass(t);
	}
    }

    private static String linkSite9(int arg0, long arg1)
    {
        Linkage link = (Linkage) Linkage.cells.get(10);
	if (link == null) {
	    try {
		link = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
	    } catch (LinkageError e) {
		link = Linkage.keep(10, null, e);
	    }
	}
	try {
            CallSite callSite = (CallSite) link.get();
            MethodHandle target = callSite.getTarget();
            String result = (String) target.invokeExact(arg0, arg1);
	    return result;
	} catch (Throwable t) {
	    throw Linkage.pass(t);
	}
    }

    private static int maskAe, bitFlagAb, maskS, offsetY, separatorKey, offsetP;

    private static long keyWordR, keyWordAg, keyU, keyAc, keyX, keyO, keyAa, keyG;

    private static int maskV;

    private static long keyJ, keyD;

    private static int maskN, zeroIndex, zeroMask, stringCount, flagBase, flagC, decodedCount, maskT, growthStep, messageKey, maskZ, maskM, loopStart, arrayLength;

    private static long cipherKeyBits, keyK;

    private static long keyWordW, keyWordAd, keyF, keyWordQ, keyWordAf;

    static {
        flagBase = (Integer.reverse(0));

        flagC = (Integer.reverse(-1));

        keyD = (Long.reverse(4129571401194834082L));

        messageKey = (4096 >>> 204 | 4096 << -204) & ~0;

        keyF = (Long.reverse(526691699298437282L));

        keyG = (Long.reverse(4467570830351532032L));

        growthStep = (2097152 >>> 149 | 2097152 << -149) & ~0;

        separatorKey = (8 >>> 162 | 8 << ~162 + 1);

        keyJ = (Long.reverse(526691699298437282L));

        keyK = (Long.reverse(4467570830351532032L));

        loopStart = (Integer.reverse(0));

        maskM = (Integer.reverse(-1073741824));

        maskN = (Integer.reverse(-1));

        keyO = (Long.reverse(4129571401194834082L));

        offsetP = (4194304 >>> 116 | 4194304 << ~116 + 1) & ~0;

        keyWordQ = (Long.reverse(526691699298437282L));

        keyWordR = (Long.reverse(4467570830351532032L));

        maskS = (Integer.reverse(-1610612736));

        maskT = (-1 >>> 208 | -1 << ~208 + 1) & ~0;

        keyU = (Long.reverse(4129571401194834082L));

        maskV = (Integer.reverse(1610612736));

        keyWordW = (Long.reverse(526691699298437282L));

        keyX = (Long.reverse(4467570830351532032L));

        offsetY = (14 >>> 97 | 14 << ~97 + 1);

        maskZ = (Integer.reverse(-1));

        keyAa = (Long.reverse(4129571401194834082L));

        bitFlagAb = (Integer.reverse(268435456));

        keyAc = (Long.reverse(526691699298437282L));

        keyWordAd = (Long.reverse(4467570830351532032L));

        maskAe = (-1879048192 >>> 28 | -1879048192 << -28) & ~0;

        keyWordAf = (Long.reverse(526691699298437282L));

        keyWordAg = (Long.reverse(4467570830351532032L));

        arrayLength = (Integer.reverse(Integer.MIN_VALUE));

        zeroIndex = (Integer.reverse(0));

        stringCount = (320 >>> 165 | 320 << ~165 + 1) & ~0;

        zeroMask = (Integer.reverse(0));

        decodedCount = (Integer.reverse(1342177280));

        DECODED_STRINGS = new String[(320 >>> 165 | 320 << ~165 + 1) & ~0];
        ENCODED_STRINGS = new String[(Integer.reverse(1342177280))];
        initStrings();
    }
    // Lazily linked, once-only cache of call sites and method handles.
    private static final class Linkage
    {
        static final AtomicReferenceArray cells = new AtomicReferenceArray(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Linkage keep(int location, Object value, LinkageError error) {
            Linkage fresh = new Linkage(value, error);
            cells.compareAndSet(location, null, fresh);
            return (Linkage) cells.get(location);
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                CallSite callSite = (CallSite) result;
                if (!(callSite.getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle b, Object[] args) {
            try {
                if ((b.type().parameterCount() < 2) ||
                        (b.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }

                Class clazz = (Class) args[2];
                MethodHandle typeId = MethodHandles.identity(clazz);
                Object result = b.invokeWithArguments(args);
                return typeId.invoke(result);
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause((e.getCause() == null) ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
