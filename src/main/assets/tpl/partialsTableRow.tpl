<tr class="partial" onclick="sendCommand('loadPartial', '{$mTan}', '{$uniqueID}');"><td>{$mTan}</td><td>{$time}</td><td>{$comment}</td></tr>
