<input type="button" id="btn_delete_results" class="submit" value="{$btnDeleteResultsValue}" onclick="this.disabled=true; sendCommand('deleteResults');"/>
