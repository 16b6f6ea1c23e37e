package com.taldaza.parser;

import com.taldaza.parser.exception.IllegalCharacterException;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple parser for key-value(log) formatted string.
 *
 * some exmples;
 * no-comma-not-omit-quote mode : key1="val1" key2="val2" ...."
 * comma-not-omit-quote mode : key1="val1", key2="val2", ....."
 * no-comma-omit-quote mode : key1=val1 key2=val2 ..... "
 * comma-omit-quote mode : key1=val1, key2=val2, .........."
 *
 */
public class KeyValueLogParser {
    /**
     * Input text; parse(int, Map) reads it from a caller-chosen start index.
     */
    private String source;

    /**
     * When true, pairs must be separated by a comma, with optional spaces or tabs around it.
     */
    private boolean doesWantComma = false;
    /**
     * When true, a value may appear without quotes and then ends at the first space or tab, at a
     * comma in comma mode, or at the end of the source.
     */
    private boolean permitToOmitQuote = false;

    // parser mode.
    // initial state is DEFAULT.
    public static enum ParseMode {
        DEFAULT,
        WANT_EQ,
        WANT_QUOTE_OR_VALUE,
        WANT_VALUE,
        WANT_QUOTE,
        QUOTED,
        ESCAPED,
        WANT_COMMA,
        WANT_NEXT_NAME
    }

    public KeyValueLogParser(String source){
        this.source = source;
    }

    public KeyValueLogParser(String source, boolean doesWantComma){
        this.source = source;
        this.doesWantComma = doesWantComma;
    }

    public KeyValueLogParser(String source, boolean doesWantComma, boolean permitToOmitQuote){
        this.source = source;
        this.doesWantComma = doesWantComma;
        this.permitToOmitQuote = permitToOmitQuote;
    }

