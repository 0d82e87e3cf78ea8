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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ObfuscatedStrings {

    static private int maskB;

    static private long seedD;

    static private int maskE;

    static private long seedF;

    static private int shiftG;

    static private int maskH;

    static private long seedI;

    static private int maskJ;

    static private int maskK;

    private static int zeroA = Integer.reverse(0);

    static private long seedL;

    final IpAddress context;
    @Nullable
    final String label;
    final StringOptions options;

    static private int cacheSize;
    static private int keyCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static private long keyBase;

    static {

        maskB = Integer.reverse(-1);

        seedD = (long) Long.reverse(8921612329561586371L);

        maskE = Integer.reverse(-2147483648);

        seedF = (long) Long.reverse(8921612329561586371L);

        shiftG = (2 >>> 224) | (2 << -224);

        maskH = Integer.reverse(-1);

        seedI = (long) Long.reverse(8921612329561586371L);

        maskJ = ((6291456 >>> 213) | (6291456 << ~213 + 1)) & ~0;

        maskK = ((-1 >>> 103) | (-1 << ~103 + 1)) & ~0;

        seedL = (long) Long.reverse(8921612329561586371L);

        cacheSize = Integer.reverse(536870912);

        keyCount = Integer.reverse(536870912);

        decryptedStrings = new String[cacheSize];

        encryptedStrings = new String[keyCount];
        initKeys();
    }

    private static void initKeys() {
        try {
            // Obfuscated key base
            keyBase = -4368840215327411314L;
            long combinedKey = keyBase ^ 0x32a30af9ce0fd5e2L;
            
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (combinedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (combinedKey << (i * 8) >>> 56);
            }
            
            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            
            // Only the first pass runs; it fills the encrypted string table
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = KeyStrings.decode("\u053d\u053c\u0539\u0516\u0526\u0524\u052f\u050c\u054c\u054d\u0549\u0530\u0554\u054d\u0524\u0555\u0518\u052c\u054e\u051a\u0519\u0527\u053b\u0538\u0533\u054e\u0553\u0523\u0556\u0554\u0552\u0561\u0527\u0539\u0533\u051d\u0527\u0537\u0566\u052c\u0570\u055f\u055c\u054c\u0566\u0540\u0551\u054e\u0568\u0544\u054d\u054c\u057a\u057b\u0542\u0543",
                                (byte) 19, 70);
                        encryptedStrings[1] = KeyStrings.decode("\u0517\u051c\u0529\u0520\u0539\u0503\u052c\u0541\u0523\u050a\u050c\u051d\u054a\u0556\u052b\u0532\u0522\u052e\u0557\u052c\u0549\u0525\u0522\u0523",
                                (byte) 19, 70);
                        encryptedStrings[2] = AltKeyStrings.decipher("\u0115\u0110\u0114\u00fd\u0114\u011a\u010d\u00fe\u00f8\u00df\u00de\u00f9\u0116\u00ea\u00e2\u00e6\u0127\u00e1\u0101\u0104\u00fd\u0131\u00f8\u00f9",
                                (byte) 19, 65);
                        encryptedStrings[3] = KeyStrings.decode("\u0519\u0536\u0508\u0526\u0542\u051f\u0509\u0545\u0525\u050b\u051a\u0517",
                                (byte) 19, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = SpareKeyStrings.unscramble("\u0113\u0112\u010f\u00ec\u00fc\u00fa\u0105\u00e2\u0122\u0123\u011f\u0106\u012a\u0123\u00fa\u012b\u00ee\u0102\u0124\u00f0\u00ef\u00fd\u0111\u010e\u0109\u0124\u0129\u00f9\u012c\u012a\u0128\u0137\u00fd\u010f\u0109\u00f3\u00fd\u010d\u013c\u0102\u0146\u0135\u0133\u00fb\u013d\u0118\u0122\u0135\u0104\u014c\u0109\u012d\u0125\u012b\u0118\u0119",
                                (byte) 19, 66);
                        encryptedStrings[1] = BackupKeyStrings.decode("\u0517\u051c\u0529\u0520\u0539\u0503\u052c\u0541\u0523\u050a\u050c\u050e\u0551\u0550\u050d\u0513\u0551\u052a\u052f\u052d\u0539\u054b\u0522\u0523",
                                (byte) 19, 70);
                        encryptedStrings[2] = ReserveKeyStrings.unscramble("\u0115\u0110\u0114\u00fd\u0114\u011a\u010d\u00fe\u00f8\u00df\u00e7\u0118\u0100\u0106\u010c\u00ea\u011f\u0126\u00fc\u00ea\u010b\u00fb\u00f8\u00f9",
                                (byte) 19, 66);
                        encryptedStrings[3] = ExtraKeyStrings.decipher("\u011f\u00d8\u00ea\u00fc\u0122\u00ed\u00f8\u010f\u0101\u00f7\u00fc\u00ed",
                                (byte) 19, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = FallbackKeyStrings.decode("\u0507\u0517\u051c\u0514\u0505\u053b\u051a\u0517\u0530\u0524\u0522\u0517",
                                (byte) 19, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackKeyStrings.unscramble("\u00d9\u00f6\u011f\u0121\u00d4\u00f0\u00db\u0115\u0126\u00e2\u00e7\u00ed",
                                (byte) 19, 66);
                        break;
                    default:
                        break;
                }
            }
            
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        
        long combinedKey = key ^ 0x50L ^ 0x32a30af9ce0fd5e2L;
        
        // Each entry is decrypted once and then cached
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(
                        new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(
                        new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.decipher("\u019e\u01ab\u01aa\u016d\u01ad\u01a9\u01a4\u01ad\u01b8\u01a7\u0174\u01a7\u01b5\u01bc\u01b2\u01ac\u01ba\u01c0\u017c\u0508\u04e3\u0501\u050a\u050e\u0507\u0511\u04fe\u051f\u0512\u0518\u050e",
                        (byte) 94, 65));
            }
            
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (combinedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (combinedKey << (i * 8) >>> 56);
            }
            
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            
            decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the dynamic call sites; always links to the decryptor a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(ObfuscatedStrings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decipher("\u0127\u0149\u014b\u012b\u014f\u016e\u0166\u017c\u0168\u0137\u0175\u016b\u0179\u0173\u013c\u0161\u0183\u0182\u017a\u0180\u017a\u014f",
                            (byte) 64, 65), ObfuscatedStrings.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorStrings.unscramble("\u0162\u016f\u016e\u0131\u0171\u016d\u0168\u0171\u017c\u016b\u0138\u016b\u0179\u0180\u0176\u0170\u017e\u0184\u0140\u04cc\u04a7\u04c5\u04ce\u04d2\u04cb\u04d5\u04c2\u04e3\u04d6\u04dc\u04d2\u0158",
                    (byte) 64, 66) + name + SeparatorStrings.decode("\u0536", (byte) 64, 70) + type.toString(), e);
        }
    }

    @Generated
    public IpAddress context() {
        return context;
    }

    @Override
    @Generated
    public String toString() {
        return dynamicCall0(zeroA & maskB, seedD) + context() + dynamicCall1(maskE, seedF) + label()
                + dynamicCall2(shiftG & maskH, seedI) + options() + dynamicCall3(maskJ & maskK, seedL);
    }

    @Generated
    public ObfuscatedStrings(IpAddress context, @Nullable String label, StringOptions options) {
        this.context = context;
        this.label = label;
        this.options = options;
    }

    @Generated
    public StringOptions options() {
        return options;
    }

    @Nullable
    @Generated
    public String label() {
        return label;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String dynamicCall0(int key, long param) {
        CallSiteLinkage siteHolder = CallSiteLinkage.cells.get(0);
        if (siteHolder == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "\u3e80",
                        callType()
                );
                siteHolder = CallSiteLinkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                siteHolder = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteHolder.get()).getTarget().invokeExact(key, param);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage siteHolder = CallSiteLinkage.cells.get(1);
        if (siteHolder == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ObfuscatedStrings.class, "c", bootstrapType());
                siteHolder = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                LinkageError linkageError = CallSiteLinkage.failure(error);
                siteHolder = CallSiteLinkage.keep(1, null, linkageError);
            } catch (LinkageError error) {
                siteHolder = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) siteHolder.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    private static MethodType callType() {
        return MethodType.methodType(String.class, new Class<?>[]{
                Integer.TYPE,
                Long.TYPE
        });
    }

    private static String dynamicCall1(int key, long param) {
        CallSiteLinkage siteHolder = CallSiteLinkage.cells.get(2);
        if (siteHolder == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "\u3e83",
                        callType()
                );
                siteHolder = CallSiteLinkage.keep(2, callSite, null);
            } catch (LinkageError error) {
                siteHolder = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteHolder.get()).getTarget().invokeExact(key, param);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String dynamicCall2(int key, long param) {
        CallSiteLinkage siteHolder = CallSiteLinkage.cells.get(3);
        if (siteHolder == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "\u3e86",
                        callType()
                );
                siteHolder = CallSiteLinkage.keep(3, callSite, null);
            } catch (LinkageError error) {
                siteHolder = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteHolder.get()).getTarget().invokeExact(key, param);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String dynamicCall3(int key, long param) {
        CallSiteLinkage siteHolder = CallSiteLinkage.cells.get(4);
        if (siteHolder == null) {
            try {
                Object callSite = CallSiteLinkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "\u3e89",
                        callType()
                );
                siteHolder = CallSiteLinkage.keep(4, callSite, null);
            } catch (LinkageError error) {
                siteHolder = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteHolder.get()).getTarget().invokeExact(key, param);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError result;
            if (error.getCause() instanceof LinkageError) {
                result = (LinkageError) error.getCause();
            } else {
                result = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    result = new IllegalAccessError(error.getMessage());
                }
                if (error instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(error.getMessage());
                }
                if (error instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(error.getMessage());
                }
                result.initCause(error.getCause() == null ? error : error.getCause());
            }
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
