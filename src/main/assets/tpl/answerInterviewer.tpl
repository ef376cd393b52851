<tr class="{$class}"><td colspan="{$colspan}">{$content}</td></tr>
