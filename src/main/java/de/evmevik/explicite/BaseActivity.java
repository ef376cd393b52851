/*
 * Base activity that logs each lifecycle callback, tagged with the concrete subclass's simple
 * name, through SurveyUtils.log.
 */
package de.evmevik.explicite;

import android.os.Bundle;

import de.evmevik.survey.SurveyUtils;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity
{
    private String className;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // className is filled here, and the later callbacks read it; Android calls onCreate before
        // onStart, onResume, onStop and onDestroy, so it is set by then.
        className = this.getClass().getSimpleName();

        String message;
        // A non-null bundle means the activity is being recreated from saved state, so the log
        // line tells a fresh start from a restore.
        if (savedInstanceState != null)
            message = className + " onCreate: mit Bundle";
        else   message = className + " onCreate: ohne Bundle";
        SurveyUtils.log(message);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SurveyUtils.log(className + " onResume");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        SurveyUtils.log(className + " onStart");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        SurveyUtils.log(className + " onStop");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        SurveyUtils.log(className + " onDestroy");
    }
}
