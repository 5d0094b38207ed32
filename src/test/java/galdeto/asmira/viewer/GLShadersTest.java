/*
 * Reads both raw shaders through the same helper the app uses and writes them to temporary .vert
 * and .frag files. It runs glslangValidator with -l to compile and link the two together, and the
 * validator's combined output becomes the failure message. Regular expressions then check that
 * each expected attribute and uniform is declared in the right shader. The glslangValidator
 * program must be on the test machine's PATH.
 */
package galdeto.asmira.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import galdeto.asmira.viewer.opengl.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** No GL runs here, so the two raw shaders are compiled and linked by glslangValidator. */
@RunWith(RobolectricTestRunner.class)
public class GLShadersTest {

    @Test
    public void shadersCompileAsGlslEs100AndDeclareWhatTheRendererLooksUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String vertex = Helpers.readTextFileFromRawResource(context, R.raw.texture_vertex_shader);
        String fragment = Helpers.readTextFileFromRawResource(context, R.raw.texture_fragment_shader);
        Path dir = Files.createTempDirectory("shaders");
        // glslangValidator infers each shader's stage from the file extension, so the .vert and
        // .frag endings matter.
        Path vertexFile = Files.writeString(dir.resolve("texture.vert"), vertex);
        Path fragmentFile = Files.writeString(dir.resolve("texture.frag"), fragment);

        // -l links the stages as one program, so inputs and outputs that do not match between them
        // also fail the run.
        Process validator = new ProcessBuilder("glslangValidator", "-l", vertexFile.toString(), fragmentFile.toString())
                .redirectErrorStream(true).start();
        // All output is read before waitFor so the process cannot stall on a full pipe; exit code
        // 0 means compile and link succeeded.
        String output = new String(validator.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, validator.waitFor());

        for (String name : new String[] {"vPosition", "aTexCoordinate"}) {
            // (?s) lets .* cross line breaks. A match needs the keyword, one word for the type and
            // the exact name followed by ';'. For example, "attribute vec2 aTexCoordinate;"
            // matches, but an array or a comma-separated list would not.
            assertTrue(name, vertex.matches("(?s).*\\battribute\\s+\\w+\\s+" + name + ";.*"));
        }
        for (String name : new String[] {"uMVPMatrix", "vCentre", "vSize", "uVertexRenderType"}) {
            assertTrue(name, vertex.matches("(?s).*\\buniform\\s+\\w+\\s+" + name + ";.*"));
        }
        for (String name : new String[] {"uFragmentRenderType", "uTexture", "uTextureU", "uTextureV"}) {
            assertTrue(name, fragment.matches("(?s).*\\buniform\\s+\\w+\\s+" + name + ";.*"));
        }
    }
}
