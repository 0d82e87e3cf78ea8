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

public class ObfuscatedText implements ProtocolSupplier {

    private static long keyLong;
    private static int seedInt;
    private static long seedLong;
    private static int encodedCount;
    private static int maskInt;
    private static String[] decodedCache;
    private static long maskLong;
    private static int cacheSize;
    private static String[] encodedStrings;
    private static long desKeySeed;
    static {
        keyLong = Long.reverse(8358680908399640576L);
        seedInt = 0 >>> 195 | 0 << ~195 + 1;
        seedLong = Long.reverse(2141171055807627810L);
        cacheSize = Integer.reverse(1073741824);
        encodedCount = 16777216 >>> 151 | 16777216 << -151;
        maskInt = Integer.reverse(-2147483648);
        maskLong = Long.reverse(7617548202690150946L);
        decodedCache = new String[ObfuscatedText.cacheSize];
        encodedStrings = new String[ObfuscatedText.encodedCount];
        initEncodedStrings();
    }
    private final String text;

    private static void initEncodedStrings() {
        try {
            desKeySeed = 4918145304658668950L;
            long key = desKeySeed ^ 0xafc39fd09ab06c9L;

            Cipher cipher;
            SecretKeyFactory skf;
            cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = EntryDecoder.decode("\u0538\u0513\u053a\u053c\u04fe\u0518\u050a\u0520\u053f\u0517\u0546\u052f\u051a\u053a\u0514\u0545\u0516\u0526\u0505\u050e\u0506\u0519\u054a\u0532\u0523\u0530\u0542\u054f\u0552\u054c\u0554\u0529\u053c\u054d\u055e\u0511\u052f\u055b\u0557\u052c\u0544\u0539\u0542\u052b",
                                (byte) 7, 70);
                        encodedStrings[1] = CipherErrorStrings.decode("\u00b8\u00f0\u00e7\u00bf\u010a\u00fb\u00ed\u0102\u0108\u00c1\u00d8\u00d5",
                                (byte) 7, 66);
                        break;
                    case 1:
                        encodedStrings[0] = ParameterStrings.decode("\u0538\u0513\u053a\u053c\u04fe\u0518\u050a\u0520\u053f\u0517\u0546\u052f\u051a\u053a\u0514\u0545\u0516\u0526\u0505\u050e\u0506\u0519\u054a\u0532\u0523\u0530\u0542\u054f\u0552\u054c\u0554\u0529\u053c\u052e\u0515\u0558\u0531\u054e\u052a\u0520\u0531\u0552\u0550\u052b",
                                (byte) 7, 70);
                        encodedStrings[1] = ErrorMessages.decode("\u00fc\u00ff\u00e0\u00c5\u00f4\u00c9\u00ff\u00c6\u00f8\u0109\u0102\u00d5",
                                (byte) 7, 66);
                        break;
                    case 2:
                        encodedStrings[0] = TextUnmasker.decode("\u00d5\u00e1\u00d8\u00c7\u0102\u00ca\u0104\u010b\u00e6\u00cf\u00df\u00e2\u00e6\u0102\u0114\u0105\u00f5\u0110\u00d8\u00cf\u00f3\u00f3\u00e0\u00e1",
                                (byte) 7, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringUnscrambler.decode("\u0506\u052e\u0508\u0536\u053c\u051d\u0511\u04ff\u051e\u0520\u0537\u0525\u04fe\u051b\u0540\u054b\u052a\u0504\u0537\u0547\u050b\u053f\u0516\u0517",
                                (byte) 7, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Generated
    ObfuscatedText(String text) {
        this.text = text;
    }

    // Bootstrap for the toString call sites; links them to the static method "a".
    private static Object c(final MethodHandles.Lookup caller, final String name, final MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ObfuscatedText.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE.decode("\u0508\u052a\u052c\u050c\u0530\u054f\u0547\u055d\u0549\u0518\u0556\u054c\u055a\u0554\u051d\u0542\u0564\u0563\u055b\u0561\u055b\u0530",
                    (byte) 36, 70), ObfuscatedText.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(StringDecoder3.decode("\u012a\u0137\u0136\u00f9\u0139\u0135\u0130\u0139\u0144\u0133\u0100\u0133\u0141\u0148\u013e\u0138\u0146\u014c\u0108\u0480\u04a4\u049b\u04a3\u04a3\u0493\u0499\u04a7\u0485\u0489\u011e",
                    (byte) 36, 65) + name + ChunkStringHelper.decode("\u045b", (byte) 36, 67)
                    + type.toString(), e);
        }
    }

    @Override
    @Generated
    public String toString() {
        String str = invokeSite0(ObfuscatedText.seedInt, ObfuscatedText.seedLong) + this.text + invokeSite1(ObfuscatedText.maskInt, ObfuscatedText.maskLong ^ ObfuscatedText.keyLong);
        return str;
    }

    // Decrypts and caches the string at the given index; linked by name from c.
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x2eL;
        key = (key ^ 0xafc39fd09ab06c9L);
        if (decodedCache[i] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder2.decode("\u0178\u0185\u0184\u0147\u0187\u0183\u017e\u0187\u0192\u0181\u014e\u0181\u018f\u0196\u018c\u0186\u0194\u019a\u0156\u04ce\u04f2\u04e9\u04f1\u04f1\u04e1\u04e7\u04f5\u04d3\u04d7",
                        (byte) 75, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                keyBytes[i1] = (byte) (key << (i1 * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedCache[i];
    }

    @Override
    public String getText() {
        String keyObj = this.text;
        return keyObj;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final String invokeSite0(int siteIndex, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", invokeType()), null);
            }
            catch (LinkageError e) {
                linked = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(siteIndex, key);
        }
        catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }

    private static final MethodHandle bootstrapHandle() {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ObfuscatedText.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            }
            catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) callSiteLinker.get();
    }

    private static final MethodType bootstrapType() {
        Class<?>[] argumentTypes = new Class<?>[3];
        argumentTypes[0] = MethodHandles.Lookup.class;
        argumentTypes[1] = String.class;
        argumentTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, argumentTypes);
    }

    private static final MethodType invokeType() {
        Class<?>[] argumentTypes = new Class<?>[2];
        argumentTypes[0] = Integer.TYPE;
        argumentTypes[1] = Long.TYPE;
        return MethodType.methodType(String.class, argumentTypes);
    }

    private static final String invokeSite1(int siteIndex, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", invokeType()), null);
            }
            catch (LinkageError e) {
                linked = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite) linked.get()).getTarget().invokeExact(siteIndex, key);
        }
        catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }

    // Lazily linked call sites and handles, each kept once together with any linkage failure.
    private static final class CallSiteLinker
    {
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinker keep(final int cell, Object value, final LinkageError error) {
            CallSiteLinker.cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return CallSiteLinker.cells.get(cell);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                Object value = methodHandle.invokeWithArguments(array);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite site = (CallSite)value;
                if (!site.getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final MethodHandle bound = MethodHandles.identity((Class<?>)array[2]);
                Object o = methodHandle.invokeWithArguments(array);
                return bound.invoke(o);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteLinker>(3);
        }
    }
}
