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
import java.security.PublicKey;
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

public class ConnectionCheck implements PacketHandler {
    private static long encodedStrings2;
    private static int zeroB;
    private static int driverNameIndex;
    private static int maskO;
    private static int cachedLinks;
    private static int maskP;
    private final PublicKey publicKey;
    private static int seedM;
    private static String[] zeroIndex;
    private static long keyLowPart;
    private static long maskH;
    private static int nullCountJ;
    private static int keyMidPart;
    private final NettyAntiBotHandler handler;
    private static long flagN;
    private static int seedL;
    private static int intKeyB = (5 >>> 96 | 5 << -96) & ~0;
    private static int decodedCache;
    private static String[] encodedStrings;
    private static long seedHighB;
    private static long seedLowA;

    @Override
    public ConnectionInfo getInfo() {
        return ConnectionInfo.CONNECTION_CHECK;
    }

    static {
          zeroB = Integer.reverse(0);
          decodedCache = Integer.reverse(0);
          encodedStrings2 = Long.reverse(-1582536887743746910L);
          driverNameIndex = 0 >>> 181 | 0 << -181;
          cachedLinks = Integer.reverse((int)-2147483648);
          keyLowPart = Long.reverse(5479107327973190818L);
          maskH = Long.reverse(-6485183463413514240L);
          keyMidPart = 32768 >>> 174 | 32768 << ~174 + 1 & ~0;
          nullCountJ = -1 >>> 72 | -1 << -72 & ~0;
          seedLowA = Long.reverse(-1582536887743746910L);
          seedL = 384 >>> 199 | 384 << ~199 + 1;
          seedM = Integer.reverse(-1);
          flagN = Long.reverse(-1582536887743746910L);
          maskO = 65536 >>> 206 | 65536 << ~206 + 1;
          maskP = 1073741824 >>> 92 | 1073741824 << -92;
          ConnectionCheck.zeroIndex = new String[ConnectionCheck.maskO];
          ConnectionCheck.encodedStrings = new String[ConnectionCheck.maskP];
          initStrings();
    }

