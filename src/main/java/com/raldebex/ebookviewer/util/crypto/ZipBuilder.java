/*
 * Unpacks a zip stream into the directory named by build_dir. setBuildDir, or the public field,
 * must be set first; execute or process then walks the entries in order, creating directories and
 * writing each file entry to the matching path beneath build_dir. Every target path is compared
 * with the canonical build directory before anything is created. A failing entry is logged and
 * skipped so later entries still unpack, and the zip stream is closed on every exit.
 */
package com.raldebex.ebookviewer.util.crypto;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipBuilder {
    public String build_dir;

    /**
     * Returns without reading anything if build_dir is unset. IOExceptions from process are logged
     * here and not passed on, despite the throws clause.
     */
    public void execute(InputStream fileInputStream) throws IOException {
        if (build_dir == null) {
            Log.w("ZipReader", "not found build dir.");
            return;
        }
        try {
            process(fileInputStream);
            Log.v("ZipReader", "loaded.");
        } catch (IOException e) {
            Log.v("ZipReader", e.toString());
        }
    }

    public void setBuildDir(String path) {
        build_dir = path;
    }

    public void process(InputStream fileInputStream) throws IOException {
        // Closing zipInStream in the finally block also closes the BufferedInputStream and
        // fileInputStream beneath it.
        ZipInputStream zipInStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
        try {
            Log.v("ZipReader", "start");
            while (true) {
                ZipEntry entry;
                File file;
                OutputStream os;
                entry = zipInStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (entry.isDirectory()) {
                    Log.v("ZipReader", "directory: [" + entry.getName() + "]");
                    File f = new File(build_dir+"/"+entry.getName());
                    // mkdirs returns false for a directory that already exists, so only new
                    // directories are logged. Entries outside build_dir are skipped without a
                    // message.
                    if (isInBuildDir(f) && f.mkdirs()) {
                        Log.d("ZipReader", "builded:" + build_dir);
                    }
                } else {
                    Log.v("ZipReader", "file: [" + entry.getName() + "]");
                    file = new File(build_dir+"/"+entry.getName());
                    try {
                        // Throwing here lands in the catch below, so the rejected entry is logged
                        // and the loop moves on.
                        if (!isInBuildDir(file)) {
                            throw new IOException("entry outside build dir: " + entry.getName());
                        }
                        // An archive may list a file before, or without, its directory entry, so
                        // parent directories are created here as well.
                        file.getParentFile().mkdirs();
                        os = new FileOutputStream(file);
                        // ZipInputStream reports end of stream at the end of the current entry, so
                        // readAll collects exactly one entry's bytes into memory.
                        os.write(this.readAll(zipInStream));
                        os.close();
                        Log.d("ZipReader", "builded:" + build_dir + "/" + entry.getName());
                    } catch (Exception e) {
                        Log.e("ZipReader", e.toString());
                    }
                }
                // closeEntry skips any unread rest of the entry before the next getNextEntry.
                zipInStream.closeEntry();
            }
            Log.v("ZipReader", "end");
        } finally {
            zipInStream.close();
        }
    }

    // keeps entries such as "../x" from being written outside build_dir
    private boolean isInBuildDir(File file) throws IOException {
        String dir = new File(build_dir).getCanonicalPath() + File.separator;
        // Adding the separator to both sides stops a sibling path from matching by prefix. For
        // example, /data/build2/ does not start with /data/build/, while build_dir itself still
        // matches.
        return (file.getCanonicalPath() + File.separator).startsWith(dir);
    }

    public byte[] readAll(InputStream inputStream) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        byte[] result = null;
        try {
            while (true) {
                int len = inputStream.read(buffer);
                if (len < 0) {
                    break;
                }
                bout.write(buffer, 0, len);
            }
            result = bout.toByteArray();
        } catch (Exception e) {
        }
        return result;
    }
}
