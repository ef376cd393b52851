/*
 * Turns an uncaught throwable into a text report and ends the process. The report holds the
 * throwable's string form and stack trace, then each cause in turn with its string form, message
 * and stack trace. It is written to ErrorLogExport under the global script scope and to the debug
 * log before System.exit(2), so the JVM stops with status 2.
 */
package de.evmevik.survey;

public class CrashHandler implements java.lang.Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        Throwable thr = null;
        try {
            thr = throwable.getCause();
        } catch (Exception ignored) { }

        StackTraceElement[] traces = throwable.getStackTrace();
        StringBuilder sb = new StringBuilder(throwable.toString());
        sb.append("\n\n");
        sb.append("--------- Stack trace ---------\n");
        for (StackTraceElement trace : traces){
            sb.append(trace.toString()).append("\n");

        }
        sb.append("\n\n");

        // Counts causes so that a cause chain that loops back on itself cannot keep the loop
        // running; causes 1 to 10 are printed, and an eleventh ends the loop with a marker line.
        int maxLoop = 0;
        // cause
        while (thr != null) {
            maxLoop++;
            if(maxLoop > 10) {
                sb.append("......... more than 10 looped causes .........\n\n");
                break;
            }

            sb.append("--------- Cause ---------\n");
            sb.append(thr.toString()).append("\n\n");
            if(thr.getMessage() != null) {
                sb.append(thr.getMessage()).append("\n\n");
            }

            StackTraceElement[] causeTraces = thr.getStackTrace();
            for (StackTraceElement trace : causeTraces){
                sb.append(trace.toString()).append("\n");
            }
            sb.append("\n\n");

            thr = thr.getCause();
        }

        ErrorLogExport.logReport(AppConstants.ScriptScope.global, sb.toString());
        SurveyUtils.logDebug(sb.toString());
        System.exit(2);
    }
}
