<tr class="{$class}"><td class="box">{$ranking}</td><td id="{$id}">{$answer}</td></tr>
