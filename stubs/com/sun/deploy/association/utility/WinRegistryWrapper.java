// Stand-in for the Windows registry: a HKEY_CURRENT_USER value is read from the system property "subKey\valueName".
package com.sun.deploy.association.utility;

public class WinRegistryWrapper {
    public static String WinRegQueryValueEx(int hKey, String subKey, String valueName) {
        return hKey == 0x80000001 ? System.getProperty(subKey + "\\" + valueName) : null;
    }
}
