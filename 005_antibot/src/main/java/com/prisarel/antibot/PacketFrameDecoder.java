package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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

import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * Decodes one framed buffer into one packet object. Lombok generates a constructor that takes only
 * the final fields owner and strictMode.
 */
@RequiredArgsConstructor
public class PacketFrameDecoder extends ByteToMessageDecoder {
    private static int classLabelIndex = (0 >>> 65 | 0 << -65) & ~0;
    private static long classLabelKeyHigh;
    private static long classLabelKeyLow;
    private static int idLabelIndex;
    private static long idLabelKeyHigh;
    private static long idLabelKeyLow;
    private static int protocolLabelIndex;
    private static long protocolLabelKeyHigh;
    private static long protocolLabelKeyLow;
    private static int registryLabelIndex;
    private static long registryLabelKeyHigh;
    private static long registryLabelKeyLow;
    private static int readableLabelIndex;
    private static long readableLabelKeyHigh;
    private static long readableLabelKeyLow;
    private static int defaultMaxFrameLength;

    private static long keySeed;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static int decryptedCount;
    private static int encryptedCount;

    @Setter
    private int maxFrameLength = defaultMaxFrameLength;
    private final AbstractPacketHandler owner;
    private final boolean strictMode;

    static {
        // All five key pairs are identical, so every label index is decrypted with the same
        // XOR-combined key.
        classLabelKeyHigh = Long.reverse(3601108785837766544L);
        classLabelKeyLow = Long.reverse(1729382256910270464L);
        idLabelIndex = Integer.reverse(Integer.MIN_VALUE);
        idLabelKeyHigh = Long.reverse(3601108785837766544L);
        idLabelKeyLow = Long.reverse(1729382256910270464L);
        protocolLabelIndex = 64 >>> 69 | 64 << -69;
        protocolLabelKeyHigh = Long.reverse(3601108785837766544L);
        protocolLabelKeyLow = Long.reverse(1729382256910270464L);
        // Java keeps only the low 5 bits of an int shift count, so x >>> n | x << -n rotates x
        // right by n mod 32. Here 0x60000000 rotated right by 29 gives 3. The five label indices
        // come out as 0 to 4, one per entry slot.
        registryLabelIndex = (1610612736 >>> 29 | 1610612736 << -29) & ~0;
        registryLabelKeyHigh = Long.reverse(3601108785837766544L);
        registryLabelKeyLow = Long.reverse(1729382256910270464L);
        readableLabelIndex = Integer.reverse(536870912);
        readableLabelKeyHigh = Long.reverse(3601108785837766544L);
        readableLabelKeyLow = Long.reverse(1729382256910270464L);
        defaultMaxFrameLength = 3145728 >>> 211 | 3145728 << ~211 + 1;
        // The same rotation gives 5 for both counts, so both arrays have exactly the five slots
        // that the label indices address.
        decryptedCount = 5242880 >>> 244 | 5242880 << -244;
        encryptedCount = (40960 >>> 205 | 40960 << ~205 + 1) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Both arrays must exist before this call, because loadStrings writes into
        // encryptedStrings.
        loadStrings();
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        // Nothing is read while the channel is inactive, so the bytes stay unconsumed in the
        // buffer.
        if (!ctx.channel().isActive()) return;

        final Protocol target = owner.getSession().getProtocol();
        final PacketFactory registry = target.getRegistry(strictMode);
        // An empty buffer yields nothing and consumes nothing, which ends ByteToMessageDecoder's
        // decode loop for this read.
        if (in.readableBytes() == 0) return;

        // The frame must start with a VarInt packet id, and the registry chosen by strictMode maps
        // that id to a packet instance.
        int packetId = BufferCodec.readVarInt(in);
        PacketCodec2 packet = registry.createPacket(packetId);
        packet.read(in, maxFrameLength);
        // Any byte left after packet.read means the packet consumed less than the frame held. The
        // whole frame is rejected with the class, id, protocol, registry and leftover count, and
        // no packet is emitted.
        if (in.isReadable()) {
            throw new QuietException(decodeSite0(classLabelIndex, classLabelKeyHigh ^ classLabelKeyLow) + packet.getClass().getSimpleName()
                    + decodeSite1(idLabelIndex, idLabelKeyHigh ^ idLabelKeyLow) + packetId
                    + decodeSite2(protocolLabelIndex, protocolLabelKeyHigh ^ protocolLabelKeyLow) + target
                    + decodeSite3(registryLabelIndex, registryLabelKeyHigh ^ registryLabelKeyLow) + registry
                    + decodeSite4(readableLabelIndex, readableLabelKeyHigh ^ readableLabelKeyLow) + in.readableBytes()
            );
        }
        out.add(packet);
    }

