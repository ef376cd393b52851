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
<body>
<div id="header">{$appLogo}</div>
<h1 id="progressHeadline">{$headline}</h1>
<div id="progress"><div class="progressbar"><div class="progress" id="progressValue" style="width:0%;"></div></div></div>
<div id="progress1" style="display:none;"><div class="progressbar"><div class="progress" id="progressValue1" style="width:0%;"></div></div></div>
<script>$(function () { sendCommand('{$commandOnload}'); });</script>
</body>
</html>
