/*
 * Reads a grammar from a stream: a GrammarBuilder fills a fresh Grammar from a ByteSource wrapping
 * the input, and that Grammar is returned.
 */
package grammar.reader;

import binary.ByteSource;

import model.Grammar;

import java.io.InputStream;

import parser.GrammarBuilder;

public class GrammarLoader {
    public static Grammar parse(InputStream source) {
        Grammar grammar = new Grammar();
        GrammarBuilder builder = new GrammarBuilder();
        builder.build(new ByteSource(source), grammar);
        return grammar;
    }
}
