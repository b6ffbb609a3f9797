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
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = data.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to);
                }
            }
        }
        Files.copy(from.resolveSibling("backend-keystore.p12"), temp.getRoot().toPath().resolve("backend-keystore.p12"));
        return data;
    }
}
