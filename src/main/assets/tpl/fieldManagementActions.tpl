<div id="fieldManagementActions">
<h2 style="{$dropSurveysStyle}">{$dropSurveysHeadline}</h2><div style="{$dropSurveysStyle}">{$dropSurveys}</div>
<h2 style="{$addSurveysStyle}">{$addSurveysHeadline}</h2><div style="{$addSurveysStyle}">{$addSurveys}</div>
<input type="button" id="btnFieldManagement" class="submit" value="{$buttonValue}" onclick="sendCommand('performFieldManagementActions');"/>
</div>
