package io.aldemex.uniplugin.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertTrue;

/**
 * The start: the README's example script hands the plugin an Activity and asks it for a printer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunnerTest {
    @Test
    public void scriptStartsThePluginWhichReportsNoPrinter() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setProperty("script", "examples/is-connected.txt");
        System.setOut(new PrintStream(output, true));
        try {
            new ExampleRunner().run();
        } finally {
            System.setOut(console);
            System.clearProperty("script");
        }
        assertTrue(output.toString(), output.toString().contains("[isConnected] returned false"));
    }
}