    // Bootstrap for the string call sites; it is found by its name "c" and links to the static a(int, long).
    private static Object c(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionCheck.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decipher("\u052b\u054d\u054f\u052f\u0553\u0572\u056a\u0580\u056c\u053b\u0579\u056f\u057d\u0577\u0540\u0565\u0587\u0586\u057e\u0584\u057e\u0553", (byte)(-35 + 106), 70), ConnectionCheck.class.getClassLoader())).asType(type));
        }
        catch (final Exception cause) {
            throw new RuntimeException(StringDecoderA3.decode("\u0170\u017d\u017c\u013f\u017f\u017b\u0176\u017f\u018a\u0179\u0146\u0179\u0187\u018e\u0184\u017e\u018c\u0192\u014e\u04d2\u04e3\u04e2\u04e7\u04eb\u04db\u04e0\u04de\u04e8\u04db\u04e7\u0165", (byte)71, 65) + name + StringDecoderA.unscramble("\u04c4", (byte)(-54 + 125), 67) + type.toString(), cause);
        }
    }
    
    @Generated
    public ConnectionCheck(final PublicKey publicKey, final NettyAntiBotHandler handler) {
        this.publicKey = publicKey;
        this.handler = handler;
    }
    
    @Override
    public void onStop() {
        this.handler.getSessionState().send(new CountPacket(ConnectionCheck.intKeyB, ConfigLoader.decodedStrings.format(new Object[ConnectionCheck.zeroB])));
    }
    
    @Override
    public void handle(final Packet2 packet) {
        if (packet instanceof NoOpCodec) {
            this.handler.setHandler(new PacketCipherHandler(this.publicKey, this.handler));
        }
        else {
            if (packet instanceof VerificationPacket) {
                final VerificationPacket verificationPacket = (VerificationPacket)packet;
                ErrorLogger.log(decryptStringSite3(decodedCache, encodedStrings2) + verificationPacket.getText(), new Object[ConnectionCheck.driverNameIndex]);
                return;
            }
            throw new IllegalArgumentException(new StringBuilder().append((decryptStringSite0(cachedLinks, keyLowPart ^ maskH))).append(packet.getClass().getCanonicalName()).append((decryptStringSite1(keyMidPart & nullCountJ, seedLowA))).append(this.getInfo()).append((decryptStringSite2(seedL & seedM, flagN))).toString());
        }
    }
    
    private static void initStrings() {
        try {
            ConnectionCheck.seedHighB = 4987499417755815986L;
            final long decodedBase87 = ConnectionCheck.seedHighB ^ 0x3d9f2f4bf18e829bL;
            final Cipher instance = Cipher.getInstance(new String(new byte[] { (byte)(67 + 1), (byte)(29 + 40), (byte)(42 + 41), 47, (byte)(47 + 20), (byte)(45 + 21), (byte)(16 + 51), (byte)(16 + 31), (byte)(67 + 13), 75, (byte)(17 + 50), (byte)(76 + 7), (byte)(40 + 13), (byte)(47 + 33), (byte)(47 + 50), (byte)(31 + 69), (byte)(34 + 66), (byte)(69 + 36), (byte)(95 + 15), (byte)(34 + 69) }, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { (byte)(47 + 21), 69, 83 }, StandardCharsets.UTF_8));
            final byte[] key = new byte[8];
            key[0] = (byte)(decodedBase87 >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(decodedBase87 << 8 * i >>> 56);
            }
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            for (int length = 1, j = 0; j < length; ++j) {
                switch (j) {
                    case 0: {
                        ConnectionCheck.encodedStrings[0] = StringDecoder7.deobfuscate("\u0547\u0553\u0543\u0566\u0531\u0532\u0534\u0543\u055a\u0579\u0537\u0549\u057e\u056c\u056a\u055f\u057e\u053d\u0577\u055e\u0577\u0559\u0558\u055d\u0559\u0563\u0562\u057d\u0577\u0582\u0580\u0573\u058c\u0553\u0574\u0576\u0563\u0582\u0579\u0559\u058a\u0558\u0559\u0597\u055c\u056e\u0596\u05a3\u05a4\u0584\u059d\u057c\u0564\u0579\u0592\u059c\u0564\u0565\u057b\u059f\u057f\u0562\u057c\u0580", (byte)(81 + -19), 69);
                        ConnectionCheck.encodedStrings[1] = StringDecoder3.unmask("\u015f\u0170\u0162\u0136\u0143\u0159\u0152\u0159\u014b\u0147\u015c\u016b\u0155\u0173\u017f\u0156\u0174\u0151\u0146\u0168\u0156\u0174\u0148\u0183\u016c\u0161\u017e\u017f\u016b\u017d\u018c\u017c", (byte)(93 + -31), 66);
                        ConnectionCheck.encodedStrings[2] = StringDecoderA1.decode("\u0174\u0140\u014c\u0178\u0173\u0149\u0130\u0149\u0136\u013a\u017e\u0178\u0154\u015c\u0176\u015d\u0162\u0162\u013e\u0170\u0182\u0161\u014e\u014f", (byte)(98 + -36), 65);
                        ConnectionCheck.encodedStrings[3] = StringDecoder6.decipher("\u0549\u0567\u052b\u053e\u054c\u0558\u056c\u0545\u0572\u054b\u055d\u0542", (byte)62, 70);
                        continue;
                    }
                    case 1: {
                        ConnectionCheck.encodedStrings[0] = StringDecoderA3.unscramble("\u04bc\u04c8\u04b8\u04db\u04a6\u04a7\u04a9\u04b8\u04cf\u04ee\u04ac\u04be\u04f3\u04e1\u04df\u04d4\u04f3\u04b2\u04ec\u04d3\u04ec\u04ce\u04cd\u04d2\u04ce\u04d8\u04d7\u04f2\u04ec\u04f7\u04f5\u04e8\u0501\u04c8\u04e9\u04eb\u04d8\u04f7\u04ee\u04ce\u04ff\u04cd\u04ce\u050c\u04d1\u04e3\u050b\u0518\u0519\u04f9\u0512\u04f1\u04d9\u04f0\u04ff\u04dc\u04f4\u04f2\u04de\u04ee\u051f\u04e1\u0525\u051b\u04fc\u051d\u0506\u0527\u0519\u04fa\u0525\u0510\u051a\u052a\u0502\u04f7", (byte)(114 + -52), 67);
                        ConnectionCheck.encodedStrings[1] = StringDecoderD2.decipher("\u055e\u056f\u0561\u0535\u0542\u0558\u0551\u0558\u054a\u0546\u055b\u056a\u0554\u0572\u057e\u0555\u0573\u0550\u0545\u0567\u0555\u0571\u0561\u0582\u055b\u057d\u0569\u056c\u056e\u0549\u0549\u054c", (byte)(118 + -56), 70);
                        ConnectionCheck.encodedStrings[2] = StringDecoder15.unmask("\u0174\u0140\u014c\u0178\u0173\u0149\u0130\u0149\u0136\u013a\u017d\u0176\u013b\u0140\u016f\u0180\u0165\u0145\u017d\u017c\u0186\u0152\u016a\u0178\u018b\u015c\u018a\u017b\u0185\u015a\u015f\u0151", (byte)(98 + -36), 66);
                        ConnectionCheck.encodedStrings[3] = StringDecoder12.reveal("\u049a\u04c9\u04cb\u04e9\u04d8\u04ab\u04de\u04c0\u04de\u04ab\u04be\u04b7", (byte)(103 + -41), 68);
                        continue;
                    }
                    case 2: {
                        ConnectionCheck.encodedStrings[0] = TextDecoderC.unmask("\u0171\u0145\u0162\u016f\u0149\u0137\u016d\u0158\u0176\u016a\u015b\u0152\u0152\u0152\u0153\u013d\u0143\u017b\u015f\u0156\u0173\u0177\u014e\u014f", (byte)(98 + -36), 66);
                        continue;
                    }
                    case 4: {
                        ConnectionCheck.encodedStrings[0] = StringDecoder12.unscramble("\u04c9\u04e5\u04b3\u04de\u04e9\u04b5\u04b9\u04ef\u04e7\u04f2\u04e5\u04f1\u04f3\u04d0\u04ef\u04c0\u04f6\u04c1\u04d0\u04fc\u04ba\u04e9\u04fa\u04bd\u04f3\u04f6\u04cc\u0502\u04bd\u04f0\u04f2\u04c7", (byte)(23 + 39), 67);
                        continue;
                    }
                }
            }
        }
        catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }
    
    // Decrypts the string at the given index once and caches it; reached through the call sites by its name "a".
    private static String a(final int n, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long keyBits = seed ^ 0x65L ^ 0x3d9f2f4bf18e829bL;
        if (ConnectionCheck.zeroIndex[n] == null) {
            Cipher instance;
            SecretKeyFactory keyFactory;
            try {
                instance = Cipher.getInstance(new String(new byte[] { (byte)(42 + 26), (byte)(35 + 34), (byte)(18 + 65), (byte)(18 + 29), (byte)(11 + 56), (byte)(50 + 16), 67, (byte)(11 + 36), (byte)(58 + 22), (byte)(51 + 24), 67, (byte)(2 + 81), (byte)(47 + 6), (byte)(25 + 55), (byte)(86 + 11), (byte)(19 + 81), (byte)(48 + 52), (byte)(78 + 27), (byte)(107 + 3), (byte)(29 + 74) }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte)(68 + 1), (byte)(41 + 42) }, StandardCharsets.UTF_8));
            }
            catch (Exception cause) {
                throw new RuntimeException(StringDecoder2.decode("\u018a\u0197\u0196\u0159\u0199\u0195\u0190\u0199\u01a4\u0193\u0160\u0193\u01a1\u01a8\u019e\u0198\u01a6\u01ac\u0168\u04ec\u04fd\u04fc\u0501\u0505\u04f5\u04fa\u04f8\u0502\u04f5\u0501", (byte)(54 + 30), 65));
            }
            final byte[] key = new byte[8];
            key[0] = (byte)(keyBits >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte)(keyBits << 8 * i >>> 56);
            }
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            ConnectionCheck.zeroIndex[n] = new String(instance.doFinal(Base64.getDecoder().decode(ConnectionCheck.encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return ConnectionCheck.zeroIndex[n];
    }
    
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable t) throws T {
        throw (T) t;
    }
    
    private static String decryptStringSite0(final int index, final long encoded) {
        CallSiteCache siteCache = CallSiteCache.cells.get(0);
        if (siteCache == null) {
            try {
                siteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapMethodHandle(), MethodHandles.lookup(), new String(new char[] { '\u3e83' }), decryptStringType()), null);
            }
            catch (final LinkageError error) {
                siteCache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, encoded);
        }
        catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static MethodHandle bootstrapMethodHandle() {
        CallSiteCache siteCache = CallSiteCache.cells.get(1);
        if (siteCache == null) {
            try {
                siteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ConnectionCheck.class, "c", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException cause) {
                siteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(cause));
            }
            catch (final LinkageError error) {
                siteCache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)siteCache.get();
    }
    
    private static MethodType bootstrapType() {
        final Class<?>[] array = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, array);
    }
    
    private static MethodType decryptStringType() {
        final Class<?>[] array = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, array);
    }
    
    private static String decryptStringSite1(final int index, final long encoded) {
        CallSiteCache siteCache = CallSiteCache.cells.get(2);
        if (siteCache == null) {
            try {
                siteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapMethodHandle(), MethodHandles.lookup(), new String(new char[] { '\u3e86' }), decryptStringType()), null);
            }
            catch (final LinkageError error) {
                siteCache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, encoded);
        }
        catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String decryptStringSite2(final int index, final long encoded) {
        CallSiteCache siteCache = CallSiteCache.cells.get(3);
        if (siteCache == null) {
            try {
                siteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapMethodHandle(), MethodHandles.lookup(), new String(new char[] { '\u3e89' }), decryptStringType()), null);
            }
            catch (final LinkageError error) {
                siteCache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, encoded);
        }
        catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String decryptStringSite3(final int index, final long encoded) {
        CallSiteCache siteCache = CallSiteCache.cells.get(4);
        if (siteCache == null) {
            try {
                siteCache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapMethodHandle(), MethodHandles.lookup(), new String(new char[] { '\u3e80' }), decryptStringType()), null);
            }
            catch (final LinkageError error) {
                siteCache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)siteCache.get()).getTarget().invokeExact(index, encoded);
        }
        catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static final class CallSiteCache
    {
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteCache keep(final int index, final Object value, final LinkageError error) {
            CallSiteCache.cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(index);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle bootstrap, final Object... array) {
            try {
                final Object result = bootstrap.invokeWithArguments(array);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, final Object... array) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(bootstrap.invokeWithArguments(array));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable cause) {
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
            throw (T) t;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteCache>(5);
        }
    }
}
