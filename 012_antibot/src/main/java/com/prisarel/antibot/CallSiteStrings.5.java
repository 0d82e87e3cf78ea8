package com.prisarel.antibot;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;

public class CallSiteStrings {
    private static long maskE;
    private static int maskI;
    private static long saltW;
    private static long saltZw;
    private static int offsetG;
    private static int offsetS;
    private static int countC;
    private static long saltU;
    private final Map<Integer, Supplier<? extends PacketWriter>>[] clientPacketFactories;
    private static int offsetD;
    private final Map<Integer, Supplier<? extends PacketWriter>>[] packetFactoriesB;
    private static long seedU;
    private static long seedM;
    private static int baseAas;
    private static int countB;
    private static int indexYu;
    private static int offsetB;
    private static int indexYv;
    private static int offsetV;
    private final Map<Class<? extends PacketListener>, Integer>[] classIdsA;
    private final Map<Class<? extends PacketListener>, Integer>[] classIdsB;
    private static long seedT;
    private final Map<Integer, Supplier<? extends PacketWriter>>[] packetFactoriesC;
    private static int offsetF;
    private static long seedAz;
    private static int countI;
    /**
     * Integer.MIN_VALUE has only the top bit set, so reversing its bits leaves only the lowest
     * bit: this is 1.
     */
    private static int signBit = Integer.reverse(Integer.MIN_VALUE);
    private static int stepR;
    private static long seedAx;
    private static long seedH;
    private static long seedK;
    private static int indexZp;
    private static int maskT;
    private static int offsetL;
    private static int maskAy;
    private static int maskAq;
    private static int maskYz;
    private static int boundZq;
    private static long seedN;
    private static int boundYw;
    private static long seedAt;
    private static int stepYx;
    private static long seedYs;
    private static int offsetYr;
    private static int startZo;
    private static long seedZa;
    private static int maskYy;
    private final Map<Class<? extends PacketListener>, Integer>[] primaryClassIds = createClassIdMaps(HashMap::new);
    private static long seedC;
    private static int maskAp;
    private static long seedAr;
    private static int maskAv;
    private static int maskJ;

    /**
     * Registers one writer supplier for every context each holder covers under the given state; an
     * empty holder list throws before any map is touched.
     */
    public void registerSupplier(Supplier<? extends PacketWriter> writerSupplier, final PacketState state, PacketHolder... classes) {
        if (classes.length == 0) {
            throw new IllegalArgumentException(errorText15(maskI & maskJ, seedK));
        } else {
            final Map<Integer, Supplier<? extends PacketWriter>>[] packetFactories;
            switch (EnumSwitchMap3.$SwitchMap$com$prisarel$antibot$PacketState[state.ordinal()]) {
                case 1:
                    packetFactories = this.packetFactoriesC;
                    break;
                case 2:
                    packetFactories = this.clientPacketFactories;
                    break;
                case 3:
                    packetFactories = this.packetFactoriesB;
                    break;
                default:
                    throw new IllegalArgumentException(errorText16(offsetL, seedM ^ seedN) + state);
            }

            PacketContext[] contexts;
            int factoriesMap = (contexts = PacketContext.values()).length;

            for (int index = startZo; index < factoriesMap; ++index) {
                PacketContext context = contexts[index];
                Map<Integer, Supplier<? extends PacketWriter>> map = packetFactories[context.ordinal()];

                for (int i = indexZp; i < classes.length; ++i) {
                    PacketHolder pair = classes[i];
                    if (!context.isBefore(pair.context)) {
                        // each mapping applies until the next one takes over
                        if (i < classes.length - boundZq && context.isAtLeast(classes[i + stepR].context)) {
                            continue;
                        }

                        // A second id for the same context throws, but puts already made for
                        // earlier contexts or holders stay in the maps.
                        if (map.put(pair.id, writerSupplier) != null) {
                            throw new IllegalArgumentException(errorText17(offsetS & maskT, seedU) + pair.id + errorText18(offsetV, saltZw) + context);
                        }
                    }
                }
            }

        }
    }

    /**
     * Mirror of registerSupplier keyed by listener class, so one class holds at most one id per
     * context and state.
     */
    public void registerClass(Class<? extends PacketListener> listenerClass, PacketState state, PacketHolder... classes) {
        if (classes.length == 0) {
            throw new IllegalArgumentException(errorText19(offsetYr, seedYs ^ seedT));
        }
        for (int i = indexYu; i < classes.length; i++) {
            PacketHolder pair = classes[i];
            PacketContext[] contexts = PacketContext.values();
            int length = contexts.length;
            for (int j = indexYv; j < length; j++) {
                PacketContext context = contexts[j];
                // each mapping applies until the next one takes over
                if (!context.isBefore(pair.context) && (i >= classes.length - boundYw || !context.isAtLeast(classes[i + stepYx].context))) {
                    Map<Class<? extends PacketListener>, Integer>[] callSiteMaps;
                    switch (EnumSwitchMap3.$SwitchMap$com$prisarel$antibot$PacketState[state.ordinal()]) {
                        case 1 -> callSiteMaps = this.primaryClassIds;
                        case 2 -> callSiteMaps = this.classIdsA;
                        case 3 -> callSiteMaps = this.classIdsB;
                        default -> throw new IllegalArgumentException(errorText20(maskYy & maskYz, seedZa) + state);
                    }
                    Map<Class<? extends PacketListener>, Integer> map = callSiteMaps[context.ordinal()];
                    // A clash throws after earlier contexts of this call were already written.
                    if (map.put(listenerClass, pair.id) != null) {
                        throw new IllegalArgumentException(errorText21(offsetB, seedC) + pair.id + errorText22(offsetD, maskE) + context + errorText23(offsetF & offsetG, seedH) + listenerClass.getCanonicalName());
                    }
                }
            }
        }
    }

    @CheckReturnValue
    @Nullable
    public PacketWriter resolve(PacketState state, PacketContext context, int id) {
        if (context == null) {
            throw new IllegalArgumentException(errorText24(maskAp & maskAq, seedAr));
        }
        Map<Integer, Supplier<? extends PacketWriter>>[] callSiteMaps;
        switch (EnumSwitchMap3.$SwitchMap$com$prisarel$antibot$PacketState[state.ordinal()]) {
            case 1 -> callSiteMaps = this.packetFactoriesC;
            case 2 -> callSiteMaps = this.clientPacketFactories;
            case 3 -> callSiteMaps = this.packetFactoriesB;
            default ->
                    throw new IllegalArgumentException(errorText25(baseAas, seedAt ^ saltU) + state);
        }
        Map<Integer, Supplier<? extends PacketWriter>> callSiteMap = callSiteMaps[context.ordinal()];
        // Guards against a context whose slot in the per-state array holds no map.
        if (callSiteMap == null) {
            throw new IllegalArgumentException(errorText26(maskAv, saltW ^ seedAx) + context + errorText27(maskAy, seedAz));
        }
        Supplier<? extends PacketWriter> supplier = callSiteMap.get(id);
        // An unregistered id is not an error here; callers get null and must check.
        if (supplier == null) {
            return null;
        }
        // The supplier runs on every lookup, so callers get whatever it yields each time.
        return supplier.get();
    }
}
