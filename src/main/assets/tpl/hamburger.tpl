<div id="hamburger" onclick="sendCommand('showMenu');"><img src="./general/hamburger.svg" onerror="this.src='./general/hamburger.png';" alt="menu"/></div>
