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

public class EncodedText implements ChannelNameSource {

    private static int intMask = (-1 >>> 150 | -1 << ~150 + 1);
    private final String text;
    private static int decodedCacheSize = (2048 >>> 138 | 2048 << -138) & ~0;
    private static int encodedCacheSize = 268435456 >>> 27 | 268435456 << -27;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long cryptoKey;
    private static int intKey = (0 >>> 204 | 0 << ~204 + 1);
    private static long longSeedA = Long.reverse(1271657764950927239L);
    private static int intSeed = Integer.reverse(Integer.MIN_VALUE);
    private static long longSeedB = Long.reverse(1271657764950927239L);

    @Generated
    EncodedText(String text) {
        this.text = text;
    }

    @Override
    public String getChannelName() {
        return text;
    }

    static {
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            cryptoKey = -2169006759917935181L;
            long key = cryptoKey ^ 0xDEC3A11588129089L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (56 + 12), (byte) (4 + 65),
                    (byte) (8 + 75), (byte) (46 + 1), (byte) (62 + 5), (byte) (34 + 32), (byte) (57 + 10),
                    (byte) (38 + 9), (byte) (30 + 50), (byte) (21 + 54), (byte) (63 + 4), 83, (byte) (22 + 31),
                    (byte) (60 + 20), (byte) (4 + 93), (byte) (3 + 97), 100, (byte) (87 + 18), (byte) (73 + 37),
                    (byte) (45 + 58)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (25 + 43), 69,
                    (byte) (60 + 23)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,  keyFactory.generateSecret(new DESKeySpec(keyBytes)),  new IvParameterSpec(new byte[8]));
            int count = 1;
            for(int step = 0; step < count; step++) {
                switch(step) {
                    case 4:
                        encodedStrings[0] = StringDecryptorL.decrypt("\u01a8\u0167\u018e\u018f\u0171\u0174\u01b6\u019f\u016e\u01b5\u0172\u01a9\u0189\u01b0\u0187\u019c\u019f\u019b\u01bd\u01ae\u01a4\u01b3\u018a\u018b",  (byte) 92,  65);
                        break;
                    case 0:
                        encodedStrings[0] = StringCipherB2.reveal("\u058a\u058e\u0572\u0575\u0554\u0571\u0577\u0590\u056f\u0571\u0586\u056a\u0576\u0595\u059a\u0581\u0557\u058a\u0598\u0562\u056f\u056f\u056f\u0591\u0561\u0588\u0566\u057e\u059d\u058f\u05a4\u059b\u05ac\u0583\u059d\u05a3\u0581\u0581\u05ae\u05a6\u0588\u0588\u05a5\u0580",  (byte) 92,  70);
                        encodedStrings[1] = MenuTextDecoder.unscramble("\u056f\u057b\u0545\u056b\u0575\u0561\u056c\u0565\u0578\u058a\u0552\u0560",  (byte) 92,  69);
                        break;
                    case 1:
                        encodedStrings[0] = StringCipherG.unscramble("\u058a\u058e\u0572\u0575\u0554\u0571\u0577\u0590\u056f\u0571\u0586\u056a\u0576\u0595\u059a\u0581\u0557\u058a\u0598\u0562\u056f\u056f\u056f\u0591\u0561\u0588\u0566\u057e\u059d\u058f\u05a4\u059b\u05ad\u059f\u0565\u05b3\u05a4\u0581\u0591\u05a2\u059a\u0592\u059b\u0580",  (byte) 92,  69);
                        encodedStrings[1] = StringCipherC.decrypt("\u016e\u016c\u0170\u0193\u0173\u01a2\u0193\u01b5\u01b1\u01ae\u0186\u017f",  (byte) 92,  65);
                        break;
                    case 2:
                        encodedStrings[0] = ErrorTextDecoder.decode("\u053c\u051b\u050c\u050d\u051d\u053d\u053f\u0526\u051f\u0506\u052d\u0507\u050b\u0517\u050c\u051a\u0547\u0553\u0514\u052e\u0544\u051f\u051c\u051d",  (byte) 92,  68);
                        break;
                }
            }
        } catch(Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    @Generated
    public String toString() {
        String pre = decodeSiteA(intKey & intMask,  longSeedA);
        String post = decodeSiteB(intSeed,  longSeedB);
        return pre + this.text + post;
    }

    // Looked up by name from the bootstrap method c.
    private static String a(int index,  long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        seed = seed ^ 0x3bL ^ 0xDEC3A11588129089L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (41 + 27), (byte) (60 + 9), (byte) (8 + 75),
                        (byte) (4 + 43), (byte) (3 + 64), (byte) (10 + 56), 67, (byte) (20 + 27), (byte) (36 + 44),
                        (byte) (58 + 17), (byte) (23 + 44), (byte) (68 + 15), (byte) (11 + 42), (byte) (40 + 40),
                        (byte) (59 + 38), (byte) (21 + 79), (byte) (71 + 29), (byte) (60 + 45), (byte) (46 + 64), 103},
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (61 + 8), (byte) (76 + 7)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherG.decode("\u0439\u0446\u0445\u0408\u0448\u0444\u043f\u0448\u0453\u0442\u040f\u0442\u0450\u0457\u044d\u0447\u0455\u045b\u0417\u07ad\u07a6\u079f\u07b3\u0790\u07a9\u07a1\u0796\u07ab\u07a3",  (byte) 11,  68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((seed << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,  factory.generateSecret(new DESKeySpec(keyBytes)),  new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),  StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }


    private final static class CallSiteLinkage {

        final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        final Object value;
        final LinkageError error;

        static CallSiteLinkage keep(int index,  Object value,  LinkageError error) {
            cells.compareAndSet(index,  null,  new CallSiteLinkage(value,  error));
            return cells.get(index);
        }

        CallSiteLinkage(Object value,  LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bsm,  Object ...args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable delegate) {
                throw new BootstrapMethodError(delegate);
            }
        }

        static Object constant(MethodHandle bsm,  Object ...args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable delegate) {
                throw new BootstrapMethodError(delegate);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T)e;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T)e;
    }

    // Bootstrap method, looked up by name from bootstrapHandle.
    private static Object c(MethodHandles.Lookup caller,  String name,  MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(EncodedText.class,  new String(new byte[]{97},  StandardCharsets.UTF_8),  MethodType.fromMethodDescriptorString(StringCipherH.reveal("\u0503\u0525\u0527\u0507\u052b\u054a\u0542\u0558\u0544\u0513\u0551\u0547\u0555\u054f\u0518\u053d\u055f\u055e\u0556\u055c\u0556\u052b",  (byte) 31,  70),  EncodedText.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherG2.decrypt("\u0120\u012d\u012c\u00ef\u012f\u012b\u0126\u012f\u013a\u0129\u00f6\u0129\u0137\u013e\u0134\u012e\u013c\u0142\u00fe\u0494\u048d\u0486\u049a\u0477\u0490\u0488\u047d\u0492\u048a\u0114",  (byte) 31,  65) + name + StringCipherC.reveal("\u0515",  (byte) 31,  70) + type.toString(),  e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,  MethodHandles.lookup().findStatic(EncodedText.class,  "c",  bootstrapType()),  null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1,  null,  CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1,  null,  e);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class<?>[]{ MethodHandles.Lookup.class,String.class,MethodType.class };
        return MethodType.methodType(Object.class,  ptypes);
    }

    private static MethodType decodeType() {
        Class<?>[] ptypes = new Class<?>[]{ int.class,long.class };
        return MethodType.methodType(String.class,  ptypes);
    }

    private static String decodeSiteA(int p1,  long p2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,  CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "\u3e80",  decodeType()),  null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0,  null,  e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(p1,  p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSiteB(int p1,  long p2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,  CallSiteLinkage.site(bootstrapHandle(),  MethodHandles.lookup(),  "\u3e83",  decodeType()),  null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2,  null,  e);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(p1,  p2);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}
