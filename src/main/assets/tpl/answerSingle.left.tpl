<tr class="{$class}"><td class="box">{$radio}</td><td><label for="{$id}">{$answer}</label></td></tr>
