<td class="{$class}" {$additional}>{$content}</td>
