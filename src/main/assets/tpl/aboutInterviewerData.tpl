<h2>{$title}</h2>
<table class="interviewerData"><tr><th>{$name}</th><th>{$value}</th></tr>{$rows}</table>
