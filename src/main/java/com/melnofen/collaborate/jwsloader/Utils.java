/*
 * Joins folder and path with the platform separator without normalizing, so "/a/" and "x" give
 * "/a//x" on Unix.
 */
package com.melnofen.collaborate.jwsloader;

import java.io.File;

public class Utils {
    public static String concatPath(String folder, String path) {
        return folder + File.separator + path;
    }
}
