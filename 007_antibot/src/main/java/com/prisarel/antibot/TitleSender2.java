/*
 * Sends a title and subtitle to a Bukkit player through a constructor and a Player method that are
 * both found by reflection. Their class name and method name, the default texts and the
 * error-message pieces all come from one six-slot table of encrypted strings. The static block
 * sets the index and key fields and fills that table, and the constructor then resolves the
 * reflective members. Each decode helper links a call site on first use through the bootstrap c,
 * whose target is a; a decrypts one slot per index and caches the result, so class initialization
 * must finish before any helper runs.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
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

import org.bukkit.entity.Player;

public class TitleSender2 implements AntiBotHandler {
    private static int seedHighA;
    /**
     * Five-argument constructor of the reflectively found class, taking String, String, int, int,
     * int; sendAlert passes title, subtitle and the three timings in that order.
     */
    private final Constructor<?> titleConstructor;
    private static int encodedSize;
    private static long seedM;
    private static long seedAe;
    private static int maskP;
    private static int countW;
    private static int zeroFlagA;
    private static long decodedCache;
    private static long keyHighPart;
    private static long countR;
    private static int stringCacheSize;
    private static int seedAb;
    private static int flagsB;
    private static int maskO;
    private static int zeroCodeA;
    /**
     * Base64 text filled by initEncodedStrings and read by a at the same index; its length comes
     * from stringCacheSize, which works out to 6.
     */
    private static String[] encodedStrings;
    private static int seedLowA;
    /**
     * Per-index cache of decrypted text, also six slots long (zeroFlagA); a null slot means that
     * index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int flagV;
    private static long flagN;
    private static int keyMidPart;
    private static int keyLowPart;
    private static int flagAc;
    private static long flagAd;
    private static long encodedStrings2;
    private static int seedL;
    private static int nullCountJ;
    private static int indexZ;
    private static int driverNameIndex;
    private static int maskH;
    private static int flagY;
    /**
     * Evaluates to 0, the table index decodeClassName receives; static initializers run in textual
     * order, so this and seedB are set before the static block.
     */
    private static int zeroOffset = (0 >>> 80 | 0 << ~80 + 1) & ~0;
    private static int seedQ;
    private static int seedAa;
    private static int cacheSize;
    private static int cachedLinks;
    /**
     * XORed with encodedStrings2 to form the key for the class name; seedM with flagN and flagAd
     * with seedAe hold the same two reversed values, so the method name and error prefix get the
     * same combined key.
     */
    private static long seedB = Long.reverse(-3158901136238033734L);
    private static long seedAh;
    /**
     * Public Player method taking one argument of the reflectively found class, invoked by
     * sendAlert with the built title object.
     */
    private final Method sendTitleMethod;

    @Override
    public void reset(Player player) { player.resetTitle(); }

    public TitleSender2() throws NoSuchMethodException {
        // The class name is table index 0 (zeroOffset) with key seedB ^ encodedStrings2;
        // driverNameIndex is 0, so findClass receives an empty String array.
        Class titleClass = ReflectionUtils.findClass(decodeClassName(TitleSender2.zeroOffset, TitleSender2.seedB ^ TitleSender2.encodedStrings2), new String[TitleSender2.driverNameIndex]);
        // cachedLinks is 5: 20480 is 5 shifted left by 12, the right shift by 44 masks to 12 and
        // leaves 5, and the left shift by -44 masks to 20 and overflows to 0.
        Class[] paramTypes = new Class[TitleSender2.cachedLinks];
        // These indexes evaluate to 0, 1, 2, 3 and 4 (Integer.reverse(1073741824) moves bit 30 to
        // bit 1, giving 2), so getConstructor looks for String, String, int, int, int and throws
        // NoSuchMethodException if none matches.
        paramTypes[TitleSender2.keyLowPart] = String.class;
        paramTypes[TitleSender2.maskH] = String.class;
        paramTypes[TitleSender2.keyMidPart] = int.class;
        paramTypes[TitleSender2.nullCountJ] = int.class;
        paramTypes[TitleSender2.seedLowA] = int.class;
        this.titleConstructor = titleClass.getConstructor(paramTypes);
        Class playerClass = Player.class;
        // Index 1, since seedL is Integer.reverse(MIN_VALUE), with the same combined key as the
        // class name.
        String methodName = decodeMethodName(TitleSender2.seedL, TitleSender2.seedM ^ TitleSender2.flagN);
        // maskO is 1 and maskP is 0, so the lookup is for a method with a single parameter of
        // titleClass.
        Class[] methodParamTypes = new Class[TitleSender2.maskO];
        methodParamTypes[TitleSender2.maskP] = titleClass;
        this.sendTitleMethod = playerClass.getMethod(methodName, methodParamTypes);
    }

    static {
        // Fixes every index and key field before initEncodedStrings runs; each reversal or rotate
        // expression reduces to a small index or a fixed long.
        TitleSender2.encodedStrings2 = Long.reverse(7782220156096217088L);
        TitleSender2.driverNameIndex = Integer.reverse(0);
        TitleSender2.cachedLinks = (20480 >>> 44 | 20480 << -44) & ~0;
        TitleSender2.keyLowPart = Integer.reverse(0);
        TitleSender2.maskH = 2048 >>> 203 | 2048 << ~203 + 1;
        TitleSender2.keyMidPart = Integer.reverse(1073741824);
        TitleSender2.nullCountJ = Integer.reverse(-1073741824);
        TitleSender2.seedLowA = Integer.reverse(536870912);
        TitleSender2.seedL = Integer.reverse(Integer.MIN_VALUE);
        TitleSender2.seedM = Long.reverse(-3158901136238033734L);
        TitleSender2.flagN = Long.reverse(7782220156096217088L);
        TitleSender2.maskO = Integer.reverse(Integer.MIN_VALUE);
        TitleSender2.maskP = 0 >>> 208 | 0 << ~208 + 1;
        TitleSender2.seedQ = Integer.reverse(1073741824);
        TitleSender2.countR = Long.reverse(-5176513769300015942L);
        TitleSender2.seedHighA = Integer.reverse(-1073741824);
        TitleSender2.keyHighPart = Long.reverse(-5176513769300015942L);
        TitleSender2.cacheSize = Integer.reverse(-1610612736);
        TitleSender2.flagV = 0 >>> 147 | 0 << ~147 + 1;
        TitleSender2.countW = Integer.reverse(Integer.MIN_VALUE);
        TitleSender2.encodedSize = Integer.reverse(1073741824);
        TitleSender2.flagY = Integer.reverse(-1073741824);
        TitleSender2.indexZ = (33554432 >>> 23 | 33554432 << -23) & ~0;
        TitleSender2.seedAa = (4 >>> 162 | 4 << -162) & ~0;
        TitleSender2.seedAb = 0 >>> 64 | 0 << -64;
        TitleSender2.flagAc = Integer.MIN_VALUE >>> 157 | Integer.MIN_VALUE << ~157 + 1;
        TitleSender2.flagAd = Long.reverse(-3158901136238033734L);
        TitleSender2.seedAe = Long.reverse(7782220156096217088L);
        TitleSender2.zeroCodeA = (-1610612736 >>> 253 | -1610612736 << ~253 + 1) & ~0;
        TitleSender2.flagsB = (-1 >>> 154 | -1 << ~154 + 1) & ~0;
        TitleSender2.seedAh = Long.reverse(-5176513769300015942L);
        // Shift distances are masked to five bits: 125 becomes 29, so 0xC0000000 >>> 29 is 6, and
        // -125 becomes 3, pushing both set bits out; both arrays therefore get six slots, indexes
        // 0 to 5.
        TitleSender2.zeroFlagA = (-1073741824 >>> 125 | -1073741824 << -125) & ~0;
        TitleSender2.stringCacheSize = (196608 >>> 47 | 196608 << -47) & ~0;
        TitleSender2.decodedStrings = new String[TitleSender2.zeroFlagA];
        TitleSender2.encodedStrings = new String[TitleSender2.stringCacheSize];
        // Has to follow both allocations because it writes into encodedStrings.
        initEncodedStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initEncodedStrings() {
        try {
            TitleSender2.decodedCache = 6710978814344336427L;
            long key = TitleSender2.decodedCache ^ 0xabb1d2aabda40fecL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { 34 + 34, 27 + 42, 3 + 80, 8 + 39, 63 + 4, 'B', 41 + 26, 13 + 34, 40 + 40, 'K', 12 + 55, 59 + 24, 28 + 25, 59 + 21, 57 + 40, 76 + 24, 68 + 32, 49 + 56, 80 + 30, 69 + 34 }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 'D', 10 + 59, 'S' }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (int) (key << idx * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs step 0 alone, which fills all six slots with text
            // produced by helpers in other classes.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        TitleSender2.encodedStrings[0] = StringCipherI.decrypt("\u050b\u050d\u0542\u04fa\u052f\u050f\u0511\u0532\u0530\u0548\u0521\u0534\u0539\u0504\u0505\u0507\u052a\u054a\u0544\u0545\u051b\u0542\u0553\u0511\u0522\u0518\u0513\u0533\u054a\u053d\u0536\u0532\u0519\u0553\u052b\u054e\u055e\u0521\u0552\u055d\u051f\u0551\u0520\u052e", (byte) 91, 68);
                        TitleSender2.encodedStrings[1] = EncodedStringsC.unscramble("\u058e\u0567\u0580\u0582\u057c\u0566\u0564\u0561\u0556\u0557\u0551\u059a\u0593\u0590\u055e\u056c\u0588\u055d\u057e\u05a0\u0574\u0593\u056a\u056b", (byte) 91, 69);
                        TitleSender2.encodedStrings[2] = CipherErrors.decrypt("\u0516\u0513\u0515\u0537\u0544\u053c\u0513\u0540\u0522\u0542\u0543\u050e", (byte) 91, 68);
                        TitleSender2.encodedStrings[3] = EncodedStringTable2.decrypt("\u0516\u0513\u0515\u0537\u0544\u053c\u0513\u0540\u0522\u0542\u0543\u050e", (byte) 91, 68);
                        TitleSender2.encodedStrings[4] = EncodedStringsK.decode("\u050e\u0518\u0534\u0502\u0536\u0545\u0515\u0536\u050f\u0505\u054a\u0529\u051b\u054b\u0538\u050e\u0517\u052e\u0524\u0526\u0509\u053e\u0551\u052c\u0547\u0538\u054c\u0528\u0548\u051c\u052a\u0526", (byte) 91, 67);
                        TitleSender2.encodedStrings[5] = StringCipherB.unmask("\u0185\u01a4\u0182\u016e\u0188\u0186\u01af\u01a7\u01ad\u0190\u01a2\u017d", (byte) 91, 65);
                        continue;
                    case 1:
                        TitleSender2.encodedStrings[0] = EncodedStringTable3.decrypt("\u050b\u050d\u0542\u04fa\u052f\u050f\u0511\u0532\u0530\u0548\u0521\u0534\u0539\u0504\u0505\u0507\u052a\u054a\u0544\u0545\u051b\u0542\u0553\u0511\u0522\u0518\u0513\u0533\u054a\u053d\u0536\u0532\u052a\u051b\u0533\u0555\u0519\u0531\u051e\u0562\u055d\u0566\u0524\u052e", (byte) 91, 68);
                        TitleSender2.encodedStrings[1] = EncodedStringTable1.unmask("\u01ac\u0185\u019e\u01a0\u019a\u0184\u0182\u017f\u0174\u0175\u0171\u0179\u01a3\u0191\u0185\u0185\u018a\u017f\u01aa\u01c0\u017b\u01b1\u0188\u0189", (byte) 91, 65);
                        TitleSender2.encodedStrings[2] = EncodedStringsA.decode("\u053c\u052c\u0517\u0540\u0539\u0535\u0538\u0514\u0519\u0531\u0515\u050e", (byte) 91, 67);
                        TitleSender2.encodedStrings[3] = CipherErrors.decode("\u051b\u0500\u04f7\u0510\u053d\u050e\u050e\u0530\u051c\u0504\u0500\u050e", (byte) 91, 67);
                        TitleSender2.encodedStrings[4] = DescriptorDecoder.reveal("\u055f\u0569\u0585\u0553\u0587\u0596\u0566\u0587\u0560\u0556\u059b\u057a\u056c\u059c\u0589\u055f\u0568\u057f\u0575\u0577\u055a\u058f\u0574\u05a4\u059b\u0564\u05a8\u058b\u0579\u059e\u0598\u05a4\u0599\u0568\u05a2\u056a\u0595\u05a9\u05a7\u059f\u0588\u0577\u0575\u057f", (byte) 91, 70);
                        TitleSender2.encodedStrings[5] = EncodedStringTable13.decrypt("\u0510\u04f2\u050f\u0518\u052e\u0510\u0535\u051d\u0503\u04ff\u0525\u050e", (byte) 91, 68);
                        continue;
                    case 2:
                        TitleSender2.encodedStrings[0] = EncodedStringsK.unmask("\u019d\u0166\u0183\u0192\u016c\u0184\u01b2\u019e\u018f\u0183\u0171\u01a7\u0195\u01b8\u0193\u01bc\u01ac\u0175\u0197\u01bf\u01bf\u01c1\u0188\u0189", (byte) 91, 65);
                        continue;
                    case 4:
                        TitleSender2.encodedStrings[0] = EncodedStringsD.decode("\u053e\u0539\u04fa\u0542\u04fc\u0535\u0510\u0546\u0504\u0532\u0514\u0544\u0516\u0544\u0546\u052b\u0517\u0530\u0509\u0524\u052e\u0535\u0540\u0553\u054f\u0558\u0544\u0551\u0529\u0516\u053a\u054d", (byte) 91, 67);
                        continue;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets the original throwable out unwrapped and undeclared; the JVM then
            // reports a non-Error from class initialization as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it; linked by name from c(...).
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed values to form the DES key; only the first call
        // per index decrypts, so later calls return the cached text whatever key they pass.
        key = key ^ 0x36L ^ 0xabb1d2aabda40fecL;
        if (TitleSender2.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { 42 + 26, 35 + 34, 'S', 34 + 13, 52 + 15, 18 + 48, 49 + 18, 9 + 38, 17 + 63, 'K', 39 + 28, 35 + 48, 34 + 19, 56 + 24, 18 + 79, 37 + 63, 87 + 13, 37 + 68, 13 + 97, 65 + 38 }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 'D', 63 + 6, 31 + 52 }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A missing algorithm becomes an unchecked exception whose message is itself
                // decoded by another class.
                throw new RuntimeException(ConnectionTexts.unscramble("\u0564\u0571\u0570\u0533\u0573\u056f\u056a\u0573\u057e\u056d\u053a\u056d\u057b\u0582\u0578\u0572\u0580\u0586\u0542\u08dc\u08d9\u08d1\u08d4\u08d0\u08d7\u08cc\u08ae\u08d6\u08ce", (byte) 69, 69));
            }
            // Splits the key big-endian: byte 0 is the top 8 bits and byte i comes from shifting
            // left 8*i then right 56, so 0x0102030405060708 yields bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (int) (key << idx * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it and keeps the UTF-8 result; a bad key or
            // damaged text throws BadPaddingException or IllegalBlockSizeException out of a and
            // leaves the slot null.
            TitleSender2.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(TitleSender2.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return TitleSender2.decodedStrings[index];
    }

    @Override
    public void sendAlert(Player player, String title, String subtitle, int fadein, int stay, int fadeout) {
        // Both texts empty clears the title instead of sending one; a null title or subtitle
        // throws NullPointerException here.
        if (title.isEmpty() && subtitle.isEmpty()) reset(player);
        else {
            // An empty half is replaced by a decrypted default, index 2 for the title and index 3
            // for the subtitle, both keyed by the same reversed long.
            if (title.isEmpty()) title = decodeDefaultTitle(TitleSender2.seedQ, TitleSender2.countR);
            if (subtitle.isEmpty()) subtitle = decodeDefaultSubtitle(TitleSender2.seedHighA, TitleSender2.keyHighPart);
            try {
                Constructor ctor = this.titleConstructor;
                // cacheSize is 5 and the slot fields are 0 to 4, matching the constructor's
                // parameter order; the three ints are autoboxed into the array.
                Object[] args = new Object[TitleSender2.cacheSize];
                args[flagV] = title;
                args[countW] = subtitle;
                args[encodedSize] = fadein;
                args[flagY] = stay;
                args[indexZ] = fadeout;
                Object titleObj = ctor.newInstance(args);
                Method method = this.sendTitleMethod;
                // seedAa is 1 and seedAb is 0, so the method gets exactly one argument, the title
                // object.
                Object[] methodArgs = new Object[seedAa];
                methodArgs[seedAb] = titleObj;
                method.invoke(player, methodArgs);
            } catch (ReflectiveOperationException ex) {
                // InvocationTargetException is a ReflectiveOperationException, so failures inside
                // the constructor or the player method are wrapped here too; the message joins
                // index 4 (flagAc reduces to 4), the player name and index 5 (zeroCodeA is 5 and
                // flagsB is -1).
                throw new RuntimeException(decodeErrorPrefix(flagAc, flagAd ^ seedAe) + player.getName() + decodeErrorSuffix(zeroCodeA & flagsB, seedAh), ex);
            }
        }
    }

    // Bootstrap method: links each string call site to a(int, long); looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static method named a with a descriptor decoded at run time and adapts it
            // with asType to the requested type, which every caller gives as siteType; the name
            // argument only feeds the error message.
            return new MutableCallSite(lookup.findStatic(TitleSender2.class, new String(new byte[] { 'a' }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStringTable7.unscramble("\u051e\u0540\u0542\u0522\u0546\u0565\u055d\u0573\u055f\u052e\u056c\u0562\u0570\u056a\u0533\u0558\u057a\u0579\u0571\u0577\u0571\u0546", (byte) 58, 69), TitleSender2.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(DescriptorDecoder.decode("\u04c6\u04d3\u04d2\u0495\u04d5\u04d1\u04cc\u04d5\u04e0\u04cf\u049c\u04cf\u04dd\u04e4\u04da\u04d4\u04e2\u04e8\u04a4\u083e\u083b\u0833\u0836\u0832\u0839\u082e\u0810\u0838\u0830\u04ba", (byte) 58, 67) + name + EncodedStringsL.unmask("\u012d", (byte) 58, 65) + type.toString(), ex);
        }
    }

    /**
     * Throws its argument unchanged; T is inferred as unchecked at the call, so checked throwables
     * pass without a throws clause, and the RuntimeException return type lets callers write throw
     * rethrow(...) although it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeClassName(int index, long seed) {
        // Cell 0 holds this helper's call site; the first caller links it through site and keep,
        // and later callers reuse whatever keep stored, including a LinkageError that get rethrows
        // on every call.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape; the String cast and the int
            // and long parameters supply it, so changing either parameter type breaks the call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Throwables from a, such as cipher exceptions, leave unwrapped through pass.
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, shared by all six decode helpers; a reflective failure is
        // turned into the matching LinkageError so it can be stored and rethrown.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(TitleSender2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the declaration of c (Lookup, String, MethodType returning Object) or findStatic
     * fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Requested from c and then checked by site against the returned target's type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeMethodName(int index, long seed) {
        // Same linking as decodeClassName, using cell 2.
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeDefaultTitle(int index, long seed) {
        // Same linking pattern, using cell 3.
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeDefaultSubtitle(int index, long seed) {
        // Same linking pattern, using cell 4.
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeErrorPrefix(int index, long seed) {
        // Same linking pattern, using cell 5.
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeErrorSuffix(int index, long seed) {
        // Same linking pattern, using cell 6.
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Lazily links call sites once and remembers either the result or the linkage error.
    private static final class CallSiteLinker {
        /**
         * Seven cells: 0 and 2 to 6 for the decode helpers' call sites, 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry written to a cell sticks: compareAndSet fails if another thread got
         * there first, and the re-read returns that winner, so racing threads all use one site or
         * one error.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, demands a CallSite whose target type
         * equals arguments[2], and wraps any non-Error failure in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first, then runs the bootstrap and
                // passes its result through an identity handle for the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Prefers an existing LinkageError cause; otherwise later checks override the
            // IncompatibleClassChangeError default by exception type, and the original cause, or
            // the exception itself, is chained.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the decode helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
