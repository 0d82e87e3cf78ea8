package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.BooleanTag;
import com.prisarel.antibot.captcha.nbt.CaptchaText;
import com.prisarel.antibot.captcha.nbt.CompoundTag;
import com.prisarel.antibot.captcha.nbt.NbtList;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collections;

import lombok.Generated;

public class CaptchaSettings {
    private final int intValue;
    private static int sharedIndex;
    private final int pageLimit;
    private static int parentPos;
    private static int listKeyIndex;
    private static int elementKeyIndexB;
    public static CaptchaSettings instance;
    private static long extendedKeySeed;
    private static long sharedSeedA;
    private final String hint;
    private static int detailsKeyIndex;
    private static int extendedKeyIndexA;
    private static int listType;
    private static int elementKeyIndexA;
    private final String label;
    private static int hintKeyIndex;
    private static long elementKeySeed;
    private static long modeKeySeed;
    private static long sharedSeedB;
    private static int wrapperTextIndex;
    private static long wrapperTextSeedB;
    private final float floatValue;
    private static long wrapperTextKeySeed;
    private static int wrapperTextKeyIndexB;
    private static int modeKeyIndexB;
    private static long listKeySeedA;
    private static int extendedKeyIndexB;
    private static long detailsKeySeedB;
    public static CaptchaSettings secondInstance;
    private static int valueKeyIndex;
    private static long listKeySeedB;
    private final int columns;
    private static int wrapperListKeyIndex;
    private static int exactKeyIndex;
    private static long hintKeySeedB;
    private static int wrapperTextKeyIndexA;
    private final boolean enabled;
    private static int modeKeyIndexA;
    private static long hintKeySeedA;
    private static long detailsKeySeedA;
    private static long exactKeySeed;
    private static long wrapperListKeySeed;
    private static long valueKeySeed;
    private static long wrapperTextSeedA;

    private static String decodeString2(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CaptchaSettings.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType type = MethodType.methodType(Object.class, params);
        return type;
    }

    private static MethodType stringIntLongType() {
        Class<?>[] params = {int.class, long.class};
        MethodType type = MethodType.methodType(String.class, params);
        return type;
    }

    private static String decodeString3(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static String decodeString4(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static String decodeString5(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static String decodeString6(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static String decodeString7(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static String decodeString8(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static String decodeString9(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static String decodeString10(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static String decodeString11(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static String decodeString12(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static String decodeString13(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    public CompoundTag encode(ProtocolVersion session) {
        if (session.isAtLeast(ProtocolVersion.LIST_FORMAT)) {
            CompoundTag tag = new CompoundTag();
            tag.put(decodeString92(listKeyIndex, listKeySeedA ^ listKeySeedB), new NbtList(listType, Collections.singletonList(createElement(session))));
            return tag;
        } else {
            CompoundTag tag = new CompoundTag();
            tag.put(decodeString93(modeKeyIndexA & modeKeyIndexB, modeKeySeed), encodeMode(session));
            tag.put(decodeString94(detailsKeyIndex, detailsKeySeedA ^ detailsKeySeedB), createDetails(session));
            if (session.isNewerThan(ProtocolVersion.EXTENDED_FORMAT)) {
                tag.put(decodeString95(extendedKeyIndexA & extendedKeyIndexB, extendedKeySeed), createExtended(session));
            }
            if (session == ProtocolVersion.EXACT_FORMAT) {
                tag.put(decodeString96(exactKeyIndex, exactKeySeed), createExact(session));
            }
            return tag;
        }
    }

    @Generated
    public int getColumns() {
        return this.columns;
    }

    @Generated
    public int getPageLimit() {
        return this.pageLimit;
    }

    public CompoundTag encodeMode(ProtocolVersion sessionVersion) {
        CompoundTag t = new CompoundTag();
        t.put(decodeString97(hintKeyIndex, hintKeySeedA ^ hintKeySeedB), new CaptchaText(this.hint));
        t.put(decodeString98(valueKeyIndex, valueKeySeed), new BooleanTag(this.intValue));
        t.put(decodeString99(elementKeyIndexA & elementKeyIndexB, elementKeySeed), createElement(sessionVersion));

        // the inner tag is always wrapped in a single-entry list
        CompoundTag p = new CompoundTag();
        if (!sessionVersion.isOlderThan(ProtocolVersion.WRAPPED_FORMAT)) {}
        p.put(decodeString100(wrapperTextKeyIndexA & wrapperTextKeyIndexB, wrapperTextKeySeed), new CaptchaText(decodeString101(wrapperTextIndex, wrapperTextSeedA ^ wrapperTextSeedB)));
        p.put(decodeString102(wrapperListKeyIndex, wrapperListKeySeed), new NbtList(parentPos, Collections.singletonList(t)));
        return p;
    }

    @Generated
    public boolean isEnabled() {
        return this.enabled;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    private static String decodeString0(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }

    private static String decodeString1(int intKey, long longKey) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringIntLongType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable caught) {
            throw CallSiteLinkage.pass(caught);
        }
    }
}
