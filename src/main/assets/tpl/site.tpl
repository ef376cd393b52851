<!DOCTYPE html>
<html dir="{$baseDirection}">
<head>
<meta charset="utf-8"/>
{$viewport}
<link rel="stylesheet" href="./general/general.css"/>
<style>{$css}</style>
<script src="./general/jquery-1.12.3.min.js"></script>
<script src="./general/general.js"></script>
<script src="./general/DateTimePicker.js"></script>
<script src="./general/lightbox.min.js"></script>
</head>
<body class="{$applicationStatus} platform_{$platform} status_{$surveyStatus}">
{$hamburgemenu}
<div id="header">{$surveyLogo}</div>
{$progressBarInline}
<div id="preContent">{$preContent}</div>
<form id="surveyForm" onsubmit="return false;">
<div id="content">{$content}</div>
<div id="additionalContent">{$additionalContent}</div>
{$checkForUpdates}
{$buttons1}
</form>
<div id="footer" class="buttons_{$buttonsPosition}" style="display:{$footerDisplay};">{$buttons2}</div>
<div id="commands">{$commands}</div>
{$fastClick}
<script>
{$DateTimePicker}
{$js}
{$finalJS}
</script>
</body>
</html>
