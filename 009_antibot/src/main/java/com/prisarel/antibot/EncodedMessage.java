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

import lombok.Generated;

public class EncodedMessage {

    private static int kindShift = Integer.reverse(0);

    private final String name;
    private final String path;
    private final String description;
    private final StorageType kind;
    private final boolean enabled;

    private static int nameShift;
    private static long pathShift;
    private static long seedHigh;
    private static int lengthShift;
    private static long seedLow;
    private static int cacheCapacity;
    private static long keyHigh;
    private static String[] encryptedPages;
    private static long keyLow;
    private static String[] decryptedPages;
    private static int maskBits;
    private static long cipherKeyHigh;
    private static int lengthMask;
    private static int pageCapacity;
    private static long seedMaskHigh;
    private static long seedMaskLow;
    private static int slotLimit;
    private static long cipherKeyLow;
    private static long cipherSeed;
    private static int sizeMask;

    static {
        pathShift = Long.reverse(-4483772766170241884L);
        lengthShift = 524288 >>> 19 | 524288 << ~19 + 1;
        cipherKeyHigh = Long.reverse(-6213155023080512348L);
        seedHigh = Long.reverse(7493989779944505344L);
        nameShift = Integer.reverse(1073741824);
        keyHigh = Long.reverse(-6213155023080512348L);
        keyLow = Long.reverse(7493989779944505344L);
        slotLimit = Integer.reverse(-1073741824);
        maskBits = Integer.reverse(-1);
        cipherKeyLow = Long.reverse(-4483772766170241884L);
        lengthMask = (1 >>> 126 | 1 << ~126 + 1) & ~0;
        seedMaskLow = Long.reverse(-6213155023080512348L);
        seedMaskHigh = Long.reverse(7493989779944505344L);
        sizeMask = (40960 >>> 141 | 40960 << ~141 + 1) & ~0;
        seedLow = Long.reverse(-4483772766170241884L);
        pageCapacity = Integer.reverse(1610612736);
        cacheCapacity = Integer.reverse(1610612736);
        decryptedPages = new String[pageCapacity];
        encryptedPages = new String[cacheCapacity];
        initPages();
    }

