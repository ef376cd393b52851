<tr class="{$class}">{$content}</tr>
