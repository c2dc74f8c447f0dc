/*
 * Loads PNG images from the application's resources by name and caches each one that loads, so
 * later requests for that name return the cached object instead of decoding the image again.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the image resources "/<name>.png" and keeps each one it loaded, so a second request for
 * the same name gives the same image.
 */
public class ResourceLoader {

    private Hashtable images = new Hashtable();

    /**
     * Returns null when the resource cannot be read.
     */
    public Image loadImage(String name) {
        Image image = (Image) images.get(name);
        // Only images that loaded are cached, so a missing name is retried on every call and
        // returns null each time.
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
                images.put(name, image);
            } catch (IOException e) {
                System.out.println(name + ".png not exist!");
            }
        }
        return image;
    }

    public void clear() {
        images.clear();
    }
}
