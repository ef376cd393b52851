<div id="update">
<p id="updateStatus"><span id="running_icon">&#8635;</span> <span id="theStatus">{$checkingForUpdates}</span></p>
<p id="updateAvailable" style="display:none;">{$updateAvailable} <span id="updateMessage"></span></p>
<input type="button" id="btnSkipUpdate" class="submit" value="{$skipUpdateCheck}" onclick="sendCommand('skipUpdateCheck');"/>
<input type="button" id="btnUpdate" class="submit" style="display:none;" value="{$buttonUpdateCaption}" onclick="sendCommand('doSurveyUpdateInit');"/>
<input type="button" id="btnPartials" class="submit" style="display:none;" value="{$buttonPartialsCaption}" onclick="sendCommand('showPartials');"/>
</div>
<script>
function showUpdateAvailable(msg) { $('#updateStatus').hide(); $('#updateMessage').html(msg); $('#updateAvailable, #btnUpdate, #btnPartials').show(); }
$(function () { sendCommand('doneLoadingSiteUpdate'); });
</script>
