package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.NbtCompound;
import io.netty.buffer.ByteBuf;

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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class CaptchaPacket implements Packet {

  private final int packetId;
  private final boolean enabled;
  private final int slot;
  private final int slotCount;
  private final Set<String> entries;
  private final String label;
  private final int width;
  private final long timestamp;
  private final int level;
  private final int height;
  private final String title;
  private final int variant;
  private final boolean locked;
  private final boolean visible;
  private final boolean animated;
  private final boolean flagged;
  private final boolean muted;
  private final NbtCompound optionTag;
  private final NbtCompound altOptionTag;
  private final NbtCompound defaultTag;
  private final NbtCompound stateTag;
  private final NbtCompound extraTag;
  private final NbtCompound primaryTag;
  private final NbtCompound ownerTag;
  private final NbtCompound secondaryTag;
  private final NbtCompound fallbackTag;

  private static int enabledDefault = (0 >>> 241 | 0 << -241) & ~0;
  private static int slotDefault = (0 >>> 100 | 0 << -100) & ~0;
  private static int slotCountDefault;
  private static int entryCount;
  private static int entryIndex;
  private static int entryStringIndex;
  private static long entryKey;
  private static long entryKeyMask;
  private static int levelDefault;
  private static int heightDefault;
  private static int titleIndex;
  private static int titleIndexMask;
  private static long titleKey;
  private static int variantDefault;
  private static int lockedDefault;
  private static int visibleDefault;
  private static int animatedDefault;
  private static int flaggedDefault;
  private static int mutedDefault;
  private static int testDefault;
  private static int codeDefault;
  private static int scoreDefault;
  private static int clearDefault;
  private static int tagNameIndex;
  private static long tagNameKey;
  private static int decodedCount;
  private static int encodedCount;
  private static String[] _xor_decoder;
  private static String[] _xor;
  private static long stringSeed;

  static {
    slotCountDefault = Integer.reverse(0);
    entryCount = 262144 >>> 242 | 262144 << ~242 + 1;
    entryIndex = (0 >>> 66 | 0 << -66) & ~0;
    entryStringIndex = Integer.reverse(0);
    entryKey = Long.reverse(6957856859669467584L);
    entryKeyMask = Long.reverse(-1441151880758558720L);
    levelDefault = 0 >>> 241 | 0 << ~241 + 1;
    heightDefault = Integer.reverse(0);
    titleIndex = Integer.reverse(Integer.MIN_VALUE);
    titleIndexMask = Integer.reverse(-1);
    titleKey = Long.reverse(-8318353076371254848L);
    variantDefault = Integer.reverse(0);
    lockedDefault = (4096 >>> 108 | 4096 << -108) & ~0;
    visibleDefault = 131072 >>> 145 | 131072 << ~145 + 1;
    animatedDefault = Integer.reverse(0);
    flaggedDefault = (0 >>> 153 | 0 << -153) & ~0;
    mutedDefault = Integer.reverse(Integer.MIN_VALUE);
    testDefault = Integer.reverse(0);
    codeDefault = Integer.reverse(0);
    scoreDefault = Integer.reverse(0);
    clearDefault = (0 >>> 86 | 0 << -86) & ~0;
    tagNameIndex = (Integer.MIN_VALUE >>> 254 | Integer.MIN_VALUE << ~254 + 1) & ~0;
    tagNameKey = Long.reverse(-8318353076371254848L);
    decodedCount = (48 >>> 68 | 48 << -68) & ~0;
    encodedCount = (201326592 >>> 90 | 201326592 << -90) & ~0;
    _xor_decoder = new String[decodedCount];
    _xor = new String[encodedCount];
    loadEncryptedStrings();
  }

  @Generated
  public CaptchaPacket(int packetId, boolean enabled, int slot, int slotCount, Set<String> entries, String label, int width, long timestamp, int level, int height, String title, int variant, boolean locked, boolean visible, boolean animated, boolean flagged, boolean muted, NbtCompound optionTag, NbtCompound altOptionTag, NbtCompound defaultTag, NbtCompound stateTag, NbtCompound extraTag, NbtCompound primaryTag, NbtCompound ownerTag, NbtCompound secondaryTag, NbtCompound fallbackTag) {
    this.packetId = packetId;
    this.enabled = enabled;
    this.slot = slot;
    this.slotCount = slotCount;
    this.entries = entries;
    this.label = label;
    this.width = width;
    this.timestamp = timestamp;
    this.level = level;
    this.height = height;
    this.title = title;
    this.variant = variant;
    this.locked = locked;
    this.visible = visible;
    this.animated = animated;
    this.flagged = flagged;
    this.muted = muted;
    this.optionTag = optionTag;
    this.altOptionTag = altOptionTag;
    this.defaultTag = defaultTag;
    this.stateTag = stateTag;
    this.extraTag = extraTag;
    this.primaryTag = primaryTag;
    this.ownerTag = ownerTag;
    this.secondaryTag = secondaryTag;
    this.fallbackTag = fallbackTag;
  }

  // Decrypts the string at the given index once and caches it
  private static String a(int index, long key)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
             IllegalBlockSizeException {
    String value = _xor_decoder[index];
    if (value != null) {
      return value;
    }

    long k = key ^ (long) 0x37 ^ 0x0a0c43d309e7f73aL;

    Cipher cipher;
    SecretKeyFactory secretKeyFactory;
    try {
      cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new RuntimeException(StringDecoder01.decode("", (byte) 114, 66));
    }

    byte[] buffer = new byte[8];
    buffer[0] = (byte) (k >>> 56);
    for (int i = 1; i < 8; i++) {
      buffer[i] = (byte) ((k << (i * 8)) >>> 56);
    }
    SecretKey key2 = secretKeyFactory.generateSecret(new DESKeySpec(buffer));
    cipher.init(2, key2, new IvParameterSpec(new byte[8]));

    value = new String(
        cipher.doFinal(Base64.getDecoder().decode(_xor[index])), StandardCharsets.UTF_8
    );
    _xor_decoder[index] = value;
    return value;
  }

  private static void loadEncryptedStrings() {
    try {
      stringSeed = 254657238757732614L;
      long k = stringSeed ^ 0x0a0c43d309e7f73aL;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
      byte[] buffer = new byte[8];
      buffer[0] = (byte) (k >>> 56);
      for (int i = 1; i < 8; i++) {
        buffer[i] = (byte) ((k << (i * 8)) >>> 56);
      }
      SecretKey key = secretKeyFactory.generateSecret(new DESKeySpec(buffer));
      cipher.init(2, key, new IvParameterSpec(new byte[8]));
      int parts = 1;
      for (int part = 0; part < parts; part++) {
        switch (part) {
          case 0: {
            _xor[0] = MessageDecoder.decode("", (byte) 48, 66);
            _xor[1] = StringDecoder.decode("", (byte) 48, 66);
            _xor[2] = StringDecoderTwo.decode("", (byte) 48, 68);
            break;
          }
          case 1: {
            _xor[0] = StringDecoderF2.decode("", (byte) 48, 70);
            _xor[1] = StringDecoder17.decode("", (byte) 48, 70);
            _xor[2] = StringDecoder10.decode("", (byte) 48, 68);
            break;
          }
          case 2: {
            _xor[0] = StringDecoder11.decode("", (byte) 48, 69);
            break;
          }
          case 4: {
            _xor[0] = DescriptorStrings.decode("", (byte) 48, 69);
            break;
          }
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // Links a call site to the static decryptor a(int, long)
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(CaptchaPacket.class,
          new String(new byte[] {97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(BootstrapDescriptor.decode("", (byte) 10, 68),
              CaptchaPacket.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      throw new RuntimeException(LinkErrorMessage.decode("", (byte) 10, 70) + name
          + LinkErrorDetail.decode("", (byte) 10, 66) + type.toString(), e);
    }
  }

  private void writeTag(ByteBuf buffer, NbtCompound nbtCompound) {
    PacketBufferUtil.writeNbt(buffer, nbtCompound, invokeA(tagNameIndex, tagNameKey));
  }

  public CaptchaPacket(int packetId, AntiBotSettings antiBotSettings) {
    this(
        packetId,
        enabledDefault != 0,
        slotDefault,
        slotCountDefault,
        WrappedSet.wrapAll(defaultEntries()),
        antiBotSettings.getLabel(),
        antiBotSettings.getWidth(),
        0L,
        levelDefault,
        heightDefault,
        invokeC(titleIndex & titleIndexMask, titleKey),
        variantDefault,
        lockedDefault != 0,
        visibleDefault != 0,
        animatedDefault != 0,
        flaggedDefault != 0,
        mutedDefault != 0,
        antiBotSettings.getOptionTag(ProtocolVersion.V1_16_2),
        antiBotSettings.getOptionTag(ProtocolVersion.V1_18_2),
        antiBotSettings.getTag(ProtocolVersion.V1_16_1),
        antiBotSettings.getTag(ProtocolVersion.V1_16_2),
        antiBotSettings.getTag(ProtocolVersion.V1_18_2),
        antiBotSettings.getTag(ProtocolVersion.V1_19),
        antiBotSettings.getTag(ProtocolVersion.V1_19_1),
        antiBotSettings.getTag(ProtocolVersion.V1_19_4),
        antiBotSettings.getTag(ProtocolVersion.V1_20)
    );
  }

  private static String[] defaultEntries() {
    String[] strings = new String[entryCount];
    strings[entryIndex] = invokeB(entryStringIndex, entryKey ^ entryKeyMask);
    return strings;
  }

  @Override
  public void write(ByteBuf buffer, ProtocolVersion protocolVersion) {
    buffer.writeInt(this.packetId);
    if (protocolVersion.isAtLeast(ProtocolVersion.V1_16_2)) {
      buffer.writeBoolean(this.enabled);
    }

    if (protocolVersion.isBelow(ProtocolVersion.V1_20_2)) {
      buffer.writeByte(this.slot);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_16)) {
      if (protocolVersion.isBelow(ProtocolVersion.V1_20_2)) {
        buffer.writeByte(this.slotCount);
      }

      PacketBufferUtil.writeVarInt(buffer, this.entries.size());

      for (String s : this.entries) {
        PacketBufferUtil.writeString(buffer, s);
      }

      if (protocolVersion.isBelow(ProtocolVersion.V1_20_2)) {
        if (protocolVersion.isAtLeast(ProtocolVersion.V1_20)) {
          this.writeTag(buffer, this.fallbackTag);
        } else if (protocolVersion.isAtLeast(ProtocolVersion.V1_19_4)) {
          this.writeTag(buffer, this.secondaryTag);
        } else if (protocolVersion.isAtLeast(ProtocolVersion.V1_19_1)) {
          this.writeTag(buffer, this.ownerTag);
        } else if (protocolVersion == ProtocolVersion.V1_19) {
          this.writeTag(buffer, this.primaryTag);
        } else if (protocolVersion == ProtocolVersion.V1_18_2) {
          this.writeTag(buffer, this.extraTag);
        } else if (protocolVersion.isAtLeast(ProtocolVersion.V1_16_2)) {
          this.writeTag(buffer, this.stateTag);
        } else {
          this.writeTag(buffer, this.defaultTag);
        }
      }

      if (protocolVersion.isBelow(ProtocolVersion.V1_20_2)) {
        if (!protocolVersion.isAtLeast(ProtocolVersion.V1_19) && !protocolVersion.isAtMost(ProtocolVersion.V1_16_1)) {
          if (protocolVersion == ProtocolVersion.V1_18_2) {
            this.writeTag(buffer, this.altOptionTag);
          } else {
            this.writeTag(buffer, this.optionTag);
          }
        } else {
          PacketBufferUtil.writeString(buffer, this.label);
        }

        PacketBufferUtil.writeString(buffer, this.label);
      }
    } else if (protocolVersion.isAbove(ProtocolVersion.V1_9)) {
      buffer.writeInt(this.width);
    } else {
      buffer.writeByte(this.width);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_15) && protocolVersion.isBelow(ProtocolVersion.V1_20_2)) {
      buffer.writeLong(this.timestamp);
    }

    if (protocolVersion.isBelow(ProtocolVersion.V1_14)) {
      buffer.writeByte(this.level);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_16_2)) {
      PacketBufferUtil.writeVarInt(buffer, this.height);
    } else {
      buffer.writeByte(this.height);
    }

    if (protocolVersion.isBelow(ProtocolVersion.V1_16)) {
      PacketBufferUtil.writeString(buffer, this.title);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_14)) {
      PacketBufferUtil.writeVarInt(buffer, this.variant);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_18)) {
      PacketBufferUtil.writeVarInt(buffer, this.variant);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_8)) {
      buffer.writeBoolean(this.locked);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_15)) {
      buffer.writeBoolean(this.visible);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_20_2)) {
      buffer.writeBoolean(this.animated);
      if (protocolVersion.isAtLeast(ProtocolVersion.V1_20_5)) {
        PacketBufferUtil.writeVarInt(buffer, this.width);
      } else {
        PacketBufferUtil.writeString(buffer, this.label);
      }

      PacketBufferUtil.writeString(buffer, this.label);
      buffer.writeLong(this.timestamp);
      buffer.writeByte(this.slot);
      buffer.writeByte(this.slotCount);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_16)) {
      buffer.writeBoolean(this.flagged);
      buffer.writeBoolean(this.muted);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_19)) {
      buffer.writeBoolean(testDefault != 0);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_20)) {
      PacketBufferUtil.writeVarInt(buffer, codeDefault);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_21_2)) {
      PacketBufferUtil.writeVarInt(buffer, scoreDefault);
    }

    if (protocolVersion.isAtLeast(ProtocolVersion.V1_20_5)) {
      buffer.writeBoolean(clearDefault != 0);
    }
  }

  @Override
  public PacketType getPacketType() {
    return PacketType.JOIN_GAME;
  }

  private static final AtomicReferenceArray<CallSiteLinkage> _call = new AtomicReferenceArray<>(4);

  private static String invokeA(int index, long key) {
    CallSiteLinkage cell = _call.get(0);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cell = CallSiteLinkage.keep(0, null, error);
      }
    }

    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage cell = _call.get(1);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaPacket.class, "", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (LinkageError error) {
        cell = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = new Class[3];
    parameterTypes[0] = MethodHandles.Lookup.class;
    parameterTypes[1] = String.class;
    parameterTypes[2] = MethodType.class;
    return MethodType.methodType(Object.class, parameterTypes);
  }

  private static MethodType decryptType() {
    Class<?>[] parameterTypes = new Class[2];
    parameterTypes[0] = int.class;
    parameterTypes[1] = long.class;
    MethodType mt = MethodType.methodType(String.class, parameterTypes);
    return mt;
  }

  private static String invokeB(int index, long key) {
    CallSiteLinkage cell = _call.get(2);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cell = CallSiteLinkage.keep(2, null, error);
      }
    }

    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static String invokeC(int index, long key) {
    CallSiteLinkage cell = _call.get(3);
    if (cell == null) {
      try {
        cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (LinkageError error) {
        cell = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static final class CallSiteLinkage {

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int index, Object value, LinkageError error) {
      CallSiteLinkage existing = _call.get(index);
      if (existing == null) {
        _call.compareAndSet(index, null, new CallSiteLinkage(value, error));
      }
      return _call.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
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

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        MethodType type = bootstrap.type();
        if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object result = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(result);
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        error = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(ex.getMessage());
      }
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
