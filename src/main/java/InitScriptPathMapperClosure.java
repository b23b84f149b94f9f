/*
 * Looks a path up in the map its owner keeps as pathMapper and returns the mapped value, or the
 * path itself when there is no usable entry. doCall wraps doCall$original between enter and leave
 * calls on InstrumentedClosuresHelper, and setDelegate hooks each new delegate using a flag that
 * makeEffectivelyInstrumented sets. Call sites are cached in a soft reference just as in the
 * script class, with two slots, get and pathMapper.
 */
import groovy.lang.Closure;
import groovy.lang.MetaClass;

import java.lang.ref.SoftReference;

import org.codehaus.groovy.reflection.ClassInfo;
import org.codehaus.groovy.runtime.GeneratedClosure;
import org.codehaus.groovy.runtime.ScriptBytecodeAdapter;
import org.codehaus.groovy.runtime.callsite.CallSite;
import org.codehaus.groovy.runtime.callsite.CallSiteArray;
import org.codehaus.groovy.runtime.typehandling.DefaultTypeTransformation;
import org.gradle.internal.UncheckedException;
import org.gradle.internal.classpath.InstrumentableClosure;
import org.gradle.internal.classpath.Instrumented;
import org.gradle.internal.classpath.InstrumentedClosuresHelper;
import org.gradle.internal.classpath.InstrumentedGroovyMetaClassHelper;
import org.gradle.internal.scripts.ScriptOrigin;

public final class InitScriptPathMapperClosure
        extends Closure
        implements GeneratedClosure, ScriptOrigin, InstrumentableClosure {
    private static final String originalClassName = "_BuildScript_$_run_closure1";

    private static final String contentHash = "3ea7a03912c77f507e86380b3924fc4a";

    private static ClassInfo staticClassInfo;

    public static transient boolean __$stMC;

    private static SoftReference<CallSiteArray> callSiteArrayRef;

    public String getOriginalClassName() {
        return originalClassName;
    }

    public String getContentHash() {
        return contentHash;
    }

    public InitScriptPathMapperClosure(Object owner, Object thisObject) {
        super(owner, thisObject);
        getCallSiteArray();
    }

    // Looks the path up in pathMapper, falling back to the path itself
    public Object doCall$original(Object path) {
        try {
        CallSite[] sites = getCallSiteArray();
        Object mapped;
        // sites[1] reads pathMapper through Groovy property lookup on the closure, which falls
        // through to the owner script, then sites[0] calls get with path; Groovy truth decides, so
        // a null or false-like value returns path. For example "C:/Program
        // Files/.../lib/util-8.jar" yields "/mnt/c/Program Files/.../lib/util-8.jar", while
        // "D:/other.jar" comes back as "D:/other.jar".
        return 
                DefaultTypeTransformation
                        .booleanUnbox(mapped = sites[0].call(sites[1].callGroovyObjectGetProperty(
                                this), path)) ?
                        mapped :
                        path;
        } catch (Throwable failure) {
            throw UncheckedException.throwAsUncheckedException(failure);
        }
    }

    public Object doCall(Object path) {
        // Entry is recorded before the try so the leave in finally always pairs with it, even when
        // doCall$original throws.
        InstrumentedClosuresHelper.enterInstrumentedClosure(this);
        try {
            return doCall$original(path);
        } finally {
            InstrumentedClosuresHelper.leaveInstrumentedClosure(this);
        }
    }

    protected MetaClass getStaticMetaClass() {
        // Subclasses initialise their own metaclass; only this exact class reuses the cached
        // staticClassInfo.
        if (this.getClass() != InitScriptPathMapperClosure.class) return ScriptBytecodeAdapter.initMetaClass(
                this);
        ClassInfo info = staticClassInfo;
        if (info == null) staticClassInfo = info = ClassInfo.getClassInfo(
                this.getClass());
        return info.getMetaClass();
    }

    private static void $createCallSiteArray_1(String[] names) {
        names[0] = "get";
        names[1] = "pathMapper";
    }

    private static CallSiteArray $createCallSiteArray() {
        // Two slots, 0 for get and 1 for pathMapper, matching sites[0] and sites[1] in
        // doCall$original.
        String[] names = new String[2];
        $createCallSiteArray_1(names);
        return new CallSiteArray(InitScriptPathMapperClosure.class, names);
    }

    private static CallSite[] getCallSiteArray() {
        CallSiteArray array;
        if (callSiteArrayRef == null || (array = callSiteArrayRef
                .get()) == null) {
            array = $instrumentedCallSiteArray();
            callSiteArrayRef = new SoftReference<CallSiteArray>(
                    array);
        }
        return array.array;
    }

    private static CallSiteArray $instrumentedCallSiteArray() {
        CallSiteArray array = $createCallSiteArray();
        Instrumented.groovyCallSites(array);
        return array;
    }

    /**
     * False until makeEffectivelyInstrumented runs; setDelegate passes its current value when
     * hooking each new delegate.
     */
    private boolean $effectivelyInstrumented;

    @Override
    public void setDelegate(Object delegate) {
        // The delegate is hooked before super.setDelegate makes it current, using whichever flag
        // value holds at that moment.
        InstrumentedGroovyMetaClassHelper.addInvocationHooksInClosureDispatchObject(delegate,
                $effectivelyInstrumented);
        super.setDelegate(delegate);
    }

    public void makeEffectivelyInstrumented() {
        // The flag is set before the hooks are added, so any delegate set afterwards is hooked
        // with true.
        $effectivelyInstrumented = true;
        InstrumentedGroovyMetaClassHelper.addInvocationHooksToEffectivelyInstrumentClosure(this);
    }
}
