/*
 * Runs ModExample.main with standard output captured in a buffer, then checks the lines printed
 * for both properties: the first value and the for-each over all values.
 */
package org.selveno.example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ModExampleTest {

    @Test
    public void iteratesThePropertiesAndLooksThemUpByName() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ModExample.main(new String[0]);
        } finally {
            // Restored in finally so a failing main does not leave later tests writing into the
            // buffer.
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("tags = jcr (values: jcr host mod)"));
        assertTrue(printed.toString().contains("title = Example (values: Example)"));
    }
}
