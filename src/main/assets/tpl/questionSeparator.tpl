<hr class="questionSeparator"/>
