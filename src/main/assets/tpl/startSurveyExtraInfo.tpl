<div class="extraInfo" id="{$id}">{$text}</div>
