/*
 * Registry of fonts looked up by string id. The first font ever added becomes the default and
 * stays the default.
 */
package com.norlania.speedx;

import java.util.Enumeration;
import java.util.Hashtable;

public class FontPool {
    /**
     * Hashtable.put replaces an earlier font with the same id and rejects a null id or font. The
     * default is never replaced, even when its id is registered again.
     */
    public void addFont(String id, IFont font) {
        fonts.put(id, font);
        if (defaultFont == null) {
            defaultFont = font;
        }
    }

    public IFont defaultFont() {
        return defaultFont;
    }

    /**
     * Gives null for an unknown id.
     */
    public IFont getFont(String id) {
        return (IFont) fonts.get(id);
    }
    
    public void dump() {
        System.out.println("======== Registered fonts");
        Enumeration e = fonts.keys();
        while (e.hasMoreElements()) {
            String id = (String) e.nextElement();
                System.out.println(id);
            }
    }
    
    private Hashtable fonts = new Hashtable();
    private IFont defaultFont;
    
}
