/*
 * Small string helpers: a blank test that tolerates null, and a comma join.
 */
package eu.europa.ec.ecasmobile.client.util;

import java.util.List;

/**
 * String helpers of the ECAS client.
 */
public final class StringUtils {

    private StringUtils() {}

    /**
     * Blank text counts as empty, so that the whitespace between XML elements is skipped.
     */
    public static boolean isEmptyOrNull(String value) {
        // Null, empty and whitespace-only text all count as empty.
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotEmptyOrNull(String value) {
        return !isEmptyOrNull(value);
    }

    /**
     * Joins the values with a comma, the separator of the group filters.
     */
    public static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        // Example: [DIGIT_A, COMM_X] gives DIGIT_A,COMM_X. An empty list gives an empty string. No
        // separator is added before the first value.
        for (int i = 0; i < values.size(); i += 1) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(values.get(i));
        }
        return sb.toString();
    }
}
