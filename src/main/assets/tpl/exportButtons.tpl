<input type="button" id="btnExportStart" class="submit" value="{$exportStart}" onclick="startExport();"/>
<input type="button" id="btnExportReset" class="submit" style="{$btnExportResetDisplay}" value="Reset" onclick="sendCommand('exportReset');"/>
