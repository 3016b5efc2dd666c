/*
 * Writes a list of files into one zip archive at default compression. zipFiles checks its
 * arguments, opens the output, then passes each file to addFileToZip, which streams it in as an
 * entry named after the file alone. The archive is closed even if a file fails.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static void zipFiles(String targetDir, String name, List<File> files) throws IOException {

        Logger.debug("ZipManager", "Zip File Name: "+name+", Target Directory: "+targetDir);

        if (targetDir == null || targetDir.isEmpty()) {
            throw new IllegalArgumentException("Target Directory is not set");
        }
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("zip File Name is not set");
        }
        if (files == null || files.isEmpty()) {
            throw new IllegalArgumentException("List of files to zip is empty");
        }


        // The two strings are concatenated directly, so targetDir needs a trailing separator, as
        // in "/data/out/" plus "a.zip".
        File file = new File(targetDir + name);
        ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(file));
        zipOutputStream.setLevel(Deflater.DEFAULT_COMPRESSION);

        try {
            for (File input : files) {
                addFileToZip(zipOutputStream, input);
            }

            zipOutputStream.flush();
        } finally {
            zipOutputStream.close();
        }

        Logger.debug("ZipManager", "Done");
    }

    private static void addFileToZip(ZipOutputStream zipOutputStream, File file) throws IOException {
        // An unreadable file is skipped with a debug log and gets no entry.
        if (!file.canRead()) {
            Logger.debug("ZipManager","Cannot read " + file.getCanonicalPath() + " (maybe because of permissions)");
            return;
        }
        Logger.debug("ZipManager","Compressing " + file.getName());
        // Entries use only the file name, so two inputs with the same name in different folders
        // produce a duplicate entry, which ZipOutputStream rejects with a ZipException.
        zipOutputStream.putNextEntry(new ZipEntry(file.getName()));

        FileInputStream fileInputStream = new FileInputStream(file);
        byte[] buffer = new byte[4092];
        int byteCount;
        try {
            // Copies in chunks of up to 4092 bytes until read returns -1 at end of file.
            while ((byteCount = fileInputStream.read(buffer)) != -1) {
                zipOutputStream.write(buffer, 0, byteCount);
            }
        } finally {
            fileInputStream.close();
        }
        zipOutputStream.closeEntry();
    }
}
