/*
 * Extracts a ZIP archive from a file path into a directory and then deletes the archive. unzip
 * checks or creates the target and reads each entry through ZipInputStream. buatFileBaru resolves
 * each entry's path and rejects any that lands outside the target, and salin copies the file
 * bytes. The archive is deleted only after every entry is written, so any thrown IOException
 * leaves it in place.
 */
package com.talderix.hijrahapp.providers.beatifulquran.util;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

public class Unzip {

    private final String zipFile;
    private final String lokasi;

    public Unzip(String zipFile, String lokasi) {
        this.zipFile = zipFile;
        this.lokasi = lokasi;
    }

    public void unzip() throws IOException {
        // Uses the directory given to the constructor, then extracts and deletes the zip exactly
        // as unzip(File) does.
        unzip(new File(lokasi));
    }

    public void unzip(File targetDir) throws IOException {
        // Validasi direktori tujuan
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            throw new IOException("Gagal membuat direktori tujuan: " + targetDir);
        }
        if (!targetDir.isDirectory()) {
            throw new IOException("Tujuan bukan direktori: " + targetDir);
        }

        // Validasi file ZIP
        File zip = new File(zipFile);
        if (!zip.exists()) {
            throw new IOException("File zip tidak ditemukan: " + zipFile);
        }

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File newFile = buatFileBaru(targetDir, entry);
                if (entry.isDirectory()) {
                    // mkdirs returns false when the folder already exists, so exists() is checked
                    // before treating that as a failure.
                    if (!newFile.mkdirs() && !newFile.exists()) {
                        throw new IOException("Gagal membuat direktori: " + newFile);
                    }
                } else {
                    // An entry may come without its folder's own entry before it.
                    File parent = newFile.getParentFile();
                    if (!parent.mkdirs() && !parent.exists()) {
                        throw new IOException("Gagal membuat direktori: " + parent);
                    }
                    try (BufferedOutputStream bos =
                                 new BufferedOutputStream(new FileOutputStream(newFile))) {
                        salin(zis, bos);
                    }
                }
                zis.closeEntry();
            }
        }

        Log.d("Unzip", "Ekstraksi selesai. Lokasi: " + lokasi);
        hapusZip();
    }

    // Validasi path untuk mencegah Zip Slip vulnerability
    private static File buatFileBaru(File destDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destDir, zipEntry.getName());
        // Canonical paths resolve .. segments and symbolic links, so an entry such as ../x
        // resolves to destDir's parent and fails the prefix test below.
        String destDirPath = destDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();
        // The added separator stops a sibling such as /data/out2 from passing for /data/out, and
        // an entry naming destDir itself also fails.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new ZipException("Entri zip ilegal: " + zipEntry.getName());
        }
        return destFile;
    }

    // Salin data dengan penanganan error
    private static void salin(InputStream in, OutputStream out) throws IOException {
        // ZipInputStream.read returns only the current entry's bytes and then -1, so this loop
        // copies exactly one entry.
        byte[] buffer = new byte[8192];
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (EOFException e) {
            Log.e("Unzip", "EOFException: stream ZIP corrupt atau tidak lengkap", e);
            // The EOFException is rewrapped with its cause kept, while other IOExceptions pass
            // through unchanged.
            throw new IOException("Gagal mengekstrak file ZIP: stream corrupt atau rusak.", e);
        }
    }

    // Hapus file zip setelah ekstraksi
    private void hapusZip() {
        File zip = new File(zipFile);
        if (zip.exists()) {
            // A failed delete is only logged, so unzip still returns normally.
            if (zip.delete()) {
                Log.d("Unzip", "File zip dihapus: " + zipFile);
            } else {
                Log.e("Unzip", "Gagal menghapus file zip: " + zipFile);
            }
        }
    }
}
