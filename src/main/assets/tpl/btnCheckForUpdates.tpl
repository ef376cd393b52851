<input type="button" id="btnCheckForUpdates" class="submit" value="{$checkForUpdates}" onclick="sendCommand('checkForUpdates');"/>
