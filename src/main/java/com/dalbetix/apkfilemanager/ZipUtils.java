/*
 * Packs a folder tree into one zip. zip opens the output stream, and addFolder walks the tree
 * depth-first, writing each regular file as an entry named by its path below the root.
 */
package com.dalbetix.apkfilemanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    /**
     * Writes zipFile holding every file under folder, each entry named by its path relative to
     * folder. An existing zipFile is overwritten.
     */
    public static void zip(String folder, String zipFile) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            addFolder(zos, new File(folder), "");
        }
    }

    private static void addFolder(ZipOutputStream zos, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        // listFiles gives null for a missing or unreadable folder, which then adds nothing; a
        // missing root yields an empty archive.
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[4096];
        for (File file : files) {
            if (file.isDirectory()) {
                // The prefix grows by one folder per level: root/a/b/c.txt becomes entry
                // "a/b/c.txt". Folders get no entry of their own, so empty ones are left out.
                addFolder(zos, file, prefix + file.getName() + "/");
                continue;
            }
            zos.putNextEntry(new ZipEntry(prefix + file.getName()));
            try (FileInputStream in = new FileInputStream(file)) {
                int len;
                while ((len = in.read(buffer)) != -1) {
                    zos.write(buffer, 0, len);
                }
            }
            zos.closeEntry();
        }
    }
}
