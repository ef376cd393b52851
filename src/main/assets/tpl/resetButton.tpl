<input type="button" class="reset" value="x" onclick="resetQuestion('{$FID}');"/>
