<h1>{$results}</h1>
<table class="results">
<tr><th></th><th>{$statisticOverall}</th><th{$hide}>{$interviewerName}</th></tr>
<tr><td>{$statisticInterviews}</td><td id="interviews">{$interviews}</td><td{$hide}>{$interviews_I}</td></tr>
<tr><td>{$statisticCompleteInterviews}</td><td id="interviews_complete">{$interviews_complete}</td><td{$hide}>{$interviews_complete_I}</td></tr>
<tr><td>{$statisticPartialInterviews}</td><td id="interviews_partial">{$interviews_partial}</td><td{$hide}>{$interviews_partial_I}</td></tr>
<tr><td>{$Screenout}</td><td id="interviews_screenout">{$interviews_screenout}</td><td{$hide}>{$interviews_screenout_I}</td></tr>
<tr><td>{$statisticFirstInterview}</td><td colspan="2">{$first_interview}</td></tr>
<tr><td>{$statisticLastInterview}</td><td colspan="2">{$last_interview}</td></tr>
</table>
{$quotations}
