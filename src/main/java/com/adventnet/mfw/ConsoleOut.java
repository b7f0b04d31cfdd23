package com.adventnet.mfw;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The process's real standard output, which stays the console while System.out is sent to a log.
 */
public class ConsoleOut
{
    /**
     * Writes to file descriptor 1 directly, so System.setOut does not redirect it; println flushes
     * at once.
     */
    public static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

    public static void println(String message)
    {
        out.println(message);
    }
}
