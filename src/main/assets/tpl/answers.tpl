<table class="answers" id="answersQ{$FID}">{$answers}</table>
