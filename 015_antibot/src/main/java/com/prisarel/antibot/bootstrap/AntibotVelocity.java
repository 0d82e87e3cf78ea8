package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AbstractVelocityAntiBot;
import com.prisarel.antibot.AntiBotContext;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.ConstantDecoder;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.LinkageErrorStrings;
import com.prisarel.antibot.LiteralDecoder;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.MessageWriter;
import com.prisarel.antibot.NbtComponentCodec;
import com.prisarel.antibot.PayloadLoader;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.PluginDataFile;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.SetupTask;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoder16;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderEight;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderNine;
import com.prisarel.antibot.StringDecoderP;
import com.prisarel.antibot.StringRestorer;
import com.prisarel.antibot.StringTableG;
import com.prisarel.antibot.TextUnmasker;
import com.prisarel.antibot.BotCheckListener;
import com.prisarel.antibot.Callback2;
import com.prisarel.antibot.CipherStringHelper;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntibotVelocity extends AbstractVelocityAntiBot implements ConnectionHandler {
    private static long keyLongH = Long.reverse(-7682672041094241895L);
    private static long keyLongQ;
    private static long keyLongR;
    private static int keyIntA;
    private static long keyLongA;
    private static int keyIntB;
    private static long keyLongB;
    private static String[] encodedStrings;
    private static long keyLongC;
    private static long keyLongD;
    private static int keyIntC;
    private static int maskIntC;
    private static String[] stringCache;
    private static int stringCacheLength;
    private static int encodedStringsLength;

    static {
        // Each `x >>> k | x << -k` (or `<< ~k + 1`) below is an int rotate right by k mod 32, and
        // `& ~0` changes nothing. For example, 4 rotated by 66 is 4 rotated by 2, which is 1,
        // because 4 << 30 overflows to 0.
        keyLongI = Long.reverse(6196953087261802496L);
        keyIntF = (4 >>> 66 | 4 << ~66 + 1) & ~0;
        keyLongJ = Long.reverse(-7682672041094241895L);
        keyLongK = Long.reverse(6196953087261802496L);
        keyIntG = Integer.reverse(1073741824);
        keyLongL = Long.reverse(-7682672041094241895L);
        keyLongM = Long.reverse(6196953087261802496L);
        keyIntH = (12 >>> 226 | 12 << ~226 + 1) & ~0;
        keyLongN = Long.reverse(-7682672041094241895L);
        keyLongO = Long.reverse(6196953087261802496L);
        keyIntI = Integer.reverse(536870912);
        keyLongP = Long.reverse(-7682672041094241895L);
        keyLongR = Long.reverse(6196953087261802496L);
        keyIntA = (41943040 >>> 119 | 41943040 << ~119 + 1) & ~0;
        keyLongA = Long.reverse(-4368022715349556839L);
        keyIntB = 201326592 >>> 249 | 201326592 << -249;
        keyLongB = Long.reverse(-7682672041094241895L);
        keyLongC = Long.reverse(6196953087261802496L);
        // Integer.reverse of 0xE0000000 gives 7, and maskIntC is reverse(-1), which is -1, so
        // `keyIntC & maskIntC` is 7. In the same way the int keys are 0 through 7 in the
        // constructor, and keyIntD and keyIntE are 8 and 9. Each becomes the slot index n passed
        // to `a`.
        keyIntC = Integer.reverse(-536870912);
        maskIntC = Integer.reverse(-1);
        keyLongD = Long.reverse(-4368022715349556839L);
        keyIntD = Integer.reverse(268435456);
        keyLongE = Long.reverse(-7682672041094241895L);
        keyLongF = Long.reverse(6196953087261802496L);
        addressArrayLength = Integer.reverse(0);
        keyIntE = Integer.reverse(-1879048192);
        keyLongG = Long.reverse(-4368022715349556839L);
        objectArrayLength = Integer.reverse(0);
        retryDelayMillis = Long.reverse(1281274093986906112L);
        resultWhenSent = Integer.reverse(0);
        resultWhenSkipped = (512 >>> 9 | 512 << -9) & ~0;
        firstIndex = 0 >>> 60 | 0 << -60;
        secondIndex = (0 >>> 230 | 0 << ~230 + 1) & ~0;
        entryArrayLength = 0 >>> 195 | 0 << ~195 + 1;
        // 41943040 is 10 * 2^22. Shifting right by 22 gives 10, and the left shift by 10 pushes
        // every bit out, so the length is 10.
        stringCacheLength = 41943040 >>> 22 | 41943040 << ~22 + 1;
        // 327680 is 10 * 2^15. The shift count 175 masks to 15, giving 10, and the left shift by
        // 17 overflows to 0. Both arrays therefore have 10 slots, which indices 0 to 9 in `a` and
        // in initEncodedStrings rely on.
        encodedStringsLength = 327680 >>> 175 | 327680 << -175;
        stringCache = new String[stringCacheLength];
        encodedStrings = new String[encodedStringsLength];
        // This must run after both arrays are allocated above, because it writes into
        // encodedStrings and `a` reads stringCache.
        AntibotVelocity.initEncodedStrings();
    }

    /**
     * These fields are declared after the static block. They must keep having no initializer, or
     * the initializer would run after the block and overwrite the values it assigned.
     */
    private static int keyIntD;
    private static long keyLongE;
    private static long keyLongF;
    private static int keyIntE;
    private static long keyLongG;
    private static long retryDelayMillis;
    private static int resultWhenSkipped;
    private static int resultWhenSent;
    private static int firstIndex;
    private static int secondIndex;
    private static int entryArrayLength;

    @Override
    protected PluginDataFile[] createEntryArray() {
        // entryArrayLength is 0, so this always returns an empty array.
        return new PluginDataFile[entryArrayLength];
    }

    private static int keyIntF;
    private static long keyLongI;
    private static long keyLongJ;
    private static int keyIntG;
    private static long keyLongK;
    private static long keyLongL;
    private static int keyIntH;
    private static long keyLongM;
    private static long keyLongN;
    private static int keyIntI;
    private static long keyLongO;
    private static long keyLongP;
    private static int addressArrayLength;
    private static int objectArrayLength;
    /**
     * This initializer runs after the static block, in textual order. It is safe only because the
     * block never assigns keyIntZero and the value is 0.
     */
    private static int keyIntZero = (0 >>> 122 | 0 << -122) & ~0;

    public AntibotVelocity(VelocityLoader velocityLoader) {
        // The super arguments are evaluated before the superclass constructor runs, and class
        // initialization has already filled the key fields. Slot 0 goes to the superclass, and
        // slots 1 to 7 go to the PayloadLoader in that order.
        super(velocityLoader, AntibotVelocity.decryptConstant0(keyIntZero, keyLongH ^ keyLongI), new PayloadLoader(AntibotVelocity.decryptConstant1(keyIntF, keyLongJ ^ keyLongK), AntibotVelocity.decryptConstant2(keyIntG, keyLongL ^ keyLongM), AntibotVelocity.decryptConstant3(keyIntH, keyLongN ^ keyLongO), AntibotVelocity.decryptConstant4(keyIntI, keyLongP ^ keyLongR), AntibotVelocity.decryptConstant5(keyIntA, keyLongA), AntibotVelocity.decryptConstant6(keyIntB, keyLongB ^ keyLongC), AntibotVelocity.decryptConstant7(keyIntC & maskIntC, keyLongD)));
        // The context is created only after the superclass constructor finishes, so AntiBotContext
        // receives a fully constructed instance.
        super.setContext(new AntiBotContext(this));
    }

    // Name is looked up reflectively by g and must stay as is.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Only the long argument affects the key. The int argument only selects a cache slot.
        long l2 = l ^ 106L ^ 0xA8A7D2DB82AA3342L;
        // The cache check takes no lock, so two threads may both decrypt one slot. Each stores the
        // result of the same input. An index outside 0 to 9 throws ArrayIndexOutOfBoundsException
        // here.
        if (AntibotVelocity.stringCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (3 + 65), (byte) (45 + 24), 83,
                        (byte) (32 + 15), (byte) (42 + 25), 66, (byte) (48 + 19), (byte) (44 + 3), (byte) (63 + 17),
                        (byte) (35 + 40), (byte) (47 + 20), (byte) (30 + 53), (byte) (48 + 5), (byte) (4 + 76),
                        (byte) (14 + 83), (byte) (48 + 52), (byte) (75 + 25), (byte) (63 + 42), (byte) (86 + 24),
                        (byte) (12 + 91)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (28 + 55)}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(ErrorStrings.decode("\u01c0\u01cd\u01cc\u018f\u01cf\u01cb\u01c6\u01cf\u01da\u01c9\u0196\u01c9\u01d7\u01de\u01d4\u01ce\u01dc\u01e2\u019e\u01d2\u01e0\u01e1\u01e7\u01e7\u01e9\u01e8\u01d8\u01e8\u01a8\u01bb\u01e9\u01f0\u01e6\u01e0\u01ee\u01f4\u01d7\u01e7\u01ef\u01f3\u01e8\u01ef\u01fb\u0201", (byte) 111, 65));
            }
            // This splits the long into 8 big-endian key bytes. If l2 were 0x0102030405060708L,
            // the bytes would be 01, 02, ..., 08, since shifting left by 8*i and then right by 56
            // isolates byte i from the top.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l2 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec needs at least 8 bytes, which is why the
            // array is exactly 8 long.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // If the slot in encodedStrings was never filled, the Base64 decoder gets null and
            // throws. A wrong key surfaces as BadPaddingException from doFinal.
            AntibotVelocity.stringCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return AntibotVelocity.stringCache[n];
    }

    @Override
    public MessageWriter getProfile() {
        return new NbtComponentCodec();
    }

    @Override
    public int getVersionNetty() {
        // This returns the port of the loader's bound address.
        return this.getLoader().getBoundAddress().getPort();
    }

    @Override
    public Channel openChannel(PlayerConnection playerConnection) {
        // resolve() must yield a velocity Player, or this cast throws ClassCastException.
        Player player = (Player)playerConnection.resolve();
        return ChannelLookup.getChannel(player);
    }

    @Override
    public boolean isConnected() {
        try {
            // addressArrayLength and objectArrayLength are Integer.reverse(0), which is 0, so both
            // calls receive empty arrays.
            if (!ReflectionUtil.isClassAvailable(AntibotVelocity.decryptConstant8(keyIntD, keyLongE ^ keyLongF), new String[addressArrayLength])) {
                Logger2.log(AntibotVelocity.decryptConstant9(keyIntE, keyLongG), new Object[objectArrayLength]);
                // This blocks the calling thread for retryDelayMillis. An interrupt raises
                // InterruptedException, which the catch below rethrows unchanged.
                Thread.sleep(retryDelayMillis);
                // resultWhenSent is 0, so this branch returns false.
                return resultWhenSent != 0;
            }
            // resultWhenSkipped is 512 rotated right by 9, which is 1, so this branch returns
            // true.
            return resultWhenSkipped != 0;
        }
        catch (Throwable throwable) {
            throw AntibotVelocity.rethrow(throwable);
        }
    }

    // Bootstrap for the constant call sites; looked up reflectively by name and must stay as is.
    private static Object g(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // The MutableCallSite wraps the static method named in the comment above, adapted with
            // asType to the requested type. The string argument is used only in the error message
            // below.
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.decode("\u0135\u0157\u0159\u0139\u015d\u017c\u0174\u018a\u0176\u0145\u0183\u0179\u0187\u0181\u014a\u016f\u0191\u0190\u0188\u018e\u0188\u015d", (byte) 71, 65), AntibotVelocity.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(LinkageErrorStrings.unscramble("\u04ed\u04fa\u04f9\u04bc\u04fc\u04f8\u04f3\u04fc\u0507\u04f6\u04c3\u04f6\u0504\u050b\u0501\u04fb\u0509\u050f\u04cb\u04ff\u050d\u050e\u0514\u0514\u0516\u0515\u0505\u0515\u04d5\u04e8\u0516\u051d\u0513\u050d\u051b\u0521\u0504\u0514\u051c\u0520\u0515\u051c\u0528\u052e\u04f0", (byte) 71, 67) + string + ErrorStrings.reveal("\u053d", (byte) 71, 70) + methodType.toString(), exception);
        }
    }

    @Nullable
    @Override
    public ChannelInjector getSession() {
        return new SetupTask((AntiBotContext)this.asSelf(), this.getLoader());
    }

    @Override
    public void disconnect() {
        // firstIndex and secondIndex are both 0, so both listeners are registered with empty
        // Callback2 arrays. BotCheckListener is always registered before AntibotBootstrapListener.
        super.register(new BotCheckListener((AntiBotContext)this.asSelf()), new Callback2[AntibotVelocity.firstIndex]);
        super.register(new AntibotBootstrapListener(this), new Callback2[AntibotVelocity.secondIndex]);
    }

    /**
     * This uses generic erasure to throw any Throwable, checked or not, without declaring it. It
     * never returns. The RuntimeException return type only lets callers write `throw rethrow(t)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static void initEncodedStrings() {
        try {
            keyLongQ = -7384492655904454999L;
            // The key for this bulk setup comes from a fixed constant, not from a caller, so every
            // slot in encodedStrings is encrypted under the same key.
            long l = keyLongQ ^ 0xA8A7D2DB82AA3342L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (41 + 27), (byte) (63 + 6),
                    (byte) (48 + 35), 47, (byte) (56 + 11), (byte) (54 + 12), (byte) (23 + 44), (byte) (32 + 15),
                    (byte) (14 + 66), 75, (byte) (37 + 30), (byte) (26 + 57), (byte) (33 + 20), (byte) (6 + 74),
                    (byte) (5 + 92), (byte) (84 + 16), (byte) (36 + 64), (byte) (100 + 5), (byte) (57 + 53),
                    (byte) (36 + 67)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (22 + 47), (byte) (81 + 2)}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            // The cipher object is created and initialised here, but the loop below only fills
            // encodedStrings. Decryption happens lazily in `a`.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // With n at 1, the loop body runs once, with i equal to 0, filling slots 0 through 9.
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        AntibotVelocity.encodedStrings[0] = ErrorStrings.decrypt("\u04c0\u04e5\u04e6\u04f2\u04d8\u04f0\u04e1\u04da\u04d5\u04ec\u0500\u04ed\u04fc\u0510\u04cf\u04fc\u04e6\u04c6\u04df\u0517\u04e3\u04f0\u04dd\u04de", (byte) 71, 68);
                        AntibotVelocity.encodedStrings[1] = StringDecoder16.reveal("\u055c\u055a\u0572\u054a\u054c\u055e\u0578\u056f\u054c\u055f\u057a\u0555\u057d\u055e\u0560\u055f\u057f\u055e\u0567\u0564\u055b\u0560\u0550\u057e\u0587\u0584\u0581\u056b\u056e\u0576\u0570\u0554", (byte) 71, 70);
                        AntibotVelocity.encodedStrings[2] = StringTableG.decodeD("\u04d1\u04c2\u0506\u04d0\u0505\u04d6\u04d5\u04e9\u04fd\u04cb\u050b\u0505\u04e3\u04d8\u04e3\u0506\u04eb\u0500\u050f\u04c8\u0512\u04f6\u04e6\u04d3\u050c\u04eb\u04f6\u0511\u04dc\u0512\u0500\u0503\u04dd\u04db\u051d\u04f6\u04fe\u04e4\u04e2\u051d\u051a\u04e4\u04fc\u04e7\u04fb\u04eb\u051f\u050e\u050e\u0512\u04f3\u0517\u052b\u0519\u0505\u04f2\u0516\u04fa\u04f3\u052f\u0527\u052b\u0519\u04fe\u0519\u0544\u0532\u0516\u0543\u0510\u0545\u0541\u0524\u0544\u0539\u0504\u0509\u052e\u0547\u0553\u054c\u053d\u0528\u050e\u054e\u054c\u0535\u0539\u052c\u052a\u0526\u055b\u0553\u054a\u055f\u0553", (byte) 71, 68);
                        AntibotVelocity.encodedStrings[3] = StringDecoderG.decodeE("\u0546\u053a\u0576\u053f\u0548\u0579\u055d\u0577\u055b\u0579\u0559\u0586\u0577\u0560\u054a\u0581\u0585\u057b\u0545\u058d\u0571\u0589\u055e\u057f\u0571\u0574\u055e\u056c\u0599\u059a\u0562\u0594\u0579\u0573\u059f\u056b\u05a0\u058e\u05a0\u0582\u0592\u0570\u0591\u0578\u0579\u0560\u05a3\u0597\u05a0\u059b\u05a9\u0566\u05aa\u05b1\u0588\u0572\u058c\u058a\u058b\u058d\u05a7\u05ba\u0599\u0585\u05b5\u056f\u05b5\u05b3\u0592\u05af\u057a\u05be\u0582\u05c2\u059a\u05c1\u0595\u0580\u059b\u059b\u0599\u05cd\u05a8\u05c1\u0582\u05ab\u0592\u05c4\u05c0\u05cf\u05ac\u05ac\u05ad\u05ab\u05a2\u05ca", (byte) 71, 69);
                        AntibotVelocity.encodedStrings[4] = StringDecoderC2.deobfuscate("\u054e\u055d\u054c\u055f\u054a\u0581\u056d\u053a\u0551\u0580\u055c\u0576\u0556\u0581\u0569\u056c\u058c\u058b\u057e\u0584\u0579\u056e\u056d\u055b\u055f\u057e\u0585\u0564\u0590\u0567\u0590\u056b\u0579\u059d\u059d\u0597\u057a\u058f\u0579\u0572\u0585\u0581\u0572\u055f\u0588\u0561\u05a3\u0583\u057f\u059a\u057e\u059e\u05af\u056a\u0582\u05a3\u05b5\u0587\u058d\u05b5\u058f\u05b9\u0593\u05b2\u0574\u05a6\u058b\u058c\u05a1\u058d\u058e\u057d\u05a2\u059a\u0598\u0580\u0586\u0583\u0598\u0587\u05ca\u05b9\u058a\u05c9\u05bd\u059c\u05d1\u05a3\u05cb\u058c\u0596\u05b4\u05c2\u05c7\u05ac\u05d2", (byte) 71, 69);
                        AntibotVelocity.encodedStrings[5] = StringDecoder1.deobfuscate("\u0577\u057d\u055d\u0550\u0548\u0538\u0557\u055a\u057d\u0544\u0562\u057a\u0562\u0540\u0549\u055e\u0585\u056a\u0557\u054c\u058e\u0569\u0588\u0585\u0594\u0554\u0556\u056d\u058c\u0551\u0557\u0598\u059c\u0590\u0590\u055c\u056a\u056c\u057b\u057f\u0590\u0596\u057f\u058f\u0582\u05a0\u0567\u05a4\u058d\u05ab\u059b\u05a7\u0583\u0569\u059b\u05aa\u05af\u05a5\u05b2\u0585\u05b9\u05a7\u058f\u05b5\u05ba\u0590\u05b5\u059d\u058a\u0578\u059b\u05b9\u0580\u05c4\u0585\u057f\u05b4\u05a6\u05a6\u05b7\u05c1\u05a9\u05bf\u05ac\u059d\u058f\u05c8\u05b3\u05c2\u05ab\u05b6\u05af\u05cc\u05da\u0590\u05a4", (byte) 71, 69);
                        AntibotVelocity.encodedStrings[6] = StringDecoderC.decipher("\u013f\u013e\u017e\u015b\u0153\u0159\u0185\u017a\u0160\u018d\u015e\u0149\u016b\u0188\u0165\u0176\u0166\u0149\u0158\u0189\u0194\u0174\u0175\u0197\u019e\u017a\u0159\u0169\u0159\u019d\u019a\u0176\u0191\u017c\u01a4\u0162\u0187\u0168\u016c\u0179\u016a\u0179\u016d\u019c\u01ab\u016c\u0166\u0185\u019e\u01a0\u0197\u01a7\u019a\u0199\u01b9\u0178\u0198\u0187\u0178\u0197\u01a2\u01c0\u0194\u01c6\u0183\u0194\u01c8\u0187\u0192\u019e\u01b4\u019b\u01a3\u01a8\u01d0\u01a5\u01a0\u018e\u018e\u01be\u01aa\u0189\u01a6\u01c4\u0199\u018d\u01c8\u01d8\u01d9\u0196\u01dd\u01d8\u01c2\u01ac\u01b8\u01d7", (byte) 71, 66);
                        AntibotVelocity.encodedStrings[7] = CipherStringHelper.decrypt("\u04dd\u04bc\u04d4\u0505\u04c5\u04e3\u04fc\u0500\u04fd\u04e6\u050c\u04de\u050e\u04e9\u04dd\u0511\u04e3\u04cc\u04c7\u050a\u04f5\u04d7\u04e7\u04f4\u0505\u04fd\u04e5\u0516\u04fc\u0511\u0511\u0519\u0510\u04e2\u051e\u050f\u04f1\u04fb\u04fe\u04e9\u050b\u051e\u04e9\u04e4\u052b\u04ef\u0520\u04f1\u0526\u04ff\u0524\u0527\u04f2\u0517\u04f7\u051b\u0534\u0507\u04f8\u053c\u0536\u04fa\u0532\u0511\u053a\u0538\u0501\u0541\u0525\u0513\u0501\u052b\u0513\u0506\u0506\u0545\u0521\u0541\u0539\u053a\u054c\u050b\u052e\u0515\u0526\u0557\u0538\u0523\u0527\u0525\u055a\u053c\u053f\u052e\u0534\u055b", (byte) 71, 68);
                        AntibotVelocity.encodedStrings[8] = StringDecoderA2.reveal("\u055c\u057a\u057d\u057e\u0532\u057c\u0541\u056e\u0555\u0582\u053f\u0554\u0573\u0541\u0547\u057f\u0574\u054c\u0584\u0568\u0559\u056d\u0587\u0551\u058c\u0583\u0574\u056d\u058d\u058c\u056f\u057c\u055a\u059a\u0594\u057f\u0573\u0578\u0578\u0584\u057e\u058d\u059b\u0581\u0590\u05a6\u0595\u058a\u05a8\u0599\u05a0\u0582\u0591\u05a7\u058c\u0580\u058b\u056c\u0589\u05b4\u0584\u058e\u05b5\u0595\u05a9\u0599\u05b2\u05bd\u0599\u0573\u058f\u0590\u0598\u058e\u058f\u05a3\u0590\u05b4\u0594\u0581\u05bc\u05c1\u05b8\u05be\u058f\u05bf\u0596\u0597", (byte) 71, 70);
                        AntibotVelocity.encodedStrings[9] = ConstantDecoder.deobfuscate("\u0539\u055e\u055f\u056b\u0551\u0569\u055a\u0553\u054e\u0565\u057b\u0587\u0541\u0567\u0545\u0575\u0542\u0586\u058f\u0568\u055b\u0568\u0550\u0583\u0573\u0584\u0569\u0597\u0582\u0555\u0563\u0590\u0597\u056f\u0577\u0556\u0599\u055a\u058c\u0580\u059f\u0564\u0566\u055f\u0591\u0592\u057b\u05a2\u056a\u05a2\u058e\u05a7\u0586\u0579\u0576\u0577", (byte) 71, 69);
                        break;
                    }
                    case 1: {
                        AntibotVelocity.encodedStrings[0] = StringDecoderEight.decode("\u0143\u0168\u0169\u0175\u015b\u0173\u0164\u015d\u0158\u016f\u0182\u017f\u0144\u014a\u0185\u017e\u014f\u016a\u0196\u0151\u016c\u0173\u0160\u0161", (byte) 71, 65);
                        AntibotVelocity.encodedStrings[1] = StringDecoder11.unscramble("\u04e3\u04e1\u04f9\u04d1\u04d3\u04e5\u04ff\u04f6\u04d3\u04e6\u0501\u04dc\u0504\u04e5\u04e7\u04e6\u0506\u04e5\u04ee\u04eb\u04e2\u04eb\u04ed\u0504\u051c\u04d8\u04f5\u051b\u04f3\u0510\u0515\u050d", (byte) 71, 67);
                        AntibotVelocity.encodedStrings[2] = StringDecoderB3.unscramble("\u04d1\u04c2\u0506\u04d0\u0505\u04d6\u04d5\u04e9\u04fd\u04cb\u050b\u0505\u04e3\u04d8\u04e3\u0506\u04eb\u0500\u050f\u04c8\u0512\u04f6\u04e6\u04d3\u050c\u04eb\u04f6\u0511\u04dc\u0512\u0500\u0503\u04dd\u04db\u051d\u04f6\u04fe\u04e4\u04e2\u051d\u051a\u04e4\u04fc\u04e7\u04fb\u04eb\u051f\u050e\u050e\u0512\u04f3\u0517\u052b\u0519\u0505\u04f2\u0516\u04fa\u04f3\u052f\u0527\u052b\u0519\u04fe\u0519\u0544\u0532\u0516\u0543\u0510\u0545\u0541\u0524\u0544\u0539\u0504\u0509\u052e\u0547\u0553\u054c\u053d\u0528\u050e\u054e\u0548\u0539\u052a\u0544\u0549\u054f\u054c\u052d\u0533\u0549\u051c", (byte) 71, 67);
                        AntibotVelocity.encodedStrings[3] = StringDecoderG.decode("\u0150\u0144\u0180\u0149\u0152\u0183\u0167\u0181\u0165\u0183\u0163\u0190\u0181\u016a\u0154\u018b\u018f\u0185\u014f\u0197\u017b\u0193\u0168\u0189\u017b\u017e\u0168\u0176\u01a3\u01a4\u016c\u019e\u0183\u017d\u01a9\u0175\u01aa\u0198\u01aa\u018c\u019c\u017a\u019b\u0182\u0183\u016a\u01ad\u01a1\u01aa\u01a5\u01b3\u0170\u01b4\u01bb\u0192\u017c\u0196\u0194\u0195\u0197\u01b1\u01c4\u01a3\u018f\u01bf\u0179\u01bf\u01bd\u019c\u01b9\u0184\u01c8\u018c\u01cc\u01a4\u01cb\u019f\u018a\u01a5\u01a5\u01a3\u01d7\u01b2\u01cb\u018c\u01c4\u0196\u01d3\u01ae\u01c0\u019a\u01da\u01c0\u01ad\u01ac\u01cf", (byte) 71, 65);
                        AntibotVelocity.encodedStrings[4] = ErrorStrings.reveal("\u054e\u055d\u054c\u055f\u054a\u0581\u056d\u053a\u0551\u0580\u055c\u0576\u0556\u0581\u0569\u056c\u058c\u058b\u057e\u0584\u0579\u056e\u056d\u055b\u055f\u057e\u0585\u0564\u0590\u0567\u0590\u056b\u0579\u059d\u059d\u0597\u057a\u058f\u0579\u0572\u0585\u0581\u0572\u055f\u0588\u0561\u05a3\u0583\u057f\u059a\u057e\u059e\u05af\u056a\u0582\u05a3\u05b5\u0587\u058d\u05b5\u058f\u05b9\u0593\u05b2\u0574\u05a6\u058b\u058c\u05a1\u058d\u058e\u057d\u05a2\u059a\u0598\u0580\u0586\u0583\u0598\u0587\u05ca\u05b9\u058a\u05c9\u05bd\u059b\u059d\u05c0\u05cc\u05c1\u05ae\u05d4\u05b4\u05c3\u059a\u05d0", (byte) 71, 70);
                        AntibotVelocity.encodedStrings[5] = LiteralDecoder.deobfuscate("\u0577\u057d\u055d\u0550\u0548\u0538\u0557\u055a\u057d\u0544\u0562\u057a\u0562\u0540\u0549\u055e\u0585\u056a\u0557\u054c\u058e\u0569\u0588\u0585\u0594\u0554\u0556\u056d\u058c\u0551\u0557\u0598\u059c\u0590\u0590\u055c\u056a\u056c\u057b\u057f\u0590\u0596\u057f\u058f\u0582\u05a0\u0567\u05a4\u058d\u05ab\u059b\u05a7\u0583\u0569\u059b\u05aa\u05af\u05a5\u05b2\u0585\u05b9\u05a7\u058f\u05b5\u05ba\u0590\u05b5\u059d\u058a\u0578\u059b\u05b9\u0580\u05c4\u0585\u057f\u05b4\u05a6\u05a6\u05b7\u05c1\u05a9\u05bf\u05ac\u059d\u0590\u0584\u058a\u058a\u05a2\u05d5\u05b7\u0594\u05cb\u0594\u05b0", (byte) 71, 69);
                        AntibotVelocity.encodedStrings[6] = StringRestorer.decode("\u013f\u013e\u017e\u015b\u0153\u0159\u0185\u017a\u0160\u018d\u015e\u0149\u016b\u0188\u0165\u0176\u0166\u0149\u0158\u0189\u0194\u0174\u0175\u0197\u019e\u017a\u0159\u0169\u0159\u019d\u019a\u0176\u0191\u017c\u01a4\u0162\u0187\u0168\u016c\u0179\u016a\u0179\u016d\u019c\u01ab\u016c\u0166\u0185\u019e\u01a0\u0197\u01a7\u019a\u0199\u01b9\u0178\u0198\u0187\u0178\u0197\u01a2\u01c0\u0194\u01c6\u0183\u0194\u01c8\u0187\u0192\u019e\u01b4\u019b\u01a3\u01a8\u01d0\u01a5\u01a0\u018e\u018e\u01be\u01aa\u0189\u01a6\u01c4\u0199\u018d\u01a4\u01cd\u01bd\u01d5\u01d8\u01c9\u01d2\u01cc\u01ce\u01be", (byte) 71, 65);
                        AntibotVelocity.encodedStrings[7] = StringDecoderP.deobfuscate("\u0556\u0535\u054d\u057e\u053e\u055c\u0575\u0579\u0576\u055f\u0585\u0557\u0587\u0562\u0556\u058a\u055c\u0545\u0540\u0583\u056e\u0550\u0560\u056d\u057e\u0576\u055e\u058f\u0575\u058a\u058a\u0592\u0589\u055b\u0597\u0588\u056a\u0574\u0577\u0562\u0584\u0597\u0562\u055d\u05a4\u0568\u0599\u056a\u059f\u0578\u059d\u05a0\u056b\u0590\u0570\u0594\u05ad\u0580\u0571\u05b5\u05af\u0573\u05ab\u058a\u05b3\u05b1\u057a\u05ba\u059e\u058c\u057a\u05a4\u058c\u057f\u057f\u05be\u059a\u05ba\u05b2\u05b3\u05c5\u0584\u05a7\u058e\u059f\u05d2\u059d\u05d1\u058e\u05cb\u05c6\u05d6\u05d2\u05ab\u05c2\u0595", (byte) 71, 69);
                        AntibotVelocity.encodedStrings[8] = TextUnmasker.unscramble("\u04e3\u0501\u0504\u0505\u04b9\u0503\u04c8\u04f5\u04dc\u0509\u04c6\u04db\u04fa\u04c8\u04ce\u0506\u04fb\u04d3\u050b\u04ef\u04e0\u04f4\u050e\u04d8\u0513\u050a\u04fb\u04f4\u0514\u0513\u04f6\u0503\u04e1\u0521\u051b\u0506\u04fa\u04ff\u04ff\u050b\u0505\u0514\u0522\u0508\u0517\u052d\u051c\u0511\u052f\u0520\u0527\u0509\u0518\u052e\u0513\u0507\u0512\u04f3\u0510\u053b\u050b\u0515\u053c\u051c\u0530\u0520\u0539\u0544\u0520\u04fa\u0516\u0517\u051f\u0515\u0518\u051d\u0509\u051c\u050d\u0548\u054c\u053f\u0540\u0512\u0524\u0556\u051d\u051e", (byte) 71, 67);
                        AntibotVelocity.encodedStrings[9] = StringDecoderD.deobfuscate("\u0539\u055e\u055f\u056b\u0551\u0569\u055a\u0553\u054e\u0565\u057b\u0587\u0541\u0567\u0545\u0575\u0542\u0586\u058f\u0568\u055b\u0568\u0550\u0583\u0573\u0584\u0569\u0597\u0582\u0555\u0563\u0590\u0597\u056f\u0577\u0556\u0599\u055a\u058c\u0580\u059f\u0564\u0566\u0588\u059b\u0568\u059a\u0583\u056b\u056d\u05a9\u05a3\u0590\u0589\u0576\u0577", (byte) 71, 69);
                        break;
                    }
                    case 2: {
                        AntibotVelocity.encodedStrings[0] = StringDecoder4.deobfuscate("\u0554\u0568\u0574\u055f\u057b\u057c\u056d\u054f\u0571\u055d\u054e\u054b", (byte) 71, 69);
                        break;
                    }
                    case 4: {
                        AntibotVelocity.encodedStrings[0] = StringDecoderNine.reveal("\u056e\u0549\u0549\u0572\u0570\u057d\u0576\u055e\u0536\u0577\u0580\u057d\u0589\u0547\u0588\u0546\u0566\u055a\u0579\u058c\u054d\u0559\u0556\u0557", (byte) 71, 70);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw AntibotVelocity.rethrow(throwable);
        }
    }

    private static String decryptConstant0(final int n, final long n2) {
        Linkage linkage;
        // Slot 0 of Linkage.cells caches this call site. Failures are cached too, so a broken link
        // rethrows the same LinkageError on every call instead of retrying.
        if ((linkage = Linkage.cells.get(0)) == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(AntibotVelocity.linkedHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call-site type to match exactly, here (int, long) returning
            // String. Removing the String cast or changing the argument types throws
            // WrongMethodTypeException.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            // Any Throwable from the target passes through unchanged, including checked exceptions
            // from `a`.
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle linkedHandle() {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(1)) == null) {
            try {
                // Slot 1 holds the bootstrap handle for g, which every decryptConstant method
                // shares. Reflective failures are converted to LinkageError so that they can be
                // cached like the others.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "g", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        final Class<MethodHandles.Lookup> clazz = MethodHandles.Lookup.class;
        final Class<String> clazz2 = String.class;
        final Class<MethodType> clazz3 = MethodType.class;
        Class<?>[] array = new Class<?>[3];
        array[0] = clazz;
        array[1] = clazz2;
        array[2] = clazz3;
        return MethodType.methodType(Object.class, (Class<?>[])array);
    }

    private static MethodType stringType() {
        final Class<Integer> clazz = Integer.TYPE;
        final Class<Long> clazz2 = Long.TYPE;
        Class<?>[] array = new Class<?>[2];
        array[0] = clazz;
        array[1] = clazz2;
        return MethodType.methodType(String.class, (Class<?>[])array);
    }

    private static String decryptConstant1(final int n, final long n2) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(2)) == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(AntibotVelocity.linkedHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptConstant2(final int n, final long n2) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(3)) == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(AntibotVelocity.linkedHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptConstant3(final int n, final long n2) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(4)) == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(AntibotVelocity.linkedHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptConstant4(final int n, final long n2) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(5)) == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(AntibotVelocity.linkedHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptConstant5(final int n, final long n2) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(6)) == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(AntibotVelocity.linkedHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptConstant6(final int n, final long n2) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(7)) == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(AntibotVelocity.linkedHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptConstant7(final int n, final long n2) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(8)) == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(AntibotVelocity.linkedHandle(), MethodHandles.lookup(), "\u3e95", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptConstant8(final int n, final long n2) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(9)) == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(AntibotVelocity.linkedHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static String decryptConstant9(final int n, final long n2) {
        Linkage linkage;
        if ((linkage = Linkage.cells.get(10)) == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(AntibotVelocity.linkedHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Slots 0 and 2 to 10 hold the call sites of decryptConstant0 to decryptConstant9, and slot 1
     * holds the handle for g. This is why the array has 11 cells.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int i, final Object o, final LinkageError linkageError) {
            // compareAndSet lets the first writer win. A thread that loses the race returns the
            // Linkage already stored rather than its own, so all callers share one call site.
            Linkage.cells.compareAndSet(i, null, new Linkage(o, linkageError));
            return Linkage.cells.get(i);
        }

        /**
         * A stored error is thrown on every access. A Linkage never holds both a value and an
         * error, because every call to keep passes null for one of them.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the requested MethodType. A call site whose target type differs is
                // rejected here, so that invokeExact in the callers cannot fail later with a
                // mismatched type.
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * If the cause is already a LinkageError, it is reused as is. Otherwise the most specific
         * matching error replaces the generic IncompatibleClassChangeError, because each later
         * check overwrites the earlier one.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                // The cause is the original exception's cause when it has one, and otherwise the
                // exception itself.
                linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            }
            return linkageError;
        }

        /**
         * This works like rethrow. It never returns, and the return type only lets callers use it
         * after `throw`.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            // The size must cover the highest index used by keep and cells.get, which is 10.
            cells = new AtomicReferenceArray<>(11);
        }
    }
}