    // Looked up by name from the bootstrap method; decrypts and caches one string entry.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x18L ^ 0x76720ec50596b7c5L;
        // Each index is decrypted at most once. Later calls return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            DESKeySpec spec;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(5+63), (62+7), (56+27), (3+44), (61+6), (36+30), (61+6), (5+42), (18+62), (62+13), (4+63), (4+79), (42+11), (16+64), (89+8), (72+28), (45+55), (86+19), (77+33), (21+82)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(23+45), (45+24), (47+36)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.decode("\u0136\u0143\u0142\u0105\u0145\u0141\u013c\u0145\u0150\u013f\u010c\u013f\u014d\u0154\u014a\u0144\u0152\u0158\u0114\u049e\u04a0\u04a7\u04ad\u04b1\u04ab\u04af\u0493\u0497", (byte) 42, 66));
            }

            byte[] b = new byte[8];
            // The long is split big-endian into the 8 DES key bytes. For example,
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            b[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                b[i] = (byte)(key << i * 8 >>> 56);
            }
            spec = new DESKeySpec(b);
            // Mode 2 is Cipher.DECRYPT_MODE. The stored entry is Base64 text, and the decrypted
            // bytes are read as UTF-8.
            cipher.init(2, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap method, looked up by name; binds call sites to the string decryption method.
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The site name is used only in the failure message, so all five sites bind to the
            // same static method. asType adapts its handle to the type the site asks for.
            return new MutableCallSite(caller.findStatic(PacketFrameDecoder.class, new String(new byte[]{(84+13)}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.decode("\u04ed\u050f\u0511\u04f1\u0515\u0534\u052c\u0542\u052e\u04fd\u053b\u0531\u053f\u0539\u0502\u0527\u0549\u0548\u0540\u0546\u0540\u0515", (byte) 9, 69), PacketFrameDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorStrings.decode("\u0433\u0440\u043f\u0402\u0442\u043e\u0439\u0442\u044d\u043c\u0409\u043c\u044a\u0451\u0447\u0441\u044f\u0455\u0411\u079b\u079d\u07a4\u07aa\u07ae\u07a8\u07ac\u0790\u0794\u0426", (byte) 9, 67) + name + SeparatorStrings.decode("\u040a", (byte) 9, 67) + type.toString(), e);
        }
    }

    private static void loadStrings() {
        try {
            keySeed = 715974064294698892L;
            long key = keySeed ^ 0x76720ec50596b7c5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (47+22), (49+34), (24+23), (20+47), (21+45), (15+52), (4+43), (60+20), (71+4), (58+9), (40+43), (48+5), (62+18), 97, (45+55), (52+48), (92+13), (17+93), (28+75)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(27+41), 69, 83}, StandardCharsets.UTF_8));
            byte[] b = new byte[8];
            b[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                b[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Case 0 fills slots 0 to 4, the same indices that the five label fields
                        // pass to the decode sites.
                        encryptedStrings[0] = KeyTableStrings.decode("\u0567\u055c\u0572\u0590\u0566\u057e\u0593\u0556\u0592\u0569\u0578\u0572\u0589\u0566\u059d\u055d\u0580\u055d\u05a2\u0570\u058f\u058d\u0576\u0560\u0559\u05a0\u05a5\u0593\u056b\u0583\u058b\u058b\u059d\u0586\u05aa\u058d\u05b2\u057c\u0584\u0593\u056d\u05af\u0571\u05a7\u0591\u058b\u0576\u05ad\u05a9\u05bf\u05ba\u0593\u05bc\u05b2\u0589\u058a",
                                (byte) 90, 70);
                        encryptedStrings[1] = KeyTableStrings.unmask("\u019c\u01ae\u0180\u017a\u0167\u0190\u01a0\u0184\u018b\u018b\u0171\u017b",
                                (byte) 90, 65);
                        encryptedStrings[2] = EntryStrings.decode("\u0510\u0519\u04f0\u053e\u04f9\u053a\u04fc\u0522\u0514\u0521\u0512\u052f\u051c\u0502\u051a\u0522\u0537\u053f\u054f\u0501\u0523\u0519\u0516\u0517",
                                (byte) 90, 67);
                        encryptedStrings[3] = PayloadStrings.unmask("\u016b\u01a6\u017d\u018b\u018d\u019c\u01ac\u01ad\u0194\u01b0\u01a0\u018b\u0177\u0170\u0191\u0183\u01bc\u01b0\u019d\u01b9\u0179\u01af\u0186\u0187",
                                (byte) 90, 65);
                        encryptedStrings[4] = ConstantStrings.decode("\u0560\u054d\u0586\u056e\u0591\u055d\u0576\u0572\u058d\u0592\u058b\u0565\u0566\u056b\u0595\u056b\u055b\u057f\u0581\u058f\u0563\u05a0\u0596\u0571\u0594\u05a7\u0585\u0580\u057f\u0577\u0583\u05ad",
                                (byte) 90, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = LiteralStrings.decode("\u0514\u0509\u051f\u053d\u0513\u052b\u0540\u0503\u053f\u0516\u0525\u051f\u0536\u0513\u054a\u050a\u052d\u050a\u054f\u051d\u053c\u053a\u0523\u050d\u0506\u054d\u0552\u0540\u0518\u0530\u0538\u0538\u054a\u0533\u0557\u053a\u055f\u0529\u0531\u0540\u051a\u055c\u0520\u052f\u0543\u053f\u0533\u053a\u0545\u052a\u0547\u0528\u053f\u0539\u0536\u0537",
                                (byte) 90, 67);
                        encryptedStrings[1] = EntryStrings.unmask("\u053a\u04fa\u0529\u04fc\u0518\u04f7\u04f4\u0502\u051f\u0525\u050e\u050b",
                                (byte) 90, 68);
                        encryptedStrings[2] = MessageStrings.decode("\u0563\u056c\u0543\u0591\u054c\u058d\u054f\u0575\u0567\u0574\u0566\u056a\u056c\u058f\u0596\u055a\u057f\u0580\u058e\u056d\u059c\u0573\u056f\u0582\u0597\u0592\u05a0\u058b\u057d\u0594\u059b\u0579",
                                (byte) 90, 69);
                        encryptedStrings[3] = TextStrings.decode("\u04fb\u0536\u050d\u051b\u051d\u052c\u053c\u053d\u0524\u0540\u0530\u04fd\u0538\u0517\u051d\u053a\u04fe\u054c\u052d\u0523\u050b\u053b\u0511\u0511\u0531\u0514\u0535\u0510\u0531\u0531\u0518\u0513",
                                (byte) 90, 67);
                        encryptedStrings[4] = ResourceStrings.decode("\u017d\u016a\u01a3\u018b\u01ae\u017a\u0193\u018f\u01aa\u01af\u01a8\u0182\u0183\u0188\u01b2\u0188\u0178\u019c\u019e\u01ac\u0180\u01bc\u0190\u01b9\u017f\u0192\u01b9\u0180\u01c0\u0199\u01bf\u019e\u0185\u01cb\u01a7\u018a\u0188\u0189\u01bb\u01aa\u01a1\u0194\u01b6\u019b",
                                (byte) 90, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = PayloadStrings.decode("\u04f4\u0538\u0512\u0527\u0516\u051c\u0514\u050b\u050e\u0533\u050e\u0517\u0528\u0526\u0501\u0509\u0505\u0509\u052b\u053a\u053b\u053f\u0516\u0517",
                                (byte) 90, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = ReserveStrings.decode("\u01a7\u01aa\u018e\u0184\u018e\u0185\u017c\u01b4\u0187\u01a4\u01ac\u016d\u01ac\u018d\u01b3\u017b\u01ae\u018c\u018d\u0177\u0178\u01af\u0186\u0187",
                                (byte) 90, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // An exception escaping here ends static initialisation. A non-Error surfaces as
            // ExceptionInInitializerError, and the class cannot be used afterwards.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is erased, so checked exceptions pass through without being declared. The RuntimeException
     * return type lets callers write "throw sneakyThrow(x)" as the end of a path.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeSite0(int index, long key) {
        // The link result is cached in cell 0 even when linking fails. Every later call then
        // rethrows that same LinkageError instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's exact (int, long) -> String type, so the (String) cast
            // and the argument types must stay as written. Changing them throws
            // WrongMethodTypeException even though the site is linked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle, shared by all five sites. Cells 0 and 2 to 5 hold the
        // sites themselves.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PacketFrameDecoder.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This must match c's declared signature exactly. A different return or parameter type makes
     * findStatic fail, and the failure is cached as NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites and handles, or the error raised while linking them.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first thread to publish a cell wins the compareAndSet. Later callers get back
         * the stored winner, so every thread uses the same call site, or the same error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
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
                // arguments[2] is the site's MethodType, because the arguments come in the order
                // (lookup, name, type). A target of any other type is rejected here, before
                // invokeExact can fail later.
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError already present as the cause is returned unchanged. Otherwise the
         * exception type picks the matching error, with IncompatibleClassChangeError as the
         * fallback.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable unchanged, checked or not, the same way sneakyThrow does.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
