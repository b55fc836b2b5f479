/*
 * Reads a file stream into a list holding one entry per line, each without its line terminator.
 */
package cn.jiguang.device;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public final class FileLines {

    private FileLines() {
    }

    // Reads the stream's lines (UTF-8) and closes it.
    public static ArrayList<String> readLines(FileInputStream in) throws IOException {
        ArrayList<String> lines = new ArrayList<String>();
        // The reader wraps the given stream, so closing it in finally also closes that stream,
        // even when reading throws. An empty file gives an empty list.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }
}
