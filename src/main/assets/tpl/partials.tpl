<h1>{$partialsTitle}</h1>
{$content}
