/*
 * Reads the installed APK and the patch wholly into memory, and jbsdiff's Patch.patch writes the
 * rebuilt APK to newApk; a malformed patch header or compressed block surfaces as the declared
 * exceptions.
 */
package com.zupgrade.sdk.util;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import org.apache.commons.compress.compressors.CompressorException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Rebuilds a new APK from the installed one and a bsdiff patch.
 */
public class Bsdiff {

    public void applyPatchToOldApk(String oldApk, String newApk, String patch)
            throws IOException, CompressorException, InvalidHeaderException {
        byte[] oldBytes = Files.readAllBytes(Paths.get(oldApk));
        byte[] patchBytes = Files.readAllBytes(Paths.get(patch));
        OutputStream out = new FileOutputStream(newApk);
        try {
            Patch.patch(oldBytes, patchBytes, out);
        } finally {
            // Closed in finally so that the output file is released even when patching throws.
            out.close();
        }
    }
}
