/*
 * Copies the backend's data folder into a JUnit temporary folder, so a test can add or change
 * issues without touching the shared data. The keystore is put next to the copy, just as it sits
 * next to the original, for a backend started on the copy.
 */
package com.obnomex.munchenmerkur;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.rules.TemporaryFolder;

/** A copy of the stand-in's data (and its certificate beside it) that a test may change. */
final class StandInData {

    private StandInData() {
    }

    static File copy(TemporaryFolder temp) throws IOException {
        Path from = AppStart.BACKEND_DATA.toPath();
        File data = temp.newFolder("data");
        copyTree(from, data.toPath());
        // resolveSibling finds the keystore next to the original data folder; the temp root is the
        // copy's parent, so the keystore lands next to the copy.
        Files.copy(from.resolveSibling("backend-keystore.p12"), temp.getRoot().toPath().resolve("backend-keystore.p12"));
        return data;
    }

    /** Copies the folder from, with all below it, to the folder to. */
    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // toString lets the relative path be resolved against the target's file system.
                // Files.walk lists a folder before its contents, so parent folders exist before
                // their files are copied. A file already at the target makes Files.copy throw.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }
}
