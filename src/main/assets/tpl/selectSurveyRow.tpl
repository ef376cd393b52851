<div class="surveyRow {$statusClass}" id="ssr_{$ssr_id}">
<span style="{$style_td_cb}"><input type="checkbox" class="deleteSurvey" value="{$ssr_id}"/></span>
<span class="surveyName" onclick="sendCommand('selectSurvey', '{$ssr_id}');">{$name} ({$P_ID}/{$S_ID})</span>
<span class="mandant">{$strMandant} {$mandant}</span> <span class="exportTime">{$strExportTime} {$exportTime}</span>
<span class="status" style="{$statusStyle}">{$status}</span>
</div>
