<h1>{$exportTitle}</h1>
<div id="exportConfig">
<p><label><input type="radio" name="location" value="online"/> {$exportOnline}</label>
<label><input type="radio" name="location" value="local"/> {$exportLocal}</label></p>
<p><label><input type="radio" name="limitation" value="all"/> {$exportAll} ({$numAll})</label>
<label><input type="radio" name="limitation" value="new"/> {$exportNew} ({$numNew})</label></p>
<p>{$exportFolder} <input type="text" id="exportFilename" value="{$exportFilename}"/></p>
<div id="exportInfo">{$exportInfo}</div>
</div>
<div id="additionalMessage">{$additionalMessage}</div>
<div id="errorMessage" class="error" style="{$errorMessageDisplay}">{$errorMessage}</div>
<div id="progress" style="display:none;"><div id="progressHeadline"></div><div class="progressbar"><div class="progress" id="progressValue" style="width:0%;"></div></div></div>
<script>
$("input[name=location][value='{$location}']").prop('checked', true);
$("input[name=limitation][value='{$limitation}']").prop('checked', true);
function startExport() {
  sendCommand('exportStart', JSON.stringify({location: $('input[name=location]:checked').val(),
    limitation: $('input[name=limitation]:checked').val(), filename: $('#exportFilename').val()}));
}
</script>
