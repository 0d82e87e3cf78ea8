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

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class AntiBotListener implements ProxyListener {

    private static long keyA = Long.reverse(-5879332980227689334L);
    private static int zeroArgCount = 0 >>> 98 | 0 << ~98 + 1;
    private static int zeroIndex = Integer.reverse(0);
    private static int offsetSeed = (33554432 >>> 249 | 33554432 << -249) & ~0;
    private static long keyHigh = Long.reverse(5073421313537356938L);
    private static long keyB;
    private static long keyC = Long.reverse(-1729382256910270464L);
    private static int cancelFlag = 4096 >>> 204 | 4096 << -204;


    private static int decodedCacheSize;

    private static int encodedCount;
    private static String[] encodedStrings;

    private static String[] decodedStrings;

    private final AntiBotContext context;

    static {
        decodedCacheSize = Integer.reverse(1073741824);
        encodedCount = Integer.reverse(1073741824);
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCount];

        initStrings();
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        // only on the initial connect, when there is no previous server
        if (event.getFrom() == null) {
            ProxiedPlayer player = event.getPlayer();
            PlayerConnection playerConnection = context.getConnectionResolver().resolve(player);
            if (ClientSettingsInterceptor.injectHandler(context, player, playerConnection)) {
                try {
                    context.getProfile().handleJoin(playerConnection);
                } catch (Exception e) {
                    ErrorReporter.report(decodeSiteA(zeroIndex, keyA), e, new Object[zeroArgCount]);
                    playerConnection.disconnect(decodeSiteB(
                            offsetSeed,
                            (keyHigh ^ keyC)));
                }
            }
        }
    }

    private static void initStrings() {
        try {
            keyB = 5849140930633143906L;
            long keyLower = (keyB ^ 0x1b356af0882e3d2fL);

            Cipher c;
            SecretKeyFactory sk;

            c = Cipher.getInstance(new String(new byte[] { (byte) (25 + 43), (byte) (11 + 58), (byte) (55 + 28), (byte) (45 + 2), (byte) (40 + 27), (byte) (45 + 21), (byte) (17 + 50), (byte) (28 + 19), (byte) (28 + 52), (byte) (62 + 13), (byte) (54 + 13), (byte) (20 + 63), 53, (byte) (55 + 25), (byte) (31 + 66), 100, (byte) (70 + 30), (byte) (45 + 60), (byte) (76 + 34), (byte) (29 + 74), }, StandardCharsets.UTF_8));
            sk = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (56 + 12), (byte) (1 + 68), (byte) (84 - 1), }, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLower >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyLower << i * 8 >>> 56);
            }

            c.init(2, sk.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                case 0:
                    encodedStrings[0] =
                        StringDecoder1.decode("\u00e3\u00dc\u00b3\u00c6\u00b5\u00bf\u00ec\u00d0\u00d5\u00c1\u00ef\u00d6\u00d6\u00e1\u00e5\u00d5\u00d3\u00c1\u00ff\u0102\u00c0\u00ee\u00e3\u00c8\u00ef\u00dc\u00cb\u0105\u010b\u00e7\u00e6\u00d2\u00ea\u00d3\u00f6\u00fc\u0106\u011c\u011e\u00f3\u00dc\u00d9\u010f\u0118\u00df\u00ff\u00f3\u00fc\u0100\u00f7\u010b\u012a\u00fe\u0109\u012a\u0127\u00e9\u0105\u012f\u0115\u012d\u00ee\u0123\u0103\u013b\u0116\u0106\u0128\u0111\u011d\u010c\u0121\u00fd\u013a\u011d\u0139\u00f8\u0130\u0118\u0126\u0133\u014a\u0144\u012a\u014c\u013d\u0114\u0115", (byte) 1, 65);
                    encodedStrings[1] =
                        ExceptionMessageDecoder1.decode("\u040c\u040d\u0421\u0410\u0414\u03f5\u0436\u03f8\u0407\u0425\u042d\u0415\u0408\u03fe\u0434\u0413\u043e\u03f4\u0420\u0444\u041d\u041f\u0439\u0427\u0417\u0408\u041e\u0435\u0419\u0428\u0428\u041d\u0410\u042e\u044c\u0413\u0426\u044d\u0409\u0414\u0458\u0452\u042f\u042b\u0439\u044d\u041a\u0461\u0449\u0459\u0415\u0443\u041e\u045b\u041e\u0443\u0458\u045e\u0428\u0424\u0446\u043b\u046e\u046c\u044c\u043a\u0452\u0441\u044e\u0454\u044e\u0466\u0436\u0458\u044f\u0457\u0437\u0455\u044d\u044d\u046b\u044b\u0458\u0461\u0459\u045e\u044b\u044c", (byte) 1, 67);
                    break;
                case 1:
                    encodedStrings[0] =
                        StringDecoder22.decode("\u051f\u0518\u04ef\u0502\u04f1\u04fb\u0528\u050c\u0511\u04fd\u052b\u0512\u0512\u051d\u0521\u0511\u050f\u04fd\u053b\u053e\u04fc\u052a\u051f\u0504\u052b\u0518\u0507\u0541\u0547\u0523\u0522\u050e\u0526\u050f\u0532\u0538\u0542\u0558\u055a\u052f\u0518\u0515\u054b\u0554\u051b\u053b\u052f\u0538\u053c\u0533\u0547\u0566\u053a\u0545\u0566\u0563\u0525\u0541\u056b\u0551\u0569\u052a\u055f\u053f\u0577\u0552\u0542\u0564\u054d\u0559\u0548\u055d\u0539\u0576\u0558\u0554\u0574\u0556\u0580\u0545\u0553\u057d\u0585\u056a\u0566\u0563\u0550\u0551", (byte) 1, 70);
                    encodedStrings[1] =
                        ExceptionMessageDecoder2.decode("\u0511\u0512\u0526\u0515\u0519\u04fa\u053b\u04fd\u050c\u052a\u0532\u051a\u050d\u0503\u0539\u0518\u0543\u04f9\u0525\u0549\u0522\u0524\u053e\u052c\u051c\u050d\u0523\u053a\u051e\u052d\u052d\u0522\u0515\u0533\u0551\u0518\u052b\u0552\u050e\u0519\u055d\u0557\u0534\u0530\u053e\u0552\u051f\u0566\u054e\u055e\u051a\u0548\u0523\u0560\u0523\u0548\u055d\u0563\u052d\u0529\u054b\u0540\u0573\u0571\u0551\u053f\u0557\u0546\u0553\u0559\u0553\u056b\u053b\u055d\u0554\u056c\u0538\u0562\u0576\u0550\u0572\u0566\u0553\u0548\u0559\u0589\u0550\u0551", (byte) 1, 70);
                    break;
                case 2:
                    encodedStrings[0] =
                        DescriptorDecoder.decode("\u04f0\u0531\u0505\u0535\u0532\u0519\u0504\u0507\u0510\u0538\u04fa\u051d\u051a\u0500\u053b\u0545\u050e\u0545\u0500\u0544\u0526\u052c\u0525\u0505\u052f\u0549\u052b\u0550\u0521\u0530\u054c\u0523", (byte) 1, 70);
                    break;
                case 4:
                    encodedStrings[0] =
                        StringDecoder23.decode("\u041e\u040a\u0432\u042f\u042c\u03ed\u03f2\u0407\u03f9\u040d\u03f7\u042a\u0416\u0436\u0409\u03ff\u0415\u040e\u043f\u03fb\u0438\u041e\u040b\u040c", (byte) 1, 67);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        context.getProfile().handleQuit(context.getConnectionResolver().resolve(event.getPlayer()));
    }

    // bootstrap that links the decode call sites to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotListener.class, new String(new byte[] { 97, }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder22.decodeDescriptor("\u03ec\u040e\u0410\u03f0\u0414\u0433\u042b\u0441\u042d\u03fc\u043a\u0430\u043e\u0438\u0401\u0426\u0448\u0447\u043f\u0445\u043f\u0414", (byte) 5, 68), AntiBotListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ExceptionMessages.decode("\u00ec\u00f9\u00f8\u00bb\u00fb\u00f7\u00f2\u00fb\u0106\u00f5\u00c2\u00f5\u0103\u010a\u0100\u00fa\u0108\u010e\u00ca\u0451\u0443\u0451\u0461\u0459\u043c\u0456\u0454\u0457\u00df", (byte) 5, 65) + name + MessagePartDecoder.decode("\u00c3", (byte) 5, 66) + type.toString(), e);
        }
    }

    // decrypts the string at the given index once and caches it
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyLower = (l ^ 0x17L ^ 0x1b356af0882e3d2fL);
        
        if (decodedStrings[i] == null) {
            Cipher c;
            SecretKeyFactory sk;
            try {
                c = Cipher.getInstance(new String(new byte[] { (byte) (64 + 4), 69, (byte) (37 + 46), (byte) (27 + 20), (byte) (44 + 23), 66, (byte) (8 + 59), (byte) (4 + 43), (byte) (55 + 25), (byte) (15 + 60), (byte) (44 + 23), (byte) (82 + 1), (byte) (36 + 17), (byte) (69 + 11), (byte) (23 + 74), (byte) (75 + 25), (byte) (48 + 52), (byte) (43 + 62), (byte) (94 + 16), (byte) (2 + 101), }, StandardCharsets.UTF_8));
                sk = SecretKeyFactory.getInstance(new String(new byte[] { (byte) (58 + 10), (byte) (59 + 10), 83, }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorB.decode("\u0484\u0491\u0490\u0453\u0493\u048f\u048a\u0493\u049e\u048d\u045a\u048d\u049b\u04a2\u0498\u0492\u04a0\u04a6\u0462\u07e9\u07db\u07e9\u07f9\u07f1\u07d4\u07ee\u07ec\u07ef", (byte) 36, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLower >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                keyBytes[i2] = (byte) (keyLower << i2 * 8 >>> 56);
            }

            c.init(2, sk.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[i] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onChat(ChatEvent event) {
        if (event.isCancelled()) {
            return;
        }

        Connection sender = event.getSender();
        if (sender  instanceof ProxiedPlayer) {
            PlayerConnection playerConnection = context.getConnectionResolver().resolve(sender);
            NullableText nullableText = context.getProfile().handleChat(
                    playerConnection,
                    event.getMessage(),
                    event.isCommand());
            if (nullableText != null) {
                event.setCancelled(cancelFlag != 0);
                String message = nullableText.getMessage();
                if (message != null) {
                    playerConnection.log(message);
                }
            }
        }
    }


    @java.lang.SuppressWarnings("all")
    @lombok.Generated
    public AntiBotListener(final AntiBotContext context) {
        this.context = context;
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
    private static String decodeSiteA(final int p0, final long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotListener.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }
    private static String decodeSiteB(final int p0, final long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError rebuilt = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                rebuilt = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                rebuilt = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                rebuilt = new NoSuchFieldError(error.getMessage());
            }
            rebuilt.initCause(error.getCause() == null ? error : error.getCause());
            return rebuilt;
        }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
