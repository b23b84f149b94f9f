/*
 * Tests the path-mapper init script by running it on a fresh ProjectBuilder Gradle before each
 * test. The checks read what the script leaves in the extra properties, which are the pathMapper
 * map and the mapPath closure. The nested groups cover running, lookup and the closure's hooks.
 * Every test starts from a newly run script, so changes made to the map never carry over between
 * tests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import groovy.lang.Closure;

import java.util.Map;

import org.gradle.api.internal.GradleInternal;
import org.gradle.api.plugins.ExtraPropertiesExtension;
import org.gradle.groovy.scripts.TextResourceScriptSource;
import org.gradle.internal.resource.StringTextResource;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class InitScriptPathMapperTest {
    private static final String JAVA_KEY = "<<target java executable path>>";
    private static final String JAVA_TARGET = "/usr/lib/jvm/java-17-openjdk-amd64/bin/java";

    private GradleInternal gradle;
    private ExtraPropertiesExtension ext;
    private Object result;

    @BeforeEach
    void runOnNewBuild() {
        gradle = (GradleInternal) ProjectBuilder.builder().build().getGradle();
        ext = gradle.getExtensions().getExtraProperties();
        // Kept so the tests can check that run returns the same closure it stores as mapPath.
        result = runScript();
    }

    /** Does what Gradle does with an init script: create it, give it a source, init, run. */
    private Object runScript() {
        InitScriptPathMapper script = new InitScriptPathMapper();
        script.setScriptSource(new TextResourceScriptSource(new StringTextResource("init script", "")));
        script.init(gradle, gradle.getServices());
        return script.run();
    }

    @SuppressWarnings("unchecked")
    private Map<Object, Object> pathMapper() {
        return (Map<Object, Object>) ext.get("pathMapper");
    }

    private Object mapPath(String path) {
        return ((Closure<?>) ext.get("mapPath")).call(path);
    }

    @Nested
    class Running {
        @Test
        void fillsPathMapperAndPublishesTheReturnedClosure() {
            // The script loads exactly ten entries, so a change to its table must update this
            // count.
            assertEquals(10, pathMapper().size());
            assertEquals(JAVA_TARGET, pathMapper().get(JAVA_KEY));
            assertSame(result, ext.get("mapPath"));
        }

        @Test
        void runningAgainDropsEntriesPutInBetween() {
            pathMapper().put("/extra", "/mapped");
            // A second run replaces the map rather than adding to it. The extra key is therefore
            // gone, and the closure returns it unchanged.
            runScript();
            assertEquals(10, pathMapper().size());
            assertEquals("/extra", mapPath("/extra"));
        }
    }

    @Nested
    class Mapping {
        @Test
        void listedHostPathGivesItsTarget() {
            assertEquals(JAVA_TARGET, mapPath(JAVA_KEY));
        }

        @Test
        void pathWithNoEntryOrAnEmptyEntryComesBackUnchanged() {
            // An empty string counts as no mapping, so the closure falls back to the input path.
            pathMapper().put("/empty", "");
            assertEquals("/no/entry", mapPath("/no/entry"));
            assertEquals("/empty", mapPath("/empty"));
        }

        @Test
        void entryPutAfterRunIsUsed() {
            // The closure reads pathMapper when it is called, so entries added after run still
            // take effect.
            pathMapper().put("/late", "/mnt/late");
            assertEquals("/mnt/late", mapPath("/late"));
        }
    }

    @Nested
    class Hooks {
        @Test
        void setDelegateKeepsTheDelegateBeforeAndAfterInstrumenting() {
            InitScriptPathMapperClosure closure = (InitScriptPathMapperClosure) result;
            Object first = new Object();
            closure.setDelegate(first);
            assertSame(first, closure.getDelegate());
            assertEquals(JAVA_TARGET, closure.call(JAVA_KEY));

            // Instrumenting must leave setDelegate working. The lookup gives the same result with
            // either delegate, so the mapping does not depend on which one is set.
            closure.makeEffectivelyInstrumented();
            Object second = new Object();
            closure.setDelegate(second);
            assertSame(second, closure.getDelegate());
            assertEquals(JAVA_TARGET, closure.call(JAVA_KEY));
        }

        @Test
        void failedLookupReachesTheCallerUnchanged() {
            // With the extra property nulled, the lookup fails. The closure lets the
            // NullPointerException out instead of returning the path.
            ext.set("pathMapper", null);
            assertThrows(NullPointerException.class, () -> mapPath(JAVA_KEY));
        }
    }
}
