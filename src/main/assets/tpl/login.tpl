<div id="login">
<p>{$strUser}<br/>{$users}</p>
<p>{$strPassword}<br/><input type="password" id="password"/></p>
<p id="loginError" class="error" style="display:none;">-</p>
<input type="button" id="btnLogin" class="submit" value="{$strLoginButton}" onclick="doLogin();"/>
<input type="button" id="btnCheckForUpdates" class="submit" style="{$checkForUpdatesStyle}" value="{$checkForUpdates}" onclick="sendCommand('checkForUpdates');"/>
</div>
