package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketDecoder extends ByteToMessageDecoder {

    private final AbstractPacketHandler owner;
    private final boolean verbose;
    /**
     * Static fields are set at class initialisation, before any instance exists, so defaultLimit
     * already holds its value here despite being declared below.
     */
    private int limit     = defaultLimit;

    private static int mask = Integer.reverse(-1);
    private static int maskL = Integer.reverse(536870912);
    private static int bufferLimit = (1048576 >>> 180 | 1048576 << -180) & ~0;
    private static int offsetA = (805306368 >>> 252 | 805306368 << ~252 + 1) & ~0;
    private static int fullMask = Integer.reverse(-1);
    private static int shift = 268435456 >>> 91 | 268435456 << -91;
    private static int frameSize = 0 >>> 91 | 0 << -91;
    private static long seedB = java.lang.Long.reverse(-8461328993436436714L);
    private static long seedC;
    private static long seedF = java.lang.Long.reverse(-534993649264363754L);
    private static long seedN = java.lang.Long.reverse(-534993649264363754L);
    private static long keyHigh = java.lang.Long.reverse(8214565720323784704L);
    private static long keyLow;
    private static long keyMid;
    private static int defaultLimit = 1342177280 >>> 156 | 1342177280 << ~156 + 1;
    public void setLimit(int limit) {
        this.limit = limit;
    }

    private static int tableSize = 2560 >>> 169 | 2560 << ~169 + 1;
    private static int cacheSize   = java.lang.Integer.reverse(-1610612736);
    private static String[] cache;
    private static String[] packets;

    public PacketDecoder(AbstractPacketHandler owner, boolean verbose) {
        this.owner = owner;
        this.verbose = verbose;
    }

    // Fills the table of encrypted constants that a(int, long) decrypts on demand.
    static {
        keyLow = java.lang.Long.reverse(-534993649264363754L);
        keyMid = java.lang.Long.reverse(-534993649264363754L);
        cache = new String[tableSize];
        packets = new String[cacheSize];
        try {

            seedC = 7561404489510078801L;
            long encKey = seedC ^ 0x128E3BC4A80CA447L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 60 + 9, 50 + 33, 36 + 11, 12 + 55, 20 + 46, 31 + 36, 24 + 23, 70 + 10, 23 + 52, 17 + 50, 83, 31 + 22, 15 + 65, 28 + 69, 30 + 70, 65 + 35, 40 + 65, 51 + 59, 43 + 60}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{61 + 7, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(encKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                // Byte i takes bits 63-8i down to 56-8i, most significant first. For example,
                // 0x0102030405060708 gives bytes 01, 02, ... 08.
                keyBytes[i] = (byte)((int)(encKey << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            int count = 1;

            for(int step = 0; step < count; ++step) {
                switch(step) {
                    case 1:
                        packets[0] = ErrorMessages.decode("\u0599\u0572\u0572\u05a7\u05a5\u0587\u0577\u05a9\u0595\u0598\u057c\u059f\u0582\u0570\u0590\u0587\u056c\u0566\u0584\u0597\u0576\u05a4\u0588\u059b\u05a6\u0595\u05ba\u05b1\u058b\u0595\u059f\u0597\u0581\u0599\u0584\u059e\u05b6\u05b8\u05c6\u05b7\u0593\u05a7\u05ce\u05c5\u0587\u05cb\u05cb\u0589\u05be\u0591\u0591\u05ce\u0594\u05d6\u059d\u059e", (byte) 110, 69);
                        packets[1] = StringDecoderAlpha.decode("\u052e\u054c\u0549\u054d\u052e\u054e\u057f\u054e\u053d\u053b\u055e\u0547", (byte) 110, 68);
                        packets[2] = StringDecoderC2.decode("\u0578\u0579\u0568\u0557\u053b\u052f\u0557\u055a\u054e\u0549\u0559\u055a\u0563\u0543\u0584\u0552\u0561\u0540\u0566\u0546\u0576\u058d\u054c\u055b\u0549\u054c\u0544\u057c\u054d\u0547\u0582\u054f", (byte) 110, 67);
                        packets[3] = StringDecoderB.decode("\u0193\u01b3\u01be\u01b2\u01b1\u01a4\u01b4\u01ce\u01a5\u019d\u01b6\u01d5\u01af\u01b1\u01ad\u01b9\u01b2\u01b4\u01d0\u019f\u01a6\u01dc\u01c7\u01e0\u01a5\u01b9\u01bd\u01e3\u01bb\u01f0\u01c5\u01db", (byte) 110, 66);
                        packets[4] = StringDecrypterC.decode("\u055d\u059d\u0598\u058e\u0576\u0597\u0568\u059d\u059d\u0579\u0585\u0588\u05a1\u056e\u05a8\u05b0\u056d\u059c\u0573\u058e\u0577\u05b9\u05b1\u05ab\u05ac\u05b1\u057b\u05af\u05b0\u0599\u05ab\u05a1", (byte) 110, 69);
                        break;
                    case 0:
                        packets[0] = ArrayTextDecoder.decode("\u0599\u0572\u0572\u05a7\u05a5\u0587\u0577\u05a9\u0595\u0598\u057c\u059f\u0582\u0570\u0590\u0587\u056c\u0566\u0584\u0597\u0576\u05a4\u0588\u059b\u05a6\u0595\u05ba\u05b1\u058b\u0595\u059f\u0597\u0581\u0599\u0584\u059e\u05b6\u05b8\u05c6\u05b7\u0593\u05a7\u05cc\u0598\u059b\u05c8\u05a8\u05a9\u05a7\u05d5\u05c3\u05c8\u0595\u05d6\u059d\u059e", (byte) 110, 69);
                        packets[1] = MessageBundleFour.decode("\u054c\u055a\u0572\u054e\u0549\u0535\u0559\u0551\u0552\u054b\u0580\u0547", (byte) 110, 67);
                        packets[2] = MessageBundleSeven.decode("\u01d4\u01d5\u01c4\u01b3\u0197\u018b\u01b3\u01b6\u01aa\u01a5\u01b5\u01a8\u019c\u01af\u01b8\u01e3\u01bb\u01e0\u01da\u01e0\u01e3\u01d7\u01ae\u01af", (byte) 110, 66);
                        packets[3] = StringDecoderA.decode("\u0537\u0557\u0562\u0556\u0555\u0548\u0558\u0572\u0549\u0541\u055a\u0552\u0560\u055a\u0543\u0577\u0552\u0556\u0585\u0542\u0555\u0565\u0552\u0553", (byte) 110, 68);
                        packets[4] = StringDecoder14.decode("\u0532\u0572\u056d\u0563\u054b\u056c\u053d\u0572\u0572\u054e\u055a\u055d\u0576\u0543\u057d\u0585\u0542\u0571\u0548\u0563\u054c\u0549\u0568\u0561\u0584\u057f\u0552\u0593\u0566\u0547\u0550\u0591", (byte) 110, 67);
                        break;
                    case 2:
                        packets[0] = CipherStringsD.decode("\u018e\u01ce\u0192\u01b6\u01d5\u01cb\u01a7\u01c6\u01ad\u01cf\u01be\u01ae\u01ab\u01e0\u01cb\u01d9\u01e5\u01b8\u01d7\u01c0\u01b8\u01b1\u01ae\u01af", (byte) 110, 66);
                        break;
                    case 4:
                        packets[0] = EncodedTextE.decode("\u018f\u018e\u01a7\u01cd\u0196\u01d9\u01a6\u01cf\u01b2\u01a7\u01a6\u01a3", (byte) 110, 65);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts the constant at the given index on first use and caches it.
    private static String a(int index, long k2) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The same key long must come out here as in the static block, or doFinal fails with bad
        // padding or yields garbage.
        long keyLong = k2 ^ 0x4EL ^ 0x128E3BC4A80CA447L;
        // No lock is taken. Concurrent first calls may each decrypt, but both store a string
        // decoded from the same input with the same key.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {53 + 15, 18 + 51, 72 + 11, 14 + 33, 38 + 29, 53 + 13, 80 - 13, 45 + 2, 19 + 61, 30 + 45, 34 + 33, 14 + 69, 24 + 29, 4 + 76, 79 + 18, 55 + 45, 100, 68 + 37, 12 + 98, 44 + 59}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{48 + 20, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u047a\u047c\u0483\u0489\u048d\u0487\u048b\u046f\u0473", (byte) 24, 65));
            }
            byte[] key = new byte[8];
            key[0] = (byte)((int)(keyLong >>> 56));
            for(int i = 1; i < 8; ++i) {
                key[i] = (byte)((int)(keyLong << i * 8 >>> 56));
            }
            DESKeySpec desKeySpec = new DESKeySpec(key);
            Key desKey = keyFactory.generateSecret(desKeySpec);
            // The IV is 8 bytes to match the DES block size. It never changes, so the output
            // depends only on key and input.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, desKey, iv);
            // index must be within both cache and packets. A null or non-Base64 entry in packets
            // makes the Base64 decoder throw.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(packets[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        Channel channel = ctx.channel();
        if (channel.isActive()) {
            // State and registry are fetched for every frame, so a state change applies from the
            // next frame on.
            ChannelState state = owner.getListener().getState();
            PacketRegistry registry = state.getRegistry(verbose);
            // An empty buffer yields no packet and reads nothing.
            if (in.readableBytes() == 0) {
                return;
            }
            int id = ByteBufCodec.readVarInt(in);
            PacketPart packet = registry.createPacket(id);
            // limit is handed to the packet's own reader. setLimit changes it for frames decoded
            // afterwards.
            packet.read(in, limit);
            if (in.isReadable()) {
                // Any byte left after packet.read means the packet consumed less than the frame
                // held. The frame is rejected instead of being passed on with trailing data. The
                // message reports packet class, id, state, registry and the leftover byte count.
                throw new QuietException(stringSite0(frameSize, seedB ^ keyHigh) + packet.getClass().getSimpleName() + stringSite1(bufferLimit, seedF) + id + stringSite2(shift & fullMask, keyLow) + state + stringSite3(offsetA, keyMid) + registry + stringSite4(maskL & mask, seedN) + in.readableBytes());
            }
            out.add(packet);
        }
    }

    // Bootstrap for the string call sites; binds them to the static method named "a".
    private static Object c(MethodHandles.Lookup caller, String name, MethodType invokedType) {
        try {
            // The name passed in is used only in the error message. The target is always the same
            // static method, adapted by asType to the type the site asks for.
            return new MutableCallSite(caller.findStatic(PacketDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ActionTextDecoder.decode("\u051b\u053d\u053f\u051f\u0543\u0562\u055a\u0570\u055c\u052b\u0569\u055f\u056d\u0567\u0530\u0555\u0577\u0576\u056e\u0574\u056e\u0543", (byte) 55, 70), PacketDecoder.class.getClassLoader()))
                    .asType(invokedType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decode("\u04bd\u04ca\u04c9\u048c\u04cc\u04c8\u04c3\u04cc\u04d7\u04c6\u0493\u04c6\u04d4\u04db\u04d1\u04cb\u04d9\u04df\u049b\u0825\u0827\u082e\u0834\u0838\u0832\u0836\u081a\u081e\u04b0", (byte) 55, 67) + name + ChunkStringDecoder.decode("\u0494", (byte) 55, 68) + invokedType.toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so checked exceptions leave unchecked.
     * It never returns. The return type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String stringSite0(int index0, long k2) {
        Object target;
        CallSiteLink linked = (CallSiteLink) CallSiteLink.cells.get(0);
        if (linked == null) {
            try {
                target = CallSiteLink.site(linkHandle(), MethodHandles.lookup(), "\u3e80", stringType());
                // A link failure is stored rather than retried. Every later call rethrows the same
                // LinkageError from get().
                linked = CallSiteLink.keep(0, target, null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String shape. site() has already checked
            // the target type against stringType(), and the cast fixes the return type.
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(index0, k2);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                // The bootstrap handle is looked up once and shared by all five call sites.
                link = CallSiteLink.keep(1, MethodHandles.lookup()
                        .findStatic(PacketDecoder.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted to a LinkageError so it can be cached
                // the same way as a direct LinkageError.
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] sig = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, sig);
    }

    private static MethodType stringType() {
        Class<?>[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String stringSite1(int index0, long k2) {
        Object target;
        CallSiteLink linked = (CallSiteLink) CallSiteLink.cells.get(2);
        if (linked == null) {
            try {
                target = CallSiteLink.site(linkHandle(), MethodHandles.lookup(), "\u3e83", stringType());
                linked = CallSiteLink.keep(2, target, null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(index0, k2);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite2(int index0, long k2) {
        Object target;
        CallSiteLink linked = (CallSiteLink) CallSiteLink.cells.get(3);
        if (linked == null) {
            try {
                target = CallSiteLink.site(linkHandle(), MethodHandles.lookup(), "\u3e86", stringType());
                linked = CallSiteLink.keep(3, target, null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(index0, k2);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite3(int index0, long k2) {
        Object target;
        CallSiteLink linked = (CallSiteLink) CallSiteLink.cells.get(4);
        if (linked == null) {
            try {
                target = CallSiteLink.site(linkHandle(), MethodHandles.lookup(), "\u3e89", stringType());
                linked = CallSiteLink.keep(4, target, null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(index0, k2);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String stringSite4(int index0, long k2) {
        Object target;
        CallSiteLink linked = (CallSiteLink) CallSiteLink.cells.get(5);
        if (linked == null) {
            try {
                target = CallSiteLink.site(linkHandle(), MethodHandles.lookup(), "\u3e8c", stringType());
                linked = CallSiteLink.keep(5, target, null);
            } catch (LinkageError error) {
                linked = CallSiteLink.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget()
                    .invokeExact(index0, k2);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static final class CallSiteLink {
        final Object value;
        final LinkageError error;
        /**
         * Slot 1 holds the bootstrap handle. Slots 0 and 2 to 5 hold the five string call sites.
         */
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(6);

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a slot. A thread that loses the
            // race returns the winner's entry, so every caller of a slot sees the same target or
            // the same error.
            cells.compareAndSet(index, null, new CallSiteLink(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown on every call. value is returned only when linking
            // succeeded.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Errors pass through unchanged. Any other Throwable from bootstrap is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType requested by the linker. A target of any other shape
                // is refused here, so the later invokeExact calls cannot fail on type.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                // The bootstrap must take at least two parameters with Lookup first, and args[2]
                // must be a Class.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object type = args[2];
                Class<?> expected = (Class<?>) type;
                // The identity handle converts the bootstrap result to the expected class. invoke
                // applies boxing or unboxing and casts.
                MethodHandle caster = MethodHandles.identity(expected);
                Object value = boot.invokeWithArguments(args);
                return caster.invoke(value);
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException err) {
            Throwable cause;
            // A cause that is already a LinkageError is returned as is.
            if (err.getCause() instanceof LinkageError) {
                cause = err.getCause();
                LinkageError mapped = (LinkageError) cause;
                return mapped;
            }
            LinkageError error = new IncompatibleClassChangeError(err.getMessage());
            // The exception types tested are disjoint, so at most one of these replaces the
            // IncompatibleClassChangeError default.
            if (err instanceof IllegalAccessException) {
                error = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(err.getMessage());
            }
            // The reflective exception's own cause is preferred, with the exception itself as the
            // fallback.
            cause = err.getCause() == null ? err : err.getCause();
            Throwable throwable = cause;
            error.initCause(throwable);
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow. It lets the Throwable from invokeExact
         * leave a method that declares no checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
