package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class RevertLessPostProcessorTest
{
    @Test
    void installSucceedsAndRevertEndsTheProcess() throws Exception
    {
        File home = Files.createTempDirectory("revertless").toFile();
        String processor = RevertLessPostProcessor.class.getName();
        // An empty Properties gives an empty patch.properties, and the child must exit 0 after
        // printing that install returned 1.
        Runner install = Runner.run("install", home, new Properties(), processor);
        assertEquals(0, install.exitCode);
        assertTrue(install.output.contains(processor + " install returned 1"), install.output);

        Runner revert = Runner.run("revert", home, new Properties(), processor);
        assertEquals(1, revert.exitCode);
        assertTrue(revert.output.contains("This Patch Cannot be Reverted."), revert.output);
        assertTrue(!revert.output.contains("returned"), revert.output);
    }
}
