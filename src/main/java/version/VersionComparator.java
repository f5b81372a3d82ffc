/*
 * Turns dotted version text into integer parts and prints or compares them, reading missing parts
 * as 0. parse builds a version, normalize prints it with at least three parts, and isDifferentFrom
 * compares two parsed versions.
 */
package version;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted version such as "14.0.1", compared part by part with missing parts as 0.
 */
public class VersionComparator {
    private final List<Integer> parts;

    private VersionComparator(List<Integer> parts) {
        this.parts = parts;
    }

    public static boolean isValid(String version) {
        // Needs leading digits with anything after them, so "14.0-beta" is valid and "v14" is not.
        return version != null && version.matches("\\d+(\\.\\d+)*.*");
    }

    /** Leading numeric parts of the text; an invalid text gives an empty version. */
    public static VersionComparator parse(String version) {
        List<Integer> parts = new ArrayList<>();
        if (version != null) {
            for (String p : version.split("\\.")) {
                // With no leading digits the text comes back unchanged and fails the digit check,
                // ending the parse; trailing text keeps its digits and then stops: "14.2b.7" gives
                // [14, 2].
                String digits = p.replaceAll("^(\\d+).*$", "$1");
                if (digits.isEmpty() || !digits.matches("\\d+")) break;
                try {
                    // A part too large for an int throws and ends the parse with the parts read so
                    // far.
                    parts.add(Integer.parseInt(digits));
                } catch (NumberFormatException e) {
                    break;
                }
                if (!digits.equals(p)) break;
            }
        }
        return new VersionComparator(parts);
    }

    /** Three parts, e.g. "14" gives "14.0.0". */
    public static String normalize(VersionComparator version) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.max(3, version.parts.size()); i++) {
            if (i > 0) sb.append('.');
            sb.append(version.part(i));
        }
        return sb.toString();
    }

    private int part(int i) {
        return i < parts.size() ? parts.get(i) : 0;
    }

    public boolean isDifferentFrom(VersionComparator other) {
        // Compares up to the longer length, with missing parts read as 0, so "1.0" and "1.0.0" are
        // not different.
        for (int i = 0; i < Math.max(parts.size(), other.parts.size()); i++) {
            if (part(i) != other.part(i)) return true;
        }
        return false;
    }
}
