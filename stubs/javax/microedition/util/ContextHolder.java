/*
 * Stand-in for a host class that no served package holds: the device
 * runtime's ContextHolder. Only the member the game calls is here; it
 * returns the resource at that path from the class path, or null when
 * there is none (a null path names none).
 */
package javax.microedition.util;

import java.io.InputStream;

public class ContextHolder {

    public static InputStream getResourceAsStream(Class cls, String path) {
        return path == null ? null : (cls != null ? cls : ContextHolder.class).getResourceAsStream(path);
    }
}
