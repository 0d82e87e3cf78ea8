/*
 * Wraps reflection lookups as boolean checks, mapping each found or missing outcome to true or
 * false through BitFlags fields. The static block sets those fields to 1 or 0. It runs before any
 * of these static methods can be called, which gives found results true and missing results false.
 */
package com.prisarel.antibot;

public class ReflectionChecks2
{
    private static int reservedResult;
    private static int fieldMissingResult;
    private static int classMissingResult;
    private static int methodMissingResult;
    private static int methodFoundResult;
    private static int classFoundResult;

    public static boolean matchesAny(final String name, final String... names)
    {
        // With classFoundResult 1 and classMissingResult 0, the result is true exactly when
        // findClass returns non-null.
        if (BitFlags.findClass(name, names) != null)
        {
            boolean b=(BitFlags.classFoundResult & 1)!=0;
            return b;
        }
        boolean b=(BitFlags.classMissingResult & 1)!=0;
        return b;
    }

    public static boolean hasDeclaredField(final Class<?> clazz, final String name)
    {
        try
        {
            // Only fields declared directly on clazz count. Inherited ones raise
            // NoSuchFieldException and give the missing result.
            clazz.getDeclaredField(name);
            boolean b=BitFlags.fieldFoundResult!=0;
            return b;
        }
        catch (final NoSuchFieldException ex)
        {
            boolean b=BitFlags.fieldMissingResult!=0;
            return b;
        }
    }

    public static boolean hasDeclaredMethod(final Class<?> clazz, final String method, final Class<?>... args)
    {
        try
        {
            // The varargs array is passed unchanged as the exact parameter types to match. No
            // arguments means a method with no parameters.
            clazz.getDeclaredMethod(method, (Class<?>[])args);
            boolean b=BitFlags.methodFoundResult!=0;
            return b;
        }
        catch (final NoSuchMethodException ex)
        {
            boolean b=BitFlags.methodMissingResult!=0;
            return b;
        }
    }
    static {
        // The shift and bit-reverse expressions fold to 1 or 0.
        BitFlags.classFoundResult=(32>>>133|32<<-133)&~0;
        BitFlags.classMissingResult=Integer.reverse(0);
        BitFlags.methodFoundResult=Integer.reverse(Integer.MIN_VALUE);
        BitFlags.methodMissingResult=Integer.reverse(0);
        BitFlags.fieldFoundResult=Integer.reverse(Integer.MIN_VALUE);
        BitFlags.fieldMissingResult=(0>>>139|0<<~139+1)&~0;
        BitFlags.reservedResult=Integer.reverse(0);
    }
}
