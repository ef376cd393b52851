<tr class="{$class}"><td><label for="{$id}">{$answer}</label></td><td class="box">{$checkbox}</td></tr>
