/*
 * Checked exception that records where parsing of a key-value source failed: the character index,
 * the offending character and the state-machine mode, all combined by getMessage into one line of
 * text.
 */
package com.taldaza.parser.exception;

import com.taldaza.parser.KeyValueLogParser;

public class IllegalCharacterException extends Exception {

    private int position;
    /**
     * Null when the source ended too early; the %c format in getMessage then prints "null".
     */
    private Character c;
    private KeyValueLogParser.ParseMode parseMode;
    private String message;

    public IllegalCharacterException(int position, Character c,
                                     KeyValueLogParser.ParseMode parseMode, String message){
        this.position = position;
        this.c = c;
        this.parseMode = parseMode;
        this.message = message;
    }

    @Override
    public String getMessage() {
        return String.format("Illegal Character Exception: '%c' at character [%d] in %s mode.(%s)",
                this.c, this.position, this.parseMode, this.message);
    }
}
