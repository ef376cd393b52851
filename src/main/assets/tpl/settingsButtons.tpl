<input type="button" id="btnSaveSettings" class="submit" value="{$saveSettingsButtonCaption}" onclick="sendCommand('saveSettings', JSON.stringify(collectFields()));"/>
