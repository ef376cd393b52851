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
<h1 id="headline">{$automaticOnlineExport}</h1>
<div id="content">{$content}</div>
<div id="message"></div>
<div id="progress"><div id="progressHeadline"></div><div class="progressbar"><div class="progress" id="progressValue" style="width:0%;"></div></div></div>
<input type="button" id="btnOk" class="submit" style="display:none;" value="{$ok}" onclick="sendCommand('exportOnlineAutoVisibleDone');"/>
<script>
var rows = $('.autoExportSurvey').get();
function checkSurvey() {
  var row = rows.shift();
  if (row) {
    $(row).addClass('running');
    sendCommand('startExportOnlineAutoVisible', $(row).data('p'), $(row).data('s'), $(row).data('q'));
  } else {
    $('#message').html({$noData} ? '{$alreadyExportedAllData}' : '{$exportedAllData}');
    $('#btnOk').show();
  }
}
function onError(html) { $('#message').html(html); $('#btnOk').show(); }
$(function () { checkSurvey(); });
</script>
</body>
</html>
