<tr class="{$class}"><td id="{$id}">{$answer}</td><td class="box">{$ranking}</td></tr>
