/*
 * Loads an image by name from the first of four sources that yields one: product resources,
 * general resources, the installer's Icons folder, then Config.iconRootSite. Each success is kept
 * in a static map.
 */
package com.quarevia.util;

import com.quarevia.installer.Config;
import com.quarevia.installer.Services;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.Image;

public class ImageCache {
    private static final Map<String, Image> cacheData = new HashMap<>();

    public static Image load(String name) {

        try {

            Image image;

            // Only hits are cached, so a name with no image retries every source on each call.
            if(cacheData.containsKey(name))
                return cacheData.get(name);

            // Candidate locations, tried in order
            String path[] = {
                "/images/products/"+name+".png",
                "/images/"+name+".png",
                "file://"+Services.osService.getInstallerDir().getCanonicalPath()+"/Icons/"+name+".png",
                Config.iconRootSite+name+".png"
            };

            for(String p : path) {
                try {
                    image = new Image(p, false);
                    // A failed load reports zero height rather than throwing, so this check moves
                    // on to the next candidate.
                    if(image.getHeight()>0) {
                        cacheData.put(name, image);
                        return image;
                    }
                 } catch(Exception E) {
                 }
            }           

            return null;

        } catch (IOException ex) {
            // Reached when the installer directory's canonical path cannot be resolved. The array
            // is built before the loop, so the classpath candidates are not tried either.
            Logger.getLogger(ImageCache.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }    
}
