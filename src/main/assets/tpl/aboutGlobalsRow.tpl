<tr><td>{$name}</td><td><input type="text" class="globalVar" data-name="{$name}" value="{$value}"/></td><td>{$defaultValue}</td></tr>
