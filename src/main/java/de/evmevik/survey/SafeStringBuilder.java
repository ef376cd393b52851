/*
 * Wraps a StringBuilder behind the CharSequence interface and adds helpers for appending,
 * prepending, deleting, testing and replacing text. Most methods forward to the one private buffer
 * and return this for chaining. Its main addition is replaceBounded, which replaces every
 * occurrence of a search string while capping the number of loop passes by the buffer length and
 * throwing once that cap is passed.
 */
package de.evmevik.survey;

public class SafeStringBuilder implements CharSequence {
    private final StringBuilder buffer;

    public SafeStringBuilder() {
        buffer = new StringBuilder();
    }


    public SafeStringBuilder(final CharSequence original) {
        buffer = new StringBuilder();
        buffer.append(original);
    }


    /**
     * @return input if already an instance of this class or a new one with the input as init value
     */
    public static SafeStringBuilder wrap(final CharSequence input) {
        // Returns the same instance rather than a copy, so changes made through the result also
        // change the argument.
        if (input instanceof SafeStringBuilder)
            return (SafeStringBuilder) input;
        return new SafeStringBuilder(input);
    }

    public SafeStringBuilder append(final CharSequence input) {
        buffer.append(input);
        return this;
    }

    public SafeStringBuilder append(final int input) {
        buffer.append(input);
        return this;
    }

    public SafeStringBuilder append(final Object obj) {
        buffer.append(obj);
        return this;
    }

    /**
     * Replaces all occurrences of search string because replace is not buffer sensitive.
     */
    private void replaceAll(final String search, final String replace) {
        // Used for the empty-search case: String.replace with an empty target inserts the
        // replacement before each character and at the end, so "ab" with "-" becomes "-a-b-".
        final String bufferContent = buffer.toString();
        buffer.setLength(0);
        buffer.append(bufferContent.replace(search, replace));
    }

    private static final int REP_BOUNDED_FACTOR = 3;

    /**
     * Replaces every occurrence of search, continuing the search after each inserted replacement.
     * Throws if the number of loops exceeds the bound derived from the buffer length.
     */
    public void replaceBounded(final String search, final String replace) {
        // Returns at once when search equals replace, since nothing would change.
        if (search.equals(replace))
            return;

        // shortcut: do basic replacement if replacing a empty string
        if ("".equals(search)) {
            replaceAll(search, replace);
            return;

        } else if (buffer.length() == 0)
            return;

        // Allows three passes per character of the starting buffer; a ten-character buffer gets at
        // most 30 passes before the exception below.
        final int maxLoop = buffer.length() * REP_BOUNDED_FACTOR;
        final int searchLength = search.length();
        int loops = 0;
        int index;
        int fromIndex = 0;

        while (++loops <= maxLoop) {
            // find next occurrence
            index = buffer.indexOf(search, fromIndex);

            // Resuming after the inserted replacement keeps a replacement that contains search
            // from being matched again. For buffer aa, search a and replace ab, the matches at 0
            // and then 2 give abab, and indexOf from 4 returns -1 on the third pass.
            fromIndex = index + replace.length();
            if (index == -1) {
                // Reached on every normal finish; trimToSize only shrinks the buffer's capacity.
                buffer.trimToSize();
                return;
            }

            try {
                // replace current occurrence
                buffer.replace(index, index + searchLength, replace);
            } catch (Exception e) {
                SurveyUtils.logDebug(buffer.toString());
                SurveyUtils.logDebug("s: " + search);
                SurveyUtils.logDebug("r: " + replace);

            }
        }

        throw new RuntimeException(String.format("MyStringBuilder maxLoops exceeded\nsearch: '%s'\nreplace: '%s'\ncurrent sb: '%s'",
                search, replace, buffer.toString()));
    }

    @Override
    public String toString() {
        return buffer.toString();
    }

    @Override
    public char charAt(int index) {
        return buffer.charAt(index);
    }

    @Override
    public int length() {
        return buffer.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return buffer.subSequence(start, end);
    }

    public boolean matches(String regex) {
        return buffer.toString().matches(regex);
    }

    public SafeStringBuilder prepend(CharSequence arg0) {
        buffer.insert(0, arg0);
        return this;
    }

    public boolean contentEquals(String arg0) {
        return buffer.toString().equals(arg0);
    }

    public boolean contains(CharSequence arg0) {
        int underdocc = buffer.indexOf(arg0.toString());

        return underdocc > -1;
    }

    public boolean containsIgnoreCase(CharSequence arg0) {
        return buffer.toString().toLowerCase().contains(arg0.toString());
    }

    public String substring(int arg0) {
        return buffer.substring(arg0);
    }

    public SafeStringBuilder delete(int arg0, int arg1) {
        buffer.delete(arg0, arg1);
        return this;
    }

    public void clear() {
        buffer.setLength(0);
    }
}
