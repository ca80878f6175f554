package app.parser;

import java.util.ArrayList;
import java.util.regex.Pattern;

import model.ListEntry;
import model.Permissions;

public class ProcessParser {
    /**
     * Matches a non-whitespace token \\S+ followed by one or more whitespace \\s+ followed by one
     * or more digits [0-9]+ followed by anything .*; the digits are captured as group 1.
     */
    protected static Pattern numberPattern = Pattern.compile("^\\S+\\s+([0-9]+).*$");

    protected static ArrayList<ListEntry> entries;

    protected static Permissions permissions;

    protected static boolean loaded;
}
