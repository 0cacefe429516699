/*
 * Checks that FileUtils.readFileToBytes returns a file's whole content, an empty array for an
 * empty file, and null for a missing one. The TemporaryFolder rule gives each test a fresh
 * directory and deletes it afterwards.
 */
package com.brirerex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsAWholeFile() throws Exception {
        // The i*31 pattern over 100000 bytes makes a short, truncated or reordered read produce a
        // different array.
        byte[] content = new byte[100000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 31);
        }
        File file = folder.newFile("data.bin");
        Files.write(file.toPath(), content);

        assertArrayEquals(content, FileUtils.readFileToBytes(file));
        assertArrayEquals(new byte[0], FileUtils.readFileToBytes(folder.newFile("empty.bin")));
    }

    @Test
    public void aMissingFileGivesNull() {
        assertNull(FileUtils.readFileToBytes(new File(folder.getRoot(), "missing.bin")));
    }
}
