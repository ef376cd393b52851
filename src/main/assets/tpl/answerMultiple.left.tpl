<tr class="{$class}"><td class="box">{$checkbox}</td><td><label for="{$id}">{$answer}</label></td></tr>
