/*
 * Keeps per-flag tables that map packet classes to numeric ids and ids to handler factories, and
 * uses them to encode and decode packets over Netty buffers. Encoding picks the table set for the
 * packet's type, then the table for the flag's ordinal, writes the id as a VarInt and lets the
 * packet write its own body. Decoding runs the other way: it finds the handler factory by id,
 * builds a fresh handler, lets it read the buffer and rejects the packet if the read fails or
 * leaves bytes unread. Error messages are built from strings returned by the indexed call-site
 * helpers, whose links are cached in shared CallSiteCell slots.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.protocol.exception.MalformedPacketException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.handler.codec.DecoderException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

public class CallSiteBootstrap {

  /**
   * Each of these arrays is indexed by PacketFlag ordinal, one map per flag; the encoder and
   * decoder both index them this way.
   */
  private final Map<Class<? extends PacketWritable>, Integer>[] checkIdsSecond;
  private final Map<Class<? extends PacketWritable>, Integer>[] bidirectionalIds;
  private final Map<Integer, Supplier<? extends PacketHandler>>[] factories;
  private final Map<Integer, Supplier<? extends PacketHandler>>[] factoriesSecond;
  private final Map<Integer, Supplier<? extends PacketHandler>>[] bidirectionalFactories;

  /**
   * Only this array is filled here, through a(HashMap::new), so each flag slot from mapStartIndex
   * up holds an empty map at construction.
   */
  private final Map<Class<? extends PacketWritable>, Integer>[] maskA =
      a(HashMap::new);

  // Index and key operands passed to the string call sites.
  private static long encodeNullFlagKey;
  private static long createMissingMapPrefixKeyMask;
  private static long createMissingMapSuffixKeyMask;
  private static long createMissingMapPrefixKey;
  private static int readFailureFlagIndex;
  private static long createMissingMapSuffixKey;
  private static long encodeUnknownTypeKey;
  private static int encodeNullFlagIndex;
  private static int createNullFlagIndex;
  private static int createUnknownTypeIndex;
  private static long encodeMissingMapSuffixKeyMask;
  private static long encodeMissingMapSuffixKey;
  private static int trailingBytesTypeIndexMask;
  private static int encodeMissingMapPrefixIndex;
  private static int trailingBytesFlagIndexMask;
  private static int trailingBytesFlagIndex;
  private static long trailingBytesPrefixKey;
  private static int readFailureBytesIndex;
  private static long encodeMissingIdPrefixKeyMask;
  private static long readFailurePrefixKey;
  private static long readFailureFlagKey;
  private static long encodeMissingIdMiddleKey;
  private static long encodeMissingIdPrefixKey;
  private static int encodeMissingIdPrefixIndex;
  private static int encodeUnknownTypeIndex;
  private static long encodeMissingMapPrefixKeyMask;
  private static int readFailurePrefixIndex;
  private static long trailingBytesFlagKey;
  private static int readFailureTypeIndex;
  private static long encodeMissingIdMiddleKeyMask;
  private static int encodeMissingIdMiddleIndex;
  private static int encodeMissingIdSuffixIndex;
  private static int readFailureTypeIndexMask;
  private static int createMissingMapPrefixIndex;
  private static int trailingBytesPrefixIndexMask;
  private static long trailingBytesTypeKey;
  private static long trailingBytesCountKey;
  private static int trailingBytesTypeIndex;
  private static long trailingBytesCountKeyMask;
  private static int trailingBytesPrefixIndex;
  private static long readFailureTypeKey;
  private static long readFailureBytesKey;
  private static long readFailureBytesKeyMask;
  private static long createNullFlagKey;
  private static int readFailureFlagIndexMask;
  private static long encodeMissingIdSuffixKey;
  private static int createNullFlagIndexMask;
  private static int encodeMissingMapSuffixIndex;
  private static int mapStartIndex;
  private static long encodeMissingMapPrefixKey;
  private static int trailingBytesCountIndex;
  private static long createUnknownTypeKey;
  private static int createMissingMapSuffixIndex;

  /**
   * Encodes writable into a new I/O buffer: id as VarInt first, then the body written by the
   * packet for the given flag. For a FIRST packet with a flag of ordinal 2 whose class maps to 5,
   * maskA[2] yields 5 and one byte 0x05 precedes the body.
   */
  @CheckReturnValue
  public ByteBuf a(
      ByteBufAllocator allocator,
      PacketFlag flag,
      PacketWritable writable) {
    // A null flag is rejected here, before flag.ordinal() would be reached further down.
    if (flag == null) {
      throw new IllegalArgumentException(decryptString9(encodeNullFlagIndex, encodeNullFlagKey));
    }

    PacketType packetType = writable.getType();
    Map<Class<? extends PacketWritable>, Integer>[] maps;
    // The packet's own type, not the caller, decides which id table set is searched; a null type
    // makes the enum switch throw NullPointerException.
    switch (packetType) {
      case FIRST:
        maps = maskA;
        break;
      case SECOND:
        maps = checkIdsSecond;
        break;
      case BIDIRECTIONAL:
        maps = bidirectionalIds;
        break;
      default:
        throw new IllegalArgumentException(
            decryptString10(encodeUnknownTypeIndex, encodeUnknownTypeKey) + packetType);
    }

    ByteBuf buf = allocator.ioBuffer();
    // A flag slot can be null when a(Supplier) started filling at a nonzero mapStartIndex; that
    // case is reported below rather than as a NullPointerException.
    Map<Class<? extends PacketWritable>, Integer> integerMap = maps[flag.ordinal()];
    if (integerMap == null) {
      throw new IllegalArgumentException(
          decryptString11(encodeMissingMapPrefixIndex,
                  encodeMissingMapPrefixKey ^ encodeMissingMapPrefixKeyMask)
              + flag
              + decryptString12(encodeMissingMapSuffixIndex,
                  encodeMissingMapSuffixKey ^ encodeMissingMapSuffixKeyMask));
    }

    // Lookup is by exact runtime class, so a subclass of a registered packet class gets no id
    // unless it is registered itself.
    Integer integer = integerMap.get(writable.getClass());
    if (integer == null) {
      throw new IllegalArgumentException(
          decryptString13(encodeMissingIdPrefixIndex,
                  encodeMissingIdPrefixKey ^ encodeMissingIdPrefixKeyMask)
              + writable.getClass().getCanonicalName()
              + decryptString14(encodeMissingIdMiddleIndex,
                  encodeMissingIdMiddleKey ^ encodeMissingIdMiddleKeyMask)
              + flag
              + decryptString15(encodeMissingIdSuffixIndex, encodeMissingIdSuffixKey));
    }

    BufferCodec.writeVarInt(buf, integer);
    writable.write(buf, flag);
    return buf;
  }

  /**
   * Builds one map per PacketFlag constant so the array can be indexed by ordinal. Generic arrays
   * cannot be created directly, hence the raw Map[] and the unchecked suppression.
   */
  @SuppressWarnings("unchecked")
  private <T, V> Map<T, V>[] a(Supplier<? extends Map<T, V>> supplier) {
    int length = PacketFlag.values().length;
    Map<T, V>[] maps = new Map[length];
    // Slots below mapStartIndex are left null; both lookups treat a null slot as an unregistered
    // flag and throw.
    for (int index = CallSiteBootstrap.mapStartIndex; index < length; ++index) {
      maps[index] = supplier.get();
    }
    return maps;
  }

  /**
   * Pairs a flag with an integer in a new CheckGroup; no table is consulted.
   */
  private static CheckGroup a(PacketFlag flag, int i) {
    return new CheckGroup(flag, i);
  }

  /**
   * Decodes one packet body whose id i is already known. Returns null without reading anything
   * when no factory is registered for i, so the caller can skip or drop unknown ids.
   */
  @CheckReturnValue
  @Nullable
  public PacketHandler a(ByteBuf buf, PacketType packetType, PacketFlag flag, int i) {
    try {
      PacketHandler handler = a(packetType, flag, i);
      if (handler == null) {
        return null;
      }

      try {
        // The handler must consume the whole buffer; a short read surfaces as
        // IndexOutOfBoundsException from Netty and a codec failure as DecoderException.
        handler.read(buf, flag);
      } catch (IndexOutOfBoundsException | DecoderException e) {
        // Moves the reader index back to the buffer's mark, so readableBytes reports the size of
        // the packet rather than what was left after the failed read.
        buf.resetReaderIndex();
        int readableBytes = buf.readableBytes();
        throw new MalformedPacketException(
            decryptString16(readFailurePrefixIndex, readFailurePrefixKey) + Integer.toHexString(i)
                + decryptString17(readFailureBytesIndex, readFailureBytesKey ^ readFailureBytesKeyMask)
                + readableBytes
                + decryptString18(readFailureTypeIndex & readFailureTypeIndexMask, readFailureTypeKey)
                + packetType
                + decryptString19(readFailureFlagIndex & readFailureFlagIndexMask, readFailureFlagKey)
                + flag);
      }

      int bytesLeft;
      // Leftover bytes mean the handler read less than was sent; for a 10-byte body read as 8
      // bytes, bytesLeft is 2 and the packet is rejected.
      if ((bytesLeft = buf.readableBytes()) > 0) {
        throw new MalformedPacketException(
            decryptString20(trailingBytesPrefixIndex & trailingBytesPrefixIndexMask,
                    trailingBytesPrefixKey)
                + Integer.toHexString(i)
                + decryptString21(trailingBytesCountIndex,
                    trailingBytesCountKey ^ trailingBytesCountKeyMask)
                + bytesLeft
                + decryptString22(trailingBytesTypeIndex & trailingBytesTypeIndexMask,
                    trailingBytesTypeKey)
                + packetType
                + decryptString23(trailingBytesFlagIndex & trailingBytesFlagIndexMask,
                    trailingBytesFlagKey)
                + flag);
      }

      return handler;
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  /**
   * Creates a new handler for id i under the given type and flag; each call invokes the supplier
   * again, so handlers are not shared between packets.
   */
  @CheckReturnValue
  @Nullable
  public PacketHandler a(PacketType packetType, PacketFlag flag, int i) {
    // Flag and table checks mirror the encoder: a null flag or null flag slot throws, but an
    // unknown id returns null instead of throwing.
    if (flag == null) {
      throw new IllegalArgumentException(
          decryptString24(createNullFlagIndex & createNullFlagIndexMask, createNullFlagKey));
    }
    Map<Integer, Supplier<? extends PacketHandler>>[] maps;
    switch (packetType) {
      case FIRST:
        maps = factories;
        break;
      case SECOND:
        maps = factoriesSecond;
        break;
      case BIDIRECTIONAL:
        maps = bidirectionalFactories;
        break;
      default:
        throw new IllegalArgumentException(
            decryptString25(createUnknownTypeIndex, createUnknownTypeKey) + packetType);
    }
    Map<Integer, Supplier<? extends PacketHandler>> integerSupplierMap = maps[flag.ordinal()];
    if (integerSupplierMap == null) {
      throw new IllegalArgumentException(
          decryptString26(createMissingMapPrefixIndex,
                  createMissingMapPrefixKey ^ createMissingMapPrefixKeyMask)
              + flag
              + decryptString27(createMissingMapSuffixIndex,
                  createMissingMapSuffixKey ^ createMissingMapSuffixKeyMask));
    }
    Supplier<? extends PacketHandler> packetHandlerSupplier = integerSupplierMap.get(i);
    if (packetHandlerSupplier == null) {
      return null;
    }
    return packetHandlerSupplier.get();
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // Links the call site through the bootstrap handle on first use and caches it.
  private static String decryptString0(int index, long operand) {
    // Slot 0 of the shared cell table belongs to this helper; each helper uses its own slot and
    // its own name constant, so their links never collide.
    CallSiteCell cell = CallSiteCell.cells.get(0);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(
            0,
            CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()),
            null);
      } catch (LinkageError error) {
        // A linkage failure is stored in the same slot in place of a call site, so later calls
        // find a cell instead of linking again.
        cell = CallSiteCell.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the call's symbolic type to match the target exactly, here (int, long)
      // returning String, which is why the cast to String and the primitive arguments matter.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, operand);
    } catch (Throwable throwable) {
      throw CallSiteCell.pass(throwable);
    }
  }

  /**
   * Resolves static method c of this class as a bootstrap handle and caches it in slot 1, shared
   * by every decryptString helper.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCell cell = CallSiteCell.cells.get(1);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(
            1,
            MethodHandles.lookup()
                .findStatic(CallSiteBootstrap.class, "c", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are converted by CallSiteCell.failure before storing, while
        // linkage errors are stored as they are.
        cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(1, null, error);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * The shape (Lookup, String, MethodType) returning Object matches an invokedynamic bootstrap
   * method, the type findStatic must find on c.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * This is the type every call-site target must have, matching the (int, long) arguments and
   * String result used by invokeExact.
   */
  private static MethodType decryptType() {
    Class<?>[] parameterTypes = {int.class, long.class};
    return MethodType.methodType(String.class, parameterTypes);
  }

  private static String decryptString1(int index, long operand) {
    // Same linking as decryptString0, but cached in slot 2 with its own name constant.
    CallSiteCell cell = CallSiteCell.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(
            2,
            CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()),
            null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, operand);
    } catch (Throwable throwable) {
      throw CallSiteCell.pass(throwable);
    }
  }

  private static String decryptString2(int index, long operand) {
    // Same linking as decryptString0, but cached in slot 3 with its own name constant.
    CallSiteCell cell = CallSiteCell.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(
            3,
            CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()),
            null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, operand);
    } catch (Throwable throwable) {
      throw CallSiteCell.pass(throwable);
    }
  }

  private static String decryptString3(int index, long operand) {
    // Same linking as decryptString0, but cached in slot 4 with its own name constant.
    CallSiteCell cell = CallSiteCell.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(
            4,
            CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()),
            null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, operand);
    } catch (Throwable throwable) {
      throw CallSiteCell.pass(throwable);
    }
  }

  private static String decryptString4(int index, long operand) {
    // Same linking as decryptString0, but cached in slot 5 with its own name constant.
    CallSiteCell cell = CallSiteCell.cells.get(5);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(
            5,
            CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()),
            null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, operand);
    } catch (Throwable throwable) {
      throw CallSiteCell.pass(throwable);
    }
  }
}
