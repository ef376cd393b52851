<div class="pageText">{$page_text}</div>
