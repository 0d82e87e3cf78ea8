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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class BotEventHandler implements PacketHandler {

    private final NettyAntiBotHandler context;

    private static int stringTableSize;
    private static long keyLow;
    private static int flagZero;
    private static long keyJ;
    private static long keyQ;
    private static long keyD;
    private static long keyZ;
    private static long keyAf;
    private static long keyJj;
    private static long keyG;
    private static int indexI;
    private static String[] decryptedStrings;
    private static int maskP;
    private static long keyR;
    private static int zeroIndex = 0 >>> 98 | 0 << ~98 + 1;
    private static long keyF;
    private static int maskM;
    private static int queueFlag;
    private static int maskAe;
    private static int maskT;
    private static int stringCount;
    private static String[] encryptedStrings;
    private static long encodedKey;
    private static int maskAb;
    private static int maskS;
    private static int varargsSize;
    private static int zeroH;
    private static long keyO;
    private static long keyAa;
    private static int maskV;
    private static long keyAg;
    private static long keyU;
    private static int maskAh;
    private static long keyW;
    private static int maskN;
    private static int maskAi;
    private static long keyAc;
    private static int maskY;
    private static int maskE;
    private static long keyX;
    private static long keyAd;

    static {
        flagZero = Integer.reverse(0);
        keyD = Long.reverse(4167659256488111173L);
        maskE = (2 >>> 129 | 2 << -129) & ~0;
        keyF = Long.reverse(-3758676087683961787L);
        keyG = Long.reverse(-1008806316530991104L);
        zeroH = Integer.reverse(0);
        indexI = Integer.reverse(1073741824);
        keyJj = Long.reverse(-3758676087683961787L);
        keyLow = Long.reverse(-1008806316530991104L);
        queueFlag = (6144 >>> 43 | 6144 << ~43 + 1) & ~0;
        maskM = Integer.reverse(-1073741824);
        maskN = (-1 >>> 197 | -1 << ~197 + 1) & ~0;
        keyO = Long.reverse(4167659256488111173L);
        maskP = 524288 >>> 81 | 524288 << -81;
        keyQ = Long.reverse(-3758676087683961787L);
        keyR = Long.reverse(-1008806316530991104L);
        maskS = (2621440 >>> 179 | 2621440 << ~179 + 1) & ~0;
        maskT = (-1 >>> 223 | -1 << ~223 + 1) & ~0;
        keyU = Long.reverse(4167659256488111173L);
        maskV = Integer.reverse(1610612736);
        keyW = Long.reverse(-3758676087683961787L);
        keyX = Long.reverse(-1008806316530991104L);
        maskY = Integer.reverse(-536870912);
        keyZ = Long.reverse(-3758676087683961787L);
        keyAa = Long.reverse(-1008806316530991104L);
        maskAb = Integer.reverse(268435456);
        keyAc = Long.reverse(-3758676087683961787L);
        keyAd = Long.reverse(-1008806316530991104L);
        maskAe = (536870913 >>> 125 | 536870913 << -125) & ~0;
        keyAf = Long.reverse(-3758676087683961787L);
        keyAg = Long.reverse(-1008806316530991104L);
        maskAh = Integer.reverse(1342177280);
        maskAi = -1 >>> 52 | -1 << -52;
        keyJ = Long.reverse(4167659256488111173L);
        varargsSize = (0 >>> 46 | 0 << -46) & ~0;
        stringCount = Integer.reverse(-805306368);
        stringTableSize = Integer.reverse(-805306368);
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[stringTableSize];
        initStrings();
    }

    @Override
    public void handle(Packet2 packet) {
        if (packet instanceof PaddingPacket) {
            context.getConnection().sendPacket(new PaddingPacket());
        } else if (packet instanceof StringBatchPacket) {
            ConnectionGuard guard = context.getPlugin().getNetwork().getGuard();
            for (ProtectedStrings strings : ((StringBatchPacket) packet).getStrings()) {
                final byte[] bytes;
                try {
                    bytes = strings.getTable().getBytes();
                } catch (Exception e) {
                    ErrorLogger.logError(decryptString0(flagZero, keyD) + strings.getTable() + decryptString1(maskE, keyF ^ keyG), new Object[zeroH]);
                    continue;
                }

                String parsedAddress = AddressFormatter.format(bytes);
                String label = strings.getLabel();
                if (label == null) label = decryptString2(indexI, keyJj ^ keyLow);
                int contextOrdinal = strings.getContext().ordinal();
                guard.getOrCreateEntry(parsedAddress).recordMessage(label, (byte) contextOrdinal);
            }
            guard.resetPending();
        } else if (packet instanceof NetworkEntry) {
            NetworkEntry check = (NetworkEntry) packet;
            int reqId = check.getAmount();
            String who = check.getName();
            String ip = check.getLabel();

            ConnectionGuard guard = context.getPlugin().getNetwork().getGuard();
            ClientSession3 fwbPlayer = guard.findEntry(who);
            if (fwbPlayer != null) {
                notifyResult(reqId, who, fwbPlayer);
                return;
            }
            if (ip == null) {
                context.getConnection().sendPacket(new StatusPacket(reqId, FailureReason.NAME_NOT_FOUND, who));
                return;
            }
            List<ClientSession3> players = guard.findEntries(ip, queueFlag);
            if (players == null) {
                context.getConnection().sendPacket(new StatusPacket(reqId, FailureReason.ADDRESS_NOT_TRACKED, who));
                return;
            }
            if (players.isEmpty()) {
                context.getConnection().sendPacket(new StatusPacket(reqId, FailureReason.NO_MATCHES, who));
            } else {
                players.forEach(player -> notifyResult(reqId, who, player));
            }
        } else if (packet instanceof EnumArrayPacket) {
            EnumArrayPacket action = (EnumArrayPacket) packet;
            switch (action.getType()) {
                case ENABLE:
                    ConfigLoader.enable(action.getNames());
                    break;
                case DISABLE:
                    ConfigLoader.disable(action.getNames());
                    break;
                case CLEAR:
                    ConfigLoader.clear();
                    break;
            }
        } else {
            throw new IllegalArgumentException(decryptString3(maskM & maskN, keyO) + packet.getClass().getCanonicalName() + decryptString4(maskP, keyQ ^ keyR) + getInfo() + decryptString5(maskS & maskT, keyU));
        }
    }

    // Bootstrap method for the string call sites; it is looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotEventHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderD.decodeB("\u00b1\u00d3\u00d5\u00b5\u00d9\u00f8\u00f0\u0106\u00f2\u00c1\u00ff\u00f5\u0103\u00fd\u00c6\u00eb\u010d\u010c\u0104\u010a\u0104\u00d9",
                    (byte) 5, 66), BotEventHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessageDecoder.decodeA("\u00ec\u00f9\u00f8\u00bb\u00fb\u00f7\u00f2\u00fb\u0106\u00f5\u00c2\u00f5\u0103\u010a\u0100\u00fa\u0108\u010e\u00ca\u0456\u043d\u0456\u0458\u0463\u0441\u045c\u0437\u045c\u046d\u046e\u0467\u0443\u0464\u00e4",
                    (byte) 5, 65) + name + ErrorMessageDecoder.decodeB("\u00c3", (byte) 5, 66)
                    + type.toString(), e);
        }
    }

    private void notifyResult(int reqId, String who, ClientSession3 player) {
        GuardAction2 action = player.getAction();
        String msg = player.getLastMessage();
        ErrorLogger.logInfo(decryptString6(maskV, keyW ^ keyX) + who + (msg != null ? decryptString7(maskY, keyZ ^ keyAa) + msg + decryptString8(maskAb, keyAc ^ keyAd) : decryptString9(maskAe, keyAf ^ keyAg)) + decryptString10(maskAh & maskAi, keyJ) + action, new Object[varargsSize]);

        if (action == GuardAction2.PENDING) {
            player.setAction(GuardAction2.NOTIFIED);
        }

        context.getConnection().sendPacket(new LoginPacket(reqId, who, player.getLastMessage()));
    }

    @Generated
    public BotEventHandler(final NettyAntiBotHandler context) {
        this.context = context;
    }
    @Override
    public ConnectionInfo getInfo() {
        return ConnectionInfo.BOT_EVENTS;
    }
    public NettyConnection getSender() {
        return context.getConnection();
    }
    @Override
    public void onStop() {
        context.getPlugin().removeHandler(this);
    }

    // Named "a" because the bootstrap method c looks it up by that name.
    private static String a(int index, long p_key)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = p_key ^ 0x4fL ^ 0x6a6aecc49674569fL;
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory factory;

            try {
                c = Cipher.getInstance(new String(new byte[]{68, (byte) (17 + 52), (byte) (22 + 61),
                        (byte) (11 + 36), (byte) (64 + 3), (byte) (49 + 17), (byte) (18 + 49), (byte) (13 + 34),
                        (byte) (42 + 38), (byte) (61 + 14), (byte) (4 + 63), (byte) (30 + 53), (byte) (48 + 5),
                        (byte) (59 + 21), (byte) (68 + 29), (byte) (62 + 38), (byte) (15 + 85), (byte) (81 + 24),
                        (byte) (73 + 37), 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (30 + 38), (byte) (2 + 67), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA2.decodeA("\u0102\u010f\u010e\u00d1\u0111\u010d\u0108\u0111\u011c\u010b\u00d8\u010b\u0119\u0120\u0116\u0110\u011e\u0124\u00e0\u046c\u0453\u046c\u046e\u0479\u0457\u0472\u044d\u0472\u0483\u0484\u047d\u0459\u047a", (byte) 16, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            c.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(
                c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }
    private static void initStrings() {
        try {
            encodedKey = -6758236263733433389L;
            long key = encodedKey ^ 0x6a6aecc49674569fL;
            Cipher c = Cipher.getInstance(new String(new byte[]{(byte) (67 + 1), (byte) (31 + 38), 83,
                    (byte) (14 + 33), (byte) (20 + 47), 66, (byte) (45 + 22), (byte) (16 + 31), (byte) (55 + 25),
                    (byte) (62 + 13), (byte) (60 + 7), (byte) (9 + 74), (byte) (18 + 35), (byte) (73 + 7),
                    (byte) (36 + 61), (byte) (33 + 67), (byte) (98 + 2), (byte) (14 + 91), (byte) (83 + 27),
                    (byte) (16 + 87)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (52 + 17), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            c.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0: {
                        encryptedStrings[0] = StringDecoder16.decodeA("\u01bc\u01d1\u01e0\u01ca\u01c3\u01d1\u01c5\u01c2\u01ee\u01f6\u01c9\u01ef\u01e6\u01fc\u01fb\u01fb\u01f2\u01ce\u01fd\u01be\u01e5\u01e0\u0203\u01fd\u01e8\u01c7\u0200\u01f9\u0205\u020b\u020e\u01df\u01f0\u01d0\u0202\u01c9\u0203\u01e3\u01c8\u0217\u01f0\u01e5\u0204\u01df", (byte) 124, 65);
                        encryptedStrings[1] = StringDecoderA.decodeA("\u01d9\u01aa\u01a9\u01cd\u01bc\u01cd\u01c1\u01ee\u01f8\u01b2\u01e8\u01bf", (byte) 124, 65);
                        encryptedStrings[2] = StringDecoder.decodeB("\u01ee\u01b0\u01bb\u01be\u01d1\u01c2\u01ac\u01f4\u01c0\u01b4\u01da\u01bf", (byte) 124, 66);
                        encryptedStrings[3] = ErrorMessageDecoder.decodeE("\u0585\u05a0\u05a1\u058f\u05a3\u0581\u0571\u05b4\u0597\u0596\u0591\u05a8\u057b\u0598\u05bd\u05b0\u0594\u0579\u05a2\u058c\u05bf\u05a5\u05c2\u05c8\u05be\u05c4\u05b5\u05b4\u05c5\u05b6\u0589\u05bb", (byte) 124, 69);
                        encryptedStrings[4] = StringDecoderC.decodeD("\u05a1\u056d\u058e\u055c\u0570\u0560\u059a\u0572\u05a6\u0580\u0578\u05a0\u0599\u058e\u05a6\u0587\u05a5\u057f\u056c\u0574\u058d\u057f\u057c\u057d", (byte) 124, 68);
                        encryptedStrings[5] = StringDecoderJ.decodeD("\u058b\u055c\u055b\u057f\u056e\u057f\u0573\u05a0\u05aa\u0564\u059a\u0571", (byte) 124, 68);
                        encryptedStrings[6] = StringDecoder8.decodeC("\u057f\u058e\u0595\u0577\u0575\u0572\u05a6\u0565\u0584\u055d\u057f\u056d\u0587\u0588\u057b\u05ae\u058f\u059b\u0592\u0567\u0586\u0569\u058e\u05a9\u058e\u0589\u0597\u0579\u057c\u0588\u058c\u05ac\u057e\u05ac\u05c0\u05a3\u0596\u05a7\u05c7\u0594\u05a6\u059d\u05a3\u059f\u0586\u058c\u05a4\u0590\u05c2\u05a9\u05cc\u05a8\u05a5\u05d5\u059c\u059d", (byte) 124, 67);
                        encryptedStrings[7] = StringDecoder.decodeA("\u01e7\u01bc\u01f3\u01f1\u01e8\u01c5\u01d1\u01e2\u01d5\u01c1\u01d2\u01bf", (byte) 124, 65);
                        encryptedStrings[8] = StringDecoderH.decodeA("\u01cb\u01a9\u01cb\u01ec\u01cd\u01b2\u01e5\u01d4\u01f3\u01ab\u01e4\u01bf", (byte) 124, 65);
                        encryptedStrings[9] = ConfigTextDecoder.decodeD("\u05a0\u0562\u056d\u0570\u0583\u0574\u055e\u05a6\u0572\u0566\u058c\u0571", (byte) 124, 68);
                        encryptedStrings[10] = StringDecryptorD.decodeB("\u01ea\u01aa\u01e2\u01d3\u01d4\u01c0\u01e0\u01e1\u01c8\u01f3\u01c9\u01da\u01d5\u01d3\u01d4\u01e7\u01f5\u01ea\u01d2\u01ec\u01d0\u01dd\u01ff\u0202\u01d6\u01c2\u01e2\u01e8\u0208\u01d9\u01fa\u0204", (byte) 124, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoder13.decodeE("\u058b\u0587\u057f\u059e\u0573\u056e\u0589\u05a9\u05b6\u0588\u0592\u05ae\u05a6\u0589\u0575\u0592\u057a\u058c\u05b8\u05ae\u058f\u05c7\u0599\u0593\u05b6\u05cb\u05c6\u05a2\u0583\u05b7\u05bd\u05d1", (byte) 124, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderJ.decodeE("\u057d\u0592\u05a1\u058b\u0584\u0592\u0586\u0583\u05af\u05b7\u058a\u05b0\u05a7\u05bd\u05bc\u05bc\u05b3\u058f\u05be\u057f\u05a6\u05a1\u05c4\u05be\u05a9\u0588\u05c1\u05ba\u05c6\u05cc\u05cf\u05a0\u059f\u0591\u05b1\u05d0\u05d6\u05c1\u058f\u05b4\u05a2\u05ab\u05b3\u05a0", (byte) 124, 69);
                        encryptedStrings[1] = StringDecoder5.decodeE("\u056c\u059d\u0581\u0595\u05ab\u057e\u05ab\u05b8\u05ad\u05b4\u057a\u0580", (byte) 124, 69);
                        encryptedStrings[2] = StringDecoderD.decodeB("\u01eb\u01c3\u01e6\u01ee\u01bd\u01b2\u01b2\u01f6\u01ce\u01d6\u01d6\u01bf", (byte) 124, 66);
                        encryptedStrings[3] = StringDecryptorD.decodeE("\u0585\u05a0\u05a1\u058f\u05a3\u0581\u0571\u05b4\u0597\u0596\u0591\u05a8\u057b\u0598\u05bd\u05b0\u0594\u0579\u05a2\u058c\u05bf\u05a3\u05a5\u05c7\u05b7\u0599\u0588\u05a1\u0589\u0580\u05a2\u05d1", (byte) 124, 69);
                        encryptedStrings[4] = StringDecoder17.decodeC("\u05a1\u056d\u058e\u055c\u0570\u0560\u059a\u0572\u05a6\u0580\u057b\u059e\u0596\u0577\u059a\u056a\u058a\u059d\u05aa\u0575\u0585\u05b8\u05a6\u0596\u0594\u057a\u0575\u05af\u059a\u0588\u0578\u058d", (byte) 124, 67);
                        encryptedStrings[5] = StringDecoder8.decodeE("\u058e\u056b\u0593\u0566\u0589\u0575\u0589\u0592\u058b\u056c\u059b\u0580", (byte) 124, 69);
                        encryptedStrings[6] = StringDecoder8.decodeF("\u058e\u059d\u05a4\u0586\u0584\u0581\u05b5\u0574\u0593\u056c\u058e\u057c\u0596\u0597\u058a\u05bd\u059e\u05aa\u05a1\u0576\u0595\u0578\u059d\u05b8\u059d\u0598\u05a6\u0588\u058b\u0597\u059b\u05bb\u058d\u05bb\u05cf\u05b2\u05a5\u05b6\u05d6\u05a3\u05b5\u05ac\u05af\u05d1\u05ad\u05b4\u0596\u05dd\u05bb\u05b2\u05dc\u05ad\u05c6\u05d4\u05ab\u05ac", (byte) 124, 70);
                        encryptedStrings[7] = StringDecoderF.decodeF("\u05a6\u059b\u056e\u05a2\u0581\u0593\u05a7\u05a0\u05ad\u0593\u058b\u0580", (byte) 124, 70);
                        encryptedStrings[8] = TextDecoderC.decodeE("\u0571\u0585\u056f\u0583\u056b\u058d\u05a0\u05ae\u05b3\u05b2\u05ad\u0580", (byte) 124, 69);
                        encryptedStrings[9] = StringDecoder16.decodeD("\u0560\u056f\u0561\u059c\u05a1\u057a\u0576\u05a5\u055c\u0562\u0578\u0571", (byte) 124, 68);
                        encryptedStrings[10] = ChatMessageTable.decodeD("\u059c\u055c\u0594\u0585\u0586\u0572\u0592\u0593\u057a\u05a5\u057b\u058c\u0587\u0585\u0586\u0599\u05a7\u059c\u0584\u059e\u0582\u0594\u0586\u05aa\u0576\u0571\u059b\u0589\u058a\u05b9\u05ae\u0593", (byte) 124, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder15.decodeD("\u05a0\u0594\u0578\u0586\u0571\u0577\u0598\u0571\u0593\u05a1\u0583\u0566\u057e\u0579\u058d\u0570\u0592\u05af\u05a0\u0588\u05a6\u057f\u057c\u057d", (byte) 124, 68);
                        break;
                    }
                }
            }

        } catch (Throwable thrown) {
            BotEventHandler.rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptString0(int n, long l) {

        CallSiteCache callSiteCache;
        int n2 = 0;
        if ((callSiteCache = (CallSiteCache.cells.get(n2))) == null) {
            try {
                callSiteCache = CallSiteCache.keep(n2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle;
            String string = (String) ((methodHandle = ((CallSite) callSiteCache.get()).getTarget()).invokeExact(n, l));
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache;
        int n;
        if ((callSiteCache = (CallSiteCache.cells.get(n = 1))) == null) {
            try {
                callSiteCache = CallSiteCache.keep(n, MethodHandles.lookup().findStatic(BotEventHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.keep(n, null, CallSiteCache.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(n, null, linkageError);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType stringType() {
        Class<?>[] classArray = new Class<?>[] {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String decryptString1(int n, long l) {
        CallSiteCache callSiteCache;
        int n2 = 2;
        if ((callSiteCache = (CallSiteCache.cells.get(n2))) == null) {
            try {
                callSiteCache = CallSiteCache.keep(n2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle;
            String string = (String) ((methodHandle = ((CallSite) callSiteCache.get()).getTarget()).invokeExact(n, l));
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptString2(int n, long l) {
        CallSiteCache callSiteCache;
        int n2 = 3;
        if ((callSiteCache = (CallSiteCache.cells.get(n2))) == null) {
            try {
                callSiteCache = CallSiteCache.keep(n2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle;
            String string = (String) ((methodHandle = ((CallSite) callSiteCache.get()).getTarget()).invokeExact(n, l));
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptString3(int n, long l) {
        CallSiteCache callSiteCache;
        int n2 = 4;
        if ((callSiteCache = (CallSiteCache.cells.get(n2))) == null) {
            try {
                callSiteCache = CallSiteCache.keep(n2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle;
            String string = (String) ((methodHandle = ((CallSite) callSiteCache.get()).getTarget()).invokeExact(n, l));
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptString4(int n, long l) {
        CallSiteCache callSiteCache;
        int n2 = 5;
        if ((callSiteCache = (CallSiteCache.cells.get(n2))) == null) {
            try {
                callSiteCache = CallSiteCache.keep(n2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle;
            String string = (String) ((methodHandle = ((CallSite) callSiteCache.get()).getTarget()).invokeExact(n, l));
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptString5(int n, long l) {
        CallSiteCache callSiteCache;
        int n2 = 6;
        if ((callSiteCache = (CallSiteCache.cells.get(n2))) == null) {
            try {
                callSiteCache = CallSiteCache.keep(n2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle;
            String string = (String) ((methodHandle = ((CallSite) callSiteCache.get()).getTarget()).invokeExact(n, l));
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptString6(int n, long l) {
        CallSiteCache callSiteCache;
        int n2 = 7;
        if ((callSiteCache = (CallSiteCache.cells.get(n2))) == null) {
            try {
                callSiteCache = CallSiteCache.keep(n2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle;
            String string = (String) ((methodHandle = ((CallSite) callSiteCache.get()).getTarget()).invokeExact(n, l));
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptString7(int n, long l) {
        CallSiteCache callSiteCache;
        int n2 = 8;
        if ((callSiteCache = (CallSiteCache.cells.get(n2))) == null) {
            try {
                callSiteCache = CallSiteCache.keep(n2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle;
            String string = (String) ((methodHandle = ((CallSite) callSiteCache.get()).getTarget()).invokeExact(n, l));
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptString8(int n, long l) {
        CallSiteCache callSiteCache;
        int n2 = 9;
        if ((callSiteCache = (CallSiteCache.cells.get(n2))) == null) {
            try {
                callSiteCache = CallSiteCache.keep(n2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle;
            String string = (String) ((methodHandle = ((CallSite) callSiteCache.get()).getTarget()).invokeExact(n, l));
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptString9(int n, long l) {
        CallSiteCache callSiteCache;
        int n2 = 10;
        if ((callSiteCache = (CallSiteCache.cells.get(n2))) == null) {
            try {
                callSiteCache = CallSiteCache.keep(n2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle;
            String string = (String) ((methodHandle = ((CallSite) callSiteCache.get()).getTarget()).invokeExact(n, l));
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decryptString10(int n, long l) {
        CallSiteCache callSiteCache;
        int n2 = 11;
        if ((callSiteCache = (CallSiteCache.cells.get(n2))) == null) {
            try {
                callSiteCache = CallSiteCache.keep(n2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(n2, null, linkageError);
            }
        }
        try {
            MethodHandle methodHandle;
            String string = (String) ((methodHandle = ((CallSite) callSiteCache.get()).getTarget()).invokeExact(n, l));
            return string;
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }
    private static final class CallSiteCache {


        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(12);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            CallSiteCache.cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    return object;
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError cause = (LinkageError) new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                cause = (LinkageError) new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                cause = (LinkageError) new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                cause = (LinkageError) new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            cause.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return cause;
        }

        static <T extends Throwable>RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