    // Looked up by name from the bootstrap method c; decrypts and caches one entry of encryptedPages.
    private static String a(int index, long baseKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = baseKey ^ 22L ^ 0x7b532b47dd213a45L;
        if (decryptedPages[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                skf = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
                throw new RuntimeException(Cipher20.decode("\u0130\u013d\u013c\u00ff\u013f\u013b\u0136\u013f\u014a\u0139\u0106\u0139\u0147\u014e\u0144\u013e\u014c\u0152\u010e\u0480\u04a7\u04aa\u048b\u0487\u0485\u04a3\u0482\u0488", (byte) 39, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encryptedPages[index]));
            decryptedPages[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        return decryptedPages[index];
    }

    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncodedMessage.class, "a", MethodType.fromMethodDescriptorString(Cipher22.decode("\u0505\u0527\u0529\u0509\u052d\u054c\u0544\u055a\u0546\u0515\u0553\u0549\u0557\u0551\u051a\u053f\u0561\u0560\u0558\u055e\u0558\u052d", (byte) 33, 69), EncodedMessage.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DebugMessages.decode("\u0124\u0131\u0130\u00f3\u0133\u012f\u012a\u0133\u013e\u012d\u00fa\u012d\u013b\u0142\u0138\u0132\u0140\u0146\u0102\u0474\u049b\u049e\u047f\u047b\u0479\u0497\u0476\u047c\u0117", (byte) 33, 66) + name + Cipher24.decode("\u0517", (byte) 33, 70) + type.toString(), e);
        }
    }

    private static void initPages() {
        try {
            cipherSeed = 2676364525871981461L;
            long key = cipherSeed ^ 0x7b532b47dd213a45L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int p = 0; p < 1; p++) {
                switch (p) {
                    case 0:
                        encryptedPages[0] = Cipher2.decode("\u053a\u053b\u0527\u0519\u0557\u0554\u0532\u0552\u054b\u0554\u0543\u053d\u0555\u0566\u0523\u0541\u0523\u055b\u0541\u0558\u054f\u0543\u0570\u055a\u056e\u052a\u0568\u055d\u0570\u0554\u052a\u0530", (byte) 100, 67);
                        encryptedPages[1] = StringDecoderF.decode("\u0569\u0595\u058b\u059a\u059a\u059c\u0598\u0589\u055b\u058f\u0572\u057a\u0590\u0581\u0586\u0591\u0582\u0581\u0567\u0599\u05a1\u059c\u0573\u0574", (byte) 100, 69);
                        encryptedPages[2] = MessageKeys.decode("\u019a\u01ac\u01ab\u0192\u01bd\u0195\u01c2\u01a8\u019f\u01bb\u01a8\u01a3\u01c2\u01c8\u01ad\u01d0\u01c2\u018c\u01a7\u01c5\u01a6\u01d3\u019a\u019b", (byte) 100, 66);
                        encryptedPages[3] = MessageKeys.decode("\u0194\u01b8\u01ad\u01be\u0195\u01a2\u01ba\u0190\u01c5\u01c0\u01b4\u018f", (byte) 100, 66);
                        encryptedPages[4] = Cipher12.decode("\u0558\u0537\u054e\u0554\u051d\u0549\u0557\u051b\u0542\u0558\u0555\u0540\u0535\u0542\u0525\u0557\u055a\u0522\u053c\u0540\u0556\u056d\u0534\u0535", (byte) 100, 67);
                        encryptedPages[5] = MessageKeys.unscramble("\u0526\u0524\u0538\u052d\u0555\u0555\u054c\u0560\u055c\u054b\u0552\u0529", (byte) 100, 67);
                        break;
                    case 1:
                        encryptedPages[0] = Cipher11.decode("\u053a\u053b\u0527\u0519\u0557\u0554\u0532\u0552\u054b\u0554\u0543\u053d\u0555\u0566\u0523\u0541\u0523\u055b\u0541\u0558\u054f\u0544\u052f\u0543\u0564\u054f\u054f\u0551\u0576\u0571\u0554\u054f\u0557\u0537\u055c\u0571\u057e\u053b\u054e\u053f\u054a\u0553\u055c\u0549", (byte) 100, 68);
                        encryptedPages[1] = TextDecoder.decode("\u052a\u0556\u054c\u055b\u055b\u055d\u0559\u054a\u051c\u0550\u0532\u0559\u053c\u0532\u055e\u055c\u0532\u053d\u0538\u0555\u0538\u056d\u0534\u0535", (byte) 100, 67);
                        encryptedPages[2] = Cipher16.decode("\u0534\u0546\u0545\u052c\u0557\u052f\u055c\u0542\u0539\u0555\u0542\u053b\u055f\u0565\u0566\u0544\u053a\u0559\u0527\u0529\u0568\u052a\u0530\u056d\u0540\u0550\u054d\u0568\u0541\u0550\u0558\u0576", (byte) 100, 67);
                        encryptedPages[3] = Cipher11.decode("\u052a\u0517\u0554\u055b\u051c\u0537\u0532\u0513\u053e\u054c\u0522\u053d\u053e\u0541\u051a\u0547\u0524\u0557\u055f\u054d\u052a\u0547\u0534\u0535", (byte) 100, 68);
                        encryptedPages[4] = Cipher16.decode("\u0558\u0537\u054e\u0554\u051d\u0549\u0557\u051b\u0542\u0558\u0553\u053a\u0518\u0547\u0523\u0565\u0520\u0560\u0540\u0543\u0542\u055d\u0534\u0535", (byte) 100, 67);
                        encryptedPages[5] = Cipher22.unscramble("\u0534\u054b\u052c\u0514\u055c\u051f\u0538\u0534\u0558\u055f\u053c\u0529", (byte) 100, 68);
                        break;
                    case 2:
                        encryptedPages[0] = Cipher7.decode("\u0531\u0513\u0513\u0551\u054f\u053b\u0534\u054e\u0561\u054f\u054e\u0529", (byte) 100, 68);
                        break;
                    case 4:
                        encryptedPages[0] = Cipher13.decode("\u0518\u0557\u0557\u051d\u0514\u0528\u0549\u0538\u0559\u0521\u053c\u0529", (byte) 100, 67);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Generated
    public EncodedMessage(String name, String path, String description, StorageType kind, boolean enabled) {
        this.name = name;
        this.path = path;
        this.description = description;
        this.kind = kind;
        this.enabled = enabled;
    }

    @Generated
    public String getName() {
        return name;
    }


    @Override
    @Generated
    public String toString() {
        return concatSite0(kindShift, pathShift) + getName() + concatSite1(lengthShift, cipherKeyHigh ^ seedHigh) + getPath() + concatSite2(nameShift, keyHigh ^ keyLow) + getDescription() + concatSite3(slotLimit & maskBits, cipherKeyLow) + getKind() + concatSite4(lengthMask, seedMaskLow ^ seedMaskHigh) + isEnabled() + concatSite5(sizeMask, seedLow);
    }

    @Generated
    public String getPath() {
        return path;
    }

    @Generated
    public StorageType getKind() {
        return kind;
    }

    @Generated
    public boolean isEnabled() {
        return enabled;
    }

    @Generated
    public String getDescription() {
        return description;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String concatSite0(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(0);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", concatType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    // Handle to the bootstrap method c, which links each call site to a(int, long).
    private static MethodHandle bootstrapHandle() {
        CallLinkage callLinkage = CallLinkage.cells.get(1);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(EncodedMessage.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callLinkage = CallLinkage.keep(1, null, CallLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType concatType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    private static String concatSite1(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(2);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", concatType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String concatSite2(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(3);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", concatType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String concatSite3(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(4);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", concatType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String concatSite4(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(5);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", concatType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String concatSite5(int index, long key) {
        CallLinkage callLinkage = CallLinkage.cells.get(6);
        if (callLinkage == null) {
            try {
                callLinkage = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", concatType()), null);
            } catch (LinkageError linkageError) {
                callLinkage = CallLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallLinkage(Object obj, LinkageError linkageError) {
            value = obj;
            error = linkageError;
        }

        static CallLinkage keep(int cell, Object obj, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new CallLinkage(obj, linkageError));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            LinkageError cause;
            if (ex.getCause() instanceof LinkageError) {
                cause = (LinkageError) ex.getCause();
            } else {
                cause = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    cause = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    cause = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    cause = new NoSuchFieldError(ex.getMessage());
                }
                cause.initCause(ex.getCause() == null ? ex : ex.getCause());
            }
            return cause;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
