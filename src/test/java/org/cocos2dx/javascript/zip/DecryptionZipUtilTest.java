/*
 * Tests that DecryptionZipUtil.zip and unzip round-trip a small log under a password. zippedLog
 * builds the archive through zip itself, while zippedLogAs builds one with the winzipaes encrypter
 * so the test can choose the entry name. zippedLogAs reads game.log, which only zippedLog writes,
 * so each test calls zippedLog first.
 */
package org.cocos2dx.javascript.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESEncrypterBC;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DecryptionZipUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final byte[] log = "level 3 failed\n".getBytes();

    private File zippedLog() throws Exception {
        File src = folder.newFile("game.log");
        Files.write(src.toPath(), log);
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // count the callback runs.
        final int[] calls = {0};
        DecryptionZipUtil.zip(src.getPath(), src.getPath() + ".zip", () -> calls[0]++, "secret");
        assertArrayEquals(new int[] {1}, calls);
        return new File(src.getPath() + ".zip");
    }

    private File zippedLogAs(String entryName) throws Exception {
        File zip = new File(folder.getRoot(), "entry.zip");
        AesZipFileEncrypter encrypter = new AesZipFileEncrypter(zip, new AESEncrypterBC());
        // The entry name is stored as given, so nested or parent-relative paths reach unzip
        // unchanged.
        encrypter.add(new File(folder.getRoot(), "game.log"), entryName, "secret");
        encrypter.close();
        return zip;
    }

    @Test
    public void unzipExtractsWhatZipMadeAndEntriesInSubfoldersIntoAMissingFolder() throws Exception {
        File dest = new File(folder.getRoot(), "out");
        DecryptionZipUtil.unzip(zippedLog().getPath(), dest.getPath(), "secret");
        assertArrayEquals(log, Files.readAllBytes(new File(dest, "game.log").toPath()));
        DecryptionZipUtil.unzip(zippedLogAs("logs/day1/game.log").getPath(), dest.getPath(), "secret");
        assertArrayEquals(log, Files.readAllBytes(new File(dest, "logs/day1/game.log").toPath()));
    }

    @Test
    public void unzipRefusesAWrongPasswordAndAnEntryOutsideTheFolder() throws Exception {
        File dest = new File(folder.getRoot(), "out");
        DecryptionZipUtil.unzip(zippedLog().getPath(), dest.getPath(), "wrong");
        File extracted = new File(dest, "game.log");
        // Either outcome passes here: no file at all, or a file whose bytes differ from the
        // original.
        assertFalse(extracted.exists() && Arrays.equals(log, Files.readAllBytes(extracted.toPath())));

        DecryptionZipUtil.unzip(zippedLogAs("../escaped.log").getPath(), dest.getPath(), "secret");
        // Extracting "../escaped.log" into out would land in the temporary root, one level up.
        assertFalse(new File(folder.getRoot(), "escaped.log").exists());
    }
}
