/*
 * Links a call site lazily, one per numbered slot, and calls its target with an int and a long to
 * get a String. Each of the 28 private static methods here owns one slot in the shared
 * CallSiteLinkage.cells array. Method N uses slot N+1, so the slots run from 91 to 118. On first
 * use a method runs the bootstrap handle through CallSiteLinkage.site, passing a lookup, a
 * one-character name and bootstrapType(), and stores the resulting site or LinkageError with keep.
 * Later calls reuse that stored outcome, and any exception from the target leaves through pass
 * unchanged.
 */
package com.prisarel.antibot;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class AntiBotStrings extends AbstractCheck<ChannelKey<?>> {

    /**
     * Uses slot 91 and passes key and seed to the linked target unchanged. invokeExact with the
     * (String) cast needs a target of exactly type (int,long)String. Any other target type throws
     * WrongMethodTypeException here, although site has already checked the target type against
     * bootstrapType().
     */
    private static String decryptSite90(int key,long seed){
        // Null means no outcome is stored for slot 91 yet. Once a cell is non-null it is never
        // replaced, because keep only writes into an empty cell.
        CallSiteLinkage linked=CallSiteLinkage.cells.get(91);
        if(linked==null){
            try{
                // site returns only a CallSite whose target type equals bootstrapType(). If
                // another thread filled slot 91 first, keep hands back that thread's outcome and
                // this one is dropped.
                linked=CallSiteLinkage.keep(
                        91,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f7c", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                // Storing the error makes every later call for slot 91 fail with this same
                // LinkageError object instead of bootstrapping again. Errors that are not
                // LinkageErrors are not caught here, so they escape without anything being stored
                // and the next call tries again.
                linked=CallSiteLinkage.keep(91,null,error);
            }
        }
        try{
            // get() throws a stored LinkageError inside this try, so the catch below forwards it
            // unchanged as well. getTarget() is read on every call, so if the site's target is
            // reset, the new target is used.
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            // pass never returns; it rethrows the Throwable as itself, checked or not. The throw
            // keyword is there only so the compiler sees this path end.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * decryptSite91 reads slot 92, one above the number in its name, and follows the same steps as
     * the slot 91 method.
     */
    private static String decryptSite91(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(92);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        92,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f7f", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(92,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 93, with its own name literal; a failed link here is stored and rethrown just as for
     * slot 91.
     */
    private static String decryptSite92(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(93);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        93,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f82", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(93,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 94; the bootstrap runs only while this cell is empty.
     */
    private static String decryptSite93(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(94);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        94,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f85", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(94,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 95; concurrent first calls may both bootstrap, but all of them use whichever outcome
     * keep stored first.
     */
    private static String decryptSite94(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(95);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        95,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f88", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(95,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 96, same lazy link and direct invocation of (int,long)String.
     */
    private static String decryptSite95(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(96);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        96,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f8b", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(96,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 97; its cell is independent, so a failure in any other slot does not affect it.
     */
    private static String decryptSite96(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(97);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        97,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f8e", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(97,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 98, same steps with its own name literal.
     */
    private static String decryptSite97(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(98);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        98,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f91", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(98,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 99; the stored outcome is read with a plain cells.get on each call.
     */
    private static String decryptSite98(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(99);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        99,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f94", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(99,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 100, same lazy link; key and seed are forwarded without change.
     */
    private static String decryptSite99(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(100);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        100,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f97", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(100,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 101, same steps; a cached error is thrown from get() on every call.
     */
    private static String decryptSite100(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(101);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        101,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f9a", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(101,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 102, same lazy link and exact invocation.
     */
    private static String decryptSite101(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(102);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        102,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fa0", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(102,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 103, same steps with its own name literal.
     */
    private static String decryptSite102(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(103);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        103,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fa3", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(103,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 104; bootstrapping happens only while the cell reads null.
     */
    private static String decryptSite103(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(104);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        104,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fa6", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(104,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 105, same lazy link; target exceptions pass through pass as themselves.
     */
    private static String decryptSite104(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(105);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        105,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fa9", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(105,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 106, same steps as the slot 91 method.
     */
    private static String decryptSite105(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(106);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        106,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fac", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(106,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 107, same lazy link with its own name literal.
     */
    private static String decryptSite106(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(107);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        107,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3faf", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(107,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 108, same steps; a first-writer race is settled inside keep.
     */
    private static String decryptSite107(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(108);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        108,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fb2", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(108,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 109, same lazy link and exact invocation.
     */
    private static String decryptSite108(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(109);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        109,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fb5", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(109,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 110, same steps as the slot 91 method.
     */
    private static String decryptSite109(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(110);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        110,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fb8", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(110,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 111; a BootstrapMethodError from site is stored for good.
     */
    private static String decryptSite110(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(111);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        111,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fbb", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(111,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 112, same lazy link with its own name literal.
     */
    private static String decryptSite111(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(112);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        112,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fbe", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(112,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 113, same steps; key and seed are forwarded unchanged.
     */
    private static String decryptSite112(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(113);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        113,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fc1", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(113,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 114, same lazy link and exact invocation.
     */
    private static String decryptSite113(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(114);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        114,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fc4", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(114,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 115, same steps as the slot 91 method.
     */
    private static String decryptSite114(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(115);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        115,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fc7", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(115,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 116, same lazy link with its own name literal.
     */
    private static String decryptSite115(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(116);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        116,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fca", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(116,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 117, same steps; its name literal differs from the others, but the linking is
     * identical.
     */
    private static String decryptSite116(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(117);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        117,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3f9d", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(117,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 118, the highest index used here, which is why the array holds 119 cells (0 to 118).
     */
    private static String decryptSite117(int key,long seed){
        CallSiteLinkage linked=CallSiteLinkage.cells.get(118);
        if(linked==null){
            try{
                linked=CallSiteLinkage.keep(
                        118,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3fcd", bootstrapType()),
                        null
                );
            }catch(LinkageError error){
                linked=CallSiteLinkage.keep(118,null,error);
            }
        }
        try{
            return(String)((CallSite)linked.get()).getTarget().invokeExact(key,seed);
        }catch(Throwable thrown){
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Caches the outcome of linking each call site (the site or the linkage error), first writer wins.
    private static final class CallSiteLinkage {
        /**
         * Holds one cell per slot, indexed 0 to 118, and the methods here use 91 to 118. An index
         * of 119 or more would make get or compareAndSet throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells=new AtomicReferenceArray<>(119);
        /**
         * Holds the linked CallSite when linking succeeded. The callers here pass null for it when
         * they store an error.
         */
        final Object value;
        /**
         * Non-null only for a failed link. get() checks it before value, so a stored error takes
         * precedence.
         */
        final LinkageError error;

        CallSiteLinkage(Object value,LinkageError error){
            this.value=value;
            this.error=error;
        }

        /**
         * compareAndSet expects null, so only the first outcome stored for a cell sticks. The read
         * afterwards returns what is actually stored, which may be another thread's outcome.
         * Example: two threads link slot 95 at once; both build a CallSiteLinkage, one CAS
         * succeeds, and both threads get the winner back.
         */
        static CallSiteLinkage keep(int cell,Object value,LinkageError error){
            cells.compareAndSet(cell,null,new CallSiteLinkage(value,error));
            return cells.get(cell);
        }

        /**
         * Throws the stored LinkageError on each call, so callers see the original failure every
         * time; otherwise it returns value.
         */
        Object get(){
            if(error!=null){
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with args spread as positional arguments, then checks the result.
         * The callers here pass a lookup, a name and a type, so args[2] is the expected
         * MethodType.
         */
        static Object site(MethodHandle bootstrap,Object... args){
            try{
                Object result=bootstrap.invokeWithArguments(args);
                // A bootstrap that returns null or any object that is not a CallSite fails here.
                // The catch below wraps the ClassCastException in a BootstrapMethodError.
                if(!(result instanceof CallSite)){
                    throw new ClassCastException();
                }
                // The target's type is compared with equals against args[2].
                // WrongMethodTypeException is not an Error, so it also ends up wrapped in
                // BootstrapMethodError, a LinkageError the callers store.
                if(!((CallSite)result).getTarget().type().equals(args[2])){
                    throw new WrongMethodTypeException();
                }
                return result;
            }catch(Error error){
                // Errors are rethrown unwrapped. A LinkageError thrown by the bootstrap is then
                // stored by the caller, while other Errors escape the caller's catch.
                throw error;
            }catch(Throwable thrown){
                // Any other Throwable, checked or unchecked, becomes the cause of a new
                // BootstrapMethodError, so callers only have to catch LinkageError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap,Object... args){
            try{
                if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }catch(Error error){
                throw error;
            }catch(Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown){
            if(thrown.getCause() instanceof LinkageError){
                return (LinkageError)thrown.getCause();
            }
            LinkageError error=new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException){
                error=new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException){
                error=new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException){
                error=new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause()==null?thrown:thrown.getCause());
            return error;
        }

        /**
         * The cast to T is erased and unchecked, so thrown is rethrown as itself with no wrapping.
         * The throws T clause lets callers avoid declaring checked exceptions, and the
         * RuntimeException return type lets them write throw pass(x).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T{
            throw (T)thrown;
        }
    }
}
