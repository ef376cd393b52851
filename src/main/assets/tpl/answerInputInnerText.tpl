<tr class="{$class}" name="{$trName}"{$additionalTr}><td colspan="{$colspan}">{$content}</td></tr>
