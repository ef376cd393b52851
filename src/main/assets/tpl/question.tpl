<div class="question" id="question{$id}">
<div class="questionText">{$question}</div>
{$error}
{$answers}
<div class="footer">{$footer}</div>
{$resetButton}
</div>
