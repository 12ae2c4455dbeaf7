/*
 * Runs a manual check of the text-display tokenizer and parser and prints what each one reports.
 * run first tokenizes a sample string and prints a label for each token it meets, then prints a
 * separator line. It then builds a Parser with this object as its listener and parses a markup
 * string, and the parser's callbacks print each event they receive. The tokenizer field must be
 * set before tokenize is called.
 */
package com.norlania.speedx.textdisplay.test;

import com.norlania.speedx.Debug;
import com.norlania.speedx.textdisplay.IParserListener;
import com.norlania.speedx.textdisplay.Parser;
import com.norlania.speedx.textdisplay.Tokenizer;

public class Test implements IParserListener {

  private Tokenizer tokenizer;
  private Parser parser;

  public void run() {
    Debug.setLevel(Debug.TRACE);


    // This assignment must come before tokenize, which reads the field without a null check.
    tokenizer = new Tokenizer();
    
    tokenize (" a abc ab1_ [ ] a[a a[]a a[b]a");
    
    System.out.println("==================================");
    
    // Passing this makes the on* methods below receive the events from parse.
    parser = new Parser(this);
    
    parser.parse("[align left][align right][align center][align justify][break]" +
        "[image 1.png][font 1_font.xml]" +
        ". test sequence.");
    
  }
  
  
  private void tokenize (String text) {
    tokenizer.tokenize(text);
    
    int token;
    // The loop ends only when nextToken returns EOF; any code not listed here is skipped and reading
    // continues.
    while (true) {
      token = tokenizer.nextToken();
      // Labels print on one line with no newline, so the separator's println ends that line.
      if (token == Tokenizer.LEFT_BRACE) {
        System.out.print("l.brace ");
      } else
      if (token == Tokenizer.RIGHT_BRACE) {
        System.out.print("r.brace ");
      } else 
      if (token == Tokenizer.STRING) {
        System.out.print("s.(" + tokenizer.stringToken() + ") ");
      } else 
      if (token == Tokenizer.EOF) {
        break;
      }
    }
  }
  
  
  public static void main(String[] args) {
    Test t = new Test();
    t.run();
    
  }

  @Override
  public void onText(String text) {
    System.out.println("text: " + text);
    
  }

  @Override
  public void onImage(String name) {
    System.out.println("image: " + name);
  }

  @Override
  public void onLayoutChange(int layoutType) {
    // The layout type is printed as a raw int, with no mapping to the align keywords parsed above.
    System.out.println("layoutType: " + layoutType);
    
  }

  @Override
  public void onFontChange(String name) {
    System.out.println("fontName: " + name);
  }


  @Override
  public void onBreak() {
    System.out.println("break");
    
  }


}
