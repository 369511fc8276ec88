package com.SELMEVIK.techniquegacha;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Each test gets its own world folder and a server started on it. */
abstract class HostTestBase {
    /**
     * JUnit gives each test a new folder, so config and player data never pass from one test to
     * the next.
     */
    @TempDir
    Path world;
    TestHost test;

    @BeforeEach
    void start() throws Exception {
        test = new TestHost(world);
    }

    @AfterEach
    void stop() throws Exception {
        test.close();
    }
}
