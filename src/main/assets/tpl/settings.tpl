<h1>{$headline}</h1>
{$content}
