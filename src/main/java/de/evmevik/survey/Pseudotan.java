/*
 * Holds a numbered list of integers parsed from a comma-separated string.
 */
package de.evmevik.survey;

import java.util.ArrayList;
import java.util.Locale;

class Pseudotan {
    private final int index;
    final ArrayList<Integer> values = new ArrayList<>();

    public Pseudotan(int index) {
        this.index = index;
    }

    /**
     * Replaces the values with the integers of a comma-separated string.
     */
    public void setValues(final String str) {
        values.clear();

        // no assignments
        if (str.equals(""))
            return;

        // Empty entries are skipped, so "3,,5," gives [3, 5]; a non-numeric entry makes
        // Integer.parseInt throw NumberFormatException after the earlier numbers were already
        // added.
        final String[] postNumbers = str.split(",");
        for (final String postNumber : postNumbers) {
            if (!"".equals(postNumber))
                values.add(Integer.parseInt(postNumber));
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "Pseudotan: %d\n %s", index, values);
    }
}
