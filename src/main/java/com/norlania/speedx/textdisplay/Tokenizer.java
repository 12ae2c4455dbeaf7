/*
 * Splits a string into words and single '[' and ']' tokens, treating spaces, tabs, carriage
 * returns and newlines as separators. tokenize must be called first; it reads the first character
 * into current, a one-character lookahead that nextToken and readString advance until stop marks
 * the end of input.
 */
package com.norlania.speedx.textdisplay;

public class Tokenizer {
    public void tokenize(String in) {
        this.src = in;
        this.srcLen = in.length();
        index = 0;
        stop = false;
        readChar();
    }
    
    public int nextToken() {
        skipWhite();

        // stop is checked before current, because current keeps the last character after the input
        // runs out; an empty input yields EOF at once.
        if (stop) {
            token = EOF;
        } else if (current == '[') {
            readChar();
            token = LEFT_BRACE;
        } else if (current == ']') {
            readChar();
            token = RIGHT_BRACE;
        } else {
            readString();
            token = STRING;
            tokenString = tokenBuffer.toString();
        }

        return token;
    }
    
    public int token() {
        return token;
    }
    
    public String stringToken() {
        return tokenString;
    }
    
    /**
     * Collects characters until whitespace, a bracket or the end of input, so "ab[c" yields ab,
     * then a left brace, then c. The bracket is left in current for the next call.
     */
    private void readString() {
        tokenBuffer.setLength(0);
        tokenBuffer.append(current);
        
        do {
            readChar();
            
            if (stop) {
                break;
            }
            
            if (DELIMITERS.indexOf(current) != -1) {
                break;
            }
            
            if (SPECIAL_TOKENS.indexOf(current) != -1) {
                break;
            }
            
            tokenBuffer.append(current);
        } while(true);
        
        tokenString = tokenBuffer.toString();
    }
    
    private void skipWhite() {
        while (!stop && DELIMITERS.indexOf(current) != -1) {
            readChar();
        }
    }
    
    private void readChar() {
        if (index == srcLen) {
            stop = true;
        } else {
            current = src.charAt(index++);
        }   
    }

    private StringBuffer tokenBuffer = new StringBuffer();
    private String tokenString;
    
    private char current;
    private String src;
    private int index;
    private int srcLen;
    private int token;
    private boolean stop;
    
    private static final String DELIMITERS = " \t\r\n";
    private static final String SPECIAL_TOKENS = "[]";
    
    public static final int STRING = 0;
    public static final int LEFT_BRACE = 1;
    public static final int RIGHT_BRACE = 2;
    public static final int EOF = 3;
}
