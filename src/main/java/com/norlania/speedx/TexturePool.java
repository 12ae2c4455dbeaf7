/*
 * Registry of M3G textures looked up by string id. Adding an existing id replaces the old texture,
 * and a lookup of an unknown id gives null. dump prints every id in the Hashtable's iteration
 * order.
 */
package com.norlania.speedx;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.m3g.Texture2D;

public class TexturePool {

    public void addTexture(String id, Texture2D texture) {
        textures.put(id, texture);
    }

    public Texture2D getTexture(String id) {
        return (Texture2D) textures.get(id);
    }
        
    public void dump() {
        System.out.println("======== Registered textures");
        Enumeration e = textures.keys();
        while (e.hasMoreElements()) {
            String id = (String) e.nextElement();
                System.out.println(id);
            }
    }
    private Hashtable textures = new Hashtable();
}