    /**
     * Runs a state machine from index begin and adds each key and value to pairs. A repeated key
     * replaces the earlier value. Characters before begin are ignored.
     */
    public void parse(int begin, Map<String, String> pairs) throws IllegalCharacterException {
        // initialize parser state.
        ParseMode mode = ParseMode.DEFAULT;

        StringBuffer buffer = new StringBuffer();
        String name = null;
        // Opening quote, either ' or ". Only the same character can close the value, so the other
        // kind is kept as literal text.
        Character quote = null;

        // begin parse logic; may be this is too much complicated.
        int i;
        for(i=begin; i<this.source.length(); ++i) {
            final char c = source.charAt(i);
            switch(mode){
                case DEFAULT:
                    // Whitespace ends the key. WANT_EQ then allows more spaces before '='.
                    if (c == ' ' || c == '\t'){
                        name = buffer.toString();
                        buffer = new StringBuffer();
                        mode = ParseMode.WANT_EQ;
                    } else if (c == '=') {
                        name = buffer.toString();
                        buffer = new StringBuffer();
                        if (permitToOmitQuote){
                            mode = ParseMode.WANT_QUOTE_OR_VALUE;
                        } else {
                            mode = ParseMode.WANT_QUOTE;
                        }
                    } else if (c == '"' || c =='\'') {
                        // Keys cannot contain quotes, so a quote here means a value came without
                        // its key and '='.
                        throw new IllegalCharacterException(i, c, mode, "unexpected quote character in key name.");
                    } else {
                        buffer.append(c);
                    }
                    break;
                case WANT_EQ:
                    if (c ==' ' || c=='\t') {
                        // do nothing
                    } else if (c=='=') {
                        if (permitToOmitQuote){
                            mode = ParseMode.WANT_QUOTE_OR_VALUE;
                        } else {
                            mode = ParseMode.WANT_QUOTE;
                        }
                    } else {
                        throw new IllegalCharacterException(i, c, mode, "unexpected quote character after key name.");
                    }
                    break;
                case WANT_QUOTE_OR_VALUE:
                    if (c == ' ' || c=='\t') {
                        // do nothing
                    } else if (c == '\'' || c=='"') {
                        quote = c;
                        mode = ParseMode.QUOTED;
                    } else {
                        buffer.append(c);
                        mode = ParseMode.WANT_VALUE;
                    }
                    break;
                case WANT_VALUE:
                    // A space or tab ends an unquoted value; in comma mode a ',' does too.
                    if (c == ' ' || c=='\t' || (doesWantComma && c == ',')) {
                        if (name==null) { throw new UnknownError("impossible"); }
                        pairs.put(name, buffer.toString());
                        if (doesWantComma) {
                            mode = ParseMode.WANT_COMMA;
                        } else {
                            mode = ParseMode.WANT_NEXT_NAME;
                        }
                        buffer = new StringBuffer();
                        if (c == ',') {
                            // The comma is not consumed here. WANT_COMMA reads it on the next step.
                            --i;
                        }
                    } else {
                        buffer.append(c);
                    }
                    break;
                case WANT_QUOTE:
                    if (c == '\'' || c=='"') {
                        quote = c;
                        mode = ParseMode.QUOTED;
                    } else if (c==' ' || c=='\t') {
                        // do nothing
                    } else {
                        throw new IllegalCharacterException(i, c, mode, "unexpected quote character after equal.");
                    }
                    break;
                case QUOTED:
                    // name and quote are always set before QUOTED is entered, so these guards only
                    // signal a broken transition.
                    if (quote == null){ throw new UnknownError("impossible"); }
                    else if (quote.equals(c)) {
                        if (name==null) { throw new UnknownError("impossible"); }
                        // In comma mode, a matching quote ends the value only at the end of the
                        // source or before ',', with optional spaces or tabs between. Otherwise it
                        // is kept as text: k="a"b", gives a"b.
                        int j = i+1;
                        while (j<source.length() && (source.charAt(j)==' ' || source.charAt(j)=='\t')) { ++j; }
                        if (!doesWantComma || source.length()<=j){
                            pairs.put(name, buffer.toString());
                            if (doesWantComma){
                                mode = ParseMode.WANT_COMMA;
                            } else {
                                mode = ParseMode.WANT_NEXT_NAME;
                            }
                            buffer = new StringBuffer();
                        } else {
                            if (source.charAt(j) == ',') {
                                // The spaces and comma are not consumed here. WANT_COMMA reads
                                // them on the next steps.
                                pairs.put(name, buffer.toString());
                                if (doesWantComma){
                                    mode = ParseMode.WANT_COMMA;
                                } else {
                                    mode = ParseMode.WANT_NEXT_NAME;
                                }
                                buffer = new StringBuffer();
                            } else {
                                buffer.append(c);
                            }
                        }
                    } else if (c=='\\')
                    {
                        // The next character is read in ESCAPED, so an escaped quote never closes
                        // the value.
                        mode = ParseMode.ESCAPED;
                    } else {
                        buffer.append(c);
                    }
                    break;
                case ESCAPED:
                    // TODO escaped character support looks weired at now.
                    if ('t' == c) {
                        buffer.append('\t');
                    } else if ('b' == c) {
                        buffer.append('\b');
                    } else if ('n' == c) {
                        buffer.append('\n');
                    } else if ('r' == c) {
                        buffer.append('\r');
                    } else if ('f' == c) {
                        buffer.append('\f');
                    } else if ('\'' == c) {
                        buffer.append('\'');
                    } else if ('\"' == c) {
                        buffer.append('\"');
                    } else if ('\\' == c) {
                        buffer.append('\\');
                    } else if ('x' == c) {
                        // Takes exactly two hex digits after 'x', so \x41 adds (char) 0x41 = 'A'.
                        try {
                            buffer.append((char)Integer.parseInt(source.substring(i+1, i+3), 16));
                        } catch (IndexOutOfBoundsException | NumberFormatException e) {
                            throw new IllegalCharacterException(i, c, mode, "unknown escape sequence.");
                        }
                        // Skips both digits. The loop's ++i then moves past the second one.
                        i+=2;   // increment two time more.
                    } else {
                        throw new IllegalCharacterException(i, c, mode, "unknown escape sequence.");
                    }
                    mode = ParseMode.QUOTED;
                    break;
                case WANT_COMMA:
                    if (c == ' ' || c == '\t') {
                        // do nothing
                    } else if (c == ',') {
                        mode = ParseMode.WANT_NEXT_NAME;
                    } else {
                        throw new IllegalCharacterException(i, c, mode, "only comma wanted.");
                    }
                    break;
                case WANT_NEXT_NAME:
                    if (c == ' ' || c == '\t') {
                        // do nothing
                    } else {
                        mode = ParseMode.DEFAULT;
                        // Steps back so DEFAULT reads this character as the first letter of the
                        // next key.
                        --i;
                    }
                    break;
                default:
                    throw new UnknownError("impossible");
            }
        }

        // WANT_NEXT_NAME and WANT_COMMA count as a complete end, and so does WANT_VALUE, whose
        // unquoted value runs to the end of the source and is stored here. An empty source, or one
        // that stops inside a key or a quoted value, throws with position equal to the source length.
        if (mode == ParseMode.WANT_VALUE) {
            pairs.put(name, buffer.toString());
        } else if ( (mode != ParseMode.WANT_NEXT_NAME) && (mode != ParseMode.WANT_COMMA)) {
            throw new IllegalCharacterException(i, null, mode, "Unexpected end of source.");
        }
    }

    public Map<String, String> parse() throws IllegalCharacterException {
        // Uses a new HashMap, so entry order is not kept.
        Map<String, String> pairs = new HashMap<String, String>();
        parse(0, pairs);
        return pairs;
    }
}
