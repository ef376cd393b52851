<th class="{$class}" style="{$style}" {$additional}>{$content}</th>
