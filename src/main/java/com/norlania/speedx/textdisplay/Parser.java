/*
 * Reads a small bracket markup and reports it to an IParserListener as it goes: each
 * whitespace-separated word outside brackets becomes an onText call, and a bracketed command such
 * as [font small], [image name], [break], [align center], [lbracket] or [rbracket] becomes the
 * matching callback. Tokens come from a Tokenizer, with one token of lookahead kept in a field
 * that every parse method reads and then advances past whatever it consumes.
 */
package com.norlania.speedx.textdisplay;

import com.norlania.speedx.Debug;

public class Parser {
    public Parser(IParserListener listener) {
        this.listener = listener;
    }
    
    public void parse(String text) {
        tokenizer.tokenize(text);
        
        token = tokenizer.nextToken();
        boolean stop = false;
        
        while (!stop) {
            // No default branch is needed, because the tokenizer returns only these four codes.
            switch (token) {
                case Tokenizer.STRING:
                {
                    listener.onText(tokenizer.stringToken());
                    token = tokenizer.nextToken();
                    break;
                }
                
                case Tokenizer.LEFT_BRACE:
                {
                    // The command name is the token after '['; parseCommand consumes everything
                    // through the closing ']'.
                    token = tokenizer.nextToken();
                    parseCommand();
                    
                    break;
                }
                
                // A stray ']' is kept as literal text so the input is not lost.
                case Tokenizer.RIGHT_BRACE:
                {
                    Debug.warn("Right brace without matching left brace!");
                    listener.onText("]");
                    token = tokenizer.nextToken();
                    break;
                }
                
                case Tokenizer.EOF:
                {
                    stop = true;
                    break;
                }
            }
        }
    }
    
    /**
     * Command arguments are single tokens, so a font name or image path cannot contain whitespace
     * or brackets. For [font small big] the parse reads small, logs the missing brace, and the
     * main loop then outputs big and ] as text.
     */
    private void parseCommand() {
        String name = readString();
        
        if (name.equals(CMD_FONT)) {
            parseFont();
        } else if (name.equals(CMD_IMAGE)) {
            parseImage();
        } else if (name.equals(CMD_BREAK)) {
            parseBreak();
        } else if (name.equals(CMD_ALIGN)) {
            parseAlign();
        } else if (name.equals(CMD_LBRACKET)) {
            //special character
            listener.onText("[");
        } else if (name.equals(CMD_RBRACKET)) {
            //special character
            listener.onText("]");
        } else {
            Debug.error("Unknown command name " + name);
        }
        
        // On a missing ']' the current token is left in place for the main loop to handle.
        if (token != Tokenizer.RIGHT_BRACE) {
            Debug.error("Missign right brace");
        } else {
            token = tokenizer.nextToken();
        }
    }
    
    private void parseFont() {
        final String fontName = readString();
        listener.onFontChange(fontName);
    }
    
    private void parseImage() {
        final String image = readString();
        listener.onImage(image);
    }
    
    private void parseBreak() {
        listener.onBreak();
    }
    
    private void parseAlign() {
        final String align = readString();
        int alignType = -1;
        
        // Unknown names leave alignType at -1, so the listener is not called.
        if (align.equals(ALIGN_LEFT)) {
            alignType = Consts.ALIGN_LEFT;
        } else if (align.equals(ALIGN_RIGHT)) {
            alignType = Consts.ALIGN_RIGHT;
        } else if (align.equals(ALIGN_CENTER)) {
            alignType = Consts.CENTER;
        } else if (align.equals(ALIGN_JUSTIFY)) {
            alignType = Consts.JUSTIFY;
        } else {
            Debug.error("Unknown align type " + align);
        }
        
        if (alignType != -1) {
            listener.onLayoutChange(alignType);
        }
    }

    /**
     * Always advances one token, even on a mismatch. For "[]abc" the name read consumes the ']'
     * and yields "", so the command is reported unknown, and abc then fails the brace check and is
     * emitted as text.
     */
    private String readString() {
        String value;
        
        if (token != Tokenizer.STRING) {
            Debug.error("string expected");
            value = "";
        } else {
            value = tokenizer.stringToken();
        }
        
        token = tokenizer.nextToken();
        return value;
    }
    
    private Tokenizer tokenizer = new Tokenizer();
    private IParserListener listener;
    
    /**
     * Lookahead: the token that no parse method has consumed yet.
     */
    private int token;
    
    private static final String CMD_FONT = "font";
    private static final String CMD_IMAGE = "image";
    private static final String CMD_BREAK = "break";
    private static final String CMD_ALIGN = "align";
    private static final String CMD_LBRACKET = "lbracket";
    private static final String CMD_RBRACKET = "rbracket";
    
    private static final String ALIGN_LEFT = "left";
    private static final String ALIGN_RIGHT = "right";
    private static final String ALIGN_CENTER = "center";
    private static final String ALIGN_JUSTIFY = "justify";
}
