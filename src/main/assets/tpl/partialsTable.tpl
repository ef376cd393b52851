<table class="partials"><tr><th>{$mTan}</th><th>{$time}</th><th>{$comment}</th></tr>{$rows}</table>
