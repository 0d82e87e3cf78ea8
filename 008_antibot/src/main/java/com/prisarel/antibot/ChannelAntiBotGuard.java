/*
 * Removes a set of connection-screening handlers from a Netty channel pipeline and, when asked,
 * marks the channel as verified through a Boolean channel attribute, all exposed as a BiConsumer.
 * At class initialization a table of encoded entries is filled first; then each public text
 * constant and the attribute key name are fetched through a lazily linked MutableCallSite whose
 * target DES-decrypts one Base64 table entry and caches the plain text. Each linkage, or the
 * LinkageError it produced, is stored once in a slot of an AtomicReferenceArray, so later calls
 * reuse it instead of linking again. The table must be filled before any decode call, which the
 * static block's order guarantees.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.util.AttributeKey;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChannelAntiBotGuard {

    /**
     * The shift distances are masked to five bits, so 161 becomes 1 and -161 becomes 31: 2 >>> 1
     * is 1, 2 << 31 overflows to 0, and the field is 1; it is not final, so the verified attribute
     * stays true only while it is non-zero.
     */
    static int verifiedFlag = 2 >>> 161 | 2 << -161;
    /**
     * Callers run cleanPipeline via accept(channel, verified); the Boolean is unboxed, so passing
     * null throws NullPointerException.
     */
    public static final BiConsumer<Channel, Boolean> pipelineCleaner = ChannelAntiBotGuard::cleanPipeline;

    /**
     * Handlers are taken out in a fixed order: the bot filter is asked to detach itself only when
     * present, while the three class-based removals use Netty's remove(Class), which throws
     * NoSuchElementException if that handler is not in the pipeline, so all three must still be
     * installed when this runs.
     */
    private static void cleanPipeline(Channel channel, Boolean verified)
    {
        ChannelPipeline pipeline = channel.pipeline();
        BotFilterHandler2 botFilter = pipeline.get(BotFilterHandler2.class);
        if (botFilter != null) {
            botFilter.detach(pipeline);
        }
        pipeline.remove(ConnectionCheckHandler.class);
        pipeline.remove(PacketEncoder6.class);
        pipeline.remove(ProxyProtocolHandler.class);
        // With verified false the attribute is left untouched, not reset, so a value set earlier
        // on the same channel survives.
        if (verified) {
            channel.attr(verifiedAttrKey).set(verifiedFlag != 0);
        }
    }

    /**
     * These public constants are assigned only in the static block, each from its own table slot
     * (textG from slot 0 through textI from slot 6).
     */
    public static final String textG;
    public static final String textK;
    public static final String textM;
    public static final String textL;
    public static final String textJ;
    public static final String textH;
    public static final String textI;

    /**
     * Built with AttributeKey.valueOf, which returns the same key instance for the same name, so
     * any code asking for that name shares this attribute.
     */
    public static final AttributeKey<Boolean> verifiedAttrKey;


    /**
     * Both shift distances mask to 0 here, so the value is 8 | 8, which is 8; & ~0 changes
     * nothing. This is the size of the plain-text cache, one slot per table entry.
     */
    static int cacheLength = (8 >>> 128 | 8 << -128) & ~0;
    /**
     * 199 masks to 7 and -199 to 25: 1024 >>> 7 is 8 and 1024 << 25 overflows to 0, so the table
     * also has 8 slots, matching the cache.
     */
    static int tableLength = (1024 >>> 199 | 1024 << -199) & ~0;
    static String[] decodedCache = new String[cacheLength];
    /**
     * Integer.reverse(0) is 0, so textG reads table slot 0.
     */
    static int textGIndex = Integer.reverse(0);
    static long textGSeedA = Long.reverse(-4907613356856768217L);
    static long textGSeedB = Long.reverse(2161727821137838080L);

    /**
     * 16384 is 2^14; 238 masks to 14, giving 1, and -238 masks to 18, which overflows to 0, so
     * textK reads slot 1.
     */
    static int textKIndex = (16384 >>> 238 | 16384 << -238) & ~0;
    static long textKSeed =  Long.reverse(-6492880425691182809L);
    /**
     * ~247 + 1 is -247, which masks to 9; 2^24 >>> 23 is 2 and the left shift overflows to 0, so
     * textM reads slot 2.
     */
    static int textMIndex = (16777216 >>> 247 | 16777216 << ~247 + 1) & ~0;
    static long textMSeed = Long.reverse(-6492880425691182809L);
    /**
     * 98304 is 3 * 2^15; shifting right by 15 gives 3 and the left shift by 17 overflows to 0, so
     * textL reads slot 3.
     */
    static int textLIndex = (98304 >>> 239 | 98304 << -239) & ~0;
    static long textLSeedA = Long.reverse(-4907613356856768217L);
    static long textLSeedB = Long.reverse(2161727821137838080L);
    /**
     * Reversing 2^29 puts the bit at position 2, giving 4; ANDed with reverse(-1), which is -1,
     * textJ reads slot 4.
     */
    static int textJIndexA = Integer.reverse(536870912);
    static int textJIndexB = Integer.reverse(-1);
    static long textJSeed = Long.reverse(-6492880425691182809L);
    /**
     * 2560 is 5 * 2^9; shifting right by 9 gives 5 and the left shift by 23 overflows to 0, so
     * after the AND with -1 textH reads slot 5.
     */
    static int textHIndexA = 2560 >>> 105|2560 << ~105 + 1;
    static int textHIndexB = Integer.reverse(-1);
    static long textHSeed = Long.reverse(-6492880425691182809L);
    /**
     * 192 is 3 * 2^6; the right shift by 5 gives 6 and the left shift by 27 overflows to 0, so
     * textI reads slot 6.
     */
    static int textIIndex = (192 >>>  101 | 192 << ~101 + 1) & ~0;
    static long textISeedA = Long.reverse(-4907613356856768217L);
    static long textISeedB = Long.reverse(2161727821137838080L);
    /**
     * 1879048192 is 7 * 2^28; the right shift by 28 gives 7 and the left shift by 4 overflows to
     * 0, so the attribute name comes from slot 7, the last one.
     */
    static int verifiedAttrIndex = (1879048192 >>> 60 | 1879048192 << -60) & ~0;
    static long attrSeedA = Long.reverse(-4907613356856768217L);
    static long attrSeedB = Long.reverse(2161727821137838080L);
    
    /**
     * Holds Base64 text of ciphertext, written by initEncryptedTable and read by the decrypting
     * target; an entry that is null or not valid Base64 makes that lookup fail.
     */
    static String[] encryptedTable = new String[tableLength];
    static {
        // DECODER STRINGS TABLE
        initEncryptedTable();

        // Each call goes through its own linkage slot and call site, passing a table index and a
        // seed; for the paired seeds the XOR of the two reversed longs forms the seed.
        textG = decodeG(textGIndex, textGSeedA ^ textGSeedB);
        textK = decodeK(textKIndex, textKSeed);
        textM = decodeM(textMIndex, textMSeed);
        textL = decodeL(textLIndex, textLSeedA ^ textLSeedB);
        textJ = decodeJ(textJIndexA&textJIndexB, textJSeed);
        textH = decodeH(textHIndexA&textHIndexB, textHSeed);
        textI = decodeI(textIIndex, textISeedA ^ textISeedB);
        // The key name is decoded last; cleanPipeline reads this field only when it runs, after
        // class initialization has finished.
        verifiedAttrKey = AttributeKey.valueOf(decodeAttrName(verifiedAttrIndex, attrSeedA ^ attrSeedB));
    }
    /**
     * Declared after the static block with no initializer, so the value written inside
     * initEncryptedTable during that block is not overwritten afterwards.
     */
    static long initSeed;

    /**
     * Prepares a cipher and key, then fills encryptedTable; any failure is rethrown unchanged, and
     * because this runs during class initialization a non-Error exception reaches callers as
     * ExceptionInInitializerError.
     */
    static void initEncryptedTable() {
        try {
            initSeed = -1976823453643888675L;
            long desKey = initSeed ^ 0x680b661d7b2813d5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{
                    (byte) (44 + 24), (byte) (32 + 37), (byte) (59 + 24), (byte) (29 + 18), (byte) (63 + 4), (byte) (57 + 9), (byte) (38 + 29), (byte) (11 + 36), (byte) 80, (byte) (29 + 46), (byte) (10 + 57), (byte) (81 + 2), (byte) (28 + 25), (byte) (73 + 7), (byte) 97, (byte) (74 + 26), (byte) (27 + 73), (byte) (25 + 80), (byte) (84 + 26), (byte) (76 + 27)
            }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{
                    (byte) (34 + 34), (byte) 69, (byte) (72 + 11)
            }, StandardCharsets.UTF_8));
            // The long is laid out big-endian: byte i is (key << 8i) >>> 56, so a long of
            // 0x0102030405060708 gives the bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << (i * 8) >>> 56);
            }
            Key key = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

            // With l fixed at 1 the body runs for i = 0 only and takes case 0, which writes all
            // eight slots 0 to 7 that the index fields point at.
            for (int i = 0, l = 1; i < l; i++) {
                switch (i){
                	case 0:
                		// Each slot is produced by passing an encoded literal and two numbers to a
                		// helper; whatever it returns must be Base64 ciphertext, because the
                		// decrypting target Base64-decodes the slot before decrypting it.
                		encryptedTable[0] = StringDecryptor7.decrypt("\u0507\u0509\u0547\u0523\u0527\u0541\u054d\u054a\u0551\u054c\u0532\u051c\u055e\u0527\u0530\u053e\u0532\u0540\u0534\u0543\u055f\u052e\u052b\u052c", (byte) 28, 69);
                		encryptedTable[1] = StringDecoderB2.decipher("\u0438\u043a\u0478\u0454\u0458\u0472\u047e\u047b\u0482\u047d\u0460\u046b\u0440\u0461\u047a\u0484\u047c\u044f\u047c\u0455\u0490\u046e\u0470\u0467\u046c\u049b\u048f\u046a\u0468\u0480\u046a\u0471\u046f\u0481\u04a1\u0460\u0476\u0459\u0486\u04a9\u04aa\u049d\u049e\u0471", (byte) 28, 67);
                		encryptedTable[2] = StringDecoderB3.decode("\u00e6\u00e8\u0126\u0102\u0106\u0120\u012c\u0129\u0130\u012b\u0111\u0123\u00fb\u012b\u013b\u00f6\u0136\u0113\u0102\u0139\u012c\u00fe\u0103\u0126\u0132\u0138\u0112\u0141\u0104\u0137\u014f\u014f", (byte) 28, 66);
                		encryptedTable[3] = StringDecoderE2.decode("\u00e6\u00e8\u0126\u0102\u0106\u0120\u012c\u0129\u0130\u012b\u010f\u0115\u010b\u012d\u00f0\u00f5\u011d\u00f8\u013f\u0119\u0102\u010d\u010a\u010b", (byte) 28, 66);
                		encryptedTable[4] = StringDecoderF3.decipher("\u0438\u043a\u0478\u0454\u0458\u0472\u047e\u047b\u0482\u047d\u0462\u0458\u047c\u0488\u0491\u046e\u047d\u0466\u0466\u048e\u0454\u0456\u0467\u0463\u0483\u0469\u0490\u0454\u045d\u045c\u0468\u0493", (byte) 28, 67);
                		encryptedTable[5] = DecoderZeta.reveal("\u0507\u0509\u0547\u0523\u0527\u0541\u054d\u054a\u0551\u054c\u0530\u0551\u054b\u053e\u054a\u052b\u0518\u0556\u052c\u051c\u0521\u0554\u052b\u052c", (byte) 28, 70);
                		encryptedTable[6] = StringDecoderE2.decode("\u00e6\u00e8\u0126\u0102\u0106\u0120\u012c\u0129\u0130\u012b\u0111\u0124\u00f3\u0111\u013d\u011d\u0128\u0142\u013f\u012e\u0102\u0143\u010a\u010b", (byte) 28, 66);
                		encryptedTable[7] = DescriptorDecoder.unmask("\u010a\u0124\u00fa\u00ea\u0113\u0107\u00f2\u0113\u0112\u00f8\u0110\u00f5\u0119\u011b\u0134\u0137\u0111\u00f9\u00fc\u0123\u0117\u011e\u0104\u0119\u0149\u011f\u0113\u0129\u0119\u0129\u0137\u012a", (byte) 28, 65);
                	break;
                	case 1:
                		encryptedTable[0] = StringDecoderTwo.decrypt("\u0507\u0509\u0547\u0523\u0527\u0541\u054d\u054a\u0551\u054c\u052f\u0518\u052b\u0534\u053c\u0532\u053c\u0550\u0515\u0542\u0566\u0523\u0551\u0538\u0566\u0559\u0527\u0556\u0542\u054b\u0548\u053c", (byte) 28, 69);
                		encryptedTable[1] = StringDecoderD.decode("\u00e6\u00e8\u0126\u0102\u0106\u0120\u012c\u0129\u0130\u012b\u010e\u0119\u00ee\u010f\u0128\u0132\u012a\u00fd\u012a\u0103\u013e\u011c\u011e\u0115\u011a\u0149\u013d\u0118\u0116\u012e\u0118\u011f\u013f\u012e\u0108\u014c\u010b\u0145\u014b\u0124\u010f\u010f\u0126\u011f", (byte) 28, 66);
                		encryptedTable[2] = StringDecoderF2.unscramble("\u0438\u043a\u0478\u0454\u0458\u0472\u047e\u047b\u0482\u047d\u0463\u0475\u044d\u047d\u048d\u0448\u0488\u0465\u0454\u048b\u047e\u0452\u0472\u048e\u0482\u048c\u049c\u0494\u048c\u045d\u0479\u0469\u046a\u048d\u048f\u0481\u0478\u0480\u0474\u0497\u0492\u04a7\u04a6\u0471", (byte) 28, 68);
                		encryptedTable[3] = StringDecoderB2.decode("\u00e6\u00e8\u0126\u0102\u0106\u0120\u012c\u0129\u0130\u012b\u010f\u012d\u011a\u011a\u0114\u0118\u00ff\u013e\u0132\u0116\u0137\u0135\u010f\u0124\u0108\u011a\u0117\u0146\u011d\u0138\u0126\u0121", (byte) 28, 66);
                		encryptedTable[4] = StringDecoder1.unmask("\u00e6\u00e8\u0126\u0102\u0106\u0120\u012c\u0129\u0130\u012b\u0110\u0106\u012a\u0136\u013f\u011c\u012b\u0114\u0114\u013c\u0102\u0104\u011e\u0114\u0141\u0104\u0141\u0128\u0134\u011a\u0126\u014a\u0149\u0125\u0120\u0130\u0154\u0136\u0124\u012a\u014e\u0158\u0144\u011f", (byte) 28, 65);
                		encryptedTable[5] = StringDecoder1.decipher("\u0438\u043a\u0478\u0454\u0458\u0472\u047e\u047b\u0482\u047d\u0463\u0488\u045a\u048c\u0458\u047b\u0493\u0491\u0472\u0470\u044d\u0474\u0455\u048b\u0469\u0492\u045b\u046b\u0499\u046c\u046e\u047f", (byte) 28, 67);
                		encryptedTable[6] = ErrorMessages.decrypt("\u0507\u0509\u0547\u0523\u0527\u0541\u054d\u054a\u0551\u054c\u0532\u0524\u052f\u0518\u053f\u054a\u0534\u051c\u055f\u0545\u053c\u051d\u0538\u0526\u0520\u051c\u056a\u056c\u055b\u055b\u055b\u055c", (byte) 28, 69);
                		encryptedTable[7] = DecoderZeta.decrypt("\u052b\u0545\u051b\u050b\u0534\u0528\u0513\u0534\u0533\u0519\u0531\u0516\u053a\u053c\u0555\u0558\u0532\u051a\u051d\u0544\u0538\u0542\u055e\u0543\u0520\u0553\u0560\u0547\u0558\u0564\u053b\u055e", (byte) 28, 69);
                	break;
                	case 2:
                		encryptedTable[0] = StringDecoderF2.unscramble("\u043e\u047f\u043b\u0454\u045a\u0478\u045f\u0482\u0474\u044a\u0443\u0451", (byte) 28, 68);
                	break;
                	case 4:
                		encryptedTable[0] = StringDecoderN2.reveal("\u050b\u050c\u050a\u0526\u054e\u0510\u0522\u0520\u0536\u0542\u0516\u0513\u0533\u051b\u0533\u053e\u053f\u054b\u0561\u054e\u051c\u055e\u053d\u0542\u0566\u0542\u0544\u053a\u0548\u056e\u053d\u0530", (byte) 28, 70);
                	break;
                	default:
                	break;
                }

            }
        } catch (Throwable t) {
            // sneakyThrow rethrows t itself, so checked exceptions from the crypto setup pass
            // through without being wrapped.
            throw sneakyThrow(t);
        }
    }


    // Decrypts a table entry on first use and caches it; linked by name from c(...)
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Results are cached per index in decodedCache, so the cipher work happens only on the
        // first call for a slot; an index outside 0 to 7 throws ArrayIndexOutOfBoundsException at
        // the cache check.
        Cipher cipher;
        SecretKeyFactory factory;
        // The key is derived from the caller's seed mixed with two fixed constants, so the seeds
        // in the static block must match the key each table entry was encrypted under.
        long key = seed ^ 0x78L ^ 0x680b661d7b2813d5L;
        
        if (decodedCache[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[] {
                        (byte)(62+6), (byte)(11+58), (byte)(78+5), (byte)(10+37), (byte)(36+31), (byte)66, (byte)(40+27), (byte)(23+24), (byte)(9+71), (byte)(17+58), (byte)(18+49), (byte)(51+32), (byte)(2+51), (byte)(13+67), (byte)(11+86), (byte)(81+19), (byte)100, (byte)(65+40), (byte)(3+107), (byte)(74+29)
                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {
                        (byte)68, (byte)(62+7), (byte)83
                }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Only failures to obtain the cipher or key factory are wrapped here; key and
                // decryption errors propagate as the checked exceptions this method declares.
                throw new RuntimeException(StringDecryptor7.decode("\u00f4\u0101\u0100\u00c3\u0103\u00ff\u00fa\u0103\u010e\u00fd\u00ca\u00fd\u010b\u0112\u0108\u0102\u0110\u0116\u00d2\u0444\u044b\u046d\u044a\u0450\u046a\u0465\u0461\u044f", (byte) 9, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // The eight key bytes become a DES key through DESKeySpec, and the cipher is set to
            // decrypt with an eight-byte IV built from a new byte array.
            Key keyObj = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, keyObj, new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted with doFinal, and read as UTF-8; a wrong key
            // or damaged entry surfaces as BadPaddingException or IllegalBlockSizeException from
            // doFinal.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }


    // Bootstrap for the string call sites; looked up by name from bootstrapHandle()
    static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // The static method handle found in this class is adapted with asType to the type each
            // call site requests, so that type must be convertible from the target's own
            // descriptor; the name argument is used only in the failure message.
            return new MutableCallSite(lookup.findStatic(ChannelAntiBotGuard.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages.decode("\u0137\u0159\u015b\u013b\u015f\u017e\u0176\u018c\u0178\u0147\u0185\u017b\u0189\u0183\u014c\u0171\u0193\u0192\u018a\u0190\u018a\u015f", (byte) 72, 66), ChannelAntiBotGuard.class.getClassLoader())).asType(methodType));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderF3.decode("\u0172\u017f\u017e\u0141\u0181\u017d\u0178\u0181\u018c\u017b\u0148\u017b\u0189\u0190\u0186\u0180\u018e\u0194\u0150\u04c2\u04c9\u04eb\u04c8\u04ce\u04e8\u04e3\u04df\u04cd\u0165", (byte) 72, 66) + name + StringDecoderJ2.decrypt("\u053e", (byte) 72, 69) + methodType.toString(), ex);
        }
    }



    /**
     * Links slot 0 on first use; a LinkageError is stored in the slot too, so later calls rethrow
     * that same error instead of relinking.
     */
    private static String decodeG(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call shape to match (int, long)String exactly; the String cast
            // and the int and long arguments supply it, and changing either would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            // pass rethrows the original throwable, including checked exceptions from the
            // decrypting target, without wrapping it.
            throw CallSiteLinkage.pass(ex);
        }
    }


    /**
     * Shared by all eight decode methods and kept in slot 1, so the bootstrap method is looked up
     * once; a reflective failure is turned into a LinkageError before being stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelAntiBotGuard.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) link.get();
    }


    /**
     * The cast to T is unchecked and erased, so t is thrown as is; the RuntimeException return
     * type only lets callers write throw sneakyThrow(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }


    /**
     * Must stay equal to the bootstrap method's signature (Lookup, String, MethodType) returning
     * Object, otherwise findStatic fails and bootstrapHandle stores a NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{
                MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }
    
    
    /**
     * The type every call site is built with; CallSiteLinkage.site checks that the created target
     * has exactly this type.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, new Class[]{
                int.class, long.class
        });
    }
    
    
    /**
     * Same pattern as decodeG, using slot 2 and its own call site.
     */
    private static String decodeK(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }
    /**
     * Same pattern, slot 3.
     */
    private static String decodeM(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }
    /**
     * Same pattern, slot 4.
     */
    private static String decodeL(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }
    /**
     * Same pattern, slot 5.
     */
    private static String decodeJ(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }
    /**
     * Same pattern, slot 6.
     */
    private static String decodeH(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", callSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }
    /**
     * Same pattern, slot 7.
     */
    private static String decodeI(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", callSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }
    /**
     * Same pattern, slot 8, the last of the nine slots.
     */
    private static String decodeAttrName(int index, long key) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(8);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", callSiteType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /*********************************************************
     * Bootstrap linkage helper
     *********************************************************/
    private static final class CallSiteLinkage {
        /**
         * Nine slots: 0 and 2 to 8 hold the call sites of the eight decode methods, and 1 holds
         * the shared bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);

        /**
         * Each entry records either a linked value or the error linking raised, never reset once
         * stored.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, so when threads race the first entry
         * wins and every caller gets back the stored entry, not necessarily the one it built.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every access, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), rejects a result that is not a CallSite
         * or whose target type differs from args[2], passes Errors through and wraps any other
         * throwable in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object created = bootstrap.invokeWithArguments(args);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error, for example
         * NoSuchMethodException to NoSuchMethodError and IllegalAccessException to
         * IllegalAccessError, defaulting to IncompatibleClassChangeError; a cause that is already
         * a LinkageError is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                out = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself, so the lookup failure stays visible in the stack trace.
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        /**
         * Works like sneakyThrow: the erased cast rethrows error unchanged, and the declared
         * return type lets callers write throw pass(ex).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
