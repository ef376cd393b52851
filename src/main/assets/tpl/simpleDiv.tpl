<div {$params}>{$content}</div>
