<h1>{$aboutTitle}</h1>
<table class="about">
<tr><td>{$customerNumberTitle}</td><td>{$customerNumberValue}</td></tr>
<tr><td>{$projectTitle}</td><td>{$projectValue} ({$projectID})</td></tr>
<tr><td>{$surveyTitle}</td><td>{$surveyValue} ({$surveyID})</td></tr>
<tr><td>{$surveyCreateTitle}</td><td>{$surveyCreateValue}</td></tr>
<tr><td>{$questionnaireTitle}</td><td>{$questionnaireValue} ({$questionnaireID})</td></tr>
<tr><td>{$questionnaireVersionTitle}</td><td>{$questionnaireVersionValue}</td></tr>
<tr style="{$startTimeDisplay}"><td>{$startTimeTitle}</td><td>{$startTimeValue}</td></tr>
<tr style="{$endTimeDisplay}"><td>{$endTimeTitle}</td><td>{$endTimeValue}</td></tr>
<tr><td>{$interviewerTitle}</td><td>{$interviewerValue} ({$interviewerID})</td></tr>
<tr><td>{$urlTitle}</td><td>{$urlValue}</td></tr>
<tr><td>{$appVersionTitle}</td><td>{$appVersionValue}</td></tr>
<tr><td>{$installTimeTitle}</td><td>{$installTimeValue}</td></tr>
<tr><td>{$deviceTypeTitle}</td><td>{$deviceTypeValue}</td></tr>
<tr><td>{$deviceNameTitle}</td><td>{$deviceNameValue}</td></tr>
<tr><td>{$osTitle}</td><td>{$osValue}</td></tr>
</table>
{$interviewerData}
{$globals}
