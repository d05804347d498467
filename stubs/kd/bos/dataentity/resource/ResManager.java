/*
 * Stand-in for the business platform's resource manager: there is one language, so the given text
 * is returned.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
