/*
 * Compresses one file into a .gz file or a single-entry .zip file in the same directory, named
 * outputName plus the extension. Each method copies the data through a 1 KB buffer and returns the
 * new File, overwriting any existing file with that name.
 */
package com.brivarex.android.jdxb.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GzipUtil {

    public static File compressToGzip(File inputFile, String outputName) throws IOException {
        // If inputFile has no parent directory, getParent returns null and the output is created
        // relative to the working directory.
        File outputFile = new File(inputFile.getParent(), outputName + ".gz");
        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(outputFile);
             GZIPOutputStream gzipOS = new GZIPOutputStream(fos)) {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                gzipOS.write(buffer, 0, len);
            }

        }
        // Closing the GZIP stream at the end of the try block writes its trailer, so the file is
        // complete only once this point is reached.
        return outputFile;
    }

    public static File compressToZip(File inputFile, String outputName) throws IOException {
        File outputFile = new File(inputFile.getParent(), outputName + ".zip");
        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(outputFile);
             ZipOutputStream zipOS = new ZipOutputStream(fos)) {

            // The entry keeps the input file's name rather than outputName: compressing a.txt as
            // "b" gives b.zip holding a.txt.
            ZipEntry zipEntry = new ZipEntry(inputFile.getName());
            zipOS.putNextEntry(zipEntry);

            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                zipOS.write(buffer, 0, len);
            }
            zipOS.closeEntry();
        }
        return outputFile;
    }
}
