<div class="autoExportSurvey" data-p="{$P_ID}" data-s="{$S_ID}" data-q="{$Q_ID}">{$project} - {$survey}</div>
