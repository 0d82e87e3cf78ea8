package com.prisarel.antibot;
import com.prisarel.antibot.captcha.cipher.ByteTag;
import com.prisarel.antibot.captcha.cipher.CaptchaDouble;
import com.prisarel.antibot.captcha.cipher.CaptchaGroup;
import com.prisarel.antibot.captcha.cipher.CaptchaScore;
import com.prisarel.antibot.captcha.cipher.IntTag;
import com.prisarel.antibot.captcha.cipher.TextCaptcha;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class CaptchaConstants {
    private static int key86;
    private static int key89a;
    private static int key94;
    private final List<CaptchaRecord> records;
    private static int key101;
    private static long seed99;
    private static long seed88;
    private static int key83a;
    private static int byteIfMatched;
    private static long seed101b;
    private static long seed91;
    private static long seed82;
    private static int key89b;
    private static long seed101a;
    private static long seed83;
    private static int byteOtherwise;
    private static long seed85;
    private final int primaryNumber;
    private static long seed84b;
    private final String name;
    private static long extraSeed;
    private static int key91b;
    private static int key85a;
    private static long seed87b;
    private static long seed97b;
    private static long seed95b;
    private static int key96;
    private final boolean primaryFlag;
    private static int key85b;
    private final String label;
    private static long seed95a;
    private final boolean secondaryFlag;
    private static int key87;
    private static int key80;
    private static long seed92a;
    private static long seed81b;
    private static long seed79b;
    private static int key100;
    private static long seed89;
    private static int key90b;
    private static long seed90;
    private static long seed81a;
    private static long seed79a;
    private final boolean extraFlag;
    private static int key83b;
    private static int key81;
    private static int key99b;
    private static int key98;
    private static int key99a;
    private static long seed93a;
    private static int key93;
    private static int key82;
    private static long seed93b;
    private final int secondaryNumber;
    private static long seed84a;
    private final boolean tertiaryFlag;
    private static long seed94a;
    private static long seed98;
    private static int key88b;
    private static long seed100;
    private static long seed87a;
    private static int key88a;
    private static long seed97a;
    private static long seed86;
    private static long seed96b;
    private static int key91a;
    private static int key79;
    private static int key92;
    private static int unsetLengthValue;
    private static int key95;
    private static long seed94b;
    private static long seed92b;
    private static int key97;
    private static long seed96a;
    private static long seed80;
    private static int key84;
    private static int key90a;

    public int getPrimaryNumber() {
        return primaryNumber;
    }

    public boolean isSecondaryFlag() {
        return secondaryFlag;
    }

    public boolean isPrimaryFlag() {
        return primaryFlag;
    }

    public boolean isTertiaryFlag() {
        return tertiaryFlag;
    }

    public int getSecondaryNumber() {
        return secondaryNumber;
    }

    // Bootstrap for the dynamic call sites: binds them to a static method of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaConstants.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 114, 69), CaptchaConstants.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decode("",
                    (byte) 114, 68) + name
                    + MessagePartDecoder.decode("", (byte) 114, 67) + type.toString(),
                    e);
        }
    }

    private CaptchaGroup createChallenge(PacketContext context, CaptchaRecord recordContext) {
        CaptchaGroup challenge = new CaptchaGroup();
        challenge.addNode(decryptString79(key79, seed79a ^ seed79b),new TextCaptcha(recordContext.textValue));
        challenge.addNode(decryptString80(key80, seed80),new IntTag(recordContext.intValue));
        CaptchaGroup layer = new CaptchaGroup();
        layer.addNode(decryptString81(key81, seed81a ^ seed81b),new TextCaptcha(recordContext.labelText));
        if (context.has(PacketContext.FLAG)) {
            int group = recordContext.labelText.equals(decryptString82(key82, seed82)) ? byteIfMatched : byteOtherwise;
            layer.addNode(decryptString83(key83a & key83b, seed83),new ByteTag(group));
        }
        layer.addNode(decryptString84(key84, seed84a ^ seed84b),new CaptchaScore(recordContext.scoreA));
        layer.addNode(decryptString85(key85a & key85b, seed85),new CaptchaScore(recordContext.scoreB));
        layer.addNode(decryptString86(key86, seed86),new CaptchaScore(recordContext.scoreC));
        layer.addNode(decryptString87(key87, seed87a ^ seed87b),new CaptchaScore(recordContext.scoreD));
        layer.addNode(decryptString88(key88a & key88b, seed88),new TextCaptcha(recordContext.answerText));
        CaptchaGroup section = new CaptchaGroup();
        section.addNode(decryptString89(key89a & key89b, seed89),new IntTag(recordContext.idValue));
        section.addNode(decryptString90(key90a & key90b, seed90),new IntTag(recordContext.flagValue));
        section.addNode(decryptString91(key91a & key91b, seed91),new IntTag(recordContext.countValue));
        section.addNode(decryptString92(key92, seed92a ^ seed92b),new IntTag(recordContext.sizeValue));
        if(recordContext.hintText != null) {
            section.addNode(decryptString93(key93, seed93a ^ seed93b),new TextCaptcha(recordContext.hintText));
        }
        if(recordContext.lengthValue != unsetLengthValue) {
            section.addNode(decryptString94(key94, seed94a ^ seed94b),new IntTag(recordContext.lengthValue));
        }
        CaptchaGroup details = new CaptchaGroup();
        details.addNode(decryptString95(key95, seed95a ^ seed95b),new IntTag(recordContext.seedValue));
        details.addNode(decryptString96(key96, seed96a ^ seed96b),new CaptchaDouble(recordContext.ratioValue));
        details.addNode(decryptString97(key97, seed97a ^ seed97b),new IntTag(recordContext.offsetValue));
        details.addNode(decryptString98(key98, seed98),new TextCaptcha(recordContext.draggableText));
        section.addNode(decryptString99(key99a & key99b, seed99),details);
        layer.addNode(decryptString100(key100, seed100),section);
        challenge.addNode(decryptString101(key101, seed101a ^ seed101b),layer);
        return challenge;
    }

    public String getLabel() {
        return label;
    }

    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each call site is linked once through the bootstrap handle and cached in its own cell.
    private static String decryptString0(int key, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CaptchaConstants.class, "", bootstrapType()), null);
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

    private static String decryptString1(int key, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString2(int key, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString3(int key, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString4(int key, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString5(int key, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptString6(int key, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
