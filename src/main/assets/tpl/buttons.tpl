<div class="buttons buttons_{$buttonsPosition}">{$buttons}</div>
