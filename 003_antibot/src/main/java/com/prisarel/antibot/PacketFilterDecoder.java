package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class PacketFilterDecoder extends ByteToMessageDecoder {
    private static int markerByte = Integer.reverse(Integer.MIN_VALUE);
    private final ConnectionFilterHandler settings;
    private final TrafficTracker policy;
    private final boolean wrapWithFrame;
    @Nullable
    private final String fallbackHandlerName;
    private static final String secretTag;
    public static final String handlerTag;
    private static String[] encryptedStrings;
    private static String[] decryptedCache;
    private static int flagB;
    private static long keyD;
    private static long keyLongE;
    private static int arrayLenF;
    private static int flagG;
    private static int skipCountH;
    private static int flagI;
    private static int flagJ;
    private static long keyK;
    private static long keyLongA;
    private static int flagM;
    private static int minLengthN;
    private static int flagO;
    private static int skipCountP;
    private static int maxLengthQ;
    private static int flagR;
    private static int lengthLimitS;
    private static int flagT;
    private static int skipU;
    private static int flagV;
    private static int flagW;
    private static int minLengthX;
    private static int multiplierY;
    private static int stringsCount;
    private static int sizeAA;
    private static int maskAB;
    private static long keyLongB;
    private static long keyLongC;
    private static long keyC;
    private static int maskAE;
    private static long keyLongF;

    private static String resolveSecretTag(int mask, long keys) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(0, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, keys);
      } catch (Throwable t) {
        throw Linkage.pass(t);
      }
    }

    private static String resolveHandlerTag(int mask, long keys) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(2, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, keys);
      } catch (Throwable t) {
        throw Linkage.pass(t);
      }
    }

    private static String resolveMarker(int mask, long keys) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(3, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, keys);
      } catch (Throwable t) {
        throw Linkage.pass(t);
      }
    }

    private static String resolveLogMessage(int mask, long keys) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
        } catch (LinkageError error) {
          linked = Linkage.keep(4, null, error);
        }
      }
      try {
        return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, keys);
      } catch (Throwable t) {
        throw Linkage.pass(t);
      }
    }

    private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
        try {
          linked = Linkage.keep(1,
              MethodHandles.lookup().findStatic(PacketFilterDecoder.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
          linked = Linkage.keep(1, null, error);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
    }

    @Nullable
    private static String readLengthPrefixedString(ByteBuf buffer, int maxLength) {
      if (!buffer.isReadable(minLengthX)) return null;

      int length = buffer.readShort() * multiplierY;
      if (length <= 0 || length > maxLength) return null;
      if (!buffer.isReadable(length)) return null;

      String value = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_16BE);
      buffer.skipBytes(length);
      return value;
    }

    private static boolean isValidHandshake(ByteBuf buffer) {
      if (!buffer.isReadable()) return flagG != 0;
      buffer.skipBytes(skipCountH);

      String channel = readLengthPrefixedString(buffer, flagI);
      if (!resolveMarker(flagJ, keyK^keyLongA).equals(channel)) return flagM != 0;
      if (!buffer.isReadable(minLengthN)) return flagO != 0;
      buffer.skipBytes(skipCountP);

      String version = readLengthPrefixedString(buffer, maxLengthQ);
      if (version == null) return flagR != 0;
      if (!buffer.isReadable(lengthLimitS)) return flagT != 0;
      buffer.skipBytes(skipU);

      if (!buffer.isReadable()) return (flagV & 1) != 0;
      return (flagW & 1) != 0;
    }

    private void handleFrame(ChannelHandlerContext context, ByteBuf inputBuffer, List<Object> output) {
      if (!context.channel().isActive()) {
        // ignore everything that is sent after the connection is closed
        inputBuffer.skipBytes(inputBuffer.readableBytes());
        return;
      }

      if (!inputBuffer.isReadable()) return;
      inputBuffer.markReaderIndex();
      switch (inputBuffer.readUnsignedByte()) {
        case 0x02:
          if (inputBuffer.isReadable()) {
            if (!policy.isBanned(settings)) {
              inputBuffer.skipBytes(inputBuffer.readableBytes());
              context.close();
            } else {
              inputBuffer.resetReaderIndex();
              ByteBuf pooledBuffer = inputBuffer.retain().duplicate();
              output.add(wrapWithFrame ? new RefCountedByteBuf(pooledBuffer) : pooledBuffer);
              inputBuffer.skipBytes(inputBuffer.readableBytes());
            }
            return;
          }

          break;

        case 0xFE:
          if (!policy.isAllowed(settings)) {
            inputBuffer.skipBytes(inputBuffer.readableBytes());
            context.close();
            return;
          }

          if (inputBuffer.isReadable()) {
            int markerByte;
            boolean needValidate = (markerByte = inputBuffer.readUnsignedByte()) != PacketFilterDecoder.markerByte || inputBuffer.isReadable();
            if (needValidate) {
              if (!isValidHandshake(inputBuffer)) {
                inputBuffer.skipBytes(inputBuffer.readableBytes());
                context.close();
                return;
              }
            }
          }

          inputBuffer.resetReaderIndex();
          ByteBuf pooledBuffer = inputBuffer.retain().duplicate();
          output.add(wrapWithFrame ? new RefCountedByteBuf(pooledBuffer) : pooledBuffer);
          inputBuffer.skipBytes(inputBuffer.readableBytes());
          return;
      }

      inputBuffer.resetReaderIndex();
      context.pipeline().remove(this);

      if (fallbackHandlerName != null) {
        ChannelHandler fallbackHandler = context.pipeline().get(fallbackHandlerName);
        if (fallbackHandler != null) {
          context.pipeline().remove(fallbackHandler);
        }
      }
    }

    @Override
    protected void decode(ChannelHandlerContext context, ByteBuf input, List<Object> output) {
      try {
        handleFrame(context, input, output);
      } catch (Throwable err) {
        Logger2.error(resolveLogMessage(flagB, keyD^keyLongE), err, new Object[arrayLenF]);
      }
    }

    static {
      flagB = (0 >>> 178 | 0 << -178) & ~0;
      keyD = Long.reverse(-3825992733610945731L);
      keyLongE = Long.reverse(7638104968020361216L);
      arrayLenF = (0 >>> 42 | 0 << ~42 + 1) & ~0;
      flagG = Integer.reverse(0);
      skipCountH = (4 >>> 98 | 4 << ~98 + 1) & ~0;
      flagI = Integer.reverse(1744830464);
      flagJ = Integer.reverse(Integer.MIN_VALUE);
      keyK = Long.reverse(-3825992733610945731L);
      keyLongA = Long.reverse(7638104968020361216L);
      flagM = Integer.reverse(0);
      minLengthN = (6 >>> 225 | 6 << -225) & ~0;
      flagO = Integer.reverse(0);
      skipCountP = (192 >>> 134 | 192 << -134) & ~0;
      maxLengthQ = (536870912 >>> 116 | 536870912 << -116) & ~0;
      flagR = Integer.reverse(0);
      lengthLimitS = (16777216 >>> 118 | 16777216 << ~118 + 1) & ~0;
      flagT = 0 >>> 164 | 0 << -164;
      skipU = Integer.reverse(536870912);
      flagV = Integer.reverse(Integer.MIN_VALUE);
      flagW = Integer.reverse(0);
      minLengthX = Integer.reverse(1073741824);
      multiplierY = (2 >>> 96 | 2 << -96) & ~0;
      stringsCount = Integer.reverse(536870912);
      sizeAA = (16384 >>> 44 | 16384 << -44) & ~0;
      maskAB = (32 >>> 68 | 32 << ~68 + 1) & ~0;
      keyLongB = Long.reverse(-3825992733610945731L);
      keyLongC = Long.reverse(7638104968020361216L);
      maskAE = (25165824 >>> 247 | 25165824 << -247) & ~0;
      keyLongF = Long.reverse(-6852411683203919043L);
      decryptedCache = new String[stringsCount];
      encryptedStrings = new String[sizeAA];

      loadEncryptedStrings();

      secretTag = resolveSecretTag(maskAB, keyLongB^keyLongC);
      handlerTag = resolveHandlerTag(maskAE, keyLongF);
    }

    private static void loadEncryptedStrings() {
      try {
        keyC = -4842733077460752557L;
        long key = keyC ^ 0x1b1e63eb990f3aa6L;
        Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] b = new byte[8];
        b[0] = (byte) (key >>> 56);
        for(int i = 1; i < 8; ++i) {
          b[i] = (byte) (key << i * 8 >>> 56);
        }
        DESKeySpec des = new DESKeySpec(b);
        SecretKey desKey = skf.generateSecret(des);
        cipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
        int steps = 1;
        for (int i = 0; i < steps; i++) {
          switch (i) {
            case 0: {
              encryptedStrings[0] = StringDecoderC2.decodeA("", (byte) 16, 65);
              encryptedStrings[1] = DescriptorDecoder.decodeF("", (byte) 16, 70);
              encryptedStrings[2] = CommandStrings.decodeD("", (byte) 16, 68);
              encryptedStrings[3] = StringDecoderC2.decodeB("", (byte) 16, 66);
              break;
            }
            case 1: {
              encryptedStrings[0] = StringDecoderB.decodeA("", (byte) 16, 65);
              encryptedStrings[1] = StringDecoder72.decodeF("", (byte) 16, 70);
              encryptedStrings[2] = StringDecoderD.decodeF("", (byte) 16, 70);
              encryptedStrings[3] = StringDecoderC.decodeB("", (byte) 16, 66);
              break;
            }
            case 2: {
              encryptedStrings[0] = CipherUtil.decodeC("", (byte) 16, 67);
              break;
            }
            case 4: {
              encryptedStrings[0] = StringDecoderG2.decodeC("", (byte) 16, 67);
              break;
            }
          }
        }
      } catch (Throwable t) {
        throw rethrow(t);
      }
    }

    // Looked up by name from bootstrapCallSite, so the name must stay "a".
    private static String a(int idx, long salt)
      throws InvalidAlgorithmParameterException,
      InvalidKeyException, InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException {
      salt ^= 86L;
      long k = salt ^ 0x1b1e63eb990f3aa6L;
      if (decryptedCache[idx] == null) {
        Cipher cipher;
        SecretKeyFactory skf;
        try {
          cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
          skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
          throw new RuntimeException(StringDecoderB2.decodeA("", (byte) 120, 65));
        }
        byte[] b = new byte[8];
        b[0] = (byte) (k >>> 56);
        for (int i = 1; i < 8; i++) {
          b[i] = (byte) (k << i * 8 >>> 56);
        }
        DESKeySpec des = new DESKeySpec(b);
        SecretKey desKey = skf.generateSecret(des);
        cipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
        decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
      }
      return decryptedCache[idx];
    }

    // Bootstrap for the string call sites; binds them to the decryption method a.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketFilterDecoder.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB.decodeF("", (byte) 105, 70), PacketFilterDecoder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoder1.decodeE("", (byte) 105, 69) + name + ConfigTextLookup.decodeF("", (byte) 105, 70) + type.toString(), ex);
        }
    }

    @Generated
    public PacketFilterDecoder(ConnectionFilterHandler settings, TrafficTracker policy, boolean wrapWithFrame, @Nullable String fallbackHandlerName) {
        this.settings = settings;
        this.policy = policy;
        this.wrapWithFrame = wrapWithFrame;
        this.fallbackHandlerName = fallbackHandlerName;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily links and caches the call sites and the bootstrap handle, one cell each.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
