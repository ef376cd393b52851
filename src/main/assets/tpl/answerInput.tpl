<tr class="{$class}" name="{$trName}"><td colspan="{$colspan}" class="{$class_answer_input_text} align_{$alignment}">{$answer}</td></tr>
<tr{$additionalTr}><td colspan="{$colspan}" class="{$class_answer_input_form}">{$text}</td></tr>
