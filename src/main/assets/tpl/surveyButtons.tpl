<input type="button" id="btnBack" class="submit" style="display:{$btnBackDisplay};" value="{$btnBackValue}" onclick="sendCommand('surveyBack');"/>
<input type="button" id="btnStart" class="submit" style="display:{$btnStartDisplay};" value="{$btnStartValue}" onclick="sendCommand('surveyStart');"/>
<input type="button" id="btnContinue" class="submit" style="display:{$btnContinueDisplay};" value="{$btnContinueValue}" onclick="sendData();"/>
