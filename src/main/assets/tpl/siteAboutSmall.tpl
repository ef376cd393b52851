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
<div id="header">{$appLogo}</div>
<h1>{$aboutTitle}</h1>
<table class="about">
<tr><td>{$customerNumberTitle}</td><td>{$customerNumberValue}</td></tr>
<tr><td>{$urlTitle}</td><td>{$urlValue}</td></tr>
<tr><td>{$appVersionTitle}</td><td>{$appVersionValue}</td></tr>
<tr><td>{$installTimeTitle}</td><td>{$installTimeValue}</td></tr>
<tr><td>{$deviceTypeTitle}</td><td>{$deviceTypeValue}</td></tr>
<tr><td>{$deviceNameTitle}</td><td>{$deviceNameValue}</td></tr>
<tr><td>{$osTitle}</td><td>{$osValue}</td></tr>
</table>
<input type="button" class="submit" value="OK" onclick="sendCommand('exportOnlineAutoVisibleDone');"/>
</body>
</html>
