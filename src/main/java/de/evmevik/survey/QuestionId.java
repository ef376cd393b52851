/*
 * Splits a field name such as "Q12A3_4_5" into question 12, answer 3, sub-answer 4 and
 * sub-sub-answer 5, with prefix "Q12A3_4"; a name like "Q7" carries only the question number and
 * is marked top level.
 */
package de.evmevik.survey;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuestionId {

    public final String fieldName;

    public Integer questionNo;
    public Integer answerNo;
    public Integer subAnswerNo;
    public Integer subSubAnswerNo;
    public String prefix;
    private boolean topLevel = false;

    public QuestionId(String fieldName) {

        this.fieldName = fieldName;

        final String pattern = "Q([0-9]+)(A([0-9]+)(_([0-9]+))?(_([0-9]+))*)*";
        Pattern regex = Pattern.compile(pattern);
        Matcher matcher = regex.matcher(fieldName);

        // find searches anywhere in the name, so text before the first match is ignored; a name
        // without Q followed by digits throws.
        if (!matcher.find())
            throw new RuntimeException(
                    String.format("Field \"%s\" could not be resolved", fieldName)
            );

        questionNo = parseOptionalInt(matcher.group(1));
        answerNo = parseOptionalInt(matcher.group(3));
        subAnswerNo = parseOptionalInt(matcher.group(5));
        // Group 7 keeps only the last repeated underscore number, so "Q1A2_3_4_5" yields 5 here
        // and 3 as sub-answer.
        subSubAnswerNo = parseOptionalInt(matcher.group(7));

        if (answerNo == null)
            topLevel = true;

        if (subSubAnswerNo != null) {
            prefix = "Q" + questionNo + "A" + answerNo + "_" + subAnswerNo;
        }
    }

    private static Integer parseOptionalInt(String value) {

        if (value == null)
            return null;

        return Integer.parseInt(value);
    }

    @Override
    public String toString() {
        // Missing numbers print as null, e.g. "Q7 - 7-null-null".
        return String.format(
                Locale.US,
                "%s - %d-%d-%d",
                fieldName,
                questionNo,
                answerNo,
                subAnswerNo
        );
    }

}
