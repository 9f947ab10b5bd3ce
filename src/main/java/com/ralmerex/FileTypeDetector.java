/*
 * Checks whether a file begins with a fixed byte signature, reading exactly as many bytes as the
 * signature holds and comparing them.
 */
package com.ralmerex;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Tells images apart by the signature bytes a file starts with, whatever its name. A file too
 * short or unreadable is neither type.
 */
public class FileTypeDetector {
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF};
    private static final byte[] PNG = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    public static boolean isJpeg(File file) {
        return startsWith(file, JPEG);
    }

    public static boolean isPng(File file) {
        return startsWith(file, PNG);
    }

    private static boolean startsWith(File file, byte[] signature) {
        byte[] head = new byte[signature.length];
        // Try-with-resources closes the stream on every path, and each check opens the file again,
        // so isJpeg followed by isPng reads it twice.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // readFully throws EOFException when the file is shorter than the signature, for
            // example two bytes against the three-byte JPEG one, and the catch turns that into
            // false.
            in.readFully(head);
            return Arrays.equals(head, signature);
        } catch (IOException e) {
            return false;
        }
    }
}
