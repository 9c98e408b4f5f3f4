// Part of the printer stand-ins (test side): where the simulated printers put what they print.
package io.aldemex.uniplugin.stubs.bluetooth;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes each label a simulated printer prints as a PNG file under target/printed (or the
 * directory the system property printed.dir names) and prints a line saying so.
 */
public final class PrintedLabels {
    private static final AtomicInteger COUNT = new AtomicInteger();

    private PrintedLabels() {
    }

    /**
     * @return the file written
     */
    public static File save(String printerName, Bitmap label) throws IOException {
        File dir = new File(System.getProperty("printed.dir", "target/printed"));
        dir.mkdirs();
        File file = new File(dir, printerName.replaceAll("[^A-Za-z0-9_-]", "_") + "-" + COUNT.incrementAndGet() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            label.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[printer " + printerName + "] printed label " + label.getWidth() + "x" + label.getHeight()
                + " saved to " + file.getPath());
        return file;
    }
}
