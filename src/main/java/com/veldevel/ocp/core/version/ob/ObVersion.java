package com.veldevel.ocp.core.version.ob;

import org.apache.commons.lang3.math.NumberUtils;

public class ObVersion {

    /**
     * Compares versions such as "4.2.1" and "4.10" part by part, numbers as numbers; a missing
     * part counts as 0, and a part that is not a number is compared as text.
     */
    public static int compareShortVersion(String version1, String version2) {
        String[] parts1 = version1.split("[._-]");
        String[] parts2 = version2.split("[._-]");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            String part1 = i < parts1.length ? parts1[i] : "0";
            String part2 = i < parts2.length ? parts2[i] : "0";
            int result = NumberUtils.isDigits(part1) && NumberUtils.isDigits(part2)
                    ? Long.compare(Long.parseLong(part1), Long.parseLong(part2))
                    : part1.compareTo(part2);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
