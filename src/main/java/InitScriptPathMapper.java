/*
 * Builds a map from Windows drive paths to matching /mnt paths and publishes it, with a lookup
 * closure, on the script's ext properties. run first stores an empty map as ext.pathMapper, fills
 * it with one put per path pair, then stores a closure as ext.mapPath that reads that same map,
 * and returns the closure. Every dynamic member access goes through a cached array of Groovy call
 * sites, one slot per access, whose names come from $createCallSiteArray_1 and whose indexes must
 * line up with the sites[i] uses in run.
 */
import groovy.lang.MetaClass;

import java.lang.ref.SoftReference;

import org.codehaus.groovy.reflection.ClassInfo;
import org.codehaus.groovy.runtime.ScriptBytecodeAdapter;
import org.codehaus.groovy.runtime.callsite.CallSite;
import org.codehaus.groovy.runtime.callsite.CallSiteArray;
import org.gradle.initialization.InitScript;
import org.gradle.internal.UncheckedException;
import org.gradle.internal.classpath.Instrumented;
import org.gradle.internal.classpath.declarations.GroovyDynamicDispatchInterceptors;
import org.gradle.internal.scripts.ScriptOrigin;

public class InitScriptPathMapper
        extends InitScript
        implements ScriptOrigin {
    /**
     * Reported through getOriginalClassName from ScriptOrigin; it is a constant, not derived from
     * the runtime class name.
     */
    private static final String originalClassName = "_BuildScript_";

    /**
     * Constant returned by getContentHash; nothing in this class computes it from the code, so
     * editing run leaves it as it is.
     */
    private static final String contentHash = "5330a9e07553134b28b5514d48f3c562";

    /**
     * Filled lazily by getStaticMetaClass and then reused for every instance of this exact class.
     */
    private static ClassInfo staticClassInfo;

    public static transient boolean __$stMC;

    /**
     * Soft, so the call site array can be reclaimed under memory pressure; getCallSiteArray
     * rebuilds it whenever the reference is null or has been cleared.
     */
    private static SoftReference<CallSiteArray> callSiteArrayRef;

    public String getOriginalClassName() {
        return originalClassName;
    }

    public String getContentHash() {
        return contentHash;
    }

    public InitScriptPathMapper() {
        super();
        // Builds or fetches the call site cache up front so run finds it ready; the returned array
        // is discarded here.
        getCallSiteArray();
    }

    /**
     * Returns the mapping closure, so a caller running the script gets the same object that is
     * also stored as ext.mapPath.
     */
    public Object run() {
        try {
        CallSite[] sites = getCallSiteArray();
        // Stores a new empty map as ext.pathMapper; this has to come before the puts below, which
        // all read the map back from ext rather than holding a local reference.
        GroovyDynamicDispatchInterceptors.intercept_setProperty(
                ScriptBytecodeAdapter.createMap(
                        new Object[]{}
                        ),
                null,
                sites[0].callGroovyObjectGetProperty(this),
                "pathMapper",
                "ijtgtmapper1_586ysc5ab7m7m7szpegw3ph2o");
        // Each entry maps a host path to the path seen inside WSL
        sites[1].call(sites[2].callGetProperty(sites[3]
                .callGroovyObjectGetProperty(this)), "C:/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/plugins/Kotlin/lib/kotlin-gradle-tooling.jar", "/mnt/c/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/plugins/Kotlin/lib/kotlin-gradle-tooling.jar");
        // Each pair uses three slots in reverse order: here sites[6] reads ext, sites[5] reads
        // pathMapper from it and sites[4] calls put with the drive path as key and the /mnt path
        // as value; the next pair starts three slots higher.
        sites[4].call(sites[5].callGetProperty(sites[6]
                .callGroovyObjectGetProperty(this)), "C:/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/plugins/micronaut/lib/micronaut-gradle-tooling.jar", "/mnt/c/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/plugins/micronaut/lib/micronaut-gradle-tooling.jar");
        sites[7].call(sites[8].callGetProperty(sites[9]
                .callGroovyObjectGetProperty(this)), "C:/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/plugins/gradle/lib/gradle-tooling-extension-impl.jar", "/mnt/c/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/plugins/gradle/lib/gradle-tooling-extension-impl.jar");
        sites[10].call(sites[11].callGetProperty(sites[12]
                .callGroovyObjectGetProperty(this)), "C:/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/plugins/gradle-ext/lib/profiler-gradle-tooling.jar", "/mnt/c/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/plugins/gradle-ext/lib/profiler-gradle-tooling.jar");
        sites[13].call(sites[14].callGetProperty(sites[15]
                .callGroovyObjectGetProperty(this)), "C:/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/plugins/gradle/lib/gradle-tooling-extension-api.jar", "/mnt/c/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/plugins/gradle/lib/gradle-tooling-extension-api.jar");
        sites[16].call(sites[17].callGetProperty(sites[18]
                .callGroovyObjectGetProperty(this)), "C:/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/plugins/gradle/lib/gradle-api-impldep-8.4.jar", "/mnt/c/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/plugins/gradle/lib/gradle-api-impldep-8.4.jar");
        sites[19].call(sites[20].callGetProperty(sites[21]
                .callGroovyObjectGetProperty(this)), "C:/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/lib/util_rt.jar", "/mnt/c/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/lib/util_rt.jar");
        sites[22].call(sites[23].callGetProperty(sites[24]
                .callGroovyObjectGetProperty(this)), "C:/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/lib/util-8.jar", "/mnt/c/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/lib/util-8.jar");
        sites[25].call(sites[26].callGetProperty(sites[27]
                .callGroovyObjectGetProperty(this)), "C:/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/lib/external-system-rt.jar", "/mnt/c/Program Files/JetBrains/IntelliJ IDEA 2023.3.4/lib/external-system-rt.jar");
        // The last entry keys on a string that is not a drive path and maps it to a Java
        // executable, so callers can resolve that key through mapPath like any other path.
        sites[28].call(sites[29].callGetProperty(sites[30]
                .callGroovyObjectGetProperty(this)), "<<target java executable path>>", "/usr/lib/jvm/java-17-openjdk-amd64/bin/java");
        // Passes the script as both owner and thisObject, so the closure's pathMapper lookup
        // resolves against this script.
        InitScriptPathMapperClosure closure = new InitScriptPathMapperClosure(
                this, this);
        // sites[31] is the second plain read of ext; the closure reads pathMapper only when
        // called, so it sees the filled map and any entries added later.
        GroovyDynamicDispatchInterceptors.intercept_setProperty(
                closure,
                null,
                sites[31].callGroovyObjectGetProperty(this),
                "mapPath",
                "ijtgtmapper1_586ysc5ab7m7m7szpegw3ph2o");
        return closure;
        } catch (Throwable failure) {
            // Any failure, checked or not, goes through UncheckedException, which lets run keep a
            // signature without a throws clause.
            throw UncheckedException.throwAsUncheckedException(failure);
        }
    }

    protected MetaClass getStaticMetaClass() {
        // Subclasses get a freshly initialised metaclass; only this exact class uses the cached
        // ClassInfo below.
        if (this.getClass() != InitScriptPathMapper.class) return ScriptBytecodeAdapter.initMetaClass(
                this);
        ClassInfo info = staticClassInfo;
        // Read into a local first so the null check and the final getMetaClass call use the same
        // value.
        if (info == null) staticClassInfo = info = ClassInfo.getClassInfo(
                this.getClass());
        return info.getMetaClass();
    }

    /**
     * Entry i names the member reached through sites[i] in run. The pattern put, pathMapper, ext
     * repeats for indexes 1 to 30, and 0 and 31 are the reads of ext.
     */
    private static void $createCallSiteArray_1(String[] names) {
        names[0] = "ext";
        names[1] = "put";
        names[2] = "pathMapper";
        names[3] = "ext";
        names[4] = "put";
        names[5] = "pathMapper";
        names[6] = "ext";
        names[7] = "put";
        names[8] = "pathMapper";
        names[9] = "ext";
        names[10] = "put";
        names[11] = "pathMapper";
        names[12] = "ext";
        names[13] = "put";
        names[14] = "pathMapper";
        names[15] = "ext";
        names[16] = "put";
        names[17] = "pathMapper";
        names[18] = "ext";
        names[19] = "put";
        names[20] = "pathMapper";
        names[21] = "ext";
        names[22] = "put";
        names[23] = "pathMapper";
        names[24] = "ext";
        names[25] = "put";
        names[26] = "pathMapper";
        names[27] = "ext";
        names[28] = "put";
        names[29] = "pathMapper";
        names[30] = "ext";
        names[31] = "ext";
    }

    private static CallSiteArray $createCallSiteArray() {
        // 32 slots, indexes 0 to 31, matching the highest index sites[31] used in run; a new
        // access in run needs a larger array and a new name.
        String[] names = new String[32];
        $createCallSiteArray_1(names);
        return new CallSiteArray(InitScriptPathMapper.class, names);
    }

    private static CallSite[] getCallSiteArray() {
        CallSiteArray array;
        // The assignment inside the condition runs only when the reference exists, and the branch
        // rebuilds when either the reference or the array it held is missing.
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
        // Instrumentation is applied before the array is cached, so every sites[i] that run
        // receives is already hooked.
        Instrumented.groovyCallSites(array);
        return array;
    }
}
