/*
 * Builds a throwaway Gradle through ProjectBuilder and drives the script in Gradle's order:
 * source, then init, then run. Only after run does it read the closure back from the extra
 * properties and apply it to the arguments.
 */
import groovy.lang.Closure;

import org.gradle.api.internal.GradleInternal;
import org.gradle.api.plugins.ExtraPropertiesExtension;
import org.gradle.groovy.scripts.TextResourceScriptSource;
import org.gradle.internal.resource.StringTextResource;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Does Gradle's part for the init script: runs InitScriptPathMapper on a real Gradle object, then
 * prints "argument -> mapped path" for each argument through the closure in gradle.ext.mapPath.
 */
public class MapPaths {
    public static void main(String[] args) {
        GradleInternal gradle = (GradleInternal) ProjectBuilder.builder().build().getGradle();
        InitScriptPathMapper script = new InitScriptPathMapper();
        script.setScriptSource(new TextResourceScriptSource(
                new StringTextResource("init script", "")));
        script.init(gradle, gradle.getServices());
        script.run();
        ExtraPropertiesExtension ext = gradle.getExtensions().getExtraProperties();
        Closure<?> mapPath = (Closure<?>) ext.get("mapPath");
        for (String path : args) {
            // Each call goes through the closure. An argument with no entry, or an empty one, in
            // pathMapper prints unchanged, and no arguments print nothing.
            System.out.println(path + " -> " + mapPath.call(path));
        }
    }
}
