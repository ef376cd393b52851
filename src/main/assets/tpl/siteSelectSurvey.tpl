<!DOCTYPE html>
<html dir="{$baseDirection}">
<head>
<meta charset="utf-8"/>
<meta name="viewport" content="width=device-width, initial-scale=1"/>
<link rel="stylesheet" href="./general/general.css"/>
<style>{$css}</style>
<script src="./general/jquery-1.12.3.min.js"></script>
<script src="./general/general.js"></script>
</head>
<body class="platform_{$platform}">
{$hamburgemenu}
<div id="header">{$appLogo}</div>
<h1 id="headline">Survey app</h1>
<div id="pleasewait"><span id="running_icon">&#8635;</span> <span id="theStatus">{$checkingSurveysStatus}</span>
<input type="button" id="btnSkip" class="submit" value="{$skipCheckSurveysState}" onclick="sendCommand('skipCheckSurveysState');"/></div>
<div id="timedifferencewarning" class="error" style="display:none;">{$timedifferencewarning}</div>
<div id="div_surveys"></div>
<div id="progress" style="display:none;"><div class="progressbar"><div class="progress" id="progressValue" style="width:0%;"></div></div></div>
<div id="progress1" style="display:none;"><div class="progressbar"><div class="progress" id="progressValue1" style="width:0%;"></div></div></div>
<div class="buttons">
<input type="button" id="btnDelete" class="submit" value="{$btnDeleteSurveys}" onclick="deleteSurveys();"/>
<span id="divCheckForUpdates" style="{$divCheckForUpdatesStyle}"><input type="button" id="btnCheckForUpdates" class="submit" value="{$checkForUpdates}" onclick="sendCommand('checkSurveysState');"/></span>
</div>
<script>
function deleteSurveys() {
  var keys = $('#div_surveys input.deleteSurvey:checked').map(function () { return this.value; }).get();
  if (keys.length == 0) return;
  if ('{$fix_password}' != '' && prompt('{$delete_confirm_fix_password1}') != '{$fix_password}') return;
  if (confirm(sendCommandRS('deleteSurveysConfirmationString', '' + keys.length))) sendCommand('deleteSurveys', keys.join(','));
}
$(function () { sendCommand('checkSurveysState'); });
</script>
</body>
</html>
