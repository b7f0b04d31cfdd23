package com.adventnet.persistence;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Runs a program in a child JVM: processors through the installer stand-in, the way the installer
 * does, or example/Layout.java.
 */
class Runner
{
    int exitCode;
    String output;

    static Runner java(File directory, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(Arrays.asList(args));
        // Standard error goes into the same stream, so output holds both in the order the child
        // wrote them, and the child's working directory is the given folder.
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        Runner runner = new Runner();
        // The output is read to its end before waitFor, so a child that writes more than the pipe
        // holds cannot block waiting for a reader.
        runner.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        runner.exitCode = process.waitFor();
        return runner;
    }

    static Runner run(String operation, File serverHome, Properties patch, String... processors) throws Exception
    {
        // The file is overwritten on each call, so a later run on the same home sees only the
        // properties given to it.
        File props = new File(serverHome, "patch.properties");
        FileOutputStream out = new FileOutputStream(props);
        patch.store(out, null);
        out.close();
        List<String> args = new ArrayList<String>();
        args.add("com.adventnet.tools.update.installer.UpdateManager");
        args.add(operation);
        args.add(serverHome.getPath());
        args.add(props.getPath());
        args.addAll(Arrays.asList(processors));
        return java(serverHome, args.toArray(new String[0]));
    }
}
