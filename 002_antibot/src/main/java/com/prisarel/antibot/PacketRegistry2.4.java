/*
 * Maps packet classes to numeric ids for writing and numeric ids to reader factories for reading,
 * separately for each PacketType and each PacketContext. register files one factory under an id in
 * every context an ordered list of versioned entries covers. decode takes a reader from
 * getHandler, lets it consume the buffer and rejects input that runs short or leaves bytes over.
 * encode writes the class's VarInt id and then the packet body. Message texts come from the
 * decryptString helpers, which link call sites once and keep them in CallSiteCache slots.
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

public class PacketRegistry2 {

    /**
     * Reader factories for BIDIRECTIONAL packets, as one id-to-supplier map per PacketContext,
     * indexed by the context's ordinal.
     */
    private final Map<Integer, Supplier<? extends BufferReadable>>[] factories;
    /**
     * Class-to-id tables that encode uses for CLIENTBOUND packets, one map per context ordinal,
     * built by createMaps from a HashMap constructor reference.
     */
    private final Map<Class<? extends Packet>, Integer>[] classIdsFirst = createMaps(HashMap::new);
    private final Map<Class<? extends Packet>, Integer>[] classIdsSecond = createMaps(HashMap::new);
    /**
     * Class-to-id tables for BIDIRECTIONAL packets; encode treats a null entry for a context as
     * that context having no ids.
     */
    private final Map<Class<? extends Packet>, Integer>[] classIdsThird;
    /**
     * Reader factories for CLIENTBOUND packets; the next field holds those for SERVERBOUND, both
     * indexed by context ordinal.
     */
    private final Map<Integer, Supplier<? extends BufferReadable>>[] clientSuppliers;
    private final Map<Integer, Supplier<? extends BufferReadable>>[] serverSuppliers;

    private static String[] stringCache;
    /**
     * These values feed the mask and key arguments of the decryptString calls, sometimes combined
     * with & or ^, and four of the ints serve as loop starts and index offsets in register.
     */
    private static long keyLong1;
    private static long keyLong2;
    private static int maskInt1;
    private static long keyLong3;
    private static int maskInt2;
    private static int maskInt3;
    private static long keyLong4;
    private static long keyLong5;
    private static int maskInt4;
    private static long keyLong6;
    private static int maskInt5;
    private static long keyLong7;
    private static int maskInt6;
    private static int maskInt7;
    private static int maskInt8;
    private static long keyLong8;
    private static long keyLong9;
    private static int maskInt9;
    private static int maskInt10;
    private static int maskInt11;
    private static long keyLong10;
    private static long keyLong11;
    private static int maskInt12;
    private static long keyLong12;
    private static long keyLong13;
    private static int maskInt13;
    private static int maskInt14;
    private static long keyLong14;
    private static int maskInt15;
    private static String[] stringTable;
    private static long keyLong15;
    private static int maskInt30;
    private static int maskInt16;
    private static long keyLong16;
    private static long keyLong17;
    private static int maskInt17;
    private static long keyLong18;
    private static long keyLong19;
    private static int maskInt18;
    private static long keyLong20;
    private static long keyLong21;
    private static int maskInt19;
    private static int maskInt20;
    private static long keyLong22;
    private static int maskInt21;
    private static long keyLong23;
    private static int maskInt22;
    private static int maskInt23;
    private static long keyLong24;
    private static int maskInt24;
    private static long keyLong25;
    private static int maskInt25;
    private static int maskInt26;
    private static int maskInt27;
    private static long keyLong26;
    private static int maskInt28;
    private static long keyLong27;
    private static long keyLong28;
    private static int maskInt29;

    /**
     * The caller owns the returned buffer and must release it; its layout is the VarInt id
     * followed by whatever packet.write puts after it.
     */
    @CheckReturnValue
    public ByteBuf encode(ByteBufAllocator allocator, PacketContext context, Packet packet) {
        if (context == null) {
            throw new IllegalArgumentException(decryptString9(maskInt7, keyLong15));
        }
        Map<Class<? extends Packet>, Integer>[] availableIds;
        PacketType type = packet.getType();
        // The packet's own type picks which family of class-id tables to search.
        switch (type) {
            case CLIENTBOUND: {
                availableIds = this.classIdsFirst;
                break;
            }
            case SERVERBOUND: {
                availableIds = this.classIdsSecond;
                break;
            }
            case BIDIRECTIONAL: {
                availableIds = this.classIdsThird;
                break;
            }
            default: {
                throw new IllegalArgumentException(decryptString10(maskInt27 & maskInt23, keyLong19) + type);
            }
        }
        ByteBuf buf = allocator.ioBuffer();
        // A context with no table, or a class with no id in it, ends in IllegalArgumentException
        // instead of an unlabelled packet.
        Map<Class<? extends Packet>, Integer> contextSpecificAvailableIds = availableIds[context.ordinal()];
        if (contextSpecificAvailableIds == null) {
            throw new IllegalArgumentException(decryptString11(maskInt8, keyLong5 ^ keyLong10) + context + decryptString12(maskInt25, keyLong23 ^ keyLong28));
        }
        // The lookup uses the exact runtime class, so a subclass of a registered packet class
        // finds no id.
        Integer id = contextSpecificAvailableIds.get(packet.getClass());
        if (id == null) {
            throw new IllegalArgumentException(decryptString13(maskInt28, keyLong2 ^ keyLong14) + packet.getClass().getCanonicalName() + decryptString14(maskInt2, keyLong24) + context + decryptString15(maskInt1 & maskInt13, keyLong12));
        }

        // The id must come first because the reading side reads the id before it picks a reader
        // for the body.
        BufferCodec.writeVarInt(buf, id);
        packet.write(buf, context);

        return buf;
    }

    /**
     * Returns null when getHandler has no reader for this type, context and id, so the caller can
     * skip unknown packets; the reader must consume the buffer exactly.
     */
    @CheckReturnValue
    @Nullable
    public BufferReadable decode(ByteBuf buf, PacketType type, PacketContext context, int id) {
        try {
            BufferReadable handler = getHandler(type, context, id);
            if (handler == null) {
                return null;
            }
            try {
                handler.read(buf, context);
            } catch (IndexOutOfBoundsException | DecoderException e) {
                // Moves the reader index back to its marked position before counting, so the
                // message reports the readable size from that mark rather than what the failed
                // read left.
                buf.resetReaderIndex();
                int readableBytes = buf.readableBytes();
                throw new MalformedPacketException(decryptString16(maskInt22, keyLong6 ^ keyLong4) + Integer.toHexString(id) + decryptString17(maskInt26, keyLong20 ^ keyLong26) + readableBytes + decryptString18(maskInt11 & maskInt29, keyLong16) + type + decryptString19(maskInt19 & maskInt3, keyLong27) + context);
            }
            // Bytes left after a successful read also count as malformed, so a reader that is too
            // short for the data is caught.
            if (buf.readableBytes() > 0) {
                throw new MalformedPacketException(decryptString20(maskInt24, keyLong1 ^ keyLong21) + Integer.toHexString(id) + decryptString21(maskInt16, keyLong11) + buf.readableBytes() + decryptString22(maskInt6, keyLong25 ^ keyLong9) + type + decryptString23(maskInt15, keyLong13 ^ keyLong22) + context);
            }

            return handler;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * For each context, at most one entry applies: the entries are expected in ascending version
     * order. A context older than the first entry's version gets no id from this call.
     */
    public void register(Supplier<? extends BufferReadable> factory, PacketType type, PacketEntry... packetEntries) {
        if (packetEntries.length == 0) {
            throw new IllegalArgumentException(decryptString24(maskInt20 & maskInt4, keyLong3));
        }
        Map<Integer, Supplier<? extends BufferReadable>>[] systemSuppliers;
        // Picks the supplier tables by direction, the same way encode picks class-id tables.
        switch (type) {
            case CLIENTBOUND: {
                systemSuppliers = this.clientSuppliers;
                break;
            }
            case SERVERBOUND: {
                systemSuppliers = this.serverSuppliers;
                break;
            }
            case BIDIRECTIONAL: {
                systemSuppliers = this.factories;
                break;
            }
            default: {
                throw new IllegalArgumentException(decryptString25(maskInt5, keyLong17 ^ keyLong7) + type);
            }
        }
        PacketContext[] contexts = PacketContext.values();
        // The start index maskInt12 and the inner start maskInt21 set where each loop begins; the
        // context array is walked in ordinal order.
        for (int index = maskInt12; index < contexts.length; index++) {
            PacketContext current = contexts[index];
            Map<Integer, Supplier<? extends BufferReadable>> suppliers = systemSuppliers[current.ordinal()];
            // Each entry applies from its own version up to the version of the next entry
            for (int i = maskInt21; i < packetEntries.length; ++i) {
                PacketEntry entry = packetEntries[i];
                if (current.isOlderThan(entry.version)) {
                    continue;
                }
                // The bound check keeps the look-ahead at offset maskInt18 inside the array, so
                // the last entry has no upper version limit.
                if (i < packetEntries.length - maskInt17 && current.isAtLeast(packetEntries[i + maskInt18].version)) {
                    continue;
                }
                // put has already replaced the earlier supplier when a duplicate id is found, so
                // the table holds the new factory even though the call throws.
                Supplier<? extends BufferReadable> registered = suppliers.put(entry.id, factory);
                if (registered != null) {
                    throw new IllegalArgumentException(decryptString26(maskInt9 & maskInt14, keyLong8) + entry.id + decryptString27(maskInt10, keyLong18) + current);
                }
            }
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable leaves as
        // it is; the caller writes throw rethrow(...) only to satisfy the compiler, since this
        // method never returns.
        throw (T) thrown;
    }

    /**
     * Links a call site once and keeps it in CallSiteCache slot 0, then calls its target with the
     * mask and key to get a String.
     */
    private static String decryptString0(int mask, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // The site is built from the handle bootstrapHandle returns, this class's lookup,
                // a name string and the (int, long) String type.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is kept in the slot in place of a site, so a later call reads the
                // stored entry instead of linking again.
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call types to match the target type exactly, which is why the
            // result is cast to String and the arguments stay int and long, as in siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            // Every throwable from the target goes through CallSiteCache.pass.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap method handle shared by every decryptString helper, looked up
     * once by the name "c" on this class.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PacketRegistry2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are first turned into a stored error by
                // CallSiteCache.failure; a LinkageError is stored directly.
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Has the standard bootstrap shape: a Lookup, a name and a MethodType in, an Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call type every linked site must have, matching the mask and key arguments of the
     * helpers.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as decryptString0 but in slot 2, since slot 1 belongs to the bootstrap handle;
     * each helper needs its own slot or one would return another's site.
     */
    private static String decryptString1(int mask, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same scheme in slot 3 with its own name string.
     */
    private static String decryptString2(int mask, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same scheme in slot 4 with its own name string.
     */
    private static String decryptString3(int mask, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(mask, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

}
