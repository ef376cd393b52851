<h2>{$title}</h2>
<table class="globals"><tr><th>{$name}</th><th>{$value}</th><th>{$defaultValue}</th></tr>{$rows}</table>
<input type="button" id="btnGlobalsSave" class="submit" value="{$btnSave}" onclick="saveGlobals();"/>
<span id="globalsSaved" style="display:none;">{$saved}</span>
