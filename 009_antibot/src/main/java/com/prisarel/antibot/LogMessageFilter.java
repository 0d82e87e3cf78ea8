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
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public final class LogMessageFilter implements Filter {

    private final Filter delegate;
    private boolean disabled;

    private static void initStrings() {
        try {
            byte[] key = new byte[8];
            long seed = 0xDA3E3BA621639FA1L;
            keySeed = -2933709559297541792L;
            {
                long k = keySeed ^ seed;
                key[0] = (byte) (k >>> 56);
                for (int i = 1; i < 8; i++) {
                    key[i] = (byte) (k << i * 8 >>> 56);
                }
            }
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(key));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // only the first step runs, filling both encrypted entries
            int steps = 1;
            int op = 0;
            while (op < steps) {
                switch (op) {
                    case 0: {
                        encryptedStrings[0] = DecodePool.decode("", (byte) 26, 67);
                        encryptedStrings[1] = DebugMessages.decode("", (byte) 26, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = Cipher7.unmask("", (byte) 26, 69);
                        encryptedStrings[1] = DecodePool.resolve("", (byte) 26, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderG.unmask("", (byte) 26, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderB5.unscramble("", (byte) 26, 70);
                        break;
                    }
                }
                op++;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        if (record == null || record.getMessage() == null || disabled) {
           return delegate != null && !delegate.isLoggable(record) ? (defaultDeny & 1) != 0 : (defaultAllow & 1) != 0;
        }
        Object[] params = record.getParameters();
        if (ErrorLogger.getFilters().stream().noneMatch(filter -> {
            try {
                return filter.filter(record.getLoggerName(), record.getMessage(), params == null ? emptyArgs : params);
            } catch (Throwable t) {
                ErrorLogger.logError(decryptSiteA(linkKeyA & linkKeyB, linkSeedA), t);
                disabled = allowFlag != 0; // disable filter if an exception happen
                return denyFlag != 0; // count the failed filter as no match
            }
        })) {
           return delegate != null && !delegate.isLoggable(record) ? (passFlag & 1) != 0 : (dropFlag & 1) != 0;
        }
        // a filter matched: the message is replaced and the record dropped
        record.setMessage(decryptSiteB(seedInt, messageSeed));
        return resultFlag != 0;
    }

    private static final int argCount = Integer.reverse(0);
    private static final Object[] emptyArgs = new Object[argCount];
    
    private static final int allowFlag = (128 >>> 103 | 128 << ~103 + 1) & ~0;
    private static final int denyFlag = (0 >>> 134 | 0 << -134) & ~0;

    private static final int defaultAllow = (4096 >>> 12 | 4096 << ~12 + 1) & ~0;
    private static final int defaultDeny = Integer.reverse(0);

    private static final int dropFlag = Integer.reverse(Integer.MIN_VALUE);
    private static final int passFlag = (0 >>> 48 | 0 << ~48 + 1) & ~0;

    private static final int seedInt = Integer.reverse(0);
    private static final long messageSeed = Long.reverse(4800669805578982123L);
    private static final int resultFlag = Integer.reverse(0);

    private static final int linkKeyA = Integer.reverse(Integer.MIN_VALUE);
    private static final int linkKeyB = Integer.reverse(-1);
    private static final long linkSeedA = Long.reverse(4800669805578982123L);

    private static final String decryptSiteA(int key, long seed) {
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static final String decryptSiteB(int key, long seed) {
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static final MethodHandle bootstrapHandle() {
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(LogMessageFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodType bootstrapType() {
        return MethodType.methodType(java.lang.Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
    }

    private static final MethodType decryptType() {
        return MethodType.methodType(java.lang.String.class, new Class<?>[]{int.class, long.class});
    }

    private static final Object bootstrap(java.lang.invoke.MethodHandles.Lookup caller, java.lang.String factoryName, java.lang.invoke.MethodType factoryType) {
        try {
            return new MutableCallSite(caller.findStatic(LogMessageFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringVault.lookup("", (byte) 74, 66), LogMessageFilter.class.getClassLoader())).asType(factoryType));
        } catch (java.lang.Exception e) {
            throw new java.lang.RuntimeException(DebugMessages.decrypt("", (byte) 74, 68) + factoryName + LogMessage.unmask("", (byte) 74, 69) + factoryType.toString(), e);
        }
    }

    private static long keySeed;

    private static final int cacheSize = Integer.reverse(0x40000000);
    private static final int stringCacheSize = Integer.reverse(0x40000000);

    private static final long cipherKeyBits = 0xDA3E3BA621639FA1L;
    
    private static final java.lang.String[] decryptedStrings = new java.lang.String[cacheSize];

    private static final java.lang.String[] encryptedStrings = new java.lang.String[stringCacheSize];

    static {
        initStrings();
    }

    // decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ cipherKeyBits ^ 34L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory kf;
            try {
                cipher = Cipher.getInstance(new java.lang.String(new byte[]{}, StandardCharsets.UTF_8));
                kf = SecretKeyFactory.getInstance(new java.lang.String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (java.lang.Exception e) {
                throw new java.lang.RuntimeException(DebugMessages.unscramble("", (byte) 59, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new java.lang.String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), java.nio.charset.StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }
    
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
        throw (T) t;
    }

    @Generated
    public LogMessageFilter(Filter delegate) {
        this.delegate = delegate;
    }

    private static final class CallLinkage {

        final java.lang.Object value;

        final LinkageError error;

        final static AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(3);

        CallLinkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        final static CallLinkage keep(int cell, java.lang.Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        final java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        final static LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError err = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) {
                err = new java.lang.IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                err = new java.lang.NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                err = new java.lang.NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        final static java.lang.Object constant(java.lang.invoke.MethodHandle mh, java.lang.Object... args) {
            java.lang.Object constant;
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                constant = java.lang.invoke.MethodHandles.identity((java.lang.Class) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
            return constant;
        }

        final static java.lang.Object site(java.lang.invoke.MethodHandle mh, java.lang.Object... args) {
            java.lang.Object site;
            try {
                if (!((site = mh.invokeWithArguments(args)) instanceof java.lang.invoke.CallSite) || !((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
                    throw (((site instanceof java.lang.invoke.CallSite) ? WrongMethodTypeException.class : java.lang.ClassCastException.class)).getConstructor().newInstance();
                }
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
            return site;
        }

        private final static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
            throw (T) t;
        }
    }
}
