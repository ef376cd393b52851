<div class="progressbar"><div class="progress" style="width:{$progress}%;"></div></div>
