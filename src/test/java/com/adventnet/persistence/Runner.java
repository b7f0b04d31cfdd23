package com.adventnet.persistence;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs processors through the installer stand-in in a child JVM, the way the installer does.
 */
class Runner
{
    int exitCode;
    String output;

    static Runner run(String operation, File serverHome, Properties patch, String... processors) throws Exception
    {
        File props = new File(serverHome, "patch.properties");
        FileOutputStream out = new FileOutputStream(props);
        patch.store(out, null);
        out.close();
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("com.adventnet.tools.update.installer.UpdateManager");
        command.add(operation);
        command.add(serverHome.getPath());
        command.add(props.getPath());
        for (String processor : processors)
        {
            command.add(processor);
        }
        Process process = new ProcessBuilder(command).directory(serverHome).redirectErrorStream(true).start();
        Runner runner = new Runner();
        runner.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        runner.exitCode = process.waitFor();
        return runner;
    }
}
